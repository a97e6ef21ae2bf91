// Stand-in for the game's server, for running and testing the client on this machine.
// Tables builds the server tables the elder's rows open, from what the stand-in holds now: the
// rankings (-702, state 39) and the market (-703, state 40) in three lists each, the role's
// ledger (-1615, state 74) and the richest roles (-1614, state 73).
package standin;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class Tables {
    private Tables() {
    }

    /**
     * 702 / 703 (rows of state 38): str NPC label, byte row. Reply -702 / -703
     * (readIntTablesMasked): a layout 28 header, then three lists, each u16 n + records of layout
     * 29, 30 and 31. 702, the rankings: the roles in the world (name, level, money, hp, mp), the
     * guilds (id, name) and their sizes (name, members). 703, the market: the smith's goods
     * (name, id, price, units on stalls, grade), the goods on open stalls (price, name and
     * seller) and the sellers (name, units on sale).
     */
    static byte[] table(Store store, GameSession self, int opcode) {
        Out o = new Out();
        if (opcode == 702) {
            List<Role> roles = ServerScreens.inWorld(self);
            o.rec(28, "Rankings").s16(roles.size());
            for (Role r : roles) {
                o.rec(29, r.name, r.stat(9), r.stat(8), r.stat(0), r.stat(1));
            }
            synchronized (Hall.class) {
                List<Hall.Guild> guilds = Hall.guilds(store);
                o.s16(guilds.size());
                for (Hall.Guild g : guilds) {
                    o.rec(30, g.id, g.name);
                }
                o.s16(guilds.size());
                for (Hall.Guild g : guilds) {
                    o.rec(31, g.name, g.members.size());
                }
            }
            return o.frame(702);
        }
        synchronized (Stalls.class) {
            List<Role> sellers = Stalls.openStalls(store, null);
            o.rec(28, "Market").s16(Services.GOODS.length);
            for (int[] g : Services.GOODS) {
                Item it = Item.make(g[0], 1);
                int offered = 0;
                for (Role r : sellers) {
                    offered += Stalls.offered(store, r, g[0]);
                }
                o.rec(29, it.name, it.id, g[1], offered, it.grade);
            }
            Out offers = new Out();
            int n = 0;
            for (Role r : sellers) {
                Stalls.Stall st = Stalls.stall(store, r);
                synchronized (r) {
                    for (Item it : r.bag) {
                        int[] offer = it == null ? null : st.offers.get(it.id);
                        if (offer != null) {
                            offers.rec(30, offer[0], it.name + " of " + r.name);
                            n++;
                        }
                    }
                }
            }
            o.s16(n).raw(offers.bytes()).s16(sellers.size());
            for (Role r : sellers) {
                o.rec(31, r.name, Stalls.offered(store, r, 0));
            }
        }
        return o.frame(703);
    }

    /**
     * 1615 (a row of state 38): str NPC label, byte row. Reply -1615 (readIntTables): a layout
     * 52 header, u16 n + layout 53 records, u16 n + layout 30, u16 n + layout 31: the role's
     * ledger, its bag (name, id, the smith's half price, count, cell), its worn items (id, name)
     * and its money, level and experience (name, value).
     */
    static byte[] ledger(Role r) {
        Out o = new Out().rec(52, "Ledger of " + r.name);
        synchronized (r) {
            Out bag = new Out();
            int n = 0;
            for (int i = 0; i < r.bag.length; i++) {
                Item it = r.bag[i];
                if (it != null) {
                    bag.rec(53, it.name, it.id, Math.max(0, Services.price(it.id) / 2), it.count, i);
                    n++;
                }
            }
            o.s16(n).raw(bag.bytes());
            Out worn = new Out();
            n = 0;
            for (Item it : r.worn) {
                if (it != null) {
                    worn.rec(30, it.id, it.name);
                    n++;
                }
            }
            o.s16(n).raw(worn.bytes());
            o.s16(3).rec(31, "Money", r.money).rec(31, "Level", r.level).rec(31, "Experience", r.xp);
        }
        return o.frame(1615);
    }

    /**
     * 1614 (a row of state 38): str NPC label, byte row. Reply -1614 (readIntTable): str title,
     * u16 n, layout 51 records: the roles in the world by their money, richest first.
     */
    static byte[] richest(GameSession self) {
        List<Role> roles = ServerScreens.inWorld(self);
        Collections.sort(roles, new Comparator<Role>() {
            public int compare(Role a, Role b) {
                return b.stat(8) - a.stat(8);
            }
        });
        Out o = new Out().str("The richest").s16(roles.size());
        for (Role r : roles) {
            o.rec(51, r.name, r.stat(8));
        }
        return o.frame(1614);
    }
}
