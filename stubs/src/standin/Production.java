// Stand-in for the game's server, for running and testing the client on this machine.
// Production answers the crafting screens: the recipe lists of state 44 (909 from menu 1466 ->
// 638, 1901 from 1466 -> 488), a recipe's detail in state 45 (906), the run that makes the item
// from the materials in the role's bag and puts it there (907), the crafting ranks of state 55
// (911), the gathering list of state 43 (-903, 904) and the crafting panel of state 42 (-901,
// 902). The recipes are fixed world data over the items of Item; what a role made and its
// crafting level are kept in ServerScreens.Held.
package standin;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Production {
    /** Recipes: id, list (0: 909, 1: 1901), group type of 909, group title, product, then material, count pairs. */
    private static final int[][] RECIPES = {
        {1, 0, 0, 0, Item.ELIXIR, Item.POTION, 2},
        {2, 0, 1, 1, Item.HELMET, Item.ELIXIR, 1, Item.POTION, 2},
        {3, 1, 0, 2, Item.SWORD, Item.HELMET, 1, Item.ELIXIR, 2},
    };
    private static final String[] GROUPS = {"Medicine", "Armour", "Master works"};
    /** What the gathering of state 43 gives, one at a time. */
    private static final int[] GATHER = {Item.POTION};

    /** Answers the request if it is one of production's; false otherwise. */
    static boolean answer(GameSession s, In req) {
        synchronized (ServerScreens.class) {
            switch (req.opcode) {
                case 909: case 1901: list(s, req.opcode); return true;
                case 906: detail(s, req); return true;
                case 907: make(s, req); return true;
                case 911: ranks(s); return true;
                case 901: panel(s); return true;
                case 902: train(s, req); return true;
                case 903: gathering(s); return true;
                case 904: gather(s, req); return true;
                default: return false;
            }
        }
    }

    /**
     * 909 (menu 638; the payload is what the previous request left) and 1901 (menu 488, empty).
     * Reply -909 (readTeamData): s16 groups, per group byte type (the client's queue), s16 1,
     * str title, s16 k rows by layout 26 (recipe id, product); or -1901 (readSpecialTierData): s16
     * groups, per group str title, s16 k rows by layout 38 -> state 44.
     */
    private static void list(GameSession s, int opcode) {
        int tier = opcode == 909 ? 0 : 1;
        Out o = new Out();
        int groups = 0;
        for (int g = 0; g < GROUPS.length; g++) {
            Out rows = new Out();
            int k = 0;
            int type = 0;
            for (int[] r : RECIPES) {
                if (r[1] == tier && r[3] == g) {
                    rows.rec(tier == 0 ? 26 : 38, r[0], Item.make(r[4], 1).name);
                    type = r[2];
                    k++;
                }
            }
            if (k > 0) {
                if (tier == 0) {
                    o.b(type).s16(1);
                }
                o.str(GROUPS[g]).s16(k).raw(rows.bytes());
                groups++;
            }
        }
        s.send(new Out().s16(groups).raw(o.bytes()).frame(opcode));
    }

    private static int[] recipe(int id) {
        for (int[] r : RECIPES) {
            if (r[0] == id) {
                return r;
            }
        }
        return null;
    }

    /** How many of the item the role's bag holds. */
    private static int have(Role role, int itemId) {
        int n = 0;
        synchronized (role) {
            for (Item it : role.bag) {
                n += it != null && it.id == itemId ? it.count : 0;
            }
        }
        return n;
    }

    /** How many runs of the recipe the bag allows. */
    private static int runs(Role role, int[] r) {
        int runs = 99;
        for (int i = 5; i < r.length; i += 2) {
            runs = Math.min(runs, have(role, r[i]) / r[i + 1]);
        }
        return runs;
    }

    /**
     * 906 (state 44, fire on a row): byte tier, s32 recipe id. Reply -906 (readWorldState): s32
     * recipe id (sent back in 907), byte tier (the client opens state 45 only for its own),
     * s32 crafting points, byte product grade, byte, byte 0, byte 0, s16 n materials, per
     * material s32 item id, byte 0, byte 0, u16 in the bag, u16 needed per run; s16 1 option by
     * layout 37 (text, success %, points a run, runs left); s16 n, per material byte kind and its
     * item record (layouts 11-16). An unknown recipe gets -3 (showMessage2): str.
     */
    private static void detail(GameSession s, In req) {
        int tier = req.b();
        int[] r = recipe(req.s32());
        if (r == null) {
            s.send(new Out().str("No such recipe.").frame(3));
            return;
        }
        Item product = Item.make(r[4], 1);
        int n = (r.length - 5) / 2;
        Out o = new Out().s32(r[0]).b(tier).s32(ServerScreens.held(s.role).craftPoints).b(product.grade).b(0).b(0).b(0).s16(n);
        for (int i = 5; i < r.length; i += 2) {
            o.s32(r[i]).b(0).b(0).s16(have(s.role, r[i])).s16(r[i + 1]);
        }
        o.s16(1).rec(37, "Make " + product.name, 100, 1, runs(s.role, r)).s16(n);
        for (int i = 5; i < r.length; i += 2) {
            Item m = Item.make(r[i], r[i + 1]);
            o.b(m.kind);
            m.writeFields(o, false);
        }
        s.send(o.frame(906));
    }

    /**
     * 907 (state 45, fire: action 0, left soft key: 1): byte action, s32 recipe id, byte option.
     * One run: the materials leave the bag and the product goes in (-502 with the whole bag),
     * and a letter tells of it. Reply -907 (handleBattleResult): byte action, byte 1, byte 0, str,
     * u16 crafting points, byte grade, byte count, str product; a run the bag does not allow gets
     * byte action, byte 0, byte 1 (nothing counted down), str why.
     */
    private static void make(GameSession s, In req) {
        int action = req.b();
        int[] r = recipe(req.s32());
        Role role = s.role;
        String why = r == null ? "No such recipe." : null;
        Item product = r == null ? null : Item.make(r[4], 1);
        synchronized (role) {
            for (int i = 5; why == null && i < r.length; i += 2) {
                if (have(role, r[i]) < r[i + 1]) {
                    why = "Not enough " + Item.make(r[i], 1).name + ": " + r[i + 1] + " needed.";
                }
            }
            if (why == null && role.put(product) < 0) {
                why = "The bag is full.";
            }
            for (int i = 5; why == null && i < r.length; i += 2) {
                take(role, r[i], r[i + 1]);
            }
        }
        if (why != null) {
            s.send(new Out().b(action).b(0).b(1).str(why).frame(907));
            return;
        }
        ServerScreens.Held h = ServerScreens.held(role);
        h.made++;
        h.craftPoints++;
        h.post("Made " + product.name, "You made 1 " + product.name + "; it is in your bag.");
        s.send(new Out().b(action).b(1).b(0).str("").s16(h.craftPoints).b(product.grade).b(1).str(product.name).frame(907));
        s.send(s.role.bagFrame());
        ServerScreens.page(s);
    }

    /** Takes count of the item out of the role's bag (the caller holds the role's lock). */
    private static void take(Role role, int itemId, int count) {
        for (int i = 0; i < Role.BAG_SIZE && count > 0; i++) {
            Item it = role.bag[i];
            if (it != null && it.id == itemId) {
                int n = Math.min(count, it.count);
                it.count -= n;
                count -= n;
                if (it.count == 0) {
                    role.bag[i] = null;
                }
            }
        }
    }

    /**
     * 911 (menu 1466 -> 639, empty). Reply -911 (readRankTable): s16 n rows by layout 36 (name,
     * items made) of the roles in the world, most first -> state 55.
     */
    private static void ranks(GameSession s) {
        List<Role> roles = ServerScreens.inWorld(s);
        Collections.sort(roles, new Comparator<Role>() {
            public int compare(Role x, Role y) {
                return ServerScreens.held(y).made - ServerScreens.held(x).made;
            }
        });
        Out o = new Out().s16(roles.size());
        for (Role r : roles) {
            o.rec(36, r.name, ServerScreens.held(r).made);
        }
        s.send(o.frame(911));
    }

    private static int need(ServerScreens.Held h) {
        return h.craftLevel * 3;
    }

    /**
     * -901 (readInfoPanel) -> state 42: byte 0, s32 crafting points, str title, byte crafting
     * level, s32 points the next level needs, for a request 901 (whatever its payload: no client
     * request opens state 42, so an NPC service row carrying 901 may).
     */
    private static void panel(GameSession s) {
        ServerScreens.Held h = ServerScreens.held(s.role);
        s.send(new Out().b(0).s32(h.craftPoints).str("Crafting").b(h.craftLevel).s32(need(h)).frame(901));
    }

    /**
     * 902 (state 42, fire): byte type. With the points the next level needs, the level rises:
     * -902 (handleNotice) byte 1, str, then the -901 fields; else byte 0, str how many are missing.
     */
    private static void train(GameSession s, In req) {
        ServerScreens.Held h = ServerScreens.held(s.role);
        if (h.craftPoints < need(h)) {
            s.send(new Out().b(0).str((need(h) - h.craftPoints) + " more crafting points needed: make items.").frame(902));
            return;
        }
        h.craftPoints -= need(h);
        h.craftLevel++;
        s.send(new Out().b(1).str("Crafting level " + h.craftLevel + ".").s32(h.craftPoints).str("Crafting")
                .b(h.craftLevel).s32(need(h)).frame(902));
        ServerScreens.page(s);
    }

    /**
     * -903 (readItemList) -> state 43: s16 1, str title, s16 n rows by layout 25 (item id, name
     * and how many the bag holds), for a request 903: the client's after -904 (byte list), or
     * an NPC service row carrying 903 (no client request opens state 43 first).
     */
    private static void gathering(GameSession s) {
        Out o = new Out().s16(1).str("Herbs").s16(GATHER.length);
        for (int id : GATHER) {
            o.rec(25, id, Item.make(id, 1).name + " (" + have(s.role, id) + " in the bag)");
        }
        s.send(o.frame(903));
    }

    /**
     * 904 (state 43, fire on a row): byte list, s32 item id. One of the item goes into the bag
     * (-502): -904 (handleServerMessage) byte 1, byte list (the client asks 903 with it again),
     * str; an item that is not gathered here, or a full bag, gets byte 0, byte 0, str.
     */
    private static void gather(GameSession s, In req) {
        int list = req.b();
        int id = req.s32();
        boolean known = false;
        for (int g : GATHER) {
            known |= g == id;
        }
        Item item = known ? Item.make(id, 1) : null;
        if (item == null || s.role.put(item) < 0) {
            s.send(new Out().b(0).b(0).str(item == null ? "Nothing to gather there." : "The bag is full.").frame(904));
            return;
        }
        s.send(new Out().b(1).b(list).str("You gather 1 " + item.name + ".").frame(904));
        s.send(s.role.bagFrame());
    }
}
