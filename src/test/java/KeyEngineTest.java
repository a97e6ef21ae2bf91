import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The keys of the running game canvas: cMIDlet started with the built JAD, GameState3 with the
 * digit keys it registers, on the start menu. A held key is seen by the menu once and stays down
 * until released.
 */
public class KeyEngineTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "cMIDlet", "--propertiesjad", new File("target/game-client.jad").getPath()});
        LoginTest.waitFor(4);
        LoginTest.press(-5); // first-launch question 814
    }

    private static int menuItem() {
        return GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff;
    }

    @Test(timeout = 60000)
    public void heldDigitEightMovesTheMenuDownOnceAndStaysDownUntilReleased() throws Exception {
        int from = GuiController.cursorGroup;
        GameState3.instance.keyPressed('8');
        Thread.sleep(400); // several frames
        assertTrue(BaseCanvas.isKeyDown(14));
        GameState3.instance.keyReleased('8');
        assertFalse(BaseCanvas.isKeyDown(14));
        Thread.sleep(150);
        assertEquals(from + 1, GuiController.cursorGroup);
        assertEquals(139, menuItem());
    }

    @Test(timeout = 60000)
    public void deviceKeysMapToLogicalCodes() throws Exception {
        BaseCanvas.onPause(); // the loop stops taking keys, as while the MIDlet is paused
        Thread.sleep(200);
        try {
            // arrows and fire by game action, soft keys, the digits GameState3 registers (2 4 5
            // 6 8) and the others ('1' carries GAME_A), '*', '#'
            int[][] map = {{-1, 1}, {-2, 2}, {-3, 3}, {-4, 4}, {-5, 5}, {-6, 18}, {-7, 19},
                {'2', 8}, {'4', 10}, {'5', 11}, {'6', 12}, {'8', 14},
                {'0', 6}, {'1', 7}, {'9', 15}, {'*', 16}, {'#', 17}};
            for (int[] key : map) {
                GameState3.instance.keyPressed(key[0]);
                assertTrue("key " + key[0], BaseCanvas.isKeyDown(key[1]));
                GameState3.instance.keyReleased(key[0]);
                assertFalse("key " + key[0], BaseCanvas.isKeyDown(key[1]));
            }
            GameState3.instance.keyPressed(1000);
            for (int logical = 0; logical < 20; ++logical) {
                assertFalse(BaseCanvas.isKeyDown(logical));
            }
        } finally {
            BaseCanvas.clearKeys();
            GameState3.instance.onStart();
        }
    }
}
