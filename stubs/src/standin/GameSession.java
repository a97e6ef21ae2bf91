// Stand-in for the game's server, for running and testing the client on this machine.
// GameSession is one client's socket to the game server: it reads the client's frames and
// answers the connect (111) and the reconnect (110), the role requests (103, 112, 104), the world
// start (201, 203, 500; 503 and the role's own character in Character) and the phone binding
// (2901), keeps the positions the client reports (200, 213), and echoes keep-alives (105);
// Production and ServerScreens answer the requests of their screens, SystemJobs the system jobs,
// Services the NPC services and stalls. What happens in the world among roles, NPCs and monsters
// is World's (the map's world): GameSession tells it when the role enters, moves and leaves, and
// passes it the requests it does not answer itself.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

final class GameSession {
    private final Socket socket;
    final Store store;
    private final WorldMap map;
    /** Every open connection of the game server, this one among them. */
    final List<GameSession> sessions;
    private OutputStream out;
    private Account account;
    private String ticket;
    /** The role this connection has entered the world with (104), null before. */
    Role role;
    /** This connection's NPC services and stalls (Services). */
    final Services services;
    private final SystemJobs jobs;

    GameSession(Socket socket, Store store, WorldMap map, List<GameSession> sessions) {
        this.socket = socket;
        this.store = store;
        this.map = map;
        this.sessions = sessions;
        this.services = new Services(this, store);
        this.jobs = new SystemJobs(this, store);
    }

    void run() {
        try {
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            for (In req = In.read(in); req != null; req = In.read(in)) {
                try {
                    handle(req);
                } catch (RuntimeException e) {
                    System.out.println("game: bad request " + req.opcode + ": " + e);
                }
            }
        } catch (IOException e) {
            System.out.println("game: " + e);
        } finally {
            map.world.left(this);
            close();
        }
    }

    synchronized void send(byte[] frame) {
        try {
            if (out != null) {
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        jobs.closed(account);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void handle(In req) {
        System.out.println("game: request " + req.opcode);
        if (req.opcode == 105) {
            send(new Out().frame(105));
        } else if (req.opcode == 111) {
            connect(req);
        } else if (req.opcode == 110) {
            resume(req);
        } else if (account == null) {
            System.out.println("game: not logged in, ignored");
        } else if (req.opcode == 1 || req.opcode == 3100) {
            // the client's own keep-alive (GameScreenController.tickKeepAlive) and its settings
            // (GameMenus.writeSettings): nothing to answer
        } else if (req.opcode == 103) {
            createRole(req);
        } else if (req.opcode == 112) {
            deleteRole(req);
        } else if (req.opcode == 104) {
            enter(req);
        } else if (req.opcode == 202) {
            send(ResourceRecords.answer(req, account.name));
        } else if (role == null) {
            System.out.println("game: no role entered, ignored");
        } else if (req.opcode == 201) {
            String name = req.str();
            send(name.equals(map.name) ? new Out().raw(map.encode()).frame(201)
                    : new Out().str("No map named " + name + ".").frame(3));
        } else if (req.opcode == 203) {
            Out o = new Out().b(1).str("").str(role.map).str(role.map).str("").s16(0);
            synchronized (store) {
                o.s16(role.x).s16(role.y);
            }
            send(map.world.writeUnits(o, this).s16(0).frame(203));
            map.world.entered(this);
        } else if (req.opcode == 500) {
            stats(req);
        } else if (Character.answer(this, store, req)) {
            // 503, 1101, 1102, 505: the role's own character (Character)
            if (req.opcode == 503) {
                ServerScreens.entered(this);
            }
        } else if (req.opcode == 2901) {
            // 2901 (GameUiHelper.updateRoleMenu): str number, str number again. Reply -2901
            // (handleQuitMessage): byte 1 bound / 0 refused, str the text shown.
            String number = req.str();
            String error = store.bindPhone(account, number);
            send(new Out().b(error == null ? 1 : 0).str(error != null ? error : "Phone " + number + " bound.").frame(2901));
        } else if (map.world.handle(this, req)) {
            // the world: targets, skills, the NPC talk, pick-up and choices, a dead role's 2001
        } else if (services.answer(req)) {
            // the NPC services and their screens, the stalls (Services, Hall, Tables, Stalls)
        } else if (req.opcode == 200 || req.opcode == 213) {
            int x = req.s16();
            int y = req.s16();
            if (map.free(x, y)) {
                store.move(role, x, y);
                map.world.moved(this, req.opcode, x, y, req.b(), req.b());
            }
        } else if (Social.handle(this, req)) {
            // teams, friend and block lists, requests and chat: Social
        } else if (!Production.answer(this, req) && !ServerScreens.answer(this, req)
                && !jobs.handle(req, account, ticket, role)) {
            System.out.println("game: no answer for " + req.opcode);
        }
    }

    /** The keep-alive round (GameServer): -105, and the system jobs' pushes. */
    void keepAlive() {
        send(new Out().frame(105));
        jobs.tick(role);
    }

    /** The role has left the world (107): the others are told (World.left) before it goes. */
    void leave() {
        map.world.left(this);
        role = null;
    }

    /**
     * 110 (GameController.sendUtf8Text, after a lost connection): str ticket. Reply -110
     * (handleRetry): byte 1, str "" when the ticket's role is still in the world (the client then
     * sends 203), else byte 0.
     */
    private void resume(In req) {
        String t = req.str();
        Account a = store.accountForToken(t);
        Role r = store.desk.resume(t);
        if (a == null || r == null) {
            send(new Out().b(0).frame(110));
            return;
        }
        account = a;
        ticket = t;
        role = r;
        jobs.connected(a);
        send(new Out().b(1).str("").frame(110));
    }

    /**
     * 111 (writeVersionInfo): str token, str appVersion, byte flags, str clientVersion.
     * Reply -106 (applyUpdate): byte 1, str ticket, u16 n + role slots, u16 interval s; then
     * -800 (readRecordTable, ResourceRecords.recordTable). An unknown token gets -106 byte 0 + msg.
     */
    private void connect(In req) {
        String token = req.str();
        Account a = store.accountForToken(token);
        if (a == null) {
            send(new Out().b(0).str("Unknown login token; please log in again.").frame(106));
            return;
        }
        account = a;
        ticket = token;
        jobs.connected(a);
        Out reply = new Out().b(1).str(ticket);
        account.writeRoles(reply);
        send(reply.s16(30).frame(106));
        send(ResourceRecords.recordTable(account.name));
    }

    /**
     * 103 (writeSettings): str name, byte race, byte career, byte sub, byte look.
     * Reply -103 (applyUpdate): byte 1, str ticket, u16 n + role slots; a refusal is byte 0,
     * str msg, which the client shows before it closes its connection (the player connects again
     * from the server list to try another name).
     */
    private void createRole(In req) {
        String name = req.str();
        int race = req.b();
        int career = req.b();
        int sub = req.b();
        int look = req.b();
        String error = store.createRole(account, name, race, career, sub, look, map);
        send(error != null ? new Out().b(0).str(error).frame(103) : roleList());
    }

    /** 112 (GameController.sendRoleDelete): s32 role id, str account name. Reply as for 103. */
    private void deleteRole(In req) {
        int id = req.s32();
        String user = req.str();
        boolean ok = user.equals(account.name) && store.deleteRole(account, id);
        send(ok ? roleList() : new Out().str("No role " + id + " on this account.").frame(3));
    }

    private byte[] roleList() {
        Out reply = new Out().b(1).str(ticket);
        synchronized (store) {
            account.writeRoles(reply);
        }
        return reply.frame(103);
    }

    /**
     * 104 (writeAccount): s16 role id, s16, s16. Reply -104 (handleModuleLoad): byte 1, str msg,
     * the player record (PlayerController.init) with the role's stats and its skills (layout 1 rows);
     * an unknown role gets byte 0 + msg.
     */
    private void enter(In req) {
        Role r;
        synchronized (store) {
            r = account.role(req.s16());
        }
        if (r == null) {
            send(new Out().b(0).str("No such role.").frame(104));
            return;
        }
        map.world.left(this);
        role = r;
        jobs.entered(ticket, r);
        Out o = new Out().b(1).str("Welcome, " + r.name + ".");
        o.s32(r.id).str(r.name).b(r.race).b(r.career).b(r.sub).str(r.map);
        synchronized (store) {
            o.s16(r.x).s16(r.y);
        }
        o.b(0).b(0).b(70).s16(0).s16(0).s16(0).s16(r.sub & 1);
        synchronized (r) {
            o.s32(0).s32(0).s32(r.money).s32(0).b(0).b(r.look);
            o.s32(r.hp).s32(r.hpMax).s32(r.mp).s32(r.mpMax).b(r.level).b(0).s32(r.xp).s32(r.xpMax);
            o.str("").str("").s32(0).str("").s32(0).b(0).s16(r.skills.length);
            for (Skill s : r.skills) {
                s.write(o);
            }
        }
        o.s16(0).s16(0).b(1).b(0);
        send(o.frame(104));
        Social.entered(this);
    }

    /**
     * 500 (writeSocialList): u16 n, n x s16 actor id. Reply -500 (readCharacterStats): s16 count,
     * per known role s32 id, s32 hp, s32 max hp, s32 mp, s32 max mp, s32 xp, byte level (the
     * unit's mode), byte 0, s16 0 effects; the map's NPCs and monsters by World.writeStats; other
     * ids are left out.
     */
    private void stats(In req) {
        int n = req.s16();
        Out list = new Out();
        int count = 0;
        for (int i = 0; i < n; i++) {
            int id = req.s16();
            Role r = store.findRole(id);
            if (r != null) {
                synchronized (r) {
                    list.s32(r.id).s32(r.hp).s32(r.hpMax).s32(r.mp).s32(r.mpMax).s32(r.xp).b(r.level).b(0).s16(0);
                }
                count++;
            } else if (map.world.writeStats(list, id)) {
                count++;
            }
        }
        send(new Out().s16(count).raw(list.bytes()).frame(500));
    }
}
