import java.util.Vector;

// 游戏状态数据
public final class ListGroup
{
    public int status = 1;
    public String title;
    public MessageQueue messages = new MessageQueue();
    public static boolean isHost;
    public static int totalCount;
    public static int msgCount;
    // Byte that request 701 sends (writeFlag); the menus set it to 0.
    public static int mode;
    public static ListNode firstEntry;
    // 等候队列
    public static Vector pending = new Vector();

    // 重置静态状态
    public static void reset(boolean host)
    {
        pending.removeAllElements();
        firstEntry = null;
        isHost = host;
        msgCount = 0;
    }
}
