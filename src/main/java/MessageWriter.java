import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;

// 客户端消息写入器，负责将封包序列化并写入到输出流
public final class MessageWriter
{
    // 输出流
    private OutputStream output;
    // 消息编码器
    private MessageCodec codec;

    // 封装消息写入器
    // @param output 输出流
    public MessageWriter(OutputStream output)
    {
        this.output = output;
        this.codec = MessageCodec.getInstance();
    }

    // 写入一个消息
    // @param packet 待发的客户端消息封装体
    // @return 连接是否仍然可用
    public final synchronized boolean write(Packet packet)
    {
        try
        {
            // 有待发送的前缀数据时，与本次消息合并后一次写出
            if (Connection.sendPrefix && Connection.prefix != null)
            {
                byte[] encoded = MessageCodec.encode(packet);

                byte[] buffer = new byte[MessageCodec.encodedLength + Connection.prefix.length];
                System.arraycopy(Connection.prefix, 0, buffer, 0, Connection.prefix.length);
                System.arraycopy(encoded, 0, buffer, Connection.prefix.length, MessageCodec.encodedLength);
                this.output.write(buffer);

                Connection.sendPrefix = false;
            }
            else
            {
                byte[] localEncoded = MessageCodec.encode(packet);

                this.output.write(localEncoded, 0, MessageCodec.encodedLength);
            }

            this.output.flush();
        }
        catch (ConnectionNotFoundException e)
        {
            GameCore.network.reportError(1, "MWLibConnectWrite.write", e);
        }
        catch (InterruptedIOException e)
        {
            GameCore.network.reportError(1, "MWLibConnectWrite.write2", e);
        }
        catch (IOException e)
        {
            GameCore.network.reportError(1, "MWLibConnectWrite.write3", e);
        }
        catch (Exception e)
        {
            GameCore.network.reportError(2, "MWLibConnectWrite.write4", e);
        }
        if (Connection.isClosed())
        {
            return false;
        }
        return true;
    }

    // 关闭输出流
    public final void close()
    {
        try
        {
            this.output.flush();
            this.output.close();
        }
        catch (ConnectionNotFoundException e)
        {
            GameCore.network.reportError(2, "MWLibConnectWrite.close", e);
        }
        catch (IOException e)
        {
            GameCore.network.reportError(2, "MWLibConnectWrite.close2", e);
        }
    }
}
