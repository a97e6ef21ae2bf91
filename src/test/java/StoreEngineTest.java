/*
 * Checks the containers the handlers keep their state in, one test per behaviour. IndexedStore
 * pools hand out keys from 1 and overwrite only keys they already hold. MessageQueue is a doubly
 * linked list; every check goes through values(), which walks it both ways so a broken link fails
 * the test. SparseArray stamps each item with its slot and, on compact, moves items down and
 * remaps cellSlots. BuffTimers keeps entries in an active and an expired list, drops them from
 * both on removal, and counts them down on tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The containers the handlers keep their state in: string pools, queues, slot arrays, timers. */
public class StoreEngineTest {

    /** The values from head to tail, checked against the walk from tail to head. */
    private static List<Object> values(MessageQueue q) {
        // The forward walk follows next from head. The backward walk follows prev from tail,
        // inserting at the front, so both must give the same order and the same count as size.
        List<Object> forward = new ArrayList<Object>();
        for (ListNode n = q.head; n != null; n = n.next) {
            forward.add(n.value);
        }
        List<Object> backward = new ArrayList<Object>();
        // The size guard makes an empty queue give an empty backward list whatever tail still
        // points at.
        for (ListNode n = q.tail; n != null && q.size > 0; n = n.prev) {
            backward.add(0, n.value);
        }
        assertEquals(forward, backward);
        assertEquals(q.size, forward.size());
        return forward;
    }

    /**
     * Each timer is an int array, and element 0 is its id.
     */
    private static List<Integer> ids(MessageQueue timers) {
        List<Integer> out = new ArrayList<Integer>();
        for (Object t : values(timers)) {
            out.add(((int[]) t)[0]);
        }
        return out;
    }

    @Test
    public void stringPoolKeysStartAtOneAndOnlyKnownKeysAreOverwritten() {
        // Keys are handed out 1, then 2. Storing under the known key 2 overwrites it and returns
        // 2. The unknown key 9 is not used: the value is appended as 3.
        IndexedStore pool = new IndexedStore(1, 0);
        assertEquals(1, pool.store(-1, "a"));
        assertEquals(2, pool.store(-1, "b"));
        assertEquals(2, pool.store(2, "B"));
        assertEquals(3, pool.store(9, "c"));
        assertEquals("B", pool.get(2));
        // Clearing starts the numbering again, so the next append gets 1.
        pool.clear();
        assertEquals(1, pool.store(-1, "d"));
    }

    @Test
    public void arrayPoolIsUsableAfterClear() {
        IndexedStore pool = new IndexedStore(0, 3);
        pool.store(2, "a");
        pool.clear();
        assertNull(pool.get(2));
        assertEquals(1, pool.store(1, "b"));
        assertEquals("b", pool.get(1));
    }

    @Test
    public void queueKeepsItsLinksThroughEveryEdit() {
        MessageQueue q = new MessageQueue();
        q.addLast("a");
        q.addLast("b");
        q.addLast("c");
        assertEquals("a", q.removeFirst());
        // inserts before the given node, here the new head
        q.insertBefore("x", q.head);
        assertEquals(Arrays.asList("x", "b", "c"), values(q));
        q.remove(q.head.next);
        assertEquals(Arrays.asList("x", "c"), values(q));
        q.remove(q.tail);
        assertEquals(Arrays.asList("x"), values(q));
        assertEquals("x", q.removeFirst());
        // Removing from an empty queue gives null rather than throwing.
        assertNull(q.removeFirst());
        q.addLast("y");
        assertEquals(Arrays.asList("y"), values(q));
        q.clear();
        assertEquals(0, values(q).size());
    }

    @Test
    public void slotArrayGrowsKeepingItsItems() {
        SparseArray bag = new SparseArray(4, 8, 0);
        GameObject item = new GameObject();
        // put writes the slot into the item's code.
        bag.put(2, item);
        assertEquals(2, item.code); // the slot the client sends back
        bag.cellSlots[2] = 5;
        bag.grow(2);
        assertSame(item, bag.items[2]);
        assertEquals(5, bag.cellSlots[2]);
        bag.put(5, new GameObject());
        assertEquals(2, bag.size());
        bag.remove(2);
        assertEquals(1, bag.size());
        bag.reset();
        assertEquals(0, bag.size());
    }

    @Test
    public void compactMovesItemsDownWithTheirSlotAndCells() {
        SparseArray bag = new SparseArray(4, 8, 0);
        GameObject a = new GameObject();
        GameObject b = new GameObject();
        bag.put(0, new GameObject());
        bag.put(1, a);
        bag.put(3, b);
        // cell -> slot, as GameState.refreshTable maps them in layout 0
        bag.cellSlots = new int[] {0, 1, -1, 3};
        // With slot 0 empty, compact moves a from 1 to 0 and b from 3 to 1 and returns 2. Cell 0
        // lost its slot and becomes -1; cells 1 and 3 now point at 0 and 1.
        bag.remove(0);
        assertEquals(2, bag.compact());
        assertSame(a, bag.items[0]);
        assertSame(b, bag.items[1]);
        assertEquals(0, a.code);
        assertEquals(1, b.code);
        assertEquals(Arrays.asList(-1, 0, -1, 1), Arrays.asList(bag.cellSlots[0], bag.cellSlots[1], bag.cellSlots[2], bag.cellSlots[3]));
    }

    @Test
    public void timersStaySortedAndLeaveBothListsWhenRunOut() {
        BuffTimers timers = new BuffTimers();
        // [0] id, [3] ordering key, [6] remaining
        timers.insert(new int[] {1, 0, 0, 5, 0, 0, 10});
        timers.insert(new int[] {2, 0, 0, 1, 0, 0, 3});
        timers.insert(new int[] {3, 0, 0, 3, 0, 0, 10});
        // Ordered by element 3: keys 1, 3, 5 give ids 2, 3, 1.
        assertEquals(Arrays.asList(2, 3, 1), ids(timers.activeList));
        assertNotNull(timers.find(3));
        timers.removeById(3);
        assertNull(timers.find(3));
        assertEquals(Arrays.asList(1, 2), ids(timers.expiredList));

        // After two ticks of 2, timer 2 (3 remaining) has run out and leaves both lists. Timer 1
        // goes from 10 to 6.
        timers.tick(2);
        assertEquals(Arrays.asList(2, 1), ids(timers.activeList));
        timers.tick(2);
        assertEquals(Arrays.asList(1), ids(timers.activeList));
        assertEquals(Arrays.asList(1), ids(timers.expiredList));
        assertEquals(6, ((int[]) timers.activeList.head.value)[6]);
    }
}
