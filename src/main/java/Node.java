// 链表节点数据
final class Node
{
    /**
     * Plain int fields; nothing in this class computes or relates them.
     */
    public int fCost;
    public int gCost;
    public int hCost;
    public int x;
    public int y;
    // 父节点
    public Node parent;
}
