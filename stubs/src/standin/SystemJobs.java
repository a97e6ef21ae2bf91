// Stand-in for the game's server, for running and testing the client on this machine.
// SystemJobs answers the in-game system requests of one game connection: the panel shown after
// entering (news 3200/3201, the roles in the world 3404/3405, the role's own records 3401/3402
// and the action 3403), tickets (2801, 2802), feedback (2701), the network check and probe (3000,
// -3300 -> 3300) and leaving the world (107). Its Desk keeps what every connection shares while
// the stand-in runs: the news, the ticket kinds and the tickets filed, the records of each role,
// the roles in the world by ticket, and the live connection of each account.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SystemJobs {
    /** What the system jobs of all connections share (one per Store). */
    static final class Desk {
        /** The news board: id, colour, title, text (fixed world data). */
        final Object[][] news = {
            {1, 0xFFD700, "Welcome to the stand-in", "This world runs on the stand-in server on this machine."},
            {2, 0xFFFFFF, "Feedback is read", "Send feedback from the system menu; it is kept in your records."},
            {3, 0xFFFFFF, "Network check", "The system menu's network check shows the time the server measured."},
        };
        /** The ticket kinds (fixed world data): id, title, then the id and title of each sub-kind. */
        final Object[][] ticketKinds = {
            {1, "Account", 11, "Login", 12, "Roles"},
            {2, "World", 21, "Map", 22, "Items", 23, "Other players"},
        };
        /** The tickets filed: account, kind, sub-kind, the texts. */
        final List<Object[]> tickets = new ArrayList<Object[]>();
        final Map<Role, List<Record>> records = new HashMap<Role, List<Record>>();
        /** The role each ticket (-106) has in the world, kept over a lost connection for 110. */
        final Map<String, Role> world = new HashMap<String, Role>();
        final Map<Account, GameSession> live = new HashMap<Account, GameSession>();
        private int nextRecord = 1;

        synchronized Record record(Role r, String title, String text, String place, int value) {
            List<Record> list = records.get(r);
            if (list == null) {
                records.put(r, list = new ArrayList<Record>());
            }
            Record rec = new Record(nextRecord++, title, text, place, value);
            list.add(rec);
            return rec;
        }

        synchronized List<Record> records(Role r) {
            List<Record> list = records.get(r);
            return list == null ? new ArrayList<Record>() : new ArrayList<Record>(list);
        }

        synchronized Record find(Role r, int id) {
            for (Record rec : records(r)) {
                if (rec.id == id) {
                    return rec;
                }
            }
            return null;
        }

        synchronized boolean remove(Role r, int id) {
            return records.containsKey(r) && records.get(r).remove(find(r, id));
        }

        synchronized boolean inWorld(Role r) {
            return world.containsValue(r);
        }

        synchronized void enter(String ticket, Role r) {
            world.put(ticket, r);
        }

        synchronized Role leave(String ticket) {
            return world.remove(ticket);
        }

        synchronized Role resume(String ticket) {
            return world.get(ticket);
        }

        /** Makes s the account's live connection; returns the one it replaces, if any. */
        synchronized GameSession connect(Account a, GameSession s) {
            GameSession old = live.put(a, s);
            return old == s ? null : old;
        }

        synchronized void closed(Account a, GameSession s) {
            if (live.get(a) == s) {
                live.remove(a);
            }
        }
    }

    /** One entry of a role's records (tab 1090 of the panel). */
    static final class Record {
        final int id;
        final String title;
        final String text;
        final String place;
        final String when = new SimpleDateFormat("HH:mm:ss").format(new Date());
        final int value;

        Record(int id, String title, String text, String place, int value) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.place = place;
            this.value = value;
        }
    }

    private final GameSession session;
    private final Store store;
    private final Desk desk;
    private long checkStarted = -1;
    private boolean probed;

    SystemJobs(GameSession session, Store store) {
        this.session = session;
        this.store = store;
        this.desk = store.desk;
    }

    /** Answers req if it is a system job of the role in the world; false leaves it unanswered. */
    boolean handle(In req, Account account, String ticket, Role role) {
        switch (req.opcode) {
            case 3200:
                session.send(newsList());
                return true;
            case 3201:
                session.send(newsText(req.s16()));
                return true;
            case 3404:
                session.send(roleList());
                return true;
            case 3405:
                session.send(roleText(req.b() & 0xFF));
                return true;
            case 3401:
                req.b();
                req.b();
                session.send(recordList(role));
                return true;
            case 3402:
                session.send(recordText(role, req.s16()));
                return true;
            case 3403:
                action(role, req.b(), req.s16());
                return true;
            case 2801:
                session.send(ticketKinds(account));
                return true;
            case 2802:
                ticket(account, role, req.s32(), req.str(), req.str(), req.s32(), req.b(), req.str());
                return true;
            case 2701:
                feedback(role, req.b(), req.str());
                return true;
            case 3000:
                check(role, req.b());
                return true;
            case 3300:
                probe(role, req.str(), req.str(), req.b(), req.b(), req.s32());
                return true;
            case 107:
                leave(account, ticket, role, req.b());
                return true;
            default:
                return false;
        }
    }

    /** The role entered the world (104) on this connection's ticket. */
    void entered(String ticket, Role r) {
        desk.enter(ticket, r);
        desk.record(r, "Entered " + r.map, "Entered the world at (" + r.x + ", " + r.y + ").", r.map, r.level);
    }

    /** On each keep-alive: a role in the world that sent no probe yet is asked for one (-3300). */
    void tick(Role role) {
        if (role != null && !probed) {
            session.send(new Out().frame(3300));
        }
    }

    /** 3200 (stale payload). Reply -3200 (readNameList): str title, u16 n x {s16 id, s32 colour, str title}. */
    private byte[] newsList() {
        Out o = new Out().str("News").s16(desk.news.length);
        for (Object[] n : desk.news) {
            o.s16((Integer) n[0]).s32((Integer) n[1]).str((String) n[2]);
        }
        return o.frame(3200);
    }

    /** 3201 (GameMenus.showEntryPrompt): s16 id. Reply -3201 (handleInfoText): str text. */
    private byte[] newsText(int id) {
        for (Object[] n : desk.news) {
            if ((Integer) n[0] == id) {
                return new Out().str(n[2] + "\n" + n[3]).frame(3201);
            }
        }
        return new Out().str("No news " + id + ".").frame(3201);
    }

    /**
     * 3404 (stale payload). Reply -3404 (readLinkList): u16 n x {byte id, str name, s16 hp,
     * s16 max hp}, every role the stand-in holds.
     */
    private byte[] roleList() {
        List<Role> roles = store.roles();
        Out o = new Out().s16(roles.size());
        for (Role r : roles) {
            synchronized (r) {
                o.b(r.id).str(r.name).s16(r.hp).s16(r.hpMax);
            }
        }
        return o.frame(3404);
    }

    /**
     * 3405 (GameMenus.showNamePrompt): byte id. Reply -3405 (handleLongInfo): str name,
     * str description, str state, str map, s16 x, s16 y, byte race, byte career, str account
     * state; an unknown id gets -3 str msg.
     */
    private byte[] roleText(int id) {
        Role r = null;
        for (Role each : store.roles()) {
            if ((each.id & 0xFF) == id) {
                r = each;
            }
        }
        if (r == null) {
            return new Out().str("No role " + id + ".").frame(3);
        }
        String stats;
        synchronized (r) {
            stats = "Level " + r.level + ", HP " + r.hp + "/" + r.hpMax + ", MP " + r.mp + "/" + r.mpMax;
        }
        Out o = new Out().str(r.name).str(stats);
        o.str(desk.inWorld(r) ? "In the world" : "Resting").str(r.map);
        synchronized (store) {
            o.s16(r.x).s16(r.y);
        }
        return o.b(r.race).b(r.career).str(desk.records(r).size() + " records").frame(3405);
    }

    /**
     * 3401 (GameMenus.resetListSelection): byte owner, byte kind. The client reads the list of
     * tab 1090 from a -3402 frame (handleDetailText): u16 n x {s16 id, str title, str time}, the
     * records of the connection's role.
     */
    private byte[] recordList(Role role) {
        List<Record> list = desk.records(role);
        Out o = new Out().s16(list.size());
        for (Record rec : list) {
            o.s16(rec.id).str(rec.title).str(rec.when);
        }
        return o.frame(3402);
    }

    /**
     * 3402 (GameMenus.showDescriptionPrompt): s16 id. The client reads the detail from a -3401
     * frame (readItemList3): str title, str text, str (skipped), str place, str time, s32 value.
     */
    private byte[] recordText(Role role, int id) {
        Record rec = desk.find(role, id);
        if (rec == null) {
            return new Out().str("No record " + id + ".").frame(3);
        }
        return new Out().str(rec.title).str(rec.text).str("").str(rec.place).str(rec.when).s32(rec.value).frame(3401);
    }

    /**
     * 3403 (GameMenus.writeEntryIds): byte slot (the row of cellTable38 {313, 314}, + 2 on the
     * roles tab), s16 id. There is no -3403 handler: the answer is a -3 message. 313 (slots 0, 2)
     * tells where the record or role is; 314 (slot 1, after its dialog) removes the record and
     * sends the list again (-3402).
     */
    private void action(Role role, int slot, int id) {
        if (slot >= 2) {
            Role r = null;
            for (Role each : store.roles()) {
                if ((each.id & 0xFF) == (id & 0xFF)) {
                    r = each;
                }
            }
            String msg = r == null ? "No role " + id + "." : slot == 2 ? r.name + " is at " + r.map + " (" + r.x + ", " + r.y + ")."
                    : r.name + " is not yours to change.";
            session.send(new Out().str(msg).frame(3));
            return;
        }
        Record rec = desk.find(role, id);
        if (rec == null) {
            session.send(new Out().str("No record " + id + ".").frame(3));
        } else if (slot == 0) {
            session.send(new Out().str(rec.title + ": " + rec.place + ", " + rec.when + ".").frame(3));
        } else {
            desk.remove(role, id);
            session.send(new Out().str("Record " + id + " removed.").frame(3));
            session.send(recordList(role));
        }
    }

    /**
     * 2801 (stale payload). Reply -2801 (readRegionTable): u16 n x {layout 47: s32 id, str title,
     * byte marker (drawn when above 0: the account's tickets of that kind), u16 m x layout 48:
     * s32 id, str title}.
     */
    private byte[] ticketKinds(Account account) {
        Out o = new Out().s16(desk.ticketKinds.length);
        for (Object[] kind : desk.ticketKinds) {
            int filed = 0;
            synchronized (desk) {
                for (Object[] t : desk.tickets) {
                    filed += t[0] == account && t[1].equals(kind[0]) ? 1 : 0;
                }
            }
            o.rec(47, kind[0], kind[1], filed).s16(kind.length / 2 - 1);
            for (int i = 2; i < kind.length; i += 2) {
                o.rec(48, kind[i], kind[i + 1]);
            }
        }
        return o.frame(2801);
    }

    /**
     * 2802 (GameMenus.submitEntry): s32 kind, str text 1, str text 2, s32 sub-kind, byte has a
     * third, str third. Reply -2802 (handleShowMessage): byte 1 (the client shows dialog 1106),
     * str msg; an unknown kind gets byte 0 + msg (a message).
     */
    private void ticket(Account account, Role role, int kind, String a, String b, int sub, int hasThird, String third) {
        String title = null;
        for (Object[] k : desk.ticketKinds) {
            for (int i = 2; i < k.length; i += 2) {
                if (k[0].equals(kind) && k[i].equals(sub)) {
                    title = k[1] + ", " + k[i + 1];
                }
            }
        }
        if (title == null) {
            session.send(new Out().b(0).str("No ticket kind " + kind + "/" + sub + ".").frame(2802));
            return;
        }
        int n;
        synchronized (desk) {
            desk.tickets.add(new Object[] {account, kind, sub, a, b, hasThird != 0 ? third : ""});
            n = desk.tickets.size();
        }
        System.out.println("game: ticket " + n + " (" + title + "): " + a + " / " + b + (hasThird != 0 ? " / " + third : ""));
        desk.record(role, "Ticket " + n, title + ": " + a + "\n" + b, title, n);
        session.send(new Out().b(1).str("Ticket " + n + " filed.").frame(2802));
    }

    /** 2701 (GameMenus.writeMessage): byte category (-1: none), str text. Reply -2701: byte 1, str msg. */
    private void feedback(Role role, int category, String text) {
        Record rec = desk.record(role, "Feedback", text, "category " + category, text.length());
        System.out.println("game: feedback " + rec.id + " (category " + category + "): " + text);
        session.send(new Out().b(1).str("Feedback " + rec.id + " received.").frame(2701));
    }

    /**
     * 3000 (GameController.sendByte): byte 0 starts a check: -3000 (showPerformanceStats) s32 -1
     * asks the client for byte 1 at once; the time between is sent back as -3000 s32 ms.
     */
    private void check(Role role, int step) {
        if (step == 0) {
            checkStarted = System.currentTimeMillis();
            session.send(new Out().s32(-1).frame(3000));
        } else if (checkStarted >= 0) {
            int ms = (int) (System.currentTimeMillis() - checkStarted);
            checkStarted = -1;
            desk.record(role, "Network check", "The server measured " + ms + " ms.", role.map, ms);
            session.send(new Out().s32(ms).frame(3000));
        }
    }

    /** 3300 (GameController.sendDeviceInfo): str role, str device, byte state, byte fps, s32 ms. Kept; no reply. */
    private void probe(Role role, String name, String device, int state, int fps, int ms) {
        probed = true;
        String text = name + " on " + device + ": state " + state + ", " + fps + " fps, " + ms + " ms.";
        System.out.println("game: probe " + text);
        desk.record(role, "Network probe", text, role.map, ms);
    }

    /**
     * 107 (GameState.sendOption): byte option. 2 (menu 779) is asked to confirm: -2602
     * (handleDialogMessage2) byte 2, str text, shown as dialog 779, whose yes sends 3. 3 goes
     * back to the role list: -107 (handleTableUpdate) byte 2, u16 n + the role slots; 1 (log out)
     * gets -107 byte 1 (the client closes the connection). The role leaves the world on 1 and 3.
     */
    private void leave(Account account, String ticket, Role role, int option) {
        if (option == 2) {
            String where;
            synchronized (store) {
                where = role.map + " (" + role.x + ", " + role.y + ")";
            }
            session.send(new Out().b(2).str(role.name + " leaves " + where + " for the role list.").frame(2602));
            return;
        }
        if (option != 1 && option != 3) {
            System.out.println("game: no answer for 107 option " + option);
            return;
        }
        desk.leave(ticket);
        session.leave();
        if (option == 1) {
            session.send(new Out().b(1).frame(107));
            return;
        }
        desk.record(role, "Left " + role.map, "Went back to the role list.", role.map, role.level);
        Out o = new Out().b(2);
        synchronized (store) {
            account.writeRoles(o);
        }
        session.send(o.frame(107));
    }

    /** Drops the connection's account from the live ones when it closes. */
    void closed(Account account) {
        if (account != null) {
            desk.closed(account, session);
        }
    }

    /** Ensures the account has one live connection: an older one is told (-108) and closed. */
    void connected(Account account) {
        GameSession old = desk.connect(account, session);
        if (old != null) {
            old.send(new Out().str("Your account has logged in from another connection.").frame(108));
            old.close();
        }
    }
}
