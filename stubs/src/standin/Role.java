// Stand-in for the game's server, for running and testing the client on this machine.
// Role is one character of an account: the bytes the client chose at creation (103), and the
// map and pixel position the stand-in keeps for it (set by 200/213, sent back on 104 and 203).
package standin;

final class Role {
    final int id;
    final String name;
    final int race;
    final int career;
    final int sub;
    final int look;
    final int level = 1;
    final int hp = 100;
    final int mp = 50;
    String map;
    int x;
    int y;

    Role(int id, String name, int race, int career, int sub, int look, WorldMap map) {
        this.id = id;
        this.name = name;
        this.race = race;
        this.career = career;
        this.sub = sub;
        this.look = look;
        this.map = map.name;
        this.x = map.startX;
        this.y = map.startY;
    }

    /**
     * One slot of the role list (-103/-106/-107, PacketHandler.applyUpdate):
     * s32 id, str name, byte race, byte career, byte look, byte sub (drawn as the sex), byte level.
     */
    void writeSlot(Out out) {
        out.s32(id).str(name).b(race).b(career).b(look).b(sub).b(level);
    }
}
