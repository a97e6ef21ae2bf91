/*
 * Plain field holder with no methods, so it carries no behaviour.
 */
import java.util.Vector;

public final class ConnectionInfo
{
    String name;
    String sender;
    int flags;
    int wrapWidth;
    int channel;
    Vector items;
    String[] tags;
}
