// Stand-in for the game's server, for running and testing the client on this machine.
// World is what the stand-in's map holds besides its tiles: its NPCs and monsters (fixed data
// below), a map object, the items lying on the ground, and the roles that are in it on open
// connections. It tells every connection in the world of the others: their units on entering
// (-203, -204), their moves (-200/-213), their leaving (-206), the NPC list (-214), and answers
// the targets (500), the NPC talk (607) and the object's choices (602/603).
package standin;

import java.util.ArrayList;
import java.util.List;

final class World {
    /** An NPC or a monster of the map (a unit of type 1, record layout 8). */
    static final class Unit {
        final int id;
        final String name;
        final int level;
        /** 1 an NPC one talks to (607), 2 a monster one fights. */
        final int faction;
        final int x;
        final int y;
        final int hpMax;
        final int mpMax;
        int hp;
        int mp;

        Unit(int id, String name, int level, int faction, int x, int y, int hpMax, int mpMax) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.faction = faction;
            this.x = x;
            this.y = y;
            this.hpMax = hpMax;
            this.mpMax = mpMax;
            hp = hpMax;
            mp = mpMax;
        }

        /** Layout 8: type 1, id, name, level, team, x, y, faction, hp, hp max, mp, mp max, template, .., .., heading, target, icon. */
        void write(Out o) {
            o.rec(8, 1, id, name, level, 0, x, y, faction, hp, hpMax, mp, mpMax, 0, -1, -1, 0, 0, 0);
        }
    }

    /** The map object of 602/603: its key (the client's label) and position. */
    static final int WELL = 9001;
    static final int WELL_X = 328;
    static final int WELL_Y = 200;

    private final WorldMap map;
    final List<Unit> units = new ArrayList<Unit>();
    /** The connections whose role is in the world (from 203 until it leaves). */
    private final List<GameSession> present = new ArrayList<GameSession>();

    World(WorldMap map) {
        this.map = map;
        units.add(new Unit(5001, "Elder", 30, 1, map.startX - 48, map.startY - 24, 500, 100));
        units.add(new Unit(5002, "Smith", 25, 1, map.startX + 56, map.startY - 24, 400, 50));
        units.add(new Unit(6001, "Wolf", 2, 2, map.startX, map.startY + 96, 60, 0));
        units.add(new Unit(6002, "Boar", 3, 2, map.startX - 80, map.startY + 136, 90, 0));
        units.add(new Unit(6003, "Slime", 1, 2, map.startX + 88, map.startY + 144, 40, 0));
    }

    synchronized Unit unit(int id) {
        for (Unit u : units) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** Layout 7: the role as another player's client sees it (type 0). */
    private static void writeRole(Out o, Role r) {
        o.rec(7, 0, r.id, r.name, r.race, r.career, r.sub, r.level, r.x, r.y, 0, r.hp, r.hp, r.mp, r.mp,
                0, 0, 0, r.sub & 1, "", "", 0, "", 0, 0, 0);
    }

    /**
     * The unit list of -203 (PacketHandler.readStartState) for the role entering: s16 n, per unit
     * its record (layout 7 for the other roles in the world, then u16 0 buffs and s16 0 look
     * layout; layout 8 for the NPCs and monsters that are up).
     */
    synchronized Out writeUnits(Out o, GameSession self) {
        Out list = new Out();
        int n = 0;
        for (GameSession s : present) {
            if (s != self) {
                writeRole(list, s.role);
                list.s16(0).s16(0);
                n++;
            }
        }
        for (Unit u : units) {
            if (u.hp > 0) {
                u.write(list);
                n++;
            }
        }
        return o.s16(n).raw(list.bytes());
    }

    /**
     * After -203: the role is in the world. The others get it by -204 (readCreateMessage: the
     * layout 7 record, u16 0 buffs, s16 0 look layout); the role gets the map's NPC list -214
     * (handleNpcList: u16 n, per NPC str id, str name, byte level, byte relation, byte function,
     * byte task, s16 x, s16 y) and the map object -604 (decodeLabelRecords).
     */
    synchronized void entered(GameSession self) {
        if (!present.contains(self)) {
            present.add(self);
        }
        Out me = new Out();
        writeRole(me, self.role);
        toOthers(self, me.s16(0).s16(0).frame(204));
        Out npcs = new Out();
        int n = 0;
        for (Unit u : units) {
            if (u.faction == 1) {
                npcs.str(String.valueOf(u.id)).str(u.name).b(u.level).b(1).b(1).b(0).s16(u.x).s16(u.y);
                n++;
            }
        }
        self.send(new Out().s16(n).raw(npcs.bytes()).frame(214));
        self.send(well());
    }

    /**
     * -604 (decodeLabelRecords): u16 groups; per group str title, str name, s16 sprite, byte
     * touch (not 0: the client walks up, runs its 3 s bar and sends 602), str text, byte mark,
     * byte 0, u16 n, per object str key, s16 x, s16 y.
     */
    private static byte[] well() {
        Out o = new Out().s16(1).str("Old well").str("Well").s16(0).b(1).str("A well.").b(1).b(0);
        return o.s16(1).str(String.valueOf(WELL)).s16(WELL_X).s16(WELL_Y).frame(604);
    }

    /** The role moved (200/213: s16 x, s16 y, byte speed, byte heading): the others get -200/-213 with its id first. */
    synchronized void moved(GameSession self, int opcode, int x, int y, int speed, int heading) {
        if (present.contains(self)) {
            toOthers(self, new Out().s32(self.role.id).s16(x).s16(y).b(speed).b(heading).frame(opcode));
        }
    }

    /** The connection closed or enters again: the others drop its unit (-206: s32 id). */
    synchronized void left(GameSession self) {
        if (present.remove(self)) {
            toOthers(self, new Out().s32(self.role.id).frame(206));
        }
    }

    /**
     * One unit of -500 (readCharacterStats): s32 id, s32 hp, s32 hp max, s32 mp, s32 mp max,
     * s32 0, byte level, byte 0, s16 0 buffs; false when the id is no unit of the map.
     */
    synchronized boolean writeStats(Out o, int id) {
        Unit u = unit(id);
        if (u == null) {
            return false;
        }
        o.s32(u.id).s32(u.hp).s32(u.hpMax).s32(u.mp).s32(u.mpMax).s32(0).b(u.level).b(0).s16(0);
        return true;
    }

    /**
     * The world's requests; false for any other. 607 (PlayerController.tryMove, writeRoleName):
     * str NPC id; reply -607 (readNamedStringTable): str title, then the NPC's service rows
     * (Services.rows). 602 (tryMove / GameScreenController.updateEffect):
     * str key; reply -602 (handleListUpdate). 603 (GameState.onEnterState): str key, byte row;
     * reply -603 (handleListEnd).
     */
    boolean handle(GameSession self, In req) {
        if (req.opcode == 607) {
            talk(self, req.str());
        } else if (req.opcode == 602) {
            touch(self, req.str());
        } else if (req.opcode == 603) {
            choose(self, req.str(), req.b());
        } else {
            return false;
        }
        return true;
    }

    private void talk(GameSession self, String key) {
        Unit u = unit(parse(key));
        if (u == null || u.faction != 1) {
            self.send(new Out().str("").s16(0).frame(607));
            return;
        }
        self.send(new Out().str(u.name).raw(self.services.rows(u.id)).frame(607));
    }

    /**
     * 602 on the well: -602 mode 1 (choices), byte 0, str key, s16 n, per row its layout 10
     * record (id, text); the client shows them in state 36.
     */
    private void touch(GameSession self, String key) {
        if (parse(key) == WELL) {
            Out o = new Out().b(1).b(0).str(key).s16(2);
            o.rec(10, 1, "Drink from the well", -1, -1, -1, -1);
            o.rec(10, 2, "Walk away", -1, -1, -1, -1);
            self.send(o.frame(602));
        } else {
            self.send(new Out().b(0).b(0).str("Nothing to pick up here.").frame(602));
        }
    }

    /** -603: byte cmd, str text (shown); cmd 0 ends the choice, else str key, s16 n, rows (layout 10). */
    private void choose(GameSession self, String key, int row) {
        if (parse(key) != WELL || row != 0) {
            self.send(new Out().b(0).str("You walk away.").frame(603));
            return;
        }
        self.send(new Out().b(0).str("The water is cold and clear.").frame(603));
    }

    private void toOthers(GameSession self, byte[] frame) {
        for (GameSession s : present) {
            if (s != self) {
                s.send(frame);
            }
        }
    }

    private static int parse(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
