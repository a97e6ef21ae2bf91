// Stand-in for the game's server, for running and testing the client on this machine.
// Services answers the NPC services of one connection: the rows of an NPC's service list (-607,
// state 38) and the requests those rows send (MenuScreen.sendEntry: the row's opcode, str NPC
// label, byte row): the hall's notices (1700), the guild hall (1716 and its page, 1713/1702, in
// Hall), the server tables (702, 703, 1615, 1614), the smith's shop (309 its prices, 1605 buying)
// and selling to the smith (4902, 4904). The stall rows (2503, 1601) are answered by Stalls.
package standin;

import java.util.ArrayList;
import java.util.List;

final class Services {
    /** The NPCs with services (World's units): the elder keeps the hall, the smith the shop. */
    static final int ELDER = 5001;
    static final int SMITH = 5002;
    /** The smith's goods: item id, price (in the client's minor money unit). */
    static final int[][] GOODS = {{Item.POTION, 20}, {Item.ELIXIR, 60}, {Item.HELMET, 180}, {Item.SWORD, 300}};

    final GameSession session;
    final Store store;
    final Hall hall;
    /** The owner named by each row of the service list sent last (the 1601 rows), else null. */
    String[] rowOwners = new String[0];
    /** The seller and item ids of the goods rows sent last (-1601), for 1602/1603. */
    Role goodsSeller;
    int[] goodsItems = new int[0];
    /** Whether the client's GameState.secondaryTable is this role's shelf (-503 op 5 sent last). */
    boolean shelfShown;

    Services(GameSession session, Store store) {
        this.session = session;
        this.store = store;
        this.hall = new Hall(session);
    }

    /** Answers req when it is one of the NPC services' requests; false leaves it to the caller. */
    boolean answer(In req) {
        switch (req.opcode) {
            case 1700: notices(store); return true;
            case 1716: case 1713: case 1702: hall.answer(store, req); return true;
            case 702: case 703: session.send(Tables.table(store, session, req.opcode)); return true;
            case 1615: session.send(Tables.ledger(session.role)); return true;
            case 1614: session.send(Tables.richest(session)); return true;
            case 309: session.send(goods("The smith's prices", 309)); return true;
            case 1605: shop(req); return true;
            case 4902: sellMode(); return true;
            case 4904: sell(req); return true;
            default: return Stalls.answer(this, store, req);
        }
    }

    /**
     * The rows of the service list of NPC id (-607 after its title, World.talk): u16 n, per row byte icon
     * (GameUiHelper.drawIconForType: 0 none, 1-3 a mark), s16 the opcode the row sends, str label,
     * str status ("status=3" makes state 35 a text field, GameState3.handleLobbyState), str param
     * (shown under that field). The elder has the notices (1700), the guild hall (1716), the
     * tables (702, 703, 1615, 1614), the role's own stall (2503), the smith's trade and a row per
     * other role's open stall (1601); the smith has his shop (1605), its prices (309), selling
     * (4902), and Production's crafting panel (901, state 42) and gathering list (903, state 43),
     * which no client request opens. The elder offers the smith's trade too: a role that has targeted the elder, the NPC
     * nearest the start, keeps it as its target (nothing the keys do picks another).
     */
    byte[] rows(int npc) {
        Out o = new Out();
        List<String> owners = new ArrayList<String>();
        List<Role> open = npc == ELDER ? Stalls.openStalls(store, session.role) : new ArrayList<Role>();
        int trade = npc == ELDER || npc == SMITH ? 5 : 0;
        o.s16((npc == ELDER ? 7 : 0) + trade + open.size());
        if (npc == ELDER) {
            row(o, 1, 1700, "Hall notices", "");
            row(o, 2, 1716, "Guild hall", "Guild name, or none:");
            row(o, 0, 702, "Rankings", "");
            row(o, 0, 703, "Market", "");
            row(o, 0, 1615, "Ledger", "");
            row(o, 0, 1614, "Richest", "");
            row(o, 3, 2503, "My stall", "");
        }
        if (trade > 0) {
            row(o, 1, 1605, "Buy", "");
            row(o, 0, 309, "Prices", "");
            row(o, 2, 4902, "Sell", "");
            row(o, 0, 901, "Crafting", "");
            row(o, 0, 903, "Gathering", "");
        }
        for (int i = owners.size(); i < (npc == ELDER ? 7 : 0) + trade; i++) {
            owners.add(null);
        }
        for (Role r : open) {
            row(o, 3, 1601, "Stall of " + r.name, r.name);
            owners.add(r.name);
        }
        rowOwners = owners.toArray(new String[owners.size()]);
        return o.bytes();
    }

    private static void row(Out o, int icon, int opcode, String label, String param) {
        o.b(icon).s16(opcode).str(label).str(opcode == 1716 ? "status=3" : "status=0").str(param);
    }

    /**
     * 1700 (the notices row of state 38): str NPC label, byte row. Reply -1716
     * (handleAuthResponse) byte 1 (state 38 -> 35), then -1700 (handleTextPlain) str the hall's
     * notices, which state 35 shows as its scrolled text: the roles in the world, the guilds and
     * the open stalls, as the stand-in holds them now.
     */
    private void notices(Store store) {
        StringBuffer text = new StringBuffer();
        List<Role> here = ServerScreens.inWorld(session);
        text.append(here.size()).append(" in the world:");
        for (Role r : here) {
            text.append(' ').append(r.name);
        }
        text.append(".\nGuilds:");
        synchronized (Hall.class) {
            for (Hall.Guild g : Hall.guilds(store)) {
                text.append("\n").append(g.name).append(" (").append(g.members.size()).append("): ").append(g.motto);
            }
        }
        text.append("\nOpen stalls:");
        synchronized (Stalls.class) {
            for (Role r : Stalls.openStalls(store, null)) {
                text.append("\n").append(Stalls.stall(store, r).name);
            }
        }
        session.send(Hall.opened("Hall notices", 0, 0));
        session.send(new Out().str(text.toString()).frame(1700));
    }

    /**
     * The smith's goods as the table of state 54 (MenuScreen.handleTypedTable; -309 view only, -1605
     * with buying): str footer, u16 n, per row byte type (icon), s16 item id (sent back in 1605),
     * str name, str price, str how many the role has.
     */
    private byte[] goods(String footer, int opcode) {
        Role r = session.role;
        Out o = new Out().str(footer).s16(GOODS.length);
        synchronized (r) {
            for (int[] g : GOODS) {
                Item it = Item.make(g[0], 1);
                int have = 0;
                for (Item b : r.bag) {
                    have += b != null && b.id == it.id ? b.count : 0;
                }
                o.b(it.stacks() ? 1 : 2).s16(it.id).str(it.name).str(String.valueOf(g[1])).str("x" + have);
            }
        }
        return o.frame(opcode);
    }

    /**
     * 1605: from state 38 (the shop row: str NPC label, byte row, at least 4 bytes) it opens the
     * shop: -1605 (handleServerTable) with the goods, footer the role's money. From state 54
     * (MenuScreen.handleTypedTable: byte type, s16 item id, 3 bytes) it buys one of the item: the
     * item goes into the bag and its price leaves the money; replies -502 (readEquipment) the
     * whole bag, -400 key 8 the money and its change, and -1605 the goods again with the result
     * as footer. Without the money or a free cell nothing changes and the footer says why.
     */
    private void shop(In req) {
        if (req.length() > 3) {
            session.send(goods("Money " + session.role.stat(8), 1605));
            return;
        }
        req.b();
        int id = req.s16();
        int price = price(id);
        Role r = session.role;
        String result;
        synchronized (r) {
            if (price < 0) {
                result = "The smith sells no item " + id + ".";
            } else if (r.money < price) {
                result = "You need " + price + "; you have " + r.money + ".";
            } else if (r.put(Item.make(id, 1)) < 0) {
                result = "Your bag is full.";
            } else {
                r.money -= price;
                result = "Bought " + Item.make(id, 1).name + " for " + price + ". Money " + r.money;
                session.send(r.bagFrame());
                session.send(r.statFrame(new int[] {8}, new int[] {-price}));
            }
        }
        session.send(goods(result, 1605));
    }

    /** The smith's price of an item id, or -1. */
    static int price(int id) {
        for (int[] g : GOODS) {
            if (g[0] == id) {
                return g[1];
            }
        }
        return id == Item.COAT ? 250 : -1;
    }

    /**
     * 4902 (the sell row of state 38): str NPC label, byte row. Reply -4902 (handleModeChange)
     * byte 1 (mode 1), str the title, which opens state 61; then -503 (readPlayerUpdates) op 2:
     * the grid of state 61, the bag (u16 1, byte 0 create, byte size, byte 2, u16 n records). The
     * client reads op-2 records only while in 61, so the grid follows once it has switched
     * (GameState3 takes a queued state on its next frame).
     */
    private void sellMode() {
        shelfShown = false;
        session.send(new Out().b(1).str("Sell to the smith: half his price").frame(4902));
        final byte[] grid;
        Role r = session.role;
        synchronized (r) {
            Out o = new Out().s16(1).b(0).b(Role.BAG_SIZE).b(2);
            Item.writeCells(o, r.bag, false, null);
            grid = o.frame(503);
        }
        Thread later = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    return;
                }
                session.send(grid);
            }
        }, "grid");
        later.setDaemon(true);
        later.start();
    }

    /**
     * 4904 (GameState.runGoodsMode, state 61): byte mode, byte bag cell (-1 none). Mode 1
     * sells the item of that cell to the smith for half his price (a stack goes whole): -502 the
     * bag, -400 the money, then -4904 (handleActionResult) byte 1 (kind), byte 1 (done), str
     * the result, which returns to state 38; a cell without an item gets code 0 and the reason.
     */
    private void sell(In req) {
        int mode = req.b();
        int cell = req.b();
        Role r = session.role;
        synchronized (r) {
            Item it = mode == 1 && cell >= 0 && cell < Role.BAG_SIZE ? r.bag[cell] : null;
            if (it == null || price(it.id) < 0) {
                session.send(new Out().b(mode).b(0).str("Pick an item the smith buys.").frame(4904));
                return;
            }
            int paid = price(it.id) / 2 * it.count;
            r.bag[cell] = null;
            r.money += paid;
            session.send(r.bagFrame());
            session.send(r.statFrame(new int[] {8}, new int[] {paid}));
            session.send(new Out().b(1).b(1).str("Sold " + it.name + " x" + it.count + " for " + paid + ".").frame(4904));
        }
    }
}
