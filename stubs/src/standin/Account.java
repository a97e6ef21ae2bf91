// Stand-in for the game's server, for running and testing the client on this machine.
// Account is one registered user with its password and its roles (at most 4, the client's limit).
package standin;

import java.util.ArrayList;
import java.util.List;

final class Account {
    static final int MAX_ROLES = 4;

    final String name;
    final String password;
    final int gridFlag;
    final List<Role> roles = new ArrayList<Role>();

    Account(String name, String password, int gridFlag) {
        this.name = name;
        this.password = password;
        this.gridFlag = gridFlag;
    }

    Role role(int id) {
        for (Role r : roles) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** u16 count + the slots, as -103/-106 carry them. */
    void writeRoles(Out out) {
        out.s16(roles.size());
        for (Role r : roles) {
            r.writeSlot(out);
        }
    }
}
