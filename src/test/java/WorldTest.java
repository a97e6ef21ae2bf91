import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The world against the stand-in, from WorldScreensTest's way in: its units and another role
 * that enters and walks, a fight with a skill from the hotkey bar up to the kill, the pick-up of
 * what the monster dropped, the talk to an NPC reached from the NPC list (29), the settings and
 * the way back to the map's start (775). In this order:
 * each goes on from where the one before left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    /**
     * The session is entered once for the whole class, so every test starts from the state the
     * previous test left behind.
     */
    @BeforeClass
    public static void enterTheWorld() throws Exception {
        WorldScreensTest.enterTheWorld();
    }

    @AfterClass
    public static void stop() throws Exception {
        WorldScreensTest.stop();
    }

    @Test(timeout = 60000)
    public void a_unitsAppearAndAnotherRoleWalks() throws Exception {
        assertEquals("Wolf", GameUiHelper.getPlayerByKey("6001").name);
        assertNotNull(PlayerController.cursorActor); // the map entry spawned the target cursor
        assertEquals(2, MapScreen.npcList.size);
        String key;
        try (Peer other = new Peer("Rival", 0)) {
            key = String.valueOf(other.id);
            other.send(203);
            CombatUnit rival = null;
            for (int i = 0; i < 100 && (rival = GameUiHelper.getPlayerByKey(key)) == null; ++i) {
                Thread.sleep(20);
            }
            assertEquals("Rival", rival.name);
            other.send(200, (short) 300, (short) 330, (short) 0);
            // Positions are in 1/256 units, so 300 << 8 = 76800. Only X is polled; Y is checked
            // once X has arrived.
            for (int i = 0; i < 100 && rival.targetX != 300 << 8; ++i) {
                Thread.sleep(20);
            }
            assertEquals(330 << 8, rival.targetY);
        }
        // Closing the peer at the end of the try block must remove its unit from the client within
        // 2 s.
        for (int i = 0; i < 100 && GameUiHelper.getPlayerByKey(key) != null; ++i) {
            Thread.sleep(20);
        }
        assertNull(GameUiHelper.getPlayerByKey(key));
    }

    @Test(timeout = 60000)
    public void b_fightEndsInAKillWithXp() throws Exception {
        CharacterTest.open(1, 35, 21);
        LoginTest.press('1'); // the first skill onto hotkey 1
        WorldScreensTest.home();
        PlayerController player = GameState3.player;
        GameState3.instance.keyPressed(-2); // walk down to the wolf, which becomes the target
        for (int i = 0; i < 100 && (player.target == null || !player.target.label.equals("6001")); ++i) {
            Thread.sleep(20);
        }
        // The key is released before the assert, so the walk stops even when the target check
        // fails.
        GameState3.instance.keyReleased(-2);
        assertEquals("6001", player.target.label);
        // At most six presses, 900 ms apart. The loop stops at the first press that yields any
        // experience.
        for (int i = 0; i < 6 && player.xp == 0; ++i) {
            LoginTest.press('1'); // 300
            Thread.sleep(900);
        }
        assertEquals(30, player.xp);
        assertTrue(player.hp < 100); // it hit back
    }

    @Test(timeout = 60000)
    public void c_pickUpPutsTheDropInTheBag() throws Exception {
        for (int i = 0; i < 100 && GameUiHelper.getNpcByKey("20001") == null; ++i) {
            Thread.sleep(50);
        }
        fire(); // the nearest: the drop
        assertEquals("20001", GameState3.player.target.label);
        fire(); // 602
        // The first bag cell holds 5 from the earlier state, so any change in its count ends the
        // wait.
        for (int i = 0; i < 100 && GameState.inventory.items[0].count == 5; ++i) {
            Thread.sleep(50);
        }
        assertEquals(6, GameState.inventory.items[0].count);
        assertNull(GameUiHelper.getNpcByKey("20001"));
    }

    @Test(timeout = 60000)
    public void d_npcReachedFromTheListOpensItsServices() throws Exception {
        CharacterTest.open(4, 380, 29);
        LoginTest.press(-5); // the Elder: walk there
        LoginTest.waitFor(12);
        Actor elder = GameUiHelper.getNpcByKey("5001");
        PlayerController player = GameState3.player;
        // 5120 = 20 << 8, meaning within 20 units of the Elder.
        for (int i = 0; i < 200 && BaseCanvas.distance(player.posX - elder.posX, player.posY - elder.posY) > 5120; ++i) {
            Thread.sleep(50);
        }
        fire(); // the nearest, the Elder, is in reach: target and 607 at once
        LoginTest.waitFor(38);
        assertEquals("Elder", MenuScreen.title);
        assertNotNull(MenuScreen.entryTexts);
        assertEquals("Hall notices", MenuScreen.entryTexts[0]);
    }

    /** Settings (482, 773): fire toggles row 785 (whose bodies are drawn), back keeps the edit. */
    @Test(timeout = 60000)
    public void e_settingsKeepAnEditedRow() throws Exception {
        CharacterTest.open(7, 773, 8);
        // Only the low 28 bits of the cell are compared. The loop has no bound of its own and
        // relies on the 60 s timeout.
        while ((GuiController.gridCells[GuiController.cursorGroup][0] & 0xfffffff) != 785) {
            LoginTest.press(-2);
        }
        // Read before the toggle, so the expected value after it is 1 - bodies.
        int bodies = MapScreen.getBit(GameMenus.settingsWord, 11);
        LoginTest.press(-5);
        LoginTest.press(-7);
        LoginTest.waitFor(6);
        // Reloading record 0 shows that the edit was stored, not just changed in memory.
        GameUiHelper.loadRms(0);
        assertEquals(1 - bodies, MapScreen.getBit(GameMenus.settingsWord, 11));
    }

    /** 775 (menu 482) from beside the Elder: after its 3 s bar, 109 takes the role back to the map's start. */
    @Test(timeout = 60000)
    public void f_wayBackEndsAtTheMapsStart() throws Exception {
        CharacterTest.open(7, 775, 12);
        PlayerController player = GameState3.player;
        for (int i = 0; i < 200 && player.posX != 328 << 8; ++i) {
            Thread.sleep(50);
        }
        assertEquals(328 << 8, player.posX);
        assertEquals(324 << 8, player.posY);
    }

    /** Fire in the world once no hint or message box is up to take the key. */
    private static void fire() throws InterruptedException {
        // This loop is also bounded only by the caller's test timeout.
        while (GuiController.dialogShown) {
            LoginTest.press(-5);
        }
        LoginTest.press(-5);
    }
}
