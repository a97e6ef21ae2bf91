/*
 * Reads length-prefixed packets from an input stream on a worker thread and hands each to
 * Buffers.connection.storeMessage. The constructor wraps this object in worker, whose run loop
 * repeats while the connection runs and stops for good when readPacket returns null on end of
 * stream, a bad length or a read error. Each returned array starts with a 4-byte header holding
 * the packet's buffer length, followed by the body.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

//客户端消息读取器，负责从输入流中读取消息
public final class MessageReader extends Thread
{
    private InputStream input;
    
    public Thread worker;
    
    // 当前读取偏移
    int readOffset = 4;
    // 本次读取的字节数
    int bytesRead = 0;

    // 构造方法
    // @param inputStream 输入流
    public MessageReader(InputStream inputStream)
    {
        this.input = inputStream;
        // Makes sure the PacketParser singleton exists before any reading.
        PacketParser.getInstance();
        if (this.worker != null)
        {
            this.worker = null;
        }
        // worker runs this object's run method; no thread is started here.
        this.worker = new Thread(this);
    }
    
    private byte[] header = new byte[4];
    
    // 从连接中读取一个完整的数据包
    // @return 数据包字节串
    private byte[] readPacket()
    {
        int length = 0;
        
        try
        {
            // 读头部
            if (this.input.available() == 0)
            {
                Thread.sleep(20L);
            }
            header[0] = (byte)this.input.read();
            header[1] = (byte)this.input.read();
            // The 2-byte prefix is read as unsigned, 0 to 65535.
            length = BaseCanvas.readShort(header, 0) & 0xFFFF;
            
            // 长度为0时使用4字节长度
            if (length == 0)
            {
                header[0] = (byte)this.input.read();
                header[1] = (byte)this.input.read();
                header[2] = (byte)this.input.read();
                header[3] = (byte)this.input.read();
                length = BaseCanvas.readInt(header, 0);
                // A zero prefix means a 4-byte length follows; that value counts all six prefix
                // bytes, so subtracting 2 gives the buffer size: 70000 gives 69998, a 4-byte
                // header plus 69994 body bytes.
                length -= 2;
                BaseCanvas.writeInt(header, 0, length);
            }
            else
            {
                // The short value counts its own two bytes; adding 2 sizes the buffer for the
                // 4-byte header: 10 gives 12, a header plus 8 body bytes.
                length += 2;
                BaseCanvas.writeInt(header, 0, length);
            }
            
            // A length of 0 or less, such as a 4-byte value of 2 or below, yields null and ends
            // the read loop.
            if (length <= 0)
            {
                return null;
            }
            
            byte[] data;
            
            // Packets under 10240 bytes reuse Constants.receiveBuffer, so the same array is
            // returned each time and the next read overwrites it.
            if (length < 10240)
            {
                data = Constants.receiveBuffer;
            }
            else
            {
                // 大包随数据到达逐步扩容
                data = new byte[10240];
            }
            Constants.decodedLength = length;
            
            // 读数据
            System.arraycopy(header, 0, data, 0, 4);
            this.readOffset = 4;
            this.bytesRead = 0;
            do
            {
                this.readOffset += this.bytesRead;
                // Grows only when a large buffer is full and still shorter than the packet.
                if (data.length < length && this.readOffset == data.length)
                {
                    data = growBuffer(data, length);
                }
                // Requests at most what is left of the packet or of the current buffer; -1 at end
                // of stream yields null.
                this.bytesRead =
                    this.input.read(data, this.readOffset,
                        Math.min(length, data.length) - this.readOffset);
                if (this.bytesRead < 0)
                {
                    return null;
                }
            }
            while (this.readOffset + this.bytesRead < length);
            
            
            return data;
        }
        catch (ConnectionNotFoundException e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectRead.readByteStream", e);
        }
        catch (Exception e)
        {
            BaseCanvas.connection.reportError(1, "MWLibConnectRead.readByteStream2", e);
        }
        return null;
    }
    
    // 扩大数据缓冲区，不超过包长度
    private static byte[] growBuffer(byte[] data, int length)
    {
        // Doubles until the buffer exceeds half the packet, then jumps to the exact length: for
        // 50000, 10240 becomes 20480, then 40960, then 50000.
        int size = data.length > length / 2 ? length : data.length * 2;
        byte[] larger = new byte[size];
        System.arraycopy(data, 0, larger, 0, data.length);
        return larger;
    }

    // 消息读取循环
    public final void run()
    {
        while (Buffers.connection != null && Buffers.connection.running)
        {
            DebugOverlay.startSlot(7, "READ");
            
            try
            {
                byte[] newmsg;
                // A null packet ends the loop and the thread; endSlot is skipped on that path.
                if ((newmsg = readPacket()) == null)
                {
                    return;
                }
                Buffers.connection.storeMessage(newmsg);
            }
            catch (Exception e)
            {
                // Exceptions from storing a message are reported and the loop keeps reading.
                BaseCanvas.connection.reportError(2, "MWLibConnectRead.run", e);
            }
            DebugOverlay.endSlot(7);
        }
        return;
    }

    // 关闭客户端消息读取器
    public final void closeStream()
    {
        // Close failures are reported at level 2 and not rethrown.
        try
        {
            this.input.close();
        }
        catch (Exception e)
        {
            BaseCanvas.connection.reportError(2, "MWLibConnectRead.close", e);
        }
    }
}
