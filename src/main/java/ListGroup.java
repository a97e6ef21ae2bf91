import java.util.Vector;

// 分组列表的一组
public final class ListGroup
{
    public int status = 1;
    public String title;
    public MessageQueue messages = new MessageQueue();
    public static boolean isGroupList;
    public static int totalCount;
    public static int msgCount;
    // Byte that request 701 sends (writeFlag); the menus set it to 0.
    public static int listKind;
    public static ListNode selectedEntry;
    // 当前的分组
    public static Vector groups = new Vector();

    // 重置静态状态
    public static void reset(boolean groupList)
    {
        // Clears the groups and the selection and zeroes msgCount; totalCount and listKind keep
        // their values across a reset.
        groups.removeAllElements();
        selectedEntry = null;
        isGroupList = groupList;
        msgCount = 0;
    }
}
