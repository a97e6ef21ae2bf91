// 稀疏对象数组，支持扩容和压缩存储
public final class SparseArray {

    // 对象数组
    GameObject[] items;
    // 每个槽位的附加标记
    int[] cellSlots;
    // 数组容量
    int capacity;
    // 历史最大容量
    public int maxCapacity;
    int columns;
    int cursor;
    int layout;

    // 默认构造方法
    public SparseArray() {
    }

    // 封装稀疏对象数组
    // @param capacity 稀疏数组的容量
    public SparseArray(int capacity, int columns) {
        // capacity and maxCapacity start equal, and cellSlots gets one entry per slot.
        this.items = new GameObject[this.capacity = this.maxCapacity =
            capacity];
        this.columns = columns;
        cellSlots = new int[capacity];
    }

    public SparseArray(int capacity, int columns, int layout) {
        this.items = new GameObject[this.capacity = this.maxCapacity = capacity];
        this.columns = columns;
        this.layout = layout;
        cellSlots = new int[capacity];
    }

    // 向稀疏数组中增加对象
    // @param index 插入对象的索引
    // @param value 插入的值
    public final void put(int index, GameObject value) {
        // index must be below capacity. code is a short, so slot indexes above 32767 do not
        // survive the cast.
        this.items[index] = value;
        // 记录对象所在的槽位
        if (value != null) {
            value.code = (short)index;
        }
    }

    // 去除稀疏数组中的特定对象
    // @param index 待移除对象索引的值
    public final void remove(int index) {
        // code on the removed object is left unchanged.
        this.items[index] = null;
    }

    // 压缩并返回当前元素数量
    public final int compact() {
        GameObject[] items = this.items;
        // Order is kept and gaps are closed; for example, objects at 1 and 3 move to 0 and 1.
        this.items = new GameObject[capacity];
        int count = 0;
        for (int i = 0; i < capacity; i++) {
            if (items[i] != null) {
                // 记录对象的新槽位
                items[i].code = (short)count;
                this.items[count++] = items[i];
            }
        }
        // 格子仍指向原对象的新槽位，指向空槽位的格子为 -1
        for (int i = 0; i < cellSlots.length; i++) {
            // This relies on the codes renumbered above: a cell pointing at old slot 3 now reads
            // 1, and one at an empty slot reads -1. Values outside 0 to capacity-1 stay unchanged.
            if (cellSlots[i] >= 0 && cellSlots[i] < capacity) {
                cellSlots[i] = items[cellSlots[i]] != null ? items[cellSlots[i]].code : -1;
            }
        }
        return count;
    }

    // 扩展数组容量
    // @param inc 数组扩展的长度
    public final void grow(int inc) {
        // Existing contents keep their indexes, and maxCapacity only rises here.
        capacity += inc;

        GameObject oldItems[] = this.items;
        items = new GameObject[capacity];
        System.arraycopy(oldItems, 0, this.items, 0, oldItems.length);

        int oldCells[] = cellSlots;
        cellSlots = new int[capacity];
        System.arraycopy(oldCells, 0, cellSlots, 0, oldCells.length);

        // 更新历史最大容量
        if (capacity > maxCapacity) {
            maxCapacity = capacity;
        }
    }

    // Number of open (unlocked) cells of a slot grid, kept in maxCapacity: the grid draws the
    // cells from maxCapacity on as locked (packet -509, handleSlotUpdate).
    public final void setLevel(int level) {
        maxCapacity = level;
    }

    // 重置数组
    public final void reset() {
        // The old array is dropped before collecting so it can be reclaimed before the new one is
        // allocated. cellSlots is kept.
        items = null;
        BaseCanvas.collectGarbage();
        items = new GameObject[capacity];
    }

    // 计算数组当前大小
    // @return 当前数组元素的个数
    public final int size() {
        // Scans all capacity slots on every call.
        int result = 0;
        for (int i = 0; i < capacity; i++) {
            if (items[i] != null) {
                result++;
            }
        }
        return result;
    }
}
