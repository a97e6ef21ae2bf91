// 消息双向链表
public final class MessageQueue
{
    // 队列的头节点
    public ListNode head = null;
    // 队列的尾节点
    public ListNode tail = null;
    // 当前队列的大小
    public int size = 0;

    // 判断是否为空
    public final boolean isEmpty()
    {
        if (this.size == 0)
        {
            return true;
        }
        return false;
    }

    // 清空消息链表
    public final void clear()
    {
        this.head = null;
        this.tail = null;
        this.size = 0;
    }

    // 追加一个消息到尾部
    // @param msg 待追加的消息
    public final void addLast(Object msg)
    {
        ListNode node = new ListNode();

        node.value = msg;
        node.next = null;
        node.prev = null;
        // The size-1 branch links head and new tail directly, giving the same links as the general
        // branch.
        if (this.size == 0)
        {
            this.head = node;
            this.tail = node;
        }
        else if (this.size == 1)
        {
            this.tail = node;
            this.head.next = this.tail;
            this.tail.prev = this.head;
        }
        else
        {
            this.tail.next = node;
            node.prev = this.tail;
            this.tail = node;
        }
        this.size += 1;
    }

    // 在指定节点前插入消息
    // @param msg 待插入的消息
    // @param node 在其前插入的节点
    public final void insertBefore(Object msg, ListNode node)
    {
        ListNode tmp = new ListNode();

        tmp.value = msg;
        tmp.next = null;
        tmp.prev = null;
        // A null node is taken to mean an empty queue: head and tail both become the new node, so
        // null must only be passed when size is 0.
        if (node == null)
        {
            this.head = tmp;
            this.tail = tmp;
        }
        else if (node.prev == null)
        {
            this.head = tmp;
            this.head.next = node;
            node.prev = this.head;
        }
        else
        {
            node.prev.next = tmp;
            tmp.prev = node.prev;
            tmp.next = node;
            node.prev = tmp;
        }
        this.size += 1;
    }

    // 移除最早加入的节点的消息
    // @return 该节点的消息
    public final Object removeFirst()
    {
        Object tmp = null;

        // Returns null for an empty queue, which cannot be told apart from a stored null value.
        if (this.size == 0)
        {
            return null;
        }
        tmp = this.head.value;
        this.head = this.head.next;
        // the new head has no predecessor; an emptied queue has no tail
        if (this.head != null) { this.head.prev = null; } else { this.tail = null; }
        this.size -= 1;
        return tmp;
    }

    // 移除指定节点的消息
    // @param node 待移除的节点
    public final void remove(ListNode node)
    {
        // node must belong to this queue; with one element the queue is emptied whatever node is
        // passed. The removed node keeps its own prev and next links.
        if (this.size == 0)
        {
            return;
        }
        if (this.size == 1)
        {
            this.head = null;
            this.tail = null;
        }
        else if (this.size == 2)
        {
            if (this.head == node)
            {
                this.head = node.next;
                this.head.prev = null;
                this.tail = this.head;
            }
            else if (this.tail == node)
            {
                this.head.next = null;
                this.tail = this.head;
            }
        }
        else if (this.head == node)
        {
            this.head = node.next;
            this.head.prev = null;
        }
        else if (this.tail == node)
        {
            this.tail = this.tail.prev;
            this.tail.next = null;
        }
        else
        {
            node.prev.next = node.next;
            node.next.prev = node.prev;
        }
        this.size -= 1;
        // Keeps size from going below 0.
        if (this.size < 0)
        {
            this.size = 0;
        }
    }

    // 获得指定位置的消息
    // @param idx 消息位置
    // @return 该位置消息
    public final Object get(int idx)
    {
        // Walks from the head decrementing idx, so get(2) returns the third value; an index past
        // the end returns null and a negative one returns the head's value. Each call is linear in
        // idx.
        for (ListNode tmp = this.head; tmp != null; tmp = tmp.next)
        {
            if (--idx < 0)
            {
                return tmp.value;
            }
        }
        return null;
    }
}
