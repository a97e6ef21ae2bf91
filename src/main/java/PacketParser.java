import java.io.IOException;

// 网络封包解析器
public final class PacketParser
{
    // 单例引用
    private static PacketParser instance;

    // 获得消息解析器的单例
    // @return 单例
    public static PacketParser getInstance()
    {
        // Created lazily on first call, without locking.
        if (instance == null)
        {
            instance = new PacketParser();
        }
        return instance;
    }

    // 私有化构造方法
    private PacketParser()
    {
    }

    // 解析字节串
    // @param data 待解析的字节串
    // @return 解析出的数据包
    public final Packet parse(byte[] data) throws IOException
    {
        if (data == null)
        {
            return null;
        }
        // Null input gives null. Parsing skips the 4-byte total length that MessageReader places
        // at the start.
        return Packet.parse(data, 4);
    }
}
