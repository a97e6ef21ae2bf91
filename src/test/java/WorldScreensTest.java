import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens of the in-game menu, against the stand-in: LoginTest's way in up to the role
 * select, then the role enters the world (12). From there each row of PATHS opens the main menu
 * (left soft key, state 5) and its item, then the submenu item (state 6) when there is one, each
 * with the digit key of its row; the screen must open, keep its state under the arrows and go
 * back where it was opened from on the right soft key. A wait box the screen puts up for its
 * request closes on a key after its 3 s. Nothing may log an error on the way, the world entry and
 * its first tutorial hint included.
 */
public class WorldScreensTest {

    /** Main-menu item, submenu item (0: the main-menu item opens the screen) and the screen's state. */
    private static final int[][] PATHS = {
        {476, 646, 26}, {476, 35, 21}, {476, 34, 20},
        {1466, 477, 25}, {1466, 53, 27}, {1466, 487, 28}, {1466, 1299, 68},
        {479, 320, 49},
        {1206, 380, 29}, {1206, 1465, 66},
        {480, 375, 32}, {480, 387, 32}, {480, 1362, 71},
        {482, 773, 8}, {482, 817, 59}, {482, 778, 10},
        {478, 0, 37}, {1095, 0, 9}, {475, 0, 57},
    };

    /** What the client and the in-process stand-in print (System.out) while a test class runs. */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Kept so stop() can restore it.
     */
    private static final PrintStream out = System.out;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        enterThePanel();
        LoginTest.press(-7);
        LoginTest.waitFor(12);
        assertEquals(1011, GuiController.screenId); // the first tutorial hint is up; fire closes it
        assertEquals(GameUiHelper.getText(1011), ((Object[]) GuiController.bodyLines.elementAt(1))[0]); // its own text
        LoginTest.press(-5);
    }

    /** LoginTest's way in up to a new role, which enters: the loader, then the panel of state 53. */
    static void enterThePanel() throws Exception {
        // Autoflush, so the log holds every line when it is searched.
        System.setOut(new PrintStream(log, true));
        LoginTest.start();
        LoginTest login = new LoginTest();
        login.startMenu();
        login.roleCreationFillsTheSlotsAndMovesTo16();
        LoginTest.press(-5); // the role
        LoginTest.press(-5); // enter it
        LoginTest.waitFor(53);
    }

    @AfterClass
    public static void stop() throws Exception {
        LoginTest.stop();
        System.setOut(out);
        out.print(log.toString());
    }

    @Test(timeout = 300000)
    public void eachScreenOpensAndGoesBack() throws Exception {
        int main = -1;
        for (int[] path : PATHS) {
            // The menu is reopened when the main item changes. It is also reopened when the item
            // opens its screen straight from the main menu, since the last screen left the client
            // in the submenu.
            if (path[0] != main || path[1] == 0) {
                home();
                LoginTest.press(-6);
                LoginTest.waitFor(5);
                if (path[1] != 0) {
                    pick(path[0]);
                    LoginTest.waitFor(6);
                }
                main = path[0];
            }
            // The state the right soft key must bring back.
            int from = GameState3.currentState;
            // With no submenu item (0), the main-menu item itself is fired.
            pick(path[path[1] == 0 ? 0 : 1]);
            LoginTest.waitFor(path[2]);
            // Up to 30 presses close the wait boxes the screen puts up.
            for (int i = 0; i < 30 && GuiController.dialogShown; ++i) {
                LoginTest.press(-7);
            }
            // Key codes -1 to -4 are the four arrows. The screen must keep its state through them.
            for (int key = -1; key >= -4; --key) {
                LoginTest.press(key);
            }
            assertEquals(path[2], GameState3.currentState);
            LoginTest.press(-7);
            LoginTest.waitFor(from);
            assertEquals(path[2], GameState3.prevState);
        }
        home();
        StringBuffer errors = new StringBuffer();
        // Only the error lines are collected, so a failure lists just them.
        for (String line : log.toString().split("\n")) {
            if (line.contains("ERROR")) {
                errors.append(line).append('\n');
            }
        }
        assertEquals("", errors.toString());
    }

    /**
     * Menu 480's 1362 (state 71): the rows are edited (forms 3 and 4) and sent (1004); the ticket
     * form (1095, state 9) clears the texts' pool 4 as it closes, and the page opened again shows
     * what the server holds.
     */
    @Test(timeout = 120000)
    public void theProfileShowsWhatTheServerHoldsAfterAnotherScreen() throws Exception {
        openProfile();
        edit("Hunter");
        LoginTest.press(-2);
        edit("North");
        LoginTest.press(-6); // 1004
        home();
        LoginTest.press(-6);
        LoginTest.waitFor(5);
        pick(1095);
        LoginTest.waitFor(9);
        // Closing the ticket form clears pool 4, so the profile must load again from the server.
        LoginTest.press(-7);
        LoginTest.waitFor(5);
        openProfile();
        // profileFields holds keys into pool 4.
        assertEquals("Hunter", BaseCanvas.getStringTable(4).get(MenuScreen.profileFields[2]));
        assertEquals("North", BaseCanvas.getStringTable(4).get(MenuScreen.profileFields[4]));
    }

    private static void openProfile() throws Exception {
        home();
        LoginTest.press(-6);
        LoginTest.waitFor(5);
        pick(480);
        LoginTest.waitFor(6);
        pick(1362);
        LoginTest.waitFor(71);
    }

    /** Fire on the row under the cursor opens its text form; the text goes in with OK. */
    private static void edit(String text) throws Exception {
        LoginTest.press(-5);
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString(text);
        LoginTest.ok(form);
        Thread.sleep(200);
    }

    /** Fires the item of the menu with the digit key of its row. */
    static void pick(int item) throws InterruptedException {
        int row = 0;
        // The top four bits of a cell are masked off before comparing. An item missing from the
        // menu runs past the rows into ArrayIndexOutOfBoundsException.
        while ((GuiController.gridCells[row][0] & 0xfffffff) != item) {
            ++row;
        }
        // The rows are counted from firstGroup: row 2 with firstGroup 0 is key '3'.
        LoginTest.press('1' + row - GuiController.firstGroup);
    }

    /** Back to the world a key at a time (there the key opens the chat), then fire closes a hint or a server's box. */
    static void home() throws InterruptedException {
        // At most 6 backs. Each one waits up to 100 × 10 ms = 1 s for its state change.
        for (int i = 0; i < 6 && GameState3.currentState != 12; ++i) {
            LoginTest.press(-7);
            for (int k = 0; k < 100 && GameState3.stateChangePending; ++k) {
                Thread.sleep(10);
            }
        }
        LoginTest.waitFor(12);
        // Up to 10 fires close the boxes that are up.
        for (int i = 0; i < 10 && GuiController.dialogShown; ++i) {
            LoginTest.press(-5);
        }
    }
}
