// Stand-in for the game's server, for running and testing the client on this machine.
// Stalls answers the stalls: a role's own stall (state 56: its shelf is the role's bag, an item is
// put on it by giving it a price; open or close, name and advertisement, the log of its sales)
// and another role's goods (state 46: the priced items of an open stall; buying one moves it and
// its price between the two roles and tells both). The stalls are kept per Store.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class Stalls {
    /** One role's stall: open or not, its name and advertisement, its offers and sales. */
    static final class Stall {
        boolean open;
        String name;
        String ad = "";
        /** Item id -> {price per unit, units on sale}. */
        final Map<Integer, int[]> offers = new HashMap<Integer, int[]>();
        /** The sales: {item name, buyer, price}. */
        final List<Object[]> log = new ArrayList<Object[]>();

        Stall(Role r) {
            name = r.name + "'s stall";
        }
    }

    private static final Map<Store, Map<Role, Stall>> STALLS = new WeakHashMap<Store, Map<Role, Stall>>();

    private Stalls() {
    }

    /**
     * The stall of role r (a closed one at first). Stalls.class is taken before a role's lock,
     * never inside one.
     */
    static synchronized Stall stall(Store store, Role r) {
        Map<Role, Stall> all = STALLS.get(store);
        if (all == null) {
            all = new HashMap<Role, Stall>();
            STALLS.put(store, all);
        }
        Stall s = all.get(r);
        if (s == null) {
            s = new Stall(r);
            all.put(r, s);
        }
        return s;
    }

    /** The roles whose stalls are open, but for except. */
    static synchronized List<Role> openStalls(Store store, Role except) {
        List<Role> roles = new ArrayList<Role>();
        Map<Role, Stall> all = STALLS.get(store);
        for (Map.Entry<Role, Stall> e : all == null ? new HashMap<Role, Stall>().entrySet() : all.entrySet()) {
            if (e.getValue().open && e.getKey() != except) {
                roles.add(e.getKey());
            }
        }
        return roles;
    }

    /** Units of this item id (0: of every item) that role r offers. */
    static synchronized int offered(Store store, Role r, int id) {
        int units = 0;
        for (Map.Entry<Integer, int[]> e : stall(store, r).offers.entrySet()) {
            units += id == 0 || e.getKey() == id ? e.getValue()[1] : 0;
        }
        return units;
    }

    /** Answers req when it is one of the stalls' requests; false leaves it to the caller. */
    static boolean answer(Services services, Store store, In req) {
        synchronized (Stalls.class) {
            Stalls.Stall own = stall(store, services.session.role);
            switch (req.opcode) {
                case 2503: show(services, own); return true;
                case 2001: toggle(services.session, own, req.b()); return true;
                case 2103: rename(services.session, own, req.str(), req.str()); return true;
                case 2106: price(services, own, req.s32(), req.s32(), req.s32(), req.s32()); return true;
                case 1601: goods(services, store, services.rowOwners, req); return true;
                case 1602: case 1603: buy(services, store, req); return true;
                default: return false;
            }
        }
    }

    /**
     * 2503 (the stall row of state 38): str NPC label, byte row. Replies -503
     * (readPlayerUpdates) op 5, the shelf: u16 1, byte 0 (create), byte size, byte 5, u16 n, per
     * item of the bag its record (str code, byte count, byte cell, byte kind, the item fields) and
     * s32 price, s32 units on sale (readRecordWithExtras; 0, 0 when it is not on sale); -2109 the
     * log; then -2503 (readConfigStrings): byte 1 open / 0 closed, str name, str advertisement, str
     * a line on the offers, which opens state 56.
     */
    private static void show(Services services, Stall st) {
        Role r = services.session.role;
        Out o = new Out().s16(1).b(0).b(Role.BAG_SIZE).b(5);
        synchronized (r) {
            Item.writeCells(o, r.bag, false, st.offers);
        }
        services.shelfShown = true;
        services.session.send(o.frame(503));
        services.session.send(log(st));
        services.session.send(strings(st));
    }

    private static byte[] strings(Stall st) {
        return new Out().b(st.open ? 1 : 0).str(st.name).str(st.ad).str(summary(st)).frame(2503);
    }

    private static String summary(Stall st) {
        int units = 0;
        for (int[] offer : st.offers.values()) {
            units += offer[1];
        }
        return units + " on sale, " + st.log.size() + " sold";
    }

    /**
     * -2109 (readItemTable): byte 0, s16 n, per sale byte 0, str item, str the line under the
     * list, s32 price, str buyer.
     */
    private static byte[] log(Stall st) {
        Out o = new Out().b(0).s16(st.log.size());
        for (Object[] sale : st.log) {
            o.b(0).str((String) sale[0]).str("Sold to " + sale[1] + " for " + sale[2]).s32((Integer) sale[2]).str((String) sale[1]);
        }
        return o.frame(2109);
    }

    /**
     * 2001 (GameState.runOwnStall, state 56): byte 1 open / 0 close. Reply -2001
     * (handleToggleMessage): byte 0 open / 1 closed, str; a closed stall sends the client to the
     * world. An opened one gets -2503 again (the client shows the name of an open stall only).
     */
    private static void toggle(GameSession session, Stall st, int open) {
        st.open = open == 1;
        session.send(new Out().b(st.open ? 0 : 1).str(st.open ? st.name + " is open." : st.name + " is closed.").frame(2001));
        if (st.open) {
            session.send(strings(st));
        }
    }

    /**
     * 2103 (EditForm 12): str name, str advertisement. Reply -2103 (handleResult): byte 0, str;
     * then -2503 with the new strings.
     */
    private static void rename(GameSession session, Stall st, String name, String ad) {
        st.name = name.isEmpty() ? st.name : name;
        st.ad = ad;
        session.send(new Out().b(0).str("The stall is now " + st.name + ".").frame(2103));
        session.send(strings(st));
    }

    /**
     * 2106 (EditForm 13): s32 item id, s32 units (0 all), s32 price in the major money unit, s32 in
     * the minor one (GameState.buildPriceRequest). The item goes on sale at that price (price 0 takes
     * it off). Reply -2106 (handleResult) byte 0, str; then the shelf rows of the item:
     * -2505 (applyEntryUpdates: u16 n, per row byte 1, the item record, s32 price, s32 units) while
     * it is on sale, -3505 (applyEntryUpdatesFixed, the record alone) once it is off; and -2503
     * with the count on sale.
     */
    private static void price(Services services, Stall st, int id, int units, int major, int minor) {
        Role r = services.session.role;
        int price = major * 100 + minor;
        synchronized (r) {
            int have = 0;
            for (Item it : r.bag) {
                have += it != null && it.id == id ? it.count : 0;
            }
            if (have == 0) {
                services.session.send(new Out().b(0).str("The bag holds no such item.").frame(2106));
                return;
            }
            int[] offer = {price, units <= 0 || units > have ? have : units};
            if (price > 0) {
                st.offers.put(id, offer);
            } else {
                st.offers.remove(id);
            }
            Out rows = new Out();
            int n = 0;
            String name = "";
            for (int i = 0; i < r.bag.length; i++) {
                Item it = r.bag[i];
                if (it != null && it.id == id) {
                    rows.b(1);
                    it.write(rows, i, false);
                    if (price > 0) {
                        rows.s32(offer[0]).s32(offer[1]);
                    }
                    name = it.name;
                    n++;
                }
            }
            services.session.send(new Out().b(0).str(price > 0 ? offer[1] + " " + name + " on sale at " + price + "."
                    : name + " is off the stall.").frame(2106));
            if (services.shelfShown) {
                services.session.send(new Out().s16(n).raw(rows.bytes()).frame(price > 0 ? 2505 : 3505));
                services.session.send(strings(st));
            }
        }
    }

    /**
     * 1601 (a stall row of state 38): str NPC label, byte row. Reply -1601 (loadItemTable, state
     * 46): str owner, byte 0, s16 n, per item on sale (one row however many bag cells hold it)
     * byte grade, str name, str the price line, u16 units, byte kind, the item fields of that kind
     * (PacketHandler.parseFields). A stall that is closed now gets -3 and why.
     */
    private static void goods(Services services, Store store, String[] owners, In req) {
        req.str();
        int row = req.b();
        String owner = row >= 0 && row < owners.length ? owners[row] : null;
        Role seller = null;
        for (Role r : openStalls(store, services.session.role)) {
            seller = r.name.equals(owner) ? r : seller;
        }
        if (seller == null) {
            services.session.send(new Out().str("That stall is closed.").frame(3));
            return;
        }
        Stall st = stall(store, seller);
        Out rows = new Out();
        List<Integer> ids = new ArrayList<Integer>();
        synchronized (seller) {
            for (Item it : seller.bag) {
                int[] offer = it == null || ids.contains(it.id) ? null : st.offers.get(it.id);
                if (offer != null) {
                    int have = 0;
                    for (Item each : seller.bag) {
                        have += each != null && each.id == it.id ? each.count : 0;
                    }
                    rows.b(it.grade).str(it.name).str("Price " + offer[0] + " each").s16(Math.min(offer[1], have)).b(it.kind);
                    it.writeFields(rows, false);
                    ids.add(it.id);
                }
            }
        }
        services.goodsSeller = seller;
        services.goodsItems = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            services.goodsItems[i] = ids.get(i);
        }
        services.session.send(new Out().str(seller.name).b(0).s16(ids.size()).raw(rows.bytes()).frame(1601));
    }

    /**
     * 1602 (GameState.runOwnerGoods, yes on dialog 1601) / 1603 (yes on dialog 1095): str owner,
     * byte row of the goods sent last. 1602 asks: -1602 (handleDialog) byte 2, str the question
     * (dialog 1095). 1603 buys one unit from the first bag cell holding the row's item: it leaves
     * the seller's bag for the buyer's, its price the buyer's money for the seller's. The buyer
     * gets -1603 byte 1 + str, -502 its bag and -400 its money, but not the goods again: the
     * client drops a -1601 while it shows them (46); their counts are new when the stall is opened
     * again. The seller, when connected, gets -502, -400, -1604 (handleResultDialog) byte 1, byte
     * 1, str, and while its shelf is shown -2505 the row (byte 0, str code, byte count left or 0,
     * byte cell), -2109 the log and -2503 the count on sale (which opens state 56 when the client
     * is elsewhere). What cannot be bought gets byte 0 and why.
     */
    private static void buy(Services services, Store store, In req) {
        GameSession session = services.session;
        Role buyer = session.role;
        String owner = req.str();
        int row = req.b();
        Role seller = services.goodsSeller;
        if (seller == null || !seller.name.equals(owner)) {
            session.send(new Out().b(0).str("That stall is closed.").frame(req.opcode));
            return;
        }
        Stall st = stall(store, seller);
        int id = row >= 0 && row < services.goodsItems.length ? services.goodsItems[row] : -1;
        synchronized (buyer) {
            synchronized (seller) {
                int cell = -1;
                for (int i = seller.bag.length - 1; i >= 0; i--) {
                    cell = seller.bag[i] != null && seller.bag[i].id == id ? i : cell;
                }
                Item it = cell < 0 || !st.open ? null : seller.bag[cell];
                int[] offer = it == null ? null : st.offers.get(it.id);
                if (offer == null) {
                    session.send(new Out().b(0).str("That item is no longer for sale.").frame(req.opcode));
                    return;
                }
                int price = offer[0];
                if (req.opcode == 1602) {
                    session.send(new Out().b(2).str("Buy " + it.name + " from " + seller.name + " for " + price + "?").frame(1602));
                    return;
                }
                if (buyer.money < price) {
                    session.send(new Out().b(0).str("You need " + price + "; you have " + buyer.money + ".").frame(1603));
                    return;
                }
                Item bought = it.stacks() && it.count > 1 ? Item.make(it.id, 1) : it;
                if (buyer.put(bought) < 0) {
                    session.send(new Out().b(0).str("Your bag is full.").frame(1603));
                    return;
                }
                if (bought == it) {
                    seller.bag[cell] = null;
                } else {
                    it.count--;
                }
                if (--offer[1] == 0) {
                    st.offers.remove(it.id);
                }
                buyer.money -= price;
                seller.money += price;
                st.log.add(new Object[] {it.name, buyer.name, price});
                session.send(new Out().b(1).str("Bought " + it.name + " from " + seller.name + " for " + price + ".").frame(1603));
                session.send(buyer.bagFrame());
                session.send(buyer.statFrame(new int[] {8}, new int[] {-price}));
                for (GameSession s : session.sessions) {
                    if (s.role == seller) {
                        s.send(seller.bagFrame());
                        s.send(seller.statFrame(new int[] {8}, new int[] {price}));
                        s.send(new Out().b(1).b(1).str(buyer.name + " bought " + it.name + " for " + price + ".").frame(1604));
                        if (s.services.shelfShown) {
                            int left = seller.bag[cell] == null ? 0 : seller.bag[cell].count;
                            s.send(new Out().s16(1).b(0).str(it.code).b(left).b(cell).frame(2505));
                            s.send(log(st));
                            s.send(strings(st));
                        }
                    }
                }
            }
        }
    }
}
