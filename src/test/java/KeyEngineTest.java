import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BaseCanvas' key handling on MicroEmulator's default device, with the canvas' own loop running:
 * a press is seen through pollKey in one frame, held keys through isKeyDown.
 */
public class KeyEngineTest {

    private static final List<Integer> frames = Collections.synchronizedList(new ArrayList<Integer>());
    private static volatile Thread loop;
    private static BaseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        EngineHarness.boot();
        BaseCanvas.display = EngineHarness.display();
        canvas = new BaseCanvas() {
            public void update() {
                loop = Thread.currentThread();
                frames.add(pollKey());
            }
        };
        canvas.initialize();
        waitFrames(2);
        assertFalse("no frames: another canvas loop is still alive", frames.isEmpty());
    }

    @AfterClass
    public static void stop() throws Exception {
        BaseCanvas.onDestroy();
        if (loop != null) {
            loop.join(2000);
            assertFalse(loop.isAlive());
        }
    }

    private static void waitFrames(int n) throws InterruptedException {
        int until = frames.size() + n;
        for (int i = 0; i < 200 && frames.size() < until; ++i) {
            Thread.sleep(10);
        }
    }

    @Test
    public void pressIsPolledInOneFrameAndHeldUntilReleased() throws Exception {
        int from = frames.size();
        canvas.keyPressed(-6);
        waitFrames(4);
        assertEquals(1, Collections.frequency(frames.subList(from, frames.size()), 18));
        assertTrue(BaseCanvas.isKeyDown(18));
        canvas.keyReleased(-6);
        assertFalse(BaseCanvas.isKeyDown(18));
    }

    @Test
    public void deviceKeysMapToLogicalCodes() {
        // arrows and fire by game action, soft keys, digits ('1' carries GAME_A), '*', '#'
        int[][] map = {{-1, 1}, {-2, 2}, {-3, 3}, {-4, 4}, {-5, 5}, {-6, 18}, {-7, 19},
            {'0', 6}, {'1', 7}, {'9', 15}, {'*', 16}, {'#', 17}};
        for (int[] key : map) {
            canvas.keyPressed(key[0]);
            assertTrue("key " + key[0], BaseCanvas.isKeyDown(key[1]));
            canvas.keyReleased(key[0]);
            assertFalse("key " + key[0], BaseCanvas.isKeyDown(key[1]));
        }
        canvas.keyPressed(1000);
        for (int logical = 0; logical < 20; ++logical) {
            assertFalse(BaseCanvas.isKeyDown(logical));
        }
    }
}
