// Stand-in for the game's server, for running and testing the client on this machine.
// Skill is one skill a role knows, from the stand-in's fixed table by career: its id (what the
// client's hotkey bar keeps and request 300 sends), name, description, mana cost, power and level.
package standin;

final class Skill {
    final int id;
    final String name;
    final String desc;
    final int mpCost;
    final int power;
    int level = 1;

    Skill(int id, String name, String desc, int mpCost, int power) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.mpCost = mpCost;
        this.power = power;
    }

    /**
     * The skills a new role of this career knows: ids 1100 + career * 100 + 1 .. 3, inside the
     * action codes (1000 to 6000) that the client plays a used skill as (PlayerController.tick).
     */
    static Skill[] forCareer(int career) {
        int base = 1100 + (career & 0xFF) * 100;
        return new Skill[] {
            new Skill(base + 1, "Strike", "A quick blow.", 5, 20),
            new Skill(base + 2, "Blast", "A burst of force.", 12, 45),
            new Skill(base + 3, "Heal", "Restores some health.", 10, -30),
        };
    }

    /**
     * One skill row (layout 1, the -104 player record; -306 readObjectTable writes the same
     * numbers): id, name, description, mana cost, a field not on the wire, power, flag 0, level.
     */
    void write(Out out) {
        out.rec(1, id, name, desc, mpCost, -1, power, 0, level);
    }
}
