// 链表节点数据
final class Node
{
    public int left;
    public int top;
    public int width;
    public int height;
    public int depth;
    // 下一个节点
    public Node next;
}
