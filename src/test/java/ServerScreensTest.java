import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The crafting lists, a server dialog and a list screen, against the stand-in: WorldScreensTest's
 * way into the world, then each test opens its screen from the in-game menu with keys and reads
 * what the stand-in computed from the role it holds (a new role carries 8 potions and 2 elixirs).
 */
public class ServerScreensTest {

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        WorldScreensTest.enterTheWorld();
    }

    @AfterClass
    public static void stop() throws Exception {
        WorldScreensTest.stop();
    }

    /** Menu 1466 -> 638 (909): the first recipe (an elixir of two potions) made once. */
    @Test(timeout = 120000)
    public void productionPutsTheItemMadeInTheBag() throws Exception {
        // -5 is fire and -2 moves down a row. The role starts with 8 potions and 2 elixirs.
        CharacterTest.open(2, 638, 44);
        LoginTest.press(-5); // open the group "Medicine"
        LoginTest.press(-2);
        LoginTest.press(-5); // its recipe: 906, whose reply opens the detail
        LoginTest.waitFor(45);
        assertEquals(2, GameScreenController.tierRows[0][4]);
        LoginTest.press(-5); // 907
        // Polls for up to 3 s, 300 x 10 ms, until the bag shows the result.
        for (int i = 0; i < 300 && count("Elixir") != 3; ++i) {
            Thread.sleep(10);
        }
        // One elixir is made from two potions, so the bag goes from 2 to 3 elixirs and from 8 to 6
        // potions.
        assertEquals(3, count("Elixir"));
        assertEquals(6, count("Potion"));
        WorldScreensTest.home();
    }

    /** Menu 476 -> 1250 (311): the quiz taken, its session accepted and its three questions answered. */
    @Test(timeout = 120000)
    public void theQuizDialogIsAnswered() throws Exception {
        CharacterTest.open(1, 1250, 67);
        LoginTest.press(-6); // 313 for the first activity: -3906
        LoginTest.waitFor(65);
        LoginTest.press(-5); // 3906 accepted: the first question, -3800
        LoginTest.waitFor(64);
        for (int q = 1; q <= 3; ++q) {
            assertEquals("Quiz " + q + "/3", GameState.title);
            // Each answer moves the title on to the next question. The loop waits for that change
            // before checking the next one.
            LoginTest.press('1'); // 3801 with the first option
            for (int i = 0; i < 300 && ("Quiz " + q + "/3").equals(GameState.title); ++i) {
                Thread.sleep(10);
            }
        }
        // After the third answer, the plain title and an empty menu mark the end of the quiz.
        assertEquals("Quiz", GameState.title);
        assertEquals(0, GameState.menuLabels.length);
        LoginTest.press(-7); // 3852
        LoginTest.waitFor(12);
        assertNull(GameState.mainList);
    }

    /** Menu 476 -> 1434 (4020): the level board lists the role in the world. */
    @Test(timeout = 120000)
    public void theBoardListsTheRoles() throws Exception {
        CharacterTest.open(1, 1434, 72);
        LoginTest.press(-5); // 4021 for board 1, page 1
        // Stage 1 marks the board page as loaded.
        for (int i = 0; i < 300 && GameState.stage != 1; ++i) {
            Thread.sleep(10);
        }
        assertEquals(1, GameState.itemCount);
        assertEquals("Hero", GameState.valuedNameList[0]);
        assertEquals("1.level 1", GameState.labelList[0]);
        WorldScreensTest.home();
    }

    /** How many of the named item the client's bag shows. */
    private static int count(String name) {
        int n = 0;
        // Stacks are summed over every slot. Names come from string table 2 by ints[1].
        for (int i = 0; GameState.inventory != null && i < GameState.inventory.capacity; ++i) {
            GameObject item = GameState.inventory.items[i];
            if (item != null && name.equals(BaseCanvas.getStringTable(2).get(item.ints[1]))) {
                n += item.count;
            }
        }
        return n;
    }
}
