// Stand-in for the game's server, for running and testing the client on this machine.
// Character answers the requests about a role's own character, from what the stand-in holds for
// the role (Role: stats, skills, bag, worn items): the bag and worn items when it enters the map
// (503), its attribute rows (1101), inspecting a role (1102), the two-cell bag operation (505);
// Social asks it whether the items a chat line (1801) links are the role's.
package standin;

final class Character {
    private final GameSession session;
    private final Store store;
    private final Role role;

    private Character(GameSession session, Store store) {
        this.session = session;
        this.store = store;
        this.role = session.role;
    }

    /** Answers req when it is one of this area's requests; false leaves it to the caller. */
    static boolean answer(GameSession session, Store store, In req) {
        Character c = new Character(session, store);
        switch (req.opcode) {
            case 503: c.enter(); return true;
            case 1101: c.attributes(req); return true;
            case 1102: c.inspect(req); return true;
            case 505: c.operate(req); return true;
            default: return false;
        }
    }

    /**
     * 503 (GameController.advanceWhenReady, as the role enters the map; empty). Reply -503
     * (readPlayerUpdates): u16 2 updates, each byte 0 (create), byte size, byte op, u16 n records
     * (Item.write): op 1 the bag, op 3 the worn items; then -400 the stats that show nothing.
     */
    private void enter() {
        Out o = new Out().s16(2);
        synchronized (role) {
            Item.writeCells(o.b(0).b(Role.BAG_SIZE).b(1), role.bag, false, null);
            Item.writeCells(o.b(0).b(Role.WORN_SIZE).b(3), role.worn, true, null);
        }
        session.send(o.frame(503));
        session.send(role.statFrame(new int[] {2, 3, 4, 803, 8}, new int[5]));
    }

    /**
     * 1101 (GameScreenController.requestAttributes): str unit name. Reply -1101 (handleMenuItems):
     * s16 n, per row byte op, str t1, str t2 (op 0 t1, 1 t1/t2, 2 t1-t2, 3 t1%), computed from the
     * named role's stats and worn items: level, sex (0/1, shown as text 244/245), hp, mp,
     * experience, attack range, defence, critical rate, money. An unknown name gets 0 rows.
     */
    private void attributes(In req) {
        Role r = named(req.str());
        Out o = new Out();
        if (r == null) {
            session.send(o.s16(0).frame(1101));
            return;
        }
        int attack = 0;
        int defence = 0;
        synchronized (r) {
            for (Item it : r.worn) {
                if (it != null && it.kind == 2) {
                    attack += 5 * (it.grade + 1);
                } else if (it != null) {
                    defence += 3 * (it.grade + 1);
                }
            }
            int base = 8 + 2 * r.level;
            o.s16(9);
            row(o, 0, r.level, "");
            row(o, 0, r.sub & 1, "");
            row(o, 1, r.hp, r.hpMax);
            row(o, 1, r.mp, r.mpMax);
            row(o, 1, r.xp, r.xpMax);
            row(o, 2, base + attack, base + attack + 4 + r.level);
            row(o, 0, 2 * r.level + defence, "");
            row(o, 3, 5 + r.level, "");
            row(o, 0, r.money, "");
        }
        session.send(o.frame(1101));
    }

    private static void row(Out o, int op, Object t1, Object t2) {
        o.b(op).str(String.valueOf(t1)).str(String.valueOf(t2));
    }

    /**
     * 1102 (GameState.sendRequest, role menu item 382): s32 unit id, byte kind (the menu sends the
     * player's own id with kind 1). The unit is the role of that id. Reply -1102
     * (handleSessionInit): s32 role id, byte rank (its career), u16 n, per worn item str code,
     * byte slot, byte kind, its fields; an unknown id gets -3 str msg.
     */
    private void inspect(In req) {
        int id = req.s32();
        req.b();
        Role r = world(id);
        if (r == null) {
            r = store.findRole(id);
        }
        if (r == null) {
            session.send(new Out().str("No role " + id + ".").frame(3));
            return;
        }
        Out o = new Out().s32(r.id).b(r.career);
        synchronized (r) {
            int n = 0;
            for (Item it : r.worn) {
                n += it == null ? 0 : 1;
            }
            o.s16(n);
            for (int i = 0; i < r.worn.length; i++) {
                if (r.worn[i] != null) {
                    o.str(r.worn[i].code).b(i).b(r.worn[i].kind);
                    r.worn[i].writeFields(o, true);
                }
            }
        }
        session.send(o.frame(1102));
    }

    /**
     * 505 (GameState.runPairPicker, state 28): byte list (1 = the bag), byte cell A, byte cell B. Two
     * stacks of one stacking item are merged into B (up to 99, the rest stays in A); any other two
     * items change cells. Reply -505 (applyItemUpdate): byte op, str text; op 1 adds s16 1 group,
     * byte 1 (the bag), s16 2, per cell str code, byte count (0 = emptied), byte cell. A swap is
     * op 1 with no groups, followed by -502 (readEquipment) with the whole bag: u16 n records.
     * Anything else is op 0 with the reason.
     */
    private void operate(In req) {
        int list = req.b();
        int a = req.b();
        int b = req.b();
        Out o = new Out();
        synchronized (role) {
            Item[] bag = role.bag;
            if (list != 1 || a == b || a < 0 || b < 0 || a >= bag.length || b >= bag.length
                    || bag[a] == null || bag[b] == null) {
                session.send(o.b(0).str("Pick two items of the bag.").frame(505));
                return;
            }
            Item from = bag[a];
            Item to = bag[b];
            if (from.id == to.id && from.stacks() && to.count < 99) {
                int moved = Math.min(from.count, 99 - to.count);
                to.count += moved;
                from.count -= moved;
                if (from.count == 0) {
                    bag[a] = null;
                }
                o.b(1).str(to.name + " x" + to.count).s16(1).b(1).s16(2);
                o.str(to.code).b(to.count).b(b).str(from.code).b(from.count).b(a);
                session.send(o.frame(505));
                return;
            }
            bag[a] = to;
            bag[b] = from;
            session.send(o.b(1).str(from.name + " <-> " + to.name).s16(0).frame(505));
            session.send(role.bagFrame());
        }
    }

    /** The item of this code in the role's bag or worn, or null. */
    static Item held(Role role, String code) {
        synchronized (role) {
            for (Item[] cells : new Item[][] {role.bag, role.worn}) {
                for (Item it : cells) {
                    if (it != null && it.code.equals(code)) {
                        return it;
                    }
                }
            }
        }
        return null;
    }

    /** The role of this name in the world, or null. */
    private Role named(String name) {
        for (GameSession s : session.sessions) {
            Role r = s.role;
            if (r != null && r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /** The role of this id in the world, or null. */
    private Role world(int id) {
        for (GameSession s : session.sessions) {
            Role r = s.role;
            if (r != null && r.id == id) {
                return r;
            }
        }
        return null;
    }
}
