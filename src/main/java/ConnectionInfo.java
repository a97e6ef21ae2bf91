import java.util.Vector;

public final class ConnectionInfo
{
    String path;
    String host;
    int flags;
    int port;
    int timeout;
    Vector items;
    String[] tags;
}
