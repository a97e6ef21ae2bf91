/**
 * Keeps int-array timers in two MessageQueue lists that hold the same arrays: activeList, ordered
 * by ascending element [3], and expiredList, in insertion order. Element [0] is the id matched by
 * removeById and find, and element [6] is the remaining time that tick counts down. Because both
 * lists share the arrays, a value changed by the first pass of tick is seen by its second pass.
 */
public final class BuffTimers {

    MessageQueue activeList;
    MessageQueue expiredList;

    public BuffTimers()
    {
        reset();
    }

    /**
     * Creates the lists only on the first call, so later resets empty the same queue objects
     * instead of replacing them.
     */
    public final void reset()
    {
        if(activeList == null)
            activeList = new MessageQueue();
        if(expiredList == null)
            expiredList = new MessageQueue();
        activeList.clear();
        expiredList.clear();
    }

    /**
     * Always appended to expiredList. The activeList scan stops at the first node whose [3] is at
     * least the new key, and the timer goes before that node, or at the end if none matches.
     */
    public final void insert(int timerData[]) 
    {
        expiredList.addLast(timerData);
        ListNode node = activeList.head;
        // With active keys 2, 5 and 9 and a new [3] of 5, the scan passes 2 and stops at the
        // existing 5, so a new timer goes ahead of timers with an equal key.
        for(; node != null && timerData[3] > ((int[])node.value)[3]; node = node.next);
        if(node != null) 
        {
            activeList.insertBefore(timerData, node);
        }
        else 
        {
            activeList.addLast(timerData);
        }
    }

    public final void removeById(int id)
    {
        for(ListNode node = activeList.head; node != null; node = node.next)
        {
            if(((int[])node.value)[0] == id)
            {
                activeList.remove(node);
            }
        }

        for(ListNode node = expiredList.head; node != null; node = node.next)
        {
            if(((int[])node.value)[0] == id)
            {
                expiredList.remove(node);
            }
        }

    }

    /**
     * Searches activeList only, so a timer already counted down to zero is not found; returns the
     * first node with a matching id, or null.
     */
    public final ListNode find(int id)
    {
        for(ListNode node = activeList.head; node != null; node = node.next)
        {
            if(((int[])node.value)[0] == id)
                return node;
        }

        return null;
    }

    public final void tick(int elapsed)
    {
        int[] timer = null;
        ListNode node = activeList.head;
        for(ListNode next = node; node != null; node = next)
        {
            timer = (int[])node.value;
            // Once [6] reaches zero or below it is clamped to 0 and dropped here, and the
            // expiredList pass below then drops the same array.
            timer[6] -= elapsed;
            if(timer[6] <= 0)
            {
                timer[6] = 0;
                activeList.remove(node);
            }
            next = node.next;
        }

        for(node = expiredList.head; node != null; node = node.next)
        {
            timer = (int[])node.value;
            if(timer[6] <= 0)
            {
                expiredList.remove(node);
            }
        }

    }
}
