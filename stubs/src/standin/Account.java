// Stand-in for the game's server, for running and testing the client on this machine.
// Account is one registered user with its password, its roles (at most 4, the client's limit)
// and its security details: the bound phone number and the real name with its id number.
package standin;

import java.util.ArrayList;
import java.util.List;

final class Account {
    static final int MAX_ROLES = 4;

    final String name;
    String password;
    final int gridFlag;
    final List<Role> roles = new ArrayList<Role>();
    String phone;
    String realName;
    String idNumber;

    Account(String name, String password, int gridFlag) {
        this.name = name;
        this.password = password;
        this.gridFlag = gridFlag;
    }

    /**
     * The menu type the login replies carry (GameController.menuType): 0 no phone bound yet,
     * 1 a phone but no real name, 2 both given.
     */
    int securityType() {
        return phone == null ? 0 : realName == null ? 1 : 2;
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
