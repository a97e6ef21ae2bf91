// Stand-in for the game's server, for running and testing the client on this machine.
// Role is one character of an account: the bytes the client chose at creation (103), the map and
// pixel position the stand-in keeps for it (set by 200/213, sent back on 104 and 203), and its
// character: stats, skills by career, a bag and the items it wears. The stats, bag and worn items
// change while it plays; read and change them under the role's lock (synchronized (role)).
package standin;

final class Role {
    static final int BAG_SIZE = 16;
    static final int WORN_SIZE = 10;

    final int id;
    final String name;
    final int race;
    final int career;
    final int sub;
    final int look;
    int level = 1;
    int hp = 100;
    int hpMax = 100;
    int mp = 50;
    int mpMax = 50;
    int xp;
    /** The experience that makes the next level. */
    int xpMax = 100;
    /** In the client's two units: major * 100 + minor (-400 key 8). */
    int money = 150;
    final Skill[] skills;
    /** The bag by cell (the client's GameState.inventory); null = empty. */
    final Item[] bag = new Item[BAG_SIZE];
    /** The worn items by equipment slot (GameScreenController.itemTable); null = empty. */
    final Item[] worn = new Item[WORN_SIZE];
    String map;
    int x;
    int y;

    Role(int id, String name, int race, int career, int sub, int look, WorldMap map) {
        this.id = id;
        this.name = name;
        this.race = race;
        this.career = career;
        this.sub = sub;
        this.look = look;
        this.map = map.name;
        this.x = map.startX;
        this.y = map.startY;
        this.skills = Skill.forCareer(career);
        put(Item.make(Item.POTION, 5));
        put(Item.make(Item.ELIXIR, 2));
        put(Item.make(Item.HELMET, 1));
        bag[4] = Item.make(Item.POTION, 3);
        worn[0] = Item.make(Item.SWORD, 1);
        worn[1] = Item.make(Item.COAT, 1);
    }

    /** -502 (PacketHandler.readEquipment): the whole bag, u16 n records (Item.write). */
    synchronized byte[] bagFrame() {
        Out o = new Out();
        Item.writeCells(o, bag, false, null);
        return o.frame(502);
    }

    /**
     * Puts the item into the bag: onto a stack of the same item if it stacks, else into the first
     * empty cell. Returns the cell, or -1 when the bag is full.
     */
    synchronized int put(Item item) {
        if (item.stacks()) {
            for (int i = 0; i < BAG_SIZE; i++) {
                if (bag[i] != null && bag[i].id == item.id && bag[i].count + item.count <= 99) {
                    bag[i].count += item.count;
                    return i;
                }
            }
        }
        for (int i = 0; i < BAG_SIZE; i++) {
            if (bag[i] == null) {
                bag[i] = item;
                return i;
            }
        }
        return -1;
    }

    /** The skill of this id that the role knows, or null. */
    Skill skill(int skillId) {
        for (Skill s : skills) {
            if (s.id == skillId) {
                return s;
            }
        }
        return null;
    }

    /**
     * The value -400 (PacketHandler.applyStatUpdates) carries under this key: 0 hp, 1 mp, 2 hp
     * max, 3 mp max, 4 experience, 8 money, 9 level, 803 experience of the next level.
     */
    synchronized int stat(int key) {
        switch (key) {
            case 0: return hp;
            case 1: return mp;
            case 2: return hpMax;
            case 3: return mpMax;
            case 4: return xp;
            case 8: return money;
            case 9: return level;
            case 803: return xpMax;
            default: throw new IllegalArgumentException("no stat " + key);
        }
    }

    /**
     * A -400 push (applyStatUpdates): s32 role id, u16 n, per key s16 key, s32 value, s32 change.
     * The client shows the change of key 0 and 1 over the role ("+n"; 77 shows nothing), of key 8
     * as a toast when it is not 0, and for key 9 a level-up message whatever it is.
     */
    synchronized byte[] statFrame(int[] keys, int[] changes) {
        Out o = new Out().s32(id).s16(keys.length);
        for (int i = 0; i < keys.length; i++) {
            o.s16(keys[i]).s32(stat(keys[i])).s32(changes[i]);
        }
        return o.frame(400);
    }

    /**
     * One slot of the role list (-103/-106/-107, PacketHandler.applyUpdate):
     * s32 id, str name, byte race, byte career, byte look, byte sub (drawn as the sex), byte level.
     */
    void writeSlot(Out out) {
        out.s32(id).str(name).b(race).b(career).b(look).b(sub).b(level);
    }
}
