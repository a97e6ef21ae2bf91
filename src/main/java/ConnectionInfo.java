import java.util.Vector;

public final class ConnectionInfo
{
    String path;
    String sender;
    int flags;
    int port;
    int timeout;
    Vector items;
    String[] tags;
}
