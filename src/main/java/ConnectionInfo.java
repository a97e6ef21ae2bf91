import java.util.Vector;

public final class ConnectionInfo
{
    String name;
    String sender;
    int flags;
    int port;
    int channel;
    Vector items;
    String[] tags;
}
