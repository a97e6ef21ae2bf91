// Stand-in for the game's server, for running and testing the client on this machine.
// Hall is the guild hall, the elder's service hall, for one connection: its text field (state
// 35) looks guilds up, its page (state 34) lists them with three buttons (join, members, found a
// guild), the join and found forms (EditForm 28 and 30) add the role to a guild or make one, and a
// member's row gives the member's report. The guilds are kept per Store, for every connection.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class Hall {
    /** A guild: its id (the rows' first field), name, motto, members and each member's part. */
    static final class Guild {
        final int id;
        final String name;
        final String motto;
        final List<Role> members = new ArrayList<Role>();
        final List<String> parts = new ArrayList<String>();

        Guild(int id, String name, String motto) {
            this.id = id;
            this.name = name;
            this.motto = motto;
        }

        int levels() {
            int n = 0;
            for (Role r : members) {
                n += r.level;
            }
            return n;
        }
    }

    private static final Map<Store, List<Guild>> HALLS = new WeakHashMap<Store, List<Guild>>();
    /** The parts one joins a guild as (form 28). */
    private static final String[] PARTS = {"Member", "Officer", "Leader"};
    /** The page's buttons (-1724, layout 42): the client's texts of join, members, found. */
    static final int[] BUTTONS = {835, 836, 837};

    private static final int NONE = 0;
    private static final int DETAIL = 1;
    private static final int LIST = 2;
    private static final int MEMBERS = 3;

    private final GameSession session;
    /** Where the client is in the hall, as the replies sent last put it. */
    private int page = NONE;
    /** The form sent last and not yet answered (28 join, 30 found), else 0. */
    private int form;
    private Guild guild;
    private String filter = "";

    Hall(GameSession session) {
        this.session = session;
    }

    /**
     * The guilds of this Store's world; two stand at the start. Read and change them under
     * Hall.class, which is taken before a role's lock, never inside one.
     */
    static List<Guild> guilds(Store store) {
        synchronized (Hall.class) {
            List<Guild> list = HALLS.get(store);
            if (list == null) {
                list = new ArrayList<Guild>();
                list.add(new Guild(1, "Wardens", "We keep the roads."));
                list.add(new Guild(2, "Tinkers", "We mend what breaks."));
                HALLS.put(store, list);
            }
            return list;
        }
    }

    /**
     * -1716 (PacketHandler.handleAuthResponse) byte 1, str, str, str page title, byte button,
     * byte row: from state 38 the client goes to 35, from elsewhere to 34 (the cursors start at
     * the button and row given).
     */
    static byte[] opened(String title, int button, int row) {
        return new Out().b(1).str("").str("").str(title).b(button).b(row).frame(1716);
    }

    /**
     * 1716 (the hall row of state 38): str NPC label, byte row. Reply -1704 (handleSetDetails)
     * str, str, str the text field's text (the last search), then -1716: state 35, the row's text
     * field. 1713 (MenuScreen, EditForm) in the forms the client writes them, told apart by
     * where the hall's replies put the client and by their length:
     * - from 35 (GameState3.handleLobbyState, EditForm 10): byte 1, str a guild name -> the list;
     * - a button of 34 (MenuScreen.handleKey): byte button, s32 the row's id (-1 none), 5 bytes;
     * - form 28 (sendSelection): byte command, byte the chosen value, 2 bytes;
     * - form 30 (sendEntryPairs): byte command, byte n, n x (byte field, str text).
     * 1702 (empty, after -1718 result 1): the page shown again.
     */
    void answer(Store store, In req) {
        synchronized (Hall.class) {
            if (req.opcode == 1716) {
                page = DETAIL;
                form = 0;
                session.send(new Out().str("").str("").str(filter).frame(1704));
                session.send(opened("Guild hall", 0, 0));
            } else if (req.opcode == 1702) {
                refresh(store);
            } else if (page == DETAIL) {
                req.b();
                filter = req.str().trim();
                list(store);
            } else if (req.length() == 5 && page >= LIST) {
                button(store, req.b(), req.s32());
            } else if (form == 28 && req.length() == 2) {
                req.b();
                join(store, req.b());
            } else if (form == 30) {
                req.b();
                String[] fields = {"", ""};
                for (int n = req.b(); n > 0; n--) {
                    int f = req.b();
                    String text = req.str().trim();
                    if (f >= 0 && f < fields.length) {
                        fields[f] = text;
                    }
                }
                found(store, fields[0], fields[1]);
            } else {
                session.send(new Out().b(0).str("The hall has no such request.").frame(1713));
            }
        }
    }

    /**
     * The guilds whose name holds the filter: -1716 (state 35 -> 34), -1724 (loadIntArray) the
     * header and buttons, then without a filter -1702 (readMatrixA: str, str title, byte page,
     * byte pages, s16 n, layout 40 rows id, name, members), with one -1703 (readMatrixB, layout
     * 41 rows id, name, members, their levels).
     */
    private void list(Store store) {
        page = LIST;
        guild = null;
        List<Guild> found = new ArrayList<Guild>();
        for (Guild g : guilds(store)) {
            if (g.name.toLowerCase().contains(filter.toLowerCase())) {
                found.add(g);
            }
        }
        session.send(opened("Guild hall", 0, 0));
        session.send(header("Guilds"));
        Out o = new Out().str("").str(filter.isEmpty() ? "Guilds" : "Guilds with " + filter).b(1).b(1).s16(found.size());
        for (Guild g : found) {
            if (filter.isEmpty()) {
                o.rec(40, g.id, g.name, g.members.size());
            } else {
                o.rec(41, g.id, g.name, g.members.size(), g.levels());
            }
        }
        session.send(o.frame(filter.isEmpty() ? 1702 : 1703));
    }

    /** -1724: one layout 42 record, the header text and the button text ids. */
    private static byte[] header(String text) {
        return new Out().rec(42, text, BUTTONS[0], BUTTONS[1], BUTTONS[2]).frame(1724);
    }

    /**
     * A button of the page on the row with this id (a guild on the list, a role on the members
     * page): 0 join -> -1719 (loadTable: byte 1, str, s16 n, per part byte value, str, byte open)
     * opens form 28; 1 on the list -> the guild's members: -1716, -1724, -1701 (readIntGridA:
     * byte, byte page, byte pages, s16 n, layout 39 rows role id, name); 1 on the members page ->
     * -1713 (handleCommand2) byte 1 (the rows go) and str, then -1700 the member's report; 2 found
     * -> -1726 (loadNames: byte 1, str, s16 n, per field byte field, str hint, str label) opens
     * form 30.
     */
    private void button(Store store, int button, int id) {
        Guild g = page == MEMBERS ? guild : byId(store, id);
        if (button == 2) {
            form = 30;
            session.send(new Out().b(1).str("Found a guild").s16(2)
                    .b(0).str("Name").str("max 6").b(1).str("Motto").str("max 6").frame(1726));
        } else if (g == null) {
            session.send(new Out().b(0).str("Pick a guild first.").frame(1713));
        } else if (button == 0) {
            form = 28;
            guild = g;
            Out o = new Out().b(1).str("Join " + g.name + " as").s16(PARTS.length);
            for (int i = 0; i < PARTS.length; i++) {
                o.b(i).str(PARTS[i]).b(i == 0 ? 1 : 0);
            }
            session.send(o.frame(1719));
        } else if (page == LIST) {
            page = MEMBERS;
            guild = g;
            session.send(opened(g.name, 1, 0));
            session.send(header(g.name + ": " + g.motto));
            session.send(members(g));
        } else {
            Role r = null;
            for (Role m : g.members) {
                r = m.id == id ? m : r;
            }
            if (r == null) {
                session.send(new Out().b(0).str(g.name + " has no members yet.").frame(1713));
                return;
            }
            session.send(new Out().b(1).str(r.name).frame(1713));
            String part = g.parts.get(g.members.indexOf(r));
            session.send(new Out().str(r.name + ", " + part + " of " + g.name + ".\nLevel " + r.stat(9)
                    + ", money " + r.stat(8) + ".").frame(1700));
        }
    }

    private static byte[] members(Guild g) {
        Out o = new Out().b(0).b(1).b(1).s16(g.members.size());
        for (Role r : g.members) {
            o.rec(39, r.id, r.name);
        }
        return o.frame(1701);
    }

    /**
     * Form 28's part: the role leaves its guild and joins the picked one. Reply -1718
     * (handleRefresh) byte 1, str, on which the client asks for its page again (1702).
     */
    private void join(Store store, int part) {
        form = 0;
        if (part < 0 || part >= PARTS.length) {
            session.send(new Out().b(0).str("No such part.").frame(1718));
            return;
        }
        Role r = session.role;
        for (Guild g : guilds(store)) {
            int i = g.members.indexOf(r);
            if (i >= 0) {
                g.members.remove(i);
                g.parts.remove(i);
            }
        }
        guild.members.add(r);
        guild.parts.add(PARTS[part]);
        session.send(new Out().b(1).str(r.name + " joined " + guild.name + " as " + PARTS[part] + ".").frame(1718));
    }

    /** Form 30's name and motto make a guild; -1718 as for joining, or -1713 byte 0 and why. */
    private void found(Store store, String name, String motto) {
        form = 0;
        List<Guild> all = guilds(store);
        for (Guild g : all) {
            if (g.name.equalsIgnoreCase(name)) {
                session.send(new Out().b(0).str("There is a guild " + g.name + ".").frame(1713));
                return;
            }
        }
        if (name.isEmpty()) {
            session.send(new Out().b(0).str("A guild needs a name.").frame(1713));
            return;
        }
        all.add(new Guild(all.size() + 1, name, motto));
        session.send(new Out().b(1).str(name + " is founded.").frame(1718));
    }

    /**
     * 1702: the page shown again. The list comes as -1723 (loadArrays: str, s16 n, layout 43 rows
     * id, name, members, their levels, 1 for the role's own guild), the members page as -1701.
     */
    private void refresh(Store store) {
        if (page == MEMBERS) {
            session.send(members(guild));
            return;
        }
        List<Guild> all = guilds(store);
        Out o = new Out().str("").s16(all.size());
        for (Guild g : all) {
            o.rec(43, g.id, g.name, g.members.size(), g.levels(), g.members.contains(session.role) ? 1 : 0);
        }
        session.send(o.frame(1723));
    }

    private Guild byId(Store store, int id) {
        for (Guild g : guilds(store)) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }
}
