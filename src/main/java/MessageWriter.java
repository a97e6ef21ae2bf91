/*
 * Writes encoded packets to an output stream. write encodes with MessageCodec.buildPacket and
 * sends MessageCodec.length bytes; when Buffers.ready is set and pendingBytes exist, those bytes
 * go in front in one combined write. I/O errors are reported through BaseCanvas.connection instead
 * of thrown, and write is synchronized so concurrent calls do not interleave their bytes.
 */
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
            if (Buffers.ready && Buffers.pendingBytes != null)
            {
                // MessageCodec.length is read only after buildPacket returns and gives the count
                // of encoded bytes sent.
                byte[] encoded = MessageCodec.buildPacket(packet);

                byte[] buffer = new byte[MessageCodec.length + Buffers.pendingBytes.length];
                System.arraycopy(Buffers.pendingBytes, 0, buffer, 0, Buffers.pendingBytes.length);
                System.arraycopy(encoded, 0, buffer, Buffers.pendingBytes.length, MessageCodec.length);
                this.output.write(buffer);

                // Clearing ready sends the prefix only once; pendingBytes itself is left as is.
                Buffers.ready = false;
            }
            else
            {
                byte[] localEncoded = MessageCodec.buildPacket(packet);

                this.output.write(localEncoded, 0, MessageCodec.length);
            }

            this.output.flush();
        }
        catch (ConnectionNotFoundException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectWrite.write", e);
        }
        catch (InterruptedIOException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectWrite.write2", e);
        }
        catch (IOException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectWrite.write3", e);
        }
        catch (Exception e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectWrite.write4", e);
        }
        // The result comes from Constants.isClosed, not from whether this write succeeded.
        if (Constants.isClosed())
        {
            return false;
        }
        return true;
    }

    // 关闭输出流
    public final void close()
    {
        // Flushes before closing so buffered bytes are sent; failures are reported at level 2.
        try
        {
            this.output.flush();
            this.output.close();
        }
        catch (ConnectionNotFoundException e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectWrite.close", e);
        }
        catch (IOException e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectWrite.close2", e);
        }
    }
}
