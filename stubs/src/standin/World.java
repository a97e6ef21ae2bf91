// Stand-in for the game's server, for running and testing the client on this machine.
// World is what the stand-in's map holds besides its tiles: its NPCs and monsters (fixed data
// below), a map object, the items lying on the ground, and the roles that are in it on open
// connections. It tells every connection in the world of the others: their units on entering
// (-203, -204), their moves (-200/-213), their leaving (-206), the NPC list (-214), and answers
// the targets (500), the skills (300: hits, kills, rewards, drops, buffs, the monster's hit
// back and the role's death), the revival (2001), the NPC talk (607), the pick-up and the
// object's choices (602/603), the way back to the start (109). A role's stats are its Role's,
// changed under the role's lock.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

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
        /** A monster's fight data: the damage it deals, the damage it takes less, what it gives. */
        int attack;
        int defence;
        int xp;
        int money;
        int drop;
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

        Unit fights(int attack, int defence, int xp, int money, int drop) {
            this.attack = attack;
            this.defence = defence;
            this.xp = xp;
            this.money = money;
            this.drop = drop;
            return this;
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

    /** A monster that is hit hits back after this; a killed one comes back after RESPAWN_MS. */
    static final int HIT_BACK_MS = 800;
    static final int RESPAWN_MS = 20000;
    /** The buff Heal leaves (-302): its id, its time, and the hp it gives every 2 s meanwhile. */
    static final int REGENERATION = 1;
    static final int REGENERATION_MS = 10000;
    static final int REGENERATION_HP = 5;
    /** The effect Blast leaves where it hits (-303, layout 35). */
    static final int SCORCH = 2;

    /** How long a dropped item lies on the ground. */
    static final int GROUND_MS = 60000;

    /** An item lying on the ground (-600): its key is its id, the client's label of it. */
    static final class Ground {
        final int id;
        final Item item;
        final int x;
        final int y;
        final long until = System.currentTimeMillis() + GROUND_MS;

        Ground(int id, Item item, int x, int y) {
            this.id = id;
            this.item = item;
            this.x = x;
            this.y = y;
        }
    }

    private final WorldMap map;
    final List<Unit> units = new ArrayList<Unit>();
    private final List<Ground> ground = new ArrayList<Ground>();
    private int nextGround = 20001;
    /** The connections whose role is in the world (from 203 until it leaves). */
    private final List<GameSession> present = new ArrayList<GameSession>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "world");
            t.setDaemon(true);
            return t;
        }
    });

    World(WorldMap map) {
        this.map = map;
        units.add(new Unit(5001, "Elder", 30, 1, map.startX - 48, map.startY - 24, 500, 100));
        units.add(new Unit(5002, "Smith", 25, 1, map.startX + 56, map.startY - 24, 400, 50));
        units.add(new Unit(6001, "Wolf", 2, 2, map.startX, map.startY + 96, 60, 0).fights(16, 2, 30, 120, Item.POTION));
        units.add(new Unit(6002, "Boar", 3, 2, map.startX - 80, map.startY + 136, 90, 0).fights(24, 4, 45, 150, Item.HELMET));
        units.add(new Unit(6003, "Slime", 1, 2, map.startX + 88, map.startY + 144, 40, 0).fights(8, 0, 20, 60, Item.ELIXIR));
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
        synchronized (r) {
            o.rec(7, 0, r.id, r.name, r.race, r.career, r.sub, r.level, r.x, r.y, 0, r.hp, r.hpMax, r.mp, r.mpMax,
                    0, 0, 0, r.sub & 1, "", "", 0, "", 0, 0, 0);
        }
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
        for (Ground g : ground) {
            self.send(drop(g));
        }
    }

    /** -600 (handleItemDetail): str key, u16 x, u16 y, s32 ms it still lies there (Actor.updateTimed). */
    private static byte[] drop(Ground g) {
        int left = (int) Math.max(1, g.until - System.currentTimeMillis());
        return new Out().str(String.valueOf(g.id)).s16(g.x).s16(g.y).s32(left).frame(600);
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

    /** The connection closed or enters again: the others drop its unit (-206: s32 id); a dead role is up again. */
    synchronized void left(GameSession self) {
        if (present.remove(self)) {
            toOthers(self, new Out().s32(self.role.id).frame(206));
            synchronized (self.role) {
                self.role.hp = Math.max(self.role.hp, 1);
            }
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
     * str key; reply -602 (handleListUpdate). 603 (GameState.runNpcChoice): str key, byte row;
     * reply -603 (handleListEnd). 300, 2001 and 109: see skill, revive and back.
     */
    boolean handle(GameSession self, In req) {
        if (req.opcode == 300) {
            skill(self, req.s32(), req.s16());
        } else if (req.opcode == 2001 && dead(self.role)) {
            revive(self, req.b());
        } else if (req.opcode == 607) {
            talk(self, req.str());
        } else if (req.opcode == 602) {
            touch(self, req.str());
        } else if (req.opcode == 603) {
            choose(self, req.str(), req.b());
        } else if (req.opcode == 109) {
            back(self);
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
     * 602 on a ground item: it goes into the bag (Role.put): -602 mode 1, byte 0, str key, s16 0
     * rows takes it off the ground, -502 (readEquipment) gives the whole bag, a toast (-2) names
     * it, and the others drop it (-206). On the well: -602 mode 1 (choices), byte 0, str key,
     * s16 n, per row its layout 10 record (id, text); the client shows them in state 36.
     */
    private synchronized void touch(GameSession self, String key) {
        Ground g = null;
        for (Ground each : ground) {
            if (each.id == parse(key)) {
                g = each;
            }
        }
        if (g != null) {
            Role r = self.role;
            synchronized (r) {
                if (r.put(g.item) < 0) {
                    self.send(new Out().b(0).b(0).str("Your bag is full.").frame(602));
                    return;
                }
                ground.remove(g);
                self.send(new Out().b(1).b(0).str(key).s16(0).frame(602));
                self.send(r.bagFrame());
            }
            toast(self, "You pick up " + g.item.name + ".");
            toOthers(self, new Out().s32(g.id).frame(206));
        } else if (parse(key) == WELL) {
            Out o = new Out().b(1).b(0).str(key).s16(2);
            o.rec(10, 1, "Drink from the well", -1, -1, -1, -1);
            o.rec(10, 2, "Walk away", -1, -1, -1, -1);
            self.send(o.frame(602));
        } else {
            self.send(new Out().b(0).b(0).str("Nothing to pick up here.").frame(602));
        }
    }

    /**
     * -603: byte cmd, str text (shown); cmd 0 ends the choice, else str key, s16 n, rows (layout
     * 10). Drinking from the well gives the role 20 hp (-400).
     */
    private void choose(GameSession self, String key, int row) {
        if (parse(key) != WELL || row != 0) {
            self.send(new Out().b(0).str("You walk away.").frame(603));
            return;
        }
        self.send(new Out().b(0).str("The water is cold and clear.").frame(603));
        heal(self, 20);
    }

    /**
     * 109 (GameScreenController.updateEffect, menu item 775 after its 3 s bar, which moving or
     * being hit stops; its payload is stale): the role goes back to the map's start. Reply -203
     * (readStartState) code 0, str "", str the map: the client loads the map again and asks 203,
     * whose reply puts it there.
     */
    private void back(GameSession self) {
        self.store.move(self.role, map.startX, map.startY);
        self.send(new Out().b(0).str("").str(self.role.map).frame(203));
    }

    /**
     * 300 (PlayerController.handleEvent 30, readState): s32 target (-1 none), s16 skill, s32 x, s32
     * y, byte heading. The skill must be the role's (Role.skill), its mana there and, but for Heal,
     * a monster targeted; it costs the mana (-400 key 1). Heal (power below 0) gives the role hp
     * and leaves the buff REGENERATION (-302). Any other hits that monster for power + 2 * level -
     * its defence: its hp to everyone in the world (-400 key 0), the stroke to the others (-301:
     * s32 attacker, s32 target, u16 the skill); Blast leaves SCORCH where it hits (-303). A monster
     * brought to 0 dies (-601) and pays the role its xp and money (-400 keys 4 and 8; 9, 2, 3, 0,
     * 1, 803 on a new level); one left standing hits back.
     */
    private synchronized void skill(GameSession self, int target, int skillId) {
        Role r = self.role;
        Skill s = r.skill(skillId);
        if (s == null || dead(r)) {
            toast(self, "You cannot use that now.");
            return;
        }
        Unit u = unit(target);
        if (s.power >= 0 && (u == null || u.faction != 2 || u.hp <= 0)) {
            toast(self, "No monster to hit.");
            return;
        }
        synchronized (r) {
            if (r.mp < s.mpCost) {
                toast(self, "Not enough mana.");
                return;
            }
            r.mp -= s.mpCost;
            self.send(r.statFrame(new int[] {1}, new int[] {-s.mpCost}));
        }
        if (s.power < 0) {
            heal(self, -s.power);
            buff(self, r);
            return;
        }
        int damage = Math.max(1, s.power + 2 * r.level - u.defence);
        u.hp = Math.max(0, u.hp - damage);
        toAll(new Out().s32(u.id).s16(1).s16(0).s32(u.hp).s32(-damage).frame(400));
        toOthers(self, new Out().s32(r.id).s32(u.id).s16(skillId).frame(301));
        if (s.name.equals("Blast")) {
            toAll(new Out().rec(35, SCORCH, -1, -1, -1, -1, -1, -1, u.x << 8, u.y << 8).frame(303));
        }
        if (u.hp > 0) {
            hitBack(self, u);
        } else {
            kill(self, u);
        }
    }

    /**
     * The monster is dead (-601 to all); its xp and money go to the role, its drop to the ground
     * (-600) halfway to the role for GROUND_MS, and it comes back RESPAWN_MS later (-204 to all).
     */
    private void kill(GameSession self, final Unit u) {
        toAll(new Out().s32(u.id).frame(601));
        Role r = self.role;
        synchronized (r) {
            r.xp += u.xp;
            r.money += u.money;
            if (r.xp < r.xpMax) {
                self.send(r.statFrame(new int[] {4, 8}, new int[] {u.xp, u.money}));
            } else {
                r.xp -= r.xpMax;
                r.level++;
                r.xpMax += 100;
                r.hpMax += 20;
                r.mpMax += 10;
                r.hp = r.hpMax;
                r.mp = r.mpMax;
                self.send(r.statFrame(new int[] {9, 2, 3, 0, 1, 803, 4, 8}, new int[] {1, 20, 10, 0, 0, 100, u.xp, u.money}));
            }
        }
        toast(self, u.name + " is slain: " + u.xp + " experience.");
        if (u.drop != 0) {
            Ground g = new Ground(nextGround++, Item.make(u.drop, 1), (u.x + r.x) / 2, (u.y + r.y) / 2);
            ground.add(g);
            toAll(drop(g));
            final Ground gone = g;
            timer.schedule(new Runnable() {
                public void run() {
                    synchronized (World.this) {
                        ground.remove(gone);
                    }
                }
            }, GROUND_MS, TimeUnit.MILLISECONDS);
        }
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (World.this) {
                    u.hp = u.hpMax;
                    Out o = new Out();
                    u.write(o);
                    toAll(o.frame(204));
                }
            }
        }, RESPAWN_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * HIT_BACK_MS later, if both still stand: the monster strikes the role (-301 to all) for its
     * attack less the role's level (-400 key 0 to all); at 0 hp the role dies: -608
     * (resetSession) to it with the death box's options (layout 49: kind, label) and its text,
     * -601 to the others.
     */
    private void hitBack(final GameSession self, final Unit u) {
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (World.this) {
                    Role r = self.role;
                    if (u.hp <= 0 || dead(r) || !present.contains(self)) {
                        return;
                    }
                    toAll(new Out().s32(u.id).s32(r.id).s16(0).frame(301));
                    synchronized (r) {
                        int damage = Math.max(1, u.attack - r.level);
                        r.hp = Math.max(0, r.hp - damage);
                        toAll(r.statFrame(new int[] {0}, new int[] {-damage}));
                    }
                    if (dead(r)) {
                        Out o = new Out().s16(1).rec(49, 1, "Revive here");
                        self.send(o.str("You were slain by the " + u.name + ".").frame(608));
                        toOthers(self, new Out().s32(r.id).frame(601));
                    }
                }
            }
        }, HIT_BACK_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 2001 (GameState3.sendCommand, the death box): byte option kind. The dead role stands again
     * with full hp and mp: -2107 (handleResult) byte 1 (revived), str ""; -400 keys 0 and 1; the
     * others get it anew (-204).
     */
    private synchronized void revive(GameSession self, int kind) {
        Role r = self.role;
        synchronized (r) {
            r.hp = r.hpMax;
            r.mp = r.mpMax;
            self.send(new Out().b(1).str("").frame(2107));
            self.send(r.statFrame(new int[] {0, 1}, new int[] {r.hpMax, r.mpMax}));
        }
        Out me = new Out();
        writeRole(me, r);
        toOthers(self, me.s16(0).s16(0).frame(204));
    }

    static boolean dead(Role r) {
        synchronized (r) {
            return r.hp <= 0;
        }
    }

    /** The role gets up to amount hp (-400 key 0 to all in the world). */
    private synchronized void heal(GameSession self, int amount) {
        Role r = self.role;
        synchronized (r) {
            int gain = Math.min(amount, r.hpMax - r.hp);
            r.hp += gain;
            toAll(r.statFrame(new int[] {0}, new int[] {gain}));
        }
    }

    /**
     * -302 (applyOperation) to all: s32 unit, byte 0 (on) or 1 (off), s32 buff id, its layout 2
     * record (id, order, ms left). While it lasts the role gets REGENERATION_HP every 2 s.
     */
    private void buff(final GameSession self, Role r) {
        toAll(new Out().s32(r.id).b(0).s32(REGENERATION).rec(2, REGENERATION, -1, -1, 0, -1, -1, REGENERATION_MS).frame(302));
        for (int t = 2000; t <= REGENERATION_MS; t += 2000) {
            final boolean last = t == REGENERATION_MS;
            final Role role = r;
            timer.schedule(new Runnable() {
                public void run() {
                    synchronized (World.this) {
                        if (present.contains(self) && self.role == role && !dead(role)) {
                            heal(self, REGENERATION_HP);
                        }
                        if (last) {
                            toAll(new Out().s32(role.id).b(1).s32(REGENERATION).rec(2, REGENERATION, -1, -1, 0, -1, -1, 0).frame(302));
                        }
                    }
                }
            }, t, TimeUnit.MILLISECONDS);
        }
    }

    /** -2 (showTimedMessage): s16 0, byte 1, byte 3 s, str text. */
    private static void toast(GameSession self, String text) {
        self.send(new Out().s16(0).b(1).b(3).str(text).frame(2));
    }

    private void toAll(byte[] frame) {
        for (GameSession s : present) {
            s.send(frame);
        }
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
