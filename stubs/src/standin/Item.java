// Stand-in for the game's server, for running and testing the client on this machine.
// Item is one item a role carries in its bag or wears, from the stand-in's fixed item table:
// its code (the client's GameObject.label, carried in chat links), id, name, kind (which picks the
// client's record layout), icon, grade and stack count.
package standin;

import java.util.Map;

final class Item {
    private static int nextCode = 1;

    /** Fixed item data: id, kind, icon, grade, then the name below. */
    static final int POTION = 1001;
    static final int ELIXIR = 1002;
    static final int SWORD = 2001;
    static final int COAT = 2002;
    static final int HELMET = 2003;

    final String code;
    final int id;
    final String name;
    final int kind;
    final int icon;
    final int grade;
    int count;

    Item(int id, String name, int kind, int icon, int grade, int count) {
        synchronized (Item.class) {
            this.code = "it" + nextCode++;
        }
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.icon = icon;
        this.grade = grade;
        this.count = count;
    }

    /** A new item of the fixed table: potions and elixirs stack (kind 1), the rest is gear. */
    static Item make(int id, int count) {
        switch (id) {
            case POTION:
                return new Item(id, "Potion", 1, 1, 0, count);
            case ELIXIR:
                return new Item(id, "Elixir", 1, 2, 1, count);
            case SWORD:
                return new Item(id, "Sword", 2, 3, 2, 1);
            case COAT:
                return new Item(id, "Coat", 7, 4, 1, 1);
            case HELMET:
                return new Item(id, "Helmet", 8, 5, 3, 1);
            default:
                throw new IllegalArgumentException("no item " + id);
        }
    }

    /** Items of kind 1 (usable ones) pile up in one bag cell. */
    boolean stacks() {
        return kind == 1;
    }

    /** The record layout PacketHandler.parseFields reads for this kind. */
    int layout() {
        switch (kind) {
            case 1: case 3: case 4: return 11;
            case 14: return 12;
            case 5: case 6: return 13;
            case 12: return 15;
            case 13: return 16;
            default: return 14;
        }
    }

    /**
     * One bag or equipment record of -502/-503 (PacketHandler.readRecord): str code, byte count,
     * byte slot, byte kind, then the item's fields by its layout.
     */
    void write(Out out, int slot, boolean worn) {
        out.str(code).b(count).b(slot).b(kind);
        writeFields(out, worn);
    }

    /**
     * The item fields (layouts 11-16): id, name, icon, equip flag, six fields that are not on the
     * wire, grade; layout 11 adds the skill id (none) and the hotkey slot (none).
     */
    void writeFields(Out out, boolean worn) {
        if (layout() == 11) {
            out.rec(11, id, name, icon, worn ? 1 : 0, -1, -1, -1, -1, -1, -1, grade, 0, -1);
        } else {
            out.rec(layout(), id, name, icon, worn ? 1 : 0, -1, -1, -1, -1, -1, -1, grade);
        }
    }

    /**
     * u16 n, then the record of each item of these cells (write); with offers (a stall's shelf),
     * each record is followed by s32 price and s32 units on sale (0, 0 for an item not on sale).
     */
    static void writeCells(Out o, Item[] cells, boolean worn, Map<Integer, int[]> offers) {
        int n = 0;
        for (Item it : cells) {
            n += it == null ? 0 : 1;
        }
        o.s16(n);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                cells[i].write(o, i, worn);
                if (offers != null) {
                    int[] offer = offers.get(cells[i].id);
                    o.s32(offer == null ? 0 : offer[0]).s32(offer == null ? 0 : offer[1]);
                }
            }
        }
    }
}
