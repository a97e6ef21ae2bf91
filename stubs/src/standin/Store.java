// Stand-in for the game's server, for running and testing the client on this machine.
// Store holds, in memory for the life of the process, the accounts (with their passwords and
// security details), the login tokens it issued, and the roles with their positions. All methods are synchronized: the HTTP gateway and every
// game connection share one Store.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Store {
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final SecureRandom random = new SecureRandom();
    private int nextGuest = 1000;
    private int nextRoleId = 1;
    final SystemJobs.Desk desk = new SystemJobs.Desk();

    /** Returns the error message, or null when the account was created. */
    synchronized String register(String name, String password, int gridFlag) {
        if (!fits(name, 15) || !fits(password, 15)) {
            return "Name and password must be 1 to 15 bytes.";
        }
        if (accounts.containsKey(name)) {
            return "The name " + name + " is already registered.";
        }
        accounts.put(name, new Account(name, password, gridFlag));
        return null;
    }

    /** One-key registration: a new unused name and a random password. */
    synchronized Account registerGuest(int gridFlag) {
        String name;
        do {
            name = "guest" + nextGuest++;
        } while (accounts.containsKey(name));
        String password = String.valueOf(100000 + random.nextInt(900000));
        Account a = new Account(name, password, gridFlag);
        accounts.put(name, a);
        return a;
    }

    synchronized Account account(String name) {
        return accounts.get(name);
    }

    /** Returns the error message, or null when the new password was stored. */
    synchronized String changePassword(String name, String oldPassword, String newPassword) {
        Account a = accounts.get(name);
        if (a == null) {
            return "No account named " + name + ".";
        }
        if (!a.password.equals(oldPassword)) {
            return "Wrong password.";
        }
        if (!fits(newPassword, 15)) {
            return "Name and password must be 1 to 15 bytes.";
        }
        a.password = newPassword;
        return null;
    }

    /** Returns the error message, or null when the number (11 digits) was bound to the account. */
    synchronized String bindPhone(Account a, String number) {
        if (!number.matches("[0-9]{11}")) {
            return "A phone number has 11 digits.";
        }
        a.phone = number;
        return null;
    }

    /** Returns the error message, or null when the real name and id number were stored. */
    synchronized String giveRealName(Account a, String name, String idNumber) {
        if (a.phone == null) {
            return "Bind a phone first.";
        }
        if (name.trim().isEmpty() || !idNumber.matches("[0-9]{14}([0-9]{3})?[0-9Xx]")) {
            return "Give a name and an id number of 15 or 18 characters.";
        }
        a.realName = name.trim();
        a.idNumber = idNumber;
        return null;
    }

    synchronized String issueToken(Account a) {
        String token = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        tokens.put(token, a);
        return token;
    }

    synchronized Account accountForToken(String token) {
        return tokens.get(token);
    }

    /** Returns the error message, or null when the role was added to the account. */
    synchronized String createRole(Account a, String name, int race, int career, int sub, int look, WorldMap map) {
        if (!fits(name.trim(), 28)) {
            return "A role name must be 1 to 28 bytes.";
        }
        if (a.roles.size() >= Account.MAX_ROLES) {
            return "An account holds at most " + Account.MAX_ROLES + " roles.";
        }
        for (Account other : accounts.values()) {
            for (Role r : other.roles) {
                if (r.name.equals(name)) {
                    return "The name " + name + " is taken.";
                }
            }
        }
        a.roles.add(new Role(nextRoleId++, name, race, career, sub, look, map));
        return null;
    }

    synchronized boolean deleteRole(Account a, int id) {
        return a.roles.remove(a.role(id));
    }

    synchronized Role findRole(int id) {
        for (Account a : accounts.values()) {
            Role r = a.role(id);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    synchronized List<Role> roles() {
        List<Role> list = new ArrayList<Role>();
        for (Account a : accounts.values()) {
            list.addAll(a.roles);
        }
        return list;
    }

    synchronized Role findRole(String name) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.name.equals(name)) {
                    return r;
                }
            }
        }
        return null;
    }

    synchronized void move(Role r, int x, int y) {
        r.x = x;
        r.y = y;
    }

    private static boolean fits(String s, int maxBytes) {
        int n = s.getBytes(StandardCharsets.UTF_8).length;
        return n >= 1 && n <= maxBytes;
    }
}
