/**
 * A node of the doubly linked MessageQueue: the queued object and the links to its neighbours.
 * MessageQueue sets all three fields; callers walk the queue from head through next and read value.
 */
public final class ListNode
{
    // the queued object
    public Object value;
    // the node after this one, null at the tail
    public ListNode next;
    // the node before this one, null at the head
    public ListNode prev;
}
