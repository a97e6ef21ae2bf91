import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game system jobs against the stand-in, in the order a player would meet them: LoginTest's
 * way in to the role select, the role enters the world through the panel of state 53, then a
 * ticket, the system menu's feedback, network check, a lost connection, the way back to the role select and
 * out to the start menu, a login elsewhere that puts the client out, and the debug overlay.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemJobsTest {

    private static final ByteArrayOutputStream log = WorldScreensTest.log;

    @BeforeClass
    public static void enter() throws Exception {
        // Redirects stdout and logs in. The tests then run in name order (a, b, c, …), each
        // starting where the one before left the client.
        WorldScreensTest.enterThePanel();
    }

    @AfterClass
    public static void stop() throws Exception {
        WorldScreensTest.stop();
    }

    @Test(timeout = 60000)
    public void aPanelTabsShowWhatTheServerHolds() throws Exception {
        // The waits in `until` have no limit of their own; each test's timeout bounds them.
        until(() -> GameMenus.listLabels != null); // tab 1089: 3200 -> -3200
        assertEquals("Welcome to the stand-in", GameMenus.listLabels[0]);
        LoginTest.press(-5); // 3201 -> -3201
        until(() -> GameState.textReady);
        assertTrue(GameMenus.pendingText.contains("This world runs on the stand-in"));
        LoginTest.press(-7);
        LoginTest.press(-4); // tab 1744: 3404 -> -3404, the roles
        until(() -> GameMenus.entryData != null);
        // entryData[1] is a key into string pool 4.
        assertEquals("Hero", BaseCanvas.getStringTable(4).get(GameMenus.entryData[1]));
        LoginTest.press(-5); // 3405 -> -3405
        until(() -> GameState.textReady);
        assertEquals("Hero", GameMenus.messageText);
        LoginTest.press(-6); // the actions {313, 314}
        LoginTest.press(-5); // 313: 3403, answered by a message
        until(() -> String.valueOf(GameState3.messageText).startsWith("Hero is at field"));
        LoginTest.press(-7);
        LoginTest.press(-7);
        LoginTest.press(-4); // tab 1090: 3401 -> a list in a -3402 frame, the role's records
        until(() -> GameMenus.entryData != null);
        assertEquals("Entered field", BaseCanvas.getStringTable(4).get(GameMenus.entryData[1]));
        LoginTest.press(-5); // 3402 -> a detail in a -3401 frame
        until(() -> GameState.textReady);
        assertEquals("Entered field", GameMenus.messageText);
        LoginTest.press(-7);
        LoginTest.press(-7);
        // Back in the world, state 12, before the hint is closed.
        LoginTest.waitFor(12);
        LoginTest.press(-5); // the first tutorial hint
    }

    @Test(timeout = 60000)
    public void aTicketIsFiledUnderAKind() throws Exception {
        LoginTest.press(-6);
        LoginTest.waitFor(5);
        WorldScreensTest.pick(1095); // 2801 -> -2801, the kinds by layouts 47/48
        LoginTest.waitFor(9);
        until(() -> GameMenus.groupRows != null);
        assertEquals(2, GameMenus.groupRows.length);
        assertEquals(23, GameMenus.groupChildren[1][4]);
        LoginTest.press(-5); // open the first kind
        LoginTest.press(-2); // its first sub-kind
        LoginTest.press(-5); // the form
        LoginTest.press(-5); // its texts: EditForm mode 15
        // The text rows open as an LCDUI form on the display, not on the game canvas.
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("Locked");
        ((TextField) form.get(1)).setString("LoginFails");
        LoginTest.ok(form);
        Thread.sleep(300);
        LoginTest.press(-6); // 2802 -> -2802: dialog 1106
        until(() -> GuiController.dialogShown && GuiController.screenId == 1106);
        assertTrue(log.toString().contains("game: ticket 1 (Account, Login): Locked / LoginFails"));
        // Closes dialog 1106 and leaves the ticket screen for the menu.
        LoginTest.press(-7); // cancels 1106: the ticket screen goes back to the menu
        LoginTest.waitFor(5);
        WorldScreensTest.home();
    }

    @Test(timeout = 60000)
    public void bFeedbackIsAnswered() throws Exception {
        CharacterTest.open(7, 778, 10);
        LoginTest.press(-5); // the text row: EditForm mode 14
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("The map is small.");
        LoginTest.ok(form);
        Thread.sleep(300);
        LoginTest.press(-6); // 2701 -> -2701
        until(() -> String.valueOf(GuiController.screenName).matches("Feedback \\d+ received\\."));
        LoginTest.press(-5);
        LoginTest.press(-7);
        WorldScreensTest.home();
    }

    @Test(timeout = 120000)
    public void cNetworkCheckShowsTheServersTimeAndAnswersTheProbe() throws Exception {
        CharacterTest.open(7, 780, 12); // 3000 -> -3000 -1 -> 3000 -> -3000 ms
        // The latency line starts with text 823 and a space.
        String latency = GameUiHelper.getText(823) + " ";
        until(() -> String.valueOf(GuiController.screenName).startsWith(latency));
        // (?s) lets .* match the lines after the first.
        assertTrue(GuiController.screenName.matches("(?s)" + latency + "\\d+ ms\n.*"));
        LoginTest.press(-5);
        // the stand-in asks for the probe (-3300) with its keep-alives; after 10 s in the world
        // the client checks again and sends 3300 with what it measured
        until(() -> log.toString().contains("game: probe Hero on "));
    }

    @Test(timeout = 120000)
    public void dLostConnectionReconnectsAndTheWorldGoesOn() throws Exception {
        LoginTest.server.dropConnections();
        for (int i = 0; i < 4; ++i) {
            LoginTest.press(-4); // a step sends 200, which fails on the closed socket
        }
        // A dialog showing text 198 is up first. The next wait passes only once the client has
        // closed it and reconnected.
        until(() -> GuiController.dialogShown && GameUiHelper.getText(198).equals(GuiController.screenName));
        until(() -> !GuiController.dialogShown && Buffers.connected); // 110 -> -110 -> 203
        // A request after 203 shows the session goes on over the new connection.
        until(() -> log.toString().contains("game: request 203\ngame: request"));
        LoginTest.waitFor(12);
    }

    @Test(timeout = 60000)
    public void eQuitGoesToTheRoleSelectAndLogOutToTheStartMenu() throws Exception {
        CharacterTest.open(7, 779, 6); // 107 option 2 -> -2602: dialog 779
        until(() -> GuiController.dialogShown && GuiController.screenId == 779);
        assertTrue(GuiController.messageText.startsWith("Hero leaves field ("));
        LoginTest.press(-5); // yes: 107 option 3 -> -107 cmd 2 with the roles -> the loader
        LoginTest.waitFor(16);
        // Only the role made at login exists, in slot 1.
        assertEquals(1, GameController.slotCount);
        assertEquals("Hero", GameController.playerSlots[1]);
        LoginTest.press(-5);
        LoginTest.press(-5);
        LoginTest.waitFor(53);
        LoginTest.press(-7);
        LoginTest.waitFor(12);
        CharacterTest.open(7, 142, 6); // dialog 142; yes: 107 option 1, the loader, the start menu
        LoginTest.press(-5);
        LoginTest.waitFor(4);
    }

    @Test(timeout = 60000)
    public void fLoginElsewhereKicksToTheStartMenu() throws Exception {
        LoginTest.login("secret1");
        LoginTest.waitFor(15);
        // Fire only when the group is still closed.
        if (GameController.groupExpanded[0] == 0) {
            LoginTest.press(-5); // open the group
        }
        LoginTest.press(-2);
        LoginTest.press(-5); // 111 -> -106: the role select
        LoginTest.waitFor(16);
        // A second connection to the game port that logs in with the same ticket.
        try (Socket other = new Socket("127.0.0.1", LoginTest.server.gamePort())) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(frame);
            // Placeholder for the frame length, patched below.
            d.writeShort(0);
            d.writeShort(111);
            d.writeUTF(GameController.loginTicket); // the ticket of the client's login
            d.writeUTF("1.0.0");
            d.writeByte(0);
            d.writeUTF("1.0.0");
            byte[] bytes = frame.toByteArray();
            // Only the low byte is set, so the frame must stay under 256 bytes. The length counts
            // the two length bytes too: 2 + 2 + (2 + ticket) + 7 + 1 + 7.
            bytes[1] = (byte) bytes.length;
            other.getOutputStream().write(bytes);
            // The client is told on the first connection and leaves to the start menu.
            until(() -> GuiController.dialogShown && GuiController.screenType == 5); // -108
            assertEquals("Your account has logged in from another connection.", GuiController.screenName);
            LoginTest.press(-5);
            LoginTest.waitFor(4);
        }
    }

    @Test(timeout = 60000)
    public void gDebugOverlayDrawsOnTheStartMenu() throws Exception {
        LoginTest.waitFor(4);
        // The chars go in as key codes: the digits, then '#' and '0'.
        for (char key : "9961#0".toCharArray()) { // on, then its menu
            LoginTest.press(key);
        }
        assertTrue(DebugOverlay.enabled && DebugOverlay.menuOpen);
        // Read by reflection, which reaches the field whatever its access.
        java.lang.reflect.Field drawnOn = DebugOverlay.class.getDeclaredField("graphics");
        drawnOn.setAccessible(true);
        until(() -> {
            try {
                return drawnOn.get(null) != null; // set by DebugOverlay.render
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        LoginTest.press(-7);
        LoginTest.waitFor(4);
    }

    /** Its menu's row 4 turns the frame rate on and "*0" shows the text: the average is a rate, not 0. */
    @Test(timeout = 60000)
    public void hDebugOverlayShowsTheAverageFrameRate() throws Exception {
        // '#', '0' opens the overlay's menu. Four downs reach row 4 and fire toggles it. -7 closes
        // the menu, and '*', '0' shows the text.
        for (int key : new int[] {'#', '0', -2, -2, -2, -2, -5, -7, '*', '0'}) {
            LoginTest.press(key);
        }
        java.lang.reflect.Field shown = DebugOverlay.class.getDeclaredField("debugText");
        shown.setAccessible(true);
        until(() -> {
            try {
                return String.valueOf(shown.get(null)).contains("aveFPS:");
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        String text = (String) shown.get(null);
        // 7 is the length of "aveFPS:".
        text = text.substring(text.indexOf("aveFPS:") + 7);
        // The number up to '|' must be above zero.
        assertTrue(text, Long.parseLong(text.substring(0, text.indexOf('|'))) > 0);
    }

    private static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(10);
        }
    }
}
