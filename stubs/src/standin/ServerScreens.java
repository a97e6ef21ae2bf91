// Stand-in for the game's server, for running and testing the client on this machine.
// ServerScreens answers the in-world screens that show the server's lists and dialogs: the
// activities of state 67 (311/312/313), whose quiz asks for the session prompt of state 65
// (-3906/3906) and then puts its questions in the option dialog of state 64 (-3800/3801/3852),
// whose vote shows the value rows of 64 (-3801/3903); the letters of state 68 (1402/1401), the
// titles of state 70 (3701 -> -3702, 3704), the boards of state 72 (4020/4021), the status line
// of 3820, the profile of state 71 (-1004/1004), the page of state 57 (-515) and the switches of
// menu 1206 (3920/3922/3956). It keeps per role what these show (Held) and ranks the roles that
// are in the world on the game server's connections.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class ServerScreens {
    /** The activities of 311: kind (1 quiz, 2 vote), name, line, hint. */
    private static final String[][] ACTIVITIES = {
        {"Quiz", "Three questions on your deeds", "The left soft key takes it; you are asked to start."},
        {"Vote", "The item of the week", "The left soft key takes it; your vote counts once."},
    };
    /** The items the vote is about. */
    private static final String[] VOTE = {"Potion", "Elixir", "Helmet"};
    /** Titles: category, name, the line that 3704 sends back, items made or quiz answers needed, stat, bonus. */
    private static final Object[][] TITLES = {
        {"Crafting", "Novice", "Novice: everyone starts here.", 0, 2, 5},
        {"Crafting", "Crafter", "Crafter: made 1 item.", 1, 2, 10},
        {"Crafting", "Master", "Master: made 5 items.", 5, 3, 10},
        {"Learning", "Scholar", "Scholar: 3 right answers in one quiz.", -3, 3, 5},
    };
    /** The boards of 4020: 1 by level, 2 by items made. */
    private static final int[] BOARDS = {1, 2};
    private static final int PAGE = 10;
    private static final int QUESTIONS = 3;

    /** What the stand-in keeps for a role for these screens and for production. */
    static final class Held {
        final List<String[]> letters = new ArrayList<String[]>();
        String title = "";
        String profileA = "";
        String profileB = "";
        int profileN = 0;
        int profileM = 0;
        int profileP = 0;
        int made;
        int craftLevel = 1;
        int craftPoints;
        int bestQuiz;
        long session;
        int question = -1;
        int right;
        int vote = -1;
        boolean auto;
        boolean switchA;
        boolean switchB;

        void post(String subject, String body) {
            letters.add(new String[] {subject, body});
        }
    }

    private static final Map<Role, Held> HELD = new WeakHashMap<Role, Held>();
    private static long nextSession = 1;

    static synchronized Held held(Role r) {
        Held h = HELD.get(r);
        if (h == null) {
            h = new Held();
            h.post("Welcome", "Welcome, " + r.name + ". Letters from the stand-in arrive here.");
            HELD.put(r, h);
        }
        return h;
    }

    /** Answers the request if it is one of these screens'; false otherwise. */
    static synchronized boolean answer(GameSession s, In req) {
        Held h = held(s.role);
        switch (req.opcode) {
            case 311: activities(s); return true;
            case 312: details(s, req); return true;
            case 313: take(s, h, req); return true;
            case 3906: session(s, h, req); return true;
            case 3801: reply(s, h, req); return true;
            case 3903: vote(s, h, req); return true;
            case 3852: h.question = -1; return true;
            case 1402: letters(s, h); return true;
            case 1401: letter(s, h, req); return true;
            case 3701: titles(s, h); return true;
            case 3704: choose(s, h, req); return true;
            case 4020: boards(s); return true;
            case 4021: board(s, req); return true;
            case 3820: status(s); return true;
            case 1004: profile(s, h, req); return true;
            case 3920: switchA(s, h, req); return true;
            case 3922: auto(s, h, req); return true;
            case 3956: switchB(s, h, req); return true;
            default: return false;
        }
    }

    /** World entry (after -503): the profile of state 71 (-1004) and the page of state 57 (-515). */
    static synchronized void entered(GameSession s) {
        sendProfile(s, held(s.role));
        page(s);
    }

    /**
     * -515 (readStringField, the text of state 57): byte, str. The stand-in's page is the role's
     * record of deeds.
     */
    static synchronized void page(GameSession s) {
        Held h = held(s.role);
        s.send(new Out().b(0).str(s.role.name + ": items made " + h.made + ", crafting level " + h.craftLevel
                + ", title " + (h.title.isEmpty() ? "none" : h.title) + ", best quiz " + h.bestQuiz + "/" + QUESTIONS
                + ", letters " + h.letters.size() + ".").frame(515));
    }

    /**
     * 311 (menu 476 -> 1250; the payload is what the previous request left). Reply -311
     * (readItemInfo): u16 n, per activity byte kind, str name, s16 level, s16 cost, str line,
     * str hint -> state 67.
     */
    private static void activities(GameSession s) {
        Out o = new Out().s16(ACTIVITIES.length);
        for (int i = 0; i < ACTIVITIES.length; i++) {
            o.b(i + 1).str(ACTIVITIES[i][0]).s16(1).s16(0).str(ACTIVITIES[i][1]).str(ACTIVITIES[i][2]);
        }
        s.send(o.frame(311));
    }

    /**
     * 312 (state 67, fire): byte kind, byte row. Reply -312 (readPointArrays): s16 n rows by
     * layout 20 (id, text), the activity's line and hint; the client keeps them undrawn.
     */
    private static void details(GameSession s, In req) {
        int kind = req.b();
        if (kind < 1 || kind > ACTIVITIES.length) {
            s.send(new Out().s16(0).frame(312));
            return;
        }
        String[] a = ACTIVITIES[kind - 1];
        s.send(new Out().s16(2).rec(20, 1, a[1]).rec(20, 2, a[2]).frame(312));
    }

    /**
     * 313 (state 67, left soft key): byte kind, byte row. The activity opens: the quiz asks first
     * (-3906 readLoginInfo: s64 session, str -> state 65), the vote shows its rows (-3801 ->
     * state 64); an unknown kind gets -313 (handleDialogMessage): byte 0, str.
     */
    private static void take(GameSession s, Held h, In req) {
        int kind = req.b();
        if (kind == 1) {
            h.session = nextSession++;
            h.question = -1;
            s.send(new Out().s32((int) (h.session >> 32)).s32((int) h.session)
                    .str("Start the quiz? " + QUESTIONS + " questions on what you did here.").frame(3906));
        } else if (kind == 2) {
            voteRows(s);
        } else {
            s.send(new Out().b(0).str("No activity " + kind + ".").frame(313));
        }
    }

    /**
     * 3906 (state 65): s64 session, byte 1 accept / 0 decline. An accepted quiz sends its first
     * question (-3800); a decline or another session gets -3901 (readMessage): byte 0, str.
     */
    private static void session(GameSession s, Held h, In req) {
        long id = (long) req.s32() << 32 | req.s32() & 0xFFFFFFFFL;
        boolean yes = req.b() == 1;
        if (id != h.session || !yes) {
            h.question = -1;
            s.send(new Out().b(0).str(id != h.session ? "That quiz is over." : "Quiz declined.").frame(3901));
            return;
        }
        h.question = 0;
        h.right = 0;
        question(s, h);
    }

    /** The right answer to question q: the role's level, its items made, its letters. */
    private static int fact(GameSession s, Held h, int q) {
        return q == 0 ? s.role.level : q == 1 ? h.made : h.letters.size();
    }

    /**
     * -3800 (readMenuPacket): byte 1, str, str title, byte send, byte, byte sort, s32 timeout s,
     * str text, s32 turns, u16 n, per option str text, byte kind (the question, sent back in
     * 3801), str text2. The first opens state 64; later ones replace its text and options.
     */
    private static void question(GameSession s, Held h) {
        String[] asks = {"At which level are you?", "How many items have you made?", "How many letters are in your box?"};
        int q = h.question;
        Out o = new Out().b(1).str("").str("Quiz " + (q + 1) + "/" + QUESTIONS).b(1).b(0).b(0).s32(60);
        o.str(asks[q]).s32(QUESTIONS - q).s16(4);
        int base = Math.max(0, fact(s, h, q) - (int) ((h.session + q) % 4));
        for (int i = 0; i < 4; i++) {
            o.str(String.valueOf(base + i)).b(q);
        }
        s.send(o.str("A digit or fire answers.").frame(3800));
    }

    /**
     * 3801 (state 64, list mode 1): byte kind (the question), byte n (1-based option). The next
     * question follows; after the last, the result as a dialog with no options, and a letter.
     */
    private static void reply(GameSession s, Held h, In req) {
        int q = req.b();
        int n = req.b();
        if (q != h.question) {
            s.send(new Out().b(0).str("No question is open.").frame(3800));
            return;
        }
        int base = Math.max(0, fact(s, h, q) - (int) ((h.session + q) % 4));
        if (base + n - 1 == fact(s, h, q)) {
            h.right++;
        }
        if (++h.question < QUESTIONS) {
            question(s, h);
            return;
        }
        h.question = -1;
        h.bestQuiz = Math.max(h.bestQuiz, h.right);
        String result = "You answered " + h.right + " of " + QUESTIONS + " right.";
        h.post("Quiz", result);
        s.send(new Out().b(1).str("").str("Quiz").b(0).b(0).b(0).s32(0).str(result).s32(0).s16(0)
                .str("Back closes.").frame(3800));
        page(s);
    }

    /**
     * -3801 (readItemList2): str text, u16 n, per row byte kind, str name, s32 votes, byte send
     * -> state 64 in list mode 2. The votes are those of the roles in the world.
     */
    private static void voteRows(GameSession s) {
        Out o = new Out().str("The item of the week: fire votes.").s16(VOTE.length);
        for (int i = 0; i < VOTE.length; i++) {
            int votes = 0;
            for (Role r : inWorld(s)) {
                votes += held(r).vote == i ? 1 : 0;
            }
            o.b(i).str(VOTE[i]).s32(votes);
        }
        s.send(o.b(1).frame(3801));
    }

    /** 3903 (state 64, list mode 2): byte kind (the item), byte n. The vote counts; the rows again. */
    private static void vote(GameSession s, Held h, In req) {
        int kind = req.b();
        if (kind >= 0 && kind < VOTE.length) {
            h.vote = kind;
            s.send(new Out().b(0).str("Your vote: " + VOTE[kind] + ".").frame(3901));
        }
        voteRows(s);
    }

    /** 1402 (entering state 68, empty). Reply -1402 (handleRankTable): u16 n rows by layout 4: id, subject. */
    private static void letters(GameSession s, Held h) {
        Out o = new Out().s16(h.letters.size());
        for (int i = h.letters.size() - 1; i >= 0; i--) {
            o.rec(4, i + 1, h.letters.get(i)[0]);
        }
        s.send(o.frame(1402));
    }

    /** 1401 (state 68, fire): s32 id. Reply -1401 (handleServerName): str the letter. */
    private static void letter(GameSession s, Held h, In req) {
        int id = req.s32();
        boolean known = id >= 1 && id <= h.letters.size();
        s.send(new Out().str(known ? h.letters.get(id - 1)[1] : "No letter " + id + ".").frame(1401));
    }

    /**
     * 3701 (menu 476 -> 1288, GameState3.requestTitles): byte side. Reply -3702 (handleServerInfo)
     * for side 0 (the titles the role has earned) and side 1 (those it has not) -> state 70:
     * byte side, str, str the role's title (the player's altLabel), s32 time, u16 n categories,
     * per category str name, u16 m titles, per title str name, str line (sent back in 3704),
     * u16 k stat rows, per row s16 stat, s32 bonus.
     */
    private static void titles(GameSession s, Held h) {
        for (int side = 0; side < 2; side++) {
            List<String> cats = new ArrayList<String>();
            for (Object[] t : TITLES) {
                if (earned(h, t) == (side == 0) && !cats.contains(t[0])) {
                    cats.add((String) t[0]);
                }
            }
            Out o = new Out().b(side).str("").str(h.title).s32((int) (System.currentTimeMillis() / 1000)).s16(cats.size());
            for (String cat : cats) {
                List<Object[]> lines = new ArrayList<Object[]>();
                for (Object[] t : TITLES) {
                    if (t[0].equals(cat) && earned(h, t) == (side == 0)) {
                        lines.add(t);
                    }
                }
                o.str(cat).s16(lines.size());
                for (Object[] t : lines) {
                    o.str((String) t[1]).str((String) t[2]).s16(1).s16((Integer) t[4]).s32((Integer) t[5]);
                }
            }
            s.send(o.frame(3702));
        }
    }

    private static boolean earned(Held h, Object[] title) {
        int need = (Integer) title[3];
        return need >= 0 ? h.made >= need : h.bestQuiz >= -need;
    }

    /**
     * 3704 (state 70, fire on a title; GameState3.chooseTitle): byte side, str line. An earned
     * title becomes the role's: -3704 (handleNotification) str, str, s32 time (an event line of
     * state 70), then both sides again; any other gets -3703 (handleMessageDialog): byte 0, str.
     */
    private static void choose(GameSession s, Held h, In req) {
        req.b();
        String line = req.str();
        for (Object[] t : TITLES) {
            if (t[2].equals(line) && earned(h, t)) {
                h.title = (String) t[1];
                h.post("Title", "You carry the title " + h.title + ".");
                s.send(new Out().str("Title").str(h.title).s32((int) (System.currentTimeMillis() / 1000)).frame(3704));
                titles(s, h);
                page(s);
                return;
            }
        }
        s.send(new Out().b(0).str("Not earned yet: " + line).frame(3703));
    }

    /**
     * 4020 (menu 476 -> 1434; the payload is what the previous request left). Reply -4020
     * (handleTypeStrings): byte 1, str, u16 n, per board a byte (sent back in 4021) -> state 72.
     */
    private static void boards(GameSession s) {
        Out o = new Out().b(1).str("").s16(BOARDS.length);
        for (int b : BOARDS) {
            o.b(b);
        }
        s.send(o.frame(4020));
    }

    /**
     * 4021 (state 72): byte board, byte page. Reply -4021 (handleDetailedList): byte 1, str,
     * byte line kind 2 (the values are careers), byte 0, byte page, s32 -1 (no timer), u16 n, per
     * row byte 0, str name, str what is ranked, s32 career. The rows are the roles in the world,
     * by level (board 1) or by items made (2), PAGE rows a page.
     */
    private static void board(GameSession s, In req) {
        final int b = req.b();
        int page = Math.max(1, req.b());
        List<Role> roles = inWorld(s);
        Collections.sort(roles, new Comparator<Role>() {
            public int compare(Role x, Role y) {
                return b == 1 ? y.level - x.level : held(y).made - held(x).made;
            }
        });
        int from = Math.min(roles.size(), (page - 1) * PAGE);
        int to = Math.min(roles.size(), from + PAGE);
        Out o = new Out().b(1).str("").b(2).b(0).b(page).s32(-1).s16(to - from);
        for (Role r : roles.subList(from, to)) {
            o.b(0).str(r.name).str(b == 1 ? "level " + r.level : held(r).made + " made").s32(r.career);
        }
        s.send(o.frame(4021));
    }

    /**
     * 3820 (menu 476 -> 1249; the payload is what the previous request left). Reply -3820
     * (readErrorText): byte, str the role's state as the stand-in holds it.
     */
    private static void status(GameSession s) {
        Role r = s.role;
        s.send(new Out().b(0).str(r.name + ", level " + r.level + ", on " + r.map + " at " + r.x + "," + r.y
                + "; HP " + r.hp + ", MP " + r.mp + ".").frame(3820));
    }

    /**
     * 1004 (state 71, left soft key; MenuScreen.writeRow): the profile row by layout 22 (str,
     * str, s32, s32, s32 on the wire). The stand-in keeps it and sends it back as -1004
     * (readSkillIds), which it also pushes on world entry. An empty 1004 (state 71 opening) asks
     * for what it holds.
     */
    private static void profile(GameSession s, Held h, In req) {
        if (req.more()) {
            h.profileA = req.str();
            h.profileB = req.str();
            h.profileN = req.s32();
            h.profileP = req.s32();
            h.profileM = req.s32();
        }
        sendProfile(s, h);
    }

    /** -1004 (readSkillIds): the held profile as one layout-22 record. */
    private static void sendProfile(GameSession s, Held h) {
        s.send(new Out().rec(22, -1, -1, h.profileA, -1, h.profileB, -1, -1, -1, -1, -1, -1,
                h.profileN, h.profileP, h.profileM).frame(1004));
    }

    /**
     * 3920 (menu 1206 -> 1209): byte on, byte grade slot. Reply -3920 (readStatusBar): byte on,
     * byte slot, s16 progress (GUI 50 values). The stand-in collects nothing by itself: 0.
     */
    private static void switchA(GameSession s, Held h, In req) {
        h.switchA = req.b() == 1;
        int slot = req.b();
        s.send(new Out().b(h.switchA ? 1 : 0).b(slot).s16(0).frame(3920));
    }

    /**
     * 3922 (menu 1206 -> 1208): byte on. Reply -3922 (readTimedTask): byte on, s32 minutes,
     * str, u16 0 goals; on starts the client's auto mode, off stops it (GUI 60 values).
     */
    private static void auto(GameSession s, Held h, In req) {
        h.auto = req.b() == 1;
        s.send(new Out().b(h.auto ? 1 : 0).s32(h.auto ? 60 : 0).str(h.auto ? "Auto mode for 60 minutes." : "Auto mode off.")
                .s16(0).frame(3922));
    }

    /** 3956 (menu 1206 -> 1210): byte on. Reply -3956 (handleToggle): byte 1 (this switch), str. */
    private static void switchB(GameSession s, Held h, In req) {
        h.switchB = req.b() == 1;
        s.send(new Out().b(1).str(h.switchB ? "on" : "off").frame(3956));
    }

    /** The roles in the world on the game server's connections. */
    static List<Role> inWorld(GameSession s) {
        List<Role> roles = new ArrayList<Role>();
        for (GameSession other : s.sessions) {
            if (other.role != null && !roles.contains(other.role)) {
                roles.add(other.role);
            }
        }
        return roles;
    }
}
