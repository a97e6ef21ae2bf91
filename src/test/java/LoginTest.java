import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The way in, against the stand-in server (stubs/src) started in-process: cMIDlet runs in the
 * headless emulator, reaching the stand-in's gateway through http.proxyHost/http.proxyPort as
 * run.sh sets them, and each test drives it with keys from the start menu; the client sends its
 * own requests and its handlers and scenes turn the stand-in's replies into the next states.
 * The account comes from the registration form (start menu item 147, state 13).
 */
public class LoginTest {

    static standin.Main server;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Port 0 for both lets free ports be chosen; httpPort and gamePort read them back.
        server = new standin.Main(0, 0);
        // The proxy has to be set before the MIDlet starts, so every HTTP request it makes reaches
        // this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.httpPort()));
        String jad = new File("target/game-client.jad").getPath(); // the JAD the build writes
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "cMIDlet", "--propertiesjad", jad});
        waitFor(4);
        Thread.sleep(500);
        press(-5); // first-launch question 814
        choose(147);
        waitFor(13);
        press(-5); // the registration form (EditForm mode 0) on its name row
        // The form is a plain LCDUI screen, so its fields are filled directly and OK is fired
        // through commandAction.
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("tester");
        ((TextField) form.get(1)).setString("secret1");
        ((TextField) form.get(2)).setString("secret1");
        ok(form);
        Thread.sleep(200);
        press(-5); // send (170): 5020, answered by -5020 with the server list
        waitFor(15);
        // Registration leaves "tester" with password "secret1", which every later login in these
        // classes relies on.
        assertEquals("tester", GameController.userName);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void startMenu() throws Exception {
        // Fire dismisses any dialog a previous test left open. queueState takes effect on a later
        // frame, hence the waitFor.
        while (GuiController.dialogShown) {
            press(-5);
        }
        GameState3.queueState(4);
        waitFor(4);
    }

    @Test(timeout = 60000)
    public void loginFillsTheServerListAndMovesTo15() throws Exception {
        login("secret1");
        waitFor(15);
        // prevState 14 shows that state 15 was reached from the login screen.
        assertEquals(14, GameState3.prevState);
        assertEquals(1, GameController.serverData.length);
        assertEquals("127.0.0.1", GameController.serverData[0][4]);
        assertEquals(String.valueOf(server.gamePort()), GameController.serverData[0][5]);
    }

    @Test(timeout = 60000)
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        login("wrong1");
        // The refusal arrives with the server's reply, so poll for up to 500 × 10 ms = 5 s.
        for (int i = 0; i < 500 && !"Wrong password.".equals(GuiController.screenName); ++i) {
            Thread.sleep(10);
        }
        assertTrue(GuiController.dialogShown);
        assertEquals("Wrong password.", GuiController.screenName);
        assertEquals(14, GameState3.currentState);
    }

    @Test(timeout = 60000)
    public void roleCreationFillsTheSlotsAndMovesTo16() throws Exception {
        login("secret1");
        waitFor(15);
        press(-5); // open the group
        press(-2); // its server
        press(-5); // connect: 111, answered by -106 (no roles) and -800
        waitFor(17);
        assertEquals(63, GameState3.prevState);
        assertEquals(0, GameController.slotCount);
        // state 63 downloaded the records -800 listed; the cache reads them back inflated (a sprite)
        byte[] record = BaseCanvas.readRecordBytes(2, 3);
        // The first two bytes of the record are read as a little-endian u16.
        assertEquals(1503, (record[0] & 0xFF) + ((record[1] & 0xFF) << 8));
        press(-5); // the look
        // the career row, right to column 3 (no race of either sex may take career 3) and back up:
        // fire on the first row picks an allowed career at random, whatever column was shown
        press(-2);
        // Steps right until careerIndex is 3; if that column is never reached, only the test
        // timeout ends the loop.
        while (GameScreenController.careerIndex != 3) {
            press(-4);
        }
        press(-1);
        press(-5); // the name form
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("Hero");
        ok(form); // 103
        // Poll for up to 5 s until the creation reply sets replyResult to 1, then dismiss its
        // text.
        for (int i = 0; i < 500 && GameController.replyResult != 1; ++i) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        press(-5); // text 251, the role is made
        waitFor(16);
        assertEquals(1, GameController.slotCount);
        assertEquals("Hero", GameController.playerSlots[1]);
    }

    /** The form's OK command (text 9), as the emulator's soft key gives it. */
    static void ok(EditForm form) {
        // A new Command labelled with text 9 and of type OK, as the emulator's soft key would
        // deliver it.
        form.commandAction(new Command(GameUiHelper.getText(9), Command.OK, 1), form);
    }

    /** From the start menu to the login screen (14), its form (EditForm mode 1), then login (148): 5021. */
    static void login(String password) throws Exception {
        choose(139);
        waitFor(14);
        choose(151);
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("tester");
        ((TextField) form.get(1)).setString(password);
        ok(form);
        Thread.sleep(200);
        choose(148);
    }

    /** Moves the cursor down to item and fires it. */
    static void choose(int item) throws Exception {
        // At most 8 steps down. If item is not reached, whatever is under the cursor fires, and
        // the caller's waitFor then fails on the wrong state.
        for (int i = 0; i < 8 && (GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell]
                & 0xfffffff) != item; ++i) {
            press(-2);
        }
        press(-5);
    }

    static void waitFor(int state) throws InterruptedException {
        // Waits for up to 1000 × 10 ms = 10 s until the state matches and no change is pending,
        // then asserts and allows 200 ms for the screen to settle.
        for (int i = 0; i < 1000 && (GameState3.currentState != state || GameState3.stateChangePending); ++i) {
            Thread.sleep(10);
        }
        assertEquals(state, GameState3.currentState);
        Thread.sleep(200);
    }

    /** A key press and release on the game canvas, each followed by a few frames. */
    static void press(int keyCode) throws InterruptedException {
        GameState3.instance.keyPressed(keyCode);
        // The 150 ms gaps let frames see the key down and then up, so the menu acts on each press
        // once, as KeyEngineTest checks.
        Thread.sleep(150);
        GameState3.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
