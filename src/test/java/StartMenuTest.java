import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet in MicroEmulator's headless emulator with the system class loader, so that the
 * game's statics seen here are those of the running MIDlet, and follows the state machine: init
 * (1), splash (2), the loader (3) and the start menu (4). The menu then takes the arrow and fire
 * keys, and its exit item ends the MIDlet. Nothing may log an error on the way.
 */
public class StartMenuTest {

    /**
     * The emulator runs in this JVM; a failing assertion leaves it running, and only this timeout
     * ends a wait that never ends.
     */
    @Test(timeout = 120000)
    public void runsToTheStartMenuAndExits() throws Exception {
        // Set before the emulator starts, so it runs with no display.
        System.setProperty("java.awt.headless", "true");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush, so every line the client prints is in the log when the last assertion reads
        // it.
        System.setOut(new PrintStream(log, true));
        try {
            String jad = new File("target/game-client.jad").getPath(); // the JAD the build writes
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "240", "320", "cMIDlet", "--propertiesjad", jad});
            // A state counts as reached only once no change is pending. Only the test timeout
            // bounds this wait.
            while (GameState3.currentState != 4 || GameState3.stateChangePending) {
                Thread.sleep(10);
            }
            // the splash ran its steps and let go of the logo; the loader (type 0) ran all 8 steps
            assertEquals(3, GameState3.prevState);
            assertTrue(GameController.initStep >= 7);
            assertNull(GameController.logoSprite);
            assertEquals(8, GameController.loadIndex);
            assertNotNull(GameController.roleSprites[5]);
            assertNotNull(GameState3.hudFonts[4]);
            assertNotNull(GameState3.guiLayouts);

            // first launch: question 814 is up and fire answers it
            Thread.sleep(200);
            assertTrue(GuiController.dialogShown);
            press(-5);
            assertFalse(GuiController.dialogShown);
            // down to 139; up twice wraps past 137 to the exit item 142, which asks (31)
            press(-2);
            assertEquals(139, GuiController.gridCells[GuiController.cursorGroup][0]);
            press(-1);
            press(-1);
            assertEquals(142, GuiController.gridCells[GuiController.cursorGroup][0]);
            press(-5);
            assertTrue(GuiController.dialogShown);
            assertEquals(31, GuiController.screenId);
            // right selects yes, fire ends the MIDlet
            press(-4);
            press(-5);
            // Waits up to 100 × 20 ms = 2 s for the emulator to drop the MIDlet.
            for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == cMIDlet.instance; ++i) {
                Thread.sleep(20);
            }
            assertTrue(MIDletBridge.getCurrentMIDlet() != cMIDlet.instance);
        } finally {
            // Restored first, so even a failed run echoes what the client printed.
            System.setOut(out);
            out.print(log.toString());
        }
        // The whole log is the failure message, so the error line shows in the report.
        assertFalse(log.toString(), log.toString().contains("ERROR"));
    }

    /** A key press and release on the game canvas, each followed by a few frames. */
    private static void press(int keyCode) throws InterruptedException {
        // Each 200 ms pause gives the game loop frames to see the key held, then see it released.
        GameState3.instance.keyPressed(keyCode);
        Thread.sleep(200);
        GameState3.instance.keyReleased(keyCode);
        Thread.sleep(200);
    }
}
