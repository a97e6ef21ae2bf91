import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The role's own character against the stand-in, from the world that WorldScreensTest's way in
 * reaches: its attribute rows (26), its bag and the two-cell operation (28), inspecting its worn
 * items (27) and a skill on the hotkey bar across a logout and the next entry (21),
 * which runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTest {

    /**
     * WorldScreensTest enters the world once for the whole class; each test then returns to it
     * through home() in open, so no test depends on the screen another one left.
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
    public void attributesShowTheRowsOfTheRolesStats() throws Exception {
        open(1, 646, 26);
        assertEquals("1", row(0));
        assertEquals("100/100", row(2));
        assertEquals("50/50", row(3));
        assertEquals("0/100", row(4));
        assertEquals("150", row(8));
    }

    @Test(timeout = 60000)
    public void bagShowsItsItemsAndTwoStacksMerge() throws Exception {
        // These are checked before the merge: cell 0 starts with 5 potions, and the merge below
        // expects 5 + 3 = 8 in cell 4.
        assertEquals(5, GameState.inventory.items[0].count);
        assertEquals("Helmet", name(GameState.inventory.items[2]));
        open(2, 487, 28);
        LoginTest.press(-5); // cell 0, 5 potions
        // Four steps of -4 move the cursor from cell 0 to cell 4, the second cell of the merge.
        for (int i = 0; i < 4; ++i) {
            LoginTest.press(-4);
        }
        LoginTest.press(-5); // cell 4, 3 potions: the confirmation 487
        LoginTest.press(-5); // yes: 505
        // The merge is applied when the server's reply arrives, so poll for up to 100 × 20 ms = 2
        // s until cell 0 empties.
        for (int i = 0; i < 100 && GameState.inventory.items[0] != null; ++i) {
            Thread.sleep(20);
        }
        assertNull(GameState.inventory.items[0]);
        assertEquals(8, GameState.inventory.items[4].count);
    }

    @Test(timeout = 60000)
    public void inspectShowsTheRolesOwnWornItems() throws Exception {
        open(6, 382, 27);
        assertEquals(GameState3.player, GameScreenController.activeUnit);
        assertEquals("Sword", name(GameScreenController.itemList.items[0]));
        assertEquals("Coat", name(GameScreenController.itemList.items[1]));
    }

    /**
     * NAME_ASCENDING orders the tests by method name, and this one sorts last. It must stay last
     * because it logs out and enters again, so renaming any test can reorder the class.
     */
    @Test(timeout = 120000)
    public void skillOnTheBarStaysAfterLoggingOutAndInAgain() throws Exception {
        open(1, 35, 21);
        LoginTest.press(-2);
        LoginTest.press('7');
        int skill = ((int[]) GameScreenController.skillList.get(1))[0];
        // The bars come back from the role's record on entry (-104), so this same slot is compared
        // again after the re-entry.
        assertEquals(skill, MapScreen.hotkeyBars[0][2 * 2 + 1]);
        open(7, 142, 6);
        LoginTest.press(-5); // yes: log out to the start menu
        LoginTest.waitFor(4);
        LoginTest.login("secret1");
        LoginTest.waitFor(15);
        LoginTest.press(-2); // the server of the group left open
        LoginTest.press(-5); // 111: the role list
        LoginTest.waitFor(16);
        LoginTest.press(-5);
        LoginTest.press(-5); // 104: -104 reads the role's bars back from its record
        LoginTest.waitFor(53);
        LoginTest.press(-7);
        LoginTest.waitFor(12);
        assertEquals(skill, MapScreen.hotkeyBars[0][2 * 2 + 1]);
    }

    /**
     * From the world: the main-menu item of this digit (1 476, 2 1466, 4 1206, 5 479, 6 480, 7 482),
     * then the submenu item, then its state, once a wait box of its request is gone.
     */
    static void open(int digit, int item, int state) throws Exception {
        WorldScreensTest.home();
        LoginTest.press(-6);
        LoginTest.waitFor(5);
        LoginTest.press('0' + digit);
        LoginTest.waitFor(6);
        WorldScreensTest.pick(item);
        LoginTest.waitFor(state);
        // State 6 skips the wait because its caller answers the dialog shown there (the logout
        // question). Other states wait up to 2 s for their request's wait box to close.
        for (int i = 0; i < 100 && GuiController.dialogShown && state != 6; ++i) {
            Thread.sleep(20);
        }
    }

    private static String row(int i) {
        // attributePairs is flat, two entries per row, and the second entry indexes string table
        // 4: row 2 reads attributePairs[5].
        return BaseCanvas.getStringTable(4).get(GameScreenController.attributePairs[2 * i + 1]);
    }

    private static String name(GameObject item) {
        return BaseCanvas.getStringTable(2).get(item.ints[1]);
    }
}
