// Stand-in for the game's server, for running and testing the client on this machine.
// Social keeps what the roles in the world hold between them: teams (the leader first), each
// role's two lists (0 friends, 1 blocked), the requests waiting for their target's answer (the
// list of state 31), and the whispers to roles not in the world. It answers the team requests
// (207, 208, 212, 1300), the lists (701, 706-708, 1001, 1002), the requests (1201-1203), chat
// (1801), and pushes to the other roles what concerns them. The client's texts of 706-708 are
// placeholders: the stand-in reads 706 as "remove", 707 as "move to the other list" and 708 as
// "team up with" the member.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Social {
    private static final int FRIEND = 0;
    private static final int INVITE = 1;
    private static final int JOIN = 2;

    /** A request of from to to: to's friend list (FRIEND), from's team (INVITE), to's team (JOIN). */
    private static final class Request {
        final int id;
        final int kind;
        final Role from;
        final Role to;

        Request(int id, int kind, Role from, Role to) {
            this.id = id;
            this.kind = kind;
            this.from = from;
            this.to = to;
        }
    }

    private static final Map<Role, List<Role>> teams = new HashMap<Role, List<Role>>();
    private static final Map<Role, List<Role>[]> lists = new HashMap<Role, List<Role>[]>();
    private static final List<Request> requests = new ArrayList<Request>();
    private static final Map<Role, List<String[]>> kept = new HashMap<Role, List<String[]>>();
    /** The list a connection asked for last (701), which 706-708 act on. */
    private static final Map<GameSession, Integer> shown = new HashMap<GameSession, Integer>();
    private static int nextRequest = 1;

    private Social() {
    }

    /** Answers req when it is one of Social's; false leaves it to the caller. */
    static boolean handle(GameSession s, In req) {
        synchronized (teams) {
            switch (req.opcode) {
                case 208: makeTeam(s); return true;
                case 212: leave(s); return true;
                case 207: position(s, req); return true;
                case 1300:
                    // 1300 (handleRejectedName after -1304; a stale payload, ignored): the team
                    // list again, -1300 (readInventory), empty outside a team.
                    s.send(teamList(teams.get(s.role), 1300));
                    return true;
                case 701: groups(s, req.b()); return true;
                case 1001: case 1002: add(s, req.opcode - 1001, req.str(), req.opcode); return true;
                case 706: case 707: case 708: member(s, req.opcode, req.s16()); return true;
                case 1203: requestList(s); return true;
                case 1201: case 1202: answer(s, req.opcode, req.s32()); return true;
                case 1801: chat(s, req); return true;
                default: return false;
            }
        }
    }

    /**
     * The role of s has entered the world (104): the lines whispered to it meanwhile come as
     * -709 (showNotification): s32 number, str text, str sender.
     */
    static void entered(GameSession s) {
        synchronized (teams) {
            List<String[]> lines = kept.remove(s.role);
            for (int i = 0; lines != null && i < lines.size(); i++) {
                s.send(new Out().s32(i + 1).str(lines.get(i)[1]).str(lines.get(i)[0]).frame(709));
            }
        }
    }

    /**
     * 208 (empty; menu item 315): a team with the role as its leader. Reply -208 (readNotice):
     * byte ok, str text; then its list -1300.
     */
    private static void makeTeam(GameSession s) {
        if (teams.containsKey(s.role)) {
            s.send(new Out().b(0).str("You are in a team already.").frame(208));
            return;
        }
        List<Role> team = newTeam(s.role);
        s.send(new Out().b(1).str("Team made.").frame(208));
        s.send(teamList(team, 1300));
    }

    /**
     * 212 (empty; menu item 317): the role leaves its team. The client has no -212 handler: a
     * member's leaving is -1303 (handleCharacterSelect: byte 0, str name) to every member, then
     * -1300 the list to those who stay; the leader's leaving ends the team, -1305 (no payload) to
     * every member. Outside a team: -3 (a toast).
     */
    private static void leave(GameSession s) {
        List<Role> team = teams.get(s.role);
        if (team == null) {
            s.send(new Out().str("You are in no team.").frame(3));
        } else if (team.get(0) == s.role) {
            for (Role r : team) {
                teams.remove(r);
                push(s, r, new Out().frame(1305));
            }
        } else {
            for (Role r : team) {
                push(s, r, new Out().b(0).str(s.role.name).frame(1303));
            }
            team.remove(s.role);
            teams.remove(s.role);
            for (Role r : team) {
                push(s, r, teamList(team, 1300));
            }
        }
    }

    /**
     * 207 (MapScreen.writeStringPacket, per member): byte 0, str member id, byte 0. Reply -207
     * (readEntries): byte 0, str "", u16 n, n records by layout 0 (id, x, y): the member's
     * position when it is in the asker's team.
     */
    private static void position(GameSession s, In req) {
        req.b();
        Role r = s.store.findRole(Integer.parseInt(req.str().trim()));
        List<Role> team = teams.get(s.role);
        Out o = new Out().b(0).str("");
        if (r != null && team != null && team.contains(r)) {
            o.s16(1).rec(0, r.id, r.x, r.y);
        } else {
            o.s16(0);
        }
        s.send(o.frame(207));
    }

    /**
     * 701 (writeFlag): byte list (0 friends, 1 blocked). Reply -701 (readGroupList): u16 groups,
     * per group str title, u16 n, n records by layout 27 (id, name): the list's roles in the
     * world, then the others.
     */
    private static void groups(GameSession s, int list) {
        shown.put(s, list);
        List<Role> online = new ArrayList<Role>();
        List<Role> offline = new ArrayList<Role>();
        for (Role r : list(s.role, list)) {
            (session(s, r) != null ? online : offline).add(r);
        }
        Out o = new Out().s16(2).str("In the world").s16(online.size());
        for (Role r : online) {
            o.rec(27, r.id, r.name);
        }
        o.str("Away").s16(offline.size());
        for (Role r : offline) {
            o.rec(27, r.id, r.name);
        }
        s.send(o.frame(701));
    }

    /**
     * 1001 / 1002 (EditForm mode 6, MenuScreen.packetIds): str name, added to list 0 (friends) or
     * 1 (blocked), and taken off the other. Reply -1001 / -1002 (handleLogout): byte ok, str text
     * (ok makes state 32 ask for its list again). A new friend gets a request (state 31) to add
     * the role back.
     */
    private static void add(GameSession s, int list, String name, int reply) {
        Role r = s.store.findRole(name.trim());
        String error = r == null ? "No role named " + name + "." : r == s.role ? "That is you."
                : list(s.role, list).contains(r) ? r.name + " is in that list already." : null;
        if (error != null) {
            s.send(new Out().b(0).str(error).frame(reply));
            return;
        }
        list(s.role, 1 - list).remove(r);
        list(s.role, list).add(r);
        if (list == 0 && !list(r, 0).contains(s.role)) {
            request(FRIEND, s.role, r);
        }
        s.send(new Out().b(1).str(r.name + (list == 0 ? " is your friend now." : " is blocked now.")).frame(reply));
    }

    /**
     * 706 / 707 / 708 (PacketHandler.writeScore; a member's popup in state 32): s16 member id.
     * 706 takes it off the list shown, reply -1005 (handleLogout: byte ok, str); 707 moves it to
     * the other list, reply -1006; 708 teams up with it, reply -708 (readHostAndConnect: byte ok,
     * str). Teaming up invites a role in no team to the asker's team (made when the asker has
     * none; -1311 showChatMessage to it: s32 id, str name) or, for an asker in no team, asks to
     * join the member's team (-1306 showWhisper to its leader: s32 id, str name); the other side
     * answers in its request list (state 31).
     */
    private static void member(GameSession s, int op, int id) {
        Role r = s.store.findRole(id);
        Integer at = shown.get(s);
        int list = at == null ? 0 : at;
        if (r == null) {
            s.send(new Out().b(0).str("No role " + id + ".").frame(op == 706 ? 1005 : op == 707 ? 1006 : 708));
        } else if (op == 706) {
            list(s.role, list).remove(r);
            s.send(new Out().b(1).str(r.name + " is off the list.").frame(1005));
        } else if (op == 707) {
            list(s.role, list).remove(r);
            list(s.role, 1 - list).add(r);
            s.send(new Out().b(1).str(r.name + " is on the other list now.").frame(1006));
        } else {
            String error = teamUp(s, r);
            s.send(new Out().b(error == null ? 1 : 0).str(error == null ? "Asked " + r.name + "." : error).frame(708));
        }
    }

    /** 708: invites r into the asker's team or asks r's team to take the asker; null when asked. */
    private static String teamUp(GameSession s, Role r) {
        List<Role> mine = teams.get(s.role);
        List<Role> theirs = teams.get(r);
        if (r == s.role || session(s, r) == null || list(r, 1).contains(s.role)) {
            return r == s.role ? "That is you." : r.name + " is not in the world or takes no requests from you.";
        }
        if (theirs != null) {
            if (mine != null) {
                return r.name + " is in a team already.";
            }
            request(JOIN, s.role, theirs.get(0));
            push(s, theirs.get(0), new Out().s32(s.role.id).str(s.role.name).frame(1306));
            return null;
        }
        if (mine == null) {
            s.send(teamList(newTeam(s.role), 1300));
        } else if (mine.get(0) != s.role) {
            return "Only the leader of your team invites.";
        }
        request(INVITE, s.role, r);
        push(s, r, new Out().s32(s.role.id).str(s.role.name).frame(1311));
        return null;
    }

    /** 1203 (empty; state 31). Reply -1203 (readQuestList): byte 0, u16 n, n records by layout 23 (id, text). */
    private static void requestList(GameSession s) {
        List<Request> mine = new ArrayList<Request>();
        for (Request q : requests) {
            if (q.to == s.role) {
                mine.add(q);
            }
        }
        Out o = new Out().b(0).s16(mine.size());
        for (Request q : mine) {
            String what = q.kind == FRIEND ? " added you" : q.kind == INVITE ? " invites you" : " asks to join";
            o.rec(23, q.id, q.from.name + what);
        }
        s.send(o.frame(1203));
    }

    /**
     * 1201 / 1202 (state 31, the row's field 0): s32 request id, accepted / refused. Reply -1201 /
     * -1202 (handleMatchEnd): byte 1 (the row goes), str text; byte 0 for an unknown request.
     * Accepting a friend request adds its sender to the friends; a team request puts the invited
     * or asking role into the team: -1300 the list to it, -1312 (readTaskList: u16 n, records by
     * layout 24) its row to the others. Refusing a team request tells the sender with -1304
     * (handleRejectedName: str name).
     */
    private static void answer(GameSession s, int op, int id) {
        Request q = null;
        for (Request each : requests) {
            if (each.id == id && each.to == s.role) {
                q = each;
            }
        }
        if (q == null) {
            s.send(new Out().b(0).str("No such request.").frame(op));
            return;
        }
        requests.remove(q);
        String text;
        if (op == 1202) {
            text = "Refused.";
            if (q.kind != FRIEND) {
                push(s, q.from, new Out().str(s.role.name).frame(1304));
            }
        } else if (q.kind == FRIEND) {
            list(s.role, 1).remove(q.from);
            if (!list(s.role, 0).contains(q.from)) {
                list(s.role, 0).add(q.from);
            }
            text = q.from.name + " is your friend now.";
        } else {
            Role joiner = q.kind == INVITE ? q.to : q.from;
            List<Role> team = teams.get(q.kind == INVITE ? q.from : q.to);
            if (team == null || teams.containsKey(joiner)) {
                text = team == null ? "That team is gone." : joiner.name + " is in a team already.";
            } else {
                for (Role r : team) {
                    push(s, r, memberRow(new Out().s16(1), joiner).frame(1312));
                }
                team.add(joiner);
                teams.put(joiner, team);
                push(s, joiner, teamList(team, 1300));
                text = joiner.name + " joined " + team.get(0).name + "'s team.";
            }
        }
        s.send(new Out().b(1).str(text).frame(op));
    }

    /**
     * 1801 (MenuScreen.writeChat): str recipient, byte channel (1 private, 2..6 others), str text,
     * u16 n, per item code str code, byte start, byte length, byte grade; the items linked must be
     * in the role's bag or worn (Character.held). Reply -1801 (handleWorldMessage): byte 1, or
     * byte 0 + str why. The line goes as -1802
     * (readChatMessage: s32 sender id, str sender name, byte 0, byte channel, str text, u16 n,
     * the codes as sent) to the recipient only on channel 1, else to every other role in the
     * world, in both cases not to roles that block the sender. A whisper to a role not in the
     * world is kept for it (-709 when it enters) and the sender told so with -710
     * (readMessageList: byte 0, str text). A whisper to a name no role has gets byte 0 + why, which
     * the client does not show in the world (12) or the chat log (47), and why again as a system
     * line -1802 (sender id -1, no name) in the sender's chat log.
     */
    private static void chat(GameSession s, In req) {
        String to = req.str().trim();
        int channel = req.b();
        String text = req.str();
        int n = req.s16();
        Out line = new Out().s32(s.role.id).str(s.role.name).b(0).b(channel).str(text).s16(n);
        for (int i = 0; i < n; i++) {
            String code = req.str();
            if (Character.held(s.role, code) == null) {
                s.send(new Out().b(0).str("You hold no item " + code + ".").frame(1801));
                return;
            }
            line.str(code).b(req.b()).b(req.b()).b(req.b());
        }
        byte[] frame = line.frame(1802);
        if (channel != 1) {
            for (GameSession other : s.sessions) {
                if (other != s && other.role != null && !list(other.role, 1).contains(s.role)) {
                    other.send(frame);
                }
            }
            s.send(new Out().b(1).frame(1801));
            return;
        }
        Role r = s.store.findRole(to);
        if (r == null) {
            String why = "No role named " + to + ".";
            s.send(new Out().b(0).str(why).frame(1801));
            s.send(new Out().s32(-1).str("").b(0).b(0).str(why).s16(0).frame(1802));
            return;
        }
        s.send(new Out().b(1).frame(1801));
        if (list(r, 1).contains(s.role)) {
            return;
        }
        if (session(s, r) == null) {
            if (!kept.containsKey(r)) {
                kept.put(r, new ArrayList<String[]>());
            }
            kept.get(r).add(new String[] {s.role.name, text});
            s.send(new Out().b(0).str(r.name + " is not in the world; the line waits for " + r.name + ".").frame(710));
        }
        push(s, r, frame);
    }

    // ---------------------------------------------------------------------------------------

    private static List<Role> newTeam(Role leader) {
        List<Role> team = new ArrayList<Role>();
        team.add(leader);
        teams.put(leader, team);
        return team;
    }

    /** -1300 (readInventory) / -1312: u16 n, records by layout 24; an empty list for no team. */
    private static byte[] teamList(List<Role> team, int id) {
        Out o = new Out().s16(team == null ? 0 : team.size());
        for (int i = 0; team != null && i < team.size(); i++) {
            memberRow(o, team.get(i));
        }
        return o.frame(id);
    }

    /** Layout 24: id, name, -, tier frame, hp, hp max, mp, mp max, level, 1 = bars drawn. */
    private static Out memberRow(Out o, Role r) {
        return o.rec(24, r.id, r.name, -1, 0, r.hp, r.hpMax, r.mp, r.mpMax, r.level, 1);
    }

    @SuppressWarnings("unchecked")
    private static List<Role> list(Role owner, int list) {
        if (!lists.containsKey(owner)) {
            lists.put(owner, new List[] {new ArrayList<Role>(), new ArrayList<Role>()});
        }
        return lists.get(owner)[list];
    }

    private static void request(int kind, Role from, Role to) {
        for (Request q : requests) {
            if (q.kind == kind && q.from == from && q.to == to) {
                return;
            }
        }
        requests.add(new Request(nextRequest++, kind, from, to));
    }

    /** A connection of role r, or null when r is not in the world. */
    private static GameSession session(GameSession s, Role r) {
        for (GameSession other : s.sessions) {
            if (other.role == r) {
                return other;
            }
        }
        return null;
    }

    private static void push(GameSession s, Role r, byte[] frame) {
        for (GameSession other : s.sessions) {
            if (other.role == r) {
                other.send(frame);
            }
        }
    }
}
