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
        // Same JAD and 240 × 320 resizable device as LoginTest, but with no server: only the start
        // menu is needed here.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "cMIDlet", "--propertiesjad", new File("target/game-client.jad").getPath()});
        LoginTest.waitFor(4);
        LoginTest.press(-5); // first-launch question 814
    }

    private static int menuItem() {
        // The 0xfffffff mask drops a cell's top four bits, leaving the item id, as
        // LoginTest.choose does.
        return GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff;
    }

    @Test(timeout = 60000)
    public void heldDigitEightMovesTheMenuDownOnceAndStaysDownUntilReleased() throws Exception {
        int from = GuiController.cursorGroup;
        // The key is held across several frames (400 ms) and must still move the cursor only one
        // group, as checked below.
        GameState3.instance.keyPressed('8');
        Thread.sleep(400); // several frames
        assertTrue(BaseCanvas.isKeyDown(14));
        GameState3.instance.keyReleased('8');
        assertFalse(BaseCanvas.isKeyDown(14));
        // Gives a frame time to apply the move before the cursor is read.
        Thread.sleep(150);
        assertEquals(from + 1, GuiController.cursorGroup);
        assertEquals(139, menuItem());
    }
}
