import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The account jobs before the world, against the stand-in, each through the client's own screens
 * from the start menu with LoginTest's account: the password change of the login screen, the
 * roles of the role list, the account security panel (state 69) and the quick login.
 */
public class AccountJobsTest {

    /** The account's password as the stand-in holds it (the password test changes it). */
    private static String password = "secret1";

    @BeforeClass
    public static void start() throws Exception {
        LoginTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        LoginTest.stop();
    }

    @Before
    public void startMenu() throws Exception {
        new LoginTest().startMenu();
    }

    /** Login screen item 168 (state 60): EditForm mode 18 and 5023, answered by -6023. */
    @Test(timeout = 120000)
    public void changedPasswordLogsIn() throws Exception {
        LoginTest.choose(139);
        LoginTest.waitFor(14);
        LoginTest.choose(168);
        LoginTest.waitFor(60);
        changePassword("wrong1", "secret2");
        awaitMessage("Wrong password.");
        // Closes the wrong-password dialog so the same screen takes the second attempt.
        LoginTest.press(-5);
        changePassword(password, "secret2");
        awaitMessage("The password of tester is changed.");
        // Set before the assertion because the other tests share this static field and must log in
        // with the account's current password even if the check below fails.
        password = "secret2";
        assertEquals("secret2", GameController.password);
        LoginTest.press(-5);
        // A fresh start menu shows that the next login works with the new password.
        new LoginTest().startMenu();
        LoginTest.login(password);
        LoginTest.waitFor(15);
    }

    /** Role list items 201 (create, 17 -> 16) and 202 (delete: dialog 203, 112 -> -103). */
    @Test(timeout = 120000)
    public void secondRoleIsMadeAndTheFirstDeleted() throws Exception {
        toRoles();
        // An account with no roles lands in creation (17), so a first role is made before the menu
        // offers creation again.
        if (GameState3.currentState == 17) {
            createRole("Hero");
        }
        LoginTest.press(-5); // the menu
        LoginTest.choose(201);
        LoginTest.waitFor(17);
        createRole("Second");
        assertEquals(2, GameController.slotCount);
        LoginTest.press(-5);
        LoginTest.choose(202);
        assertEquals(203, GuiController.screenId);
        assertTrue(GuiController.dialogShown);
        LoginTest.press(-4); // yes
        LoginTest.press(-5); // 112
        // The deletion reply arrives asynchronously; poll up to 500 × 10 ms = 5 s before
        // asserting.
        for (int i = 0; i < 500 && GameController.slotCount != 1; ++i) {
            Thread.sleep(10);
        }
        assertEquals(1, GameController.slotCount);
        assertEquals("Second", GameController.playerSlots[1]);
        assertEquals(16, GameState3.currentState);
    }

    /**
     * Account security (state 69, the row above the server list while the login's menu type is 0
     * or 1): the phone binding (EditForm mode 17), then, coming back, the real-name form (mode
     * 23), each sent as 5028; each reply's menu type moves the panel on, and the next login
     * carries type 2 from the account.
     */
    @Test(timeout = 120000)
    public void securityDetailsAreStored() throws Exception {
        LoginTest.login(password);
        LoginTest.waitFor(15);
        assertEquals(0, GameController.menuType);
        toSecurity();
        LoginTest.press(-5); // the phone panel
        LoginTest.press(-5); // its number row
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("13800138000");
        ((TextField) form.get(1)).setString("13800138000");
        LoginTest.ok(form);
        // The pause lets the form's OK move the cursor to submit before the fire key.
        Thread.sleep(200);
        LoginTest.press(-5); // submit
        awaitMenuType(1);
        LoginTest.press(-7);
        LoginTest.waitFor(15);
        toSecurity();
        LoginTest.press(-5); // the real-name panel
        LoginTest.press(-5); // its first row
        form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("Zhang San");
        ((TextField) form.get(2)).setString("11010519491231002X");
        ((TextField) form.get(4)).setString("13800138000");
        LoginTest.ok(form);
        Thread.sleep(200);
        LoginTest.press(-5); // submit
        awaitMenuType(2);
        LoginTest.press(-7);
        LoginTest.waitFor(15);
        new LoginTest().startMenu();
        // Cleared so the assertion below can only pass if this login sets the type again.
        GameController.menuType = -1;
        LoginTest.login(password);
        LoginTest.waitFor(15);
        assertEquals(2, GameController.menuType);
    }

    /** Up from the first group of the server list to the security row, and fire: state 69. */
    private static void toSecurity() throws Exception {
        LoginTest.press(-1);
        LoginTest.press(-5);
        LoginTest.waitFor(69);
    }

    /**
     * Polls up to 5 s for the reply's type, then pauses 200 ms so the panel moves on before the
     * next key.
     */
    private static void awaitMenuType(int type) throws InterruptedException {
        for (int i = 0; i < 500 && GameController.menuType != type; ++i) {
            Thread.sleep(10);
        }
        assertEquals(type, GameController.menuType);
        Thread.sleep(200);
    }

    /**
     * Start menu item 138 after one normal entry: loader type 4 logs in, connects and enters the
     * same role; after the world the server list paints.
     */
    @Test(timeout = 180000)
    public void quickLoginGoesStraightIn() throws Exception {
        toRoles();
        if (GameState3.currentState == 17) {
            createRole("Quick");
        }
        LoginTest.press(-5);
        LoginTest.press(-5); // enter: the loader, then the panel of state 53
        LoginTest.waitFor(53);
        LoginTest.press(-7);
        LoginTest.waitFor(12);
        String role = ((CombatUnit) GameState3.player).name;
        logout();
        LoginTest.choose(138);
        // Quick login chains login, connection and entry; poll up to 1000 × 10 ms = 10 s before
        // the stricter wait.
        for (int i = 0; i < 1000 && GameState3.currentState != 53; ++i) {
            Thread.sleep(10);
        }
        LoginTest.waitFor(53);
        assertEquals(3, GameState3.prevState);
        assertEquals(role, ((CombatUnit) GameState3.player).name);
        // Back out of the world, the server list paints (its scroll bar drew the window parts
        // the logout released) and shows the refresh-too-early text 1936 for key 0.
        LoginTest.press(-7);
        LoginTest.waitFor(12);
        logout();
        // Console output is captured to check that repainting the server list logs no ERROR;
        // autoflush puts every print in the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            LoginTest.login(password);
            LoginTest.waitFor(15);
            LoginTest.press('0');
            awaitMessage("#1936");
            Thread.sleep(300);
        } finally {
            // Restored and echoed even when a wait fails, so later tests and the run log keep
            // their output.
            System.setOut(out);
            out.print(log);
        }
        assertEquals(-1, log.toString().indexOf("ERROR"));
    }

    /** The menu (5), 482, 142 and yes to question 142: the loader (type 3) to the start menu. */
    private static void logout() throws Exception {
        CharacterTest.open(7, 142, 6);
        LoginTest.press(-5);
        LoginTest.waitFor(4);
    }

    /** Login, the server list (15) and its server: 111, then the role list (16) or creation (17). */
    private static void toRoles() throws Exception {
        LoginTest.login(password);
        LoginTest.waitFor(15);
        // The expanded flag survives logins, and firing on an open group would close it again.
        if (GameController.groupExpanded[0] == 0) {
            LoginTest.press(-5); // open the group (it stays open for the next login)
        }
        LoginTest.press(-2);
        LoginTest.press(-5);
        // Either state can follow the server choice: 16 with existing roles, 17 with none.
        for (int i = 0; i < 500 && GameState3.currentState != 16 && GameState3.currentState != 17; ++i) {
            Thread.sleep(10);
        }
        // Confirms whichever of the two states was reached, or fails if neither came.
        LoginTest.waitFor(GameState3.currentState);
    }

    /** Character creation (17): the look, the name form, 103, then text 251 closes to the list (16). */
    private static void createRole(String name) throws Exception {
        // Counted first so the final assertion proves exactly one role was added.
        int roles = GameController.slotCount;
        LoginTest.press(-5);
        LoginTest.press(-5);
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString(name);
        LoginTest.ok(form);
        awaitMessage(GameUiHelper.getText(251));
        LoginTest.press(-5);
        LoginTest.waitFor(16);
        assertEquals(roles + 1, GameController.slotCount);
    }

    /** A field row of the password screen opens its form; OK puts the cursor on send (5): 5023. */
    private static void changePassword(String old, String changed) throws Exception {
        LoginTest.choose(1);
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(1)).setString(old);
        ((TextField) form.get(2)).setString(changed);
        ((TextField) form.get(3)).setString(changed);
        LoginTest.ok(form);
        Thread.sleep(200);
        LoginTest.press(-5);
    }

    /**
     * Waits up to 5 s for a shown dialog with exactly this title; the asserts then report which
     * half was missing.
     */
    private static void awaitMessage(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !(GuiController.dialogShown && text.equals(GuiController.screenName)); ++i) {
            Thread.sleep(10);
        }
        assertEquals(text, GuiController.screenName);
        assertTrue(GuiController.dialogShown);
    }
}
