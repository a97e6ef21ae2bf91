import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NPC services against the stand-in, from the world that WorldScreensTest's way in reaches:
 * talking to an NPC opens its service list (38), whose rows lead to the guild hall (35, 34), the
 * smith's shop (54) and the role's own stall (56), which a second role buys from. The NPC is the
 * stand-in's elder (5001), the nearest to the start, whose rows carry the smith's trade too.
 */
public class ServicesTest {

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        WorldScreensTest.enterTheWorld();
    }

    @AfterClass
    public static void stop() throws Exception {
        WorldScreensTest.stop();
    }

    @Test(timeout = 60000)
    public void hallPageListsTheGuildsAndJoinsOne() throws Exception {
        talkTo();
        LoginTest.press(-2); // the guild hall row
        LoginTest.press(-5); // 1716: its text field (35)
        LoginTest.waitFor(35);
        // -6 is the left soft key. With the name left empty, the request lists every guild.
        LoginTest.press(-6); // 1713 with no name: the page of every guild (34)
        LoginTest.waitFor(34);
        assertEquals(2, MenuScreen.cellGrid.length);
        assertArrayEquals(new int[] {835, 836, 837}, MenuScreen.actionCodes);
        LoginTest.press(-5); // button 0 on the first guild: the join form (28)
        LoginTest.ok(waitForForm());
        // Waits up to 4 s until the first row has grown to 5 cells after the page is asked for
        // again.
        for (int i = 0; i < 200 && MenuScreen.cellGrid[0].length != 5; ++i) {
            Thread.sleep(20); // -1718, then 1702 asks for the page again: -1723
        }
        assertEquals(1, MenuScreen.cellGrid[0][2]); // one member now
        assertEquals(1, MenuScreen.cellGrid[0][4]); // the role's own guild
    }

    @Test(timeout = 60000)
    public void shopPutsTheItemInTheBagAndTakesItsPrice() throws Exception {
        int money = GameState3.player.money;
        int potions = GameState.inventory.items[0].count;
        talkTo();
        // The shop is the eighth row of the elder's list.
        for (int i = 0; i < 7; ++i) {
            LoginTest.press(-2);
        }
        LoginTest.press(-5); // the shop row: 1605 opens the goods (54)
        LoginTest.waitFor(54);
        LoginTest.press(-5); // the first row, a potion: 1605 buys it
        for (int i = 0; i < 200 && GameState3.player.money == money; ++i) {
            Thread.sleep(20);
        }
        // The potion costs 20 and adds to the stack in slot 0.
        assertEquals(money - 20, GameState3.player.money);
        assertEquals(potions + 1, GameState.inventory.items[0].count);
    }

    @Test(timeout = 90000)
    public void stallSellsAnItemToASecondRole() throws Exception {
        int money = GameState3.player.money;
        talkTo();
        // The role's own stall is the seventh row.
        for (int i = 0; i < 6; ++i) {
            LoginTest.press(-2);
        }
        LoginTest.press(-5); // the own stall row: 2503 opens the stall (56) on the bag
        LoginTest.waitFor(56);
        LoginTest.press(-2);
        LoginTest.press(-2);
        // The helmet is in bag slot 2.
        LoginTest.press(-5); // the helmet: its price form (13)
        EditForm form = waitForForm();
        ((TextField) form.get(1)).setString("1");
        ((TextField) form.get(2)).setString("20");
        ((TextField) form.get(3)).setString("1");
        LoginTest.ok(form); // 2106
        closeBoxes();
        LoginTest.press(-6); // 2001: open the stall
        closeBoxes();
        try (Peer other = new Peer("Rival", 1)) { // the buyer talks to the elder, opens the stall, buys its first row
            DataInputStream rows = other.expectAfter(607, 607, "5001");
            rows.readUTF();
            // The row count arrives as a short, and the last row is sent back as a byte index.
            other.send(1601, "5001", (byte) (rows.readShort() - 1)); // the last row: the stall of the role of the client
            other.expectAfter(1603, 1603, "Hero", (byte) 0);
        }
        for (int i = 0; i < 200 && GameState3.player.money == money; ++i) {
            Thread.sleep(20);
        }
        // This is a rise of 120 from the Rival's purchase of the helmet.
        assertEquals(money + 120, GameState3.player.money);
        // The sold helmet leaves both the bag slot and the stall's slot.
        assertNull(GameState.inventory.items[2]);
        assertNull(GameState.secondaryTable.items[2]);
    }

    /** In the world fire targets the nearest unit, the elder, and fire again walks up to it and talks (607 -> 38). */
    private static void talkTo() throws Exception {
        WorldScreensTest.home();
        // The first press targets the elder and a later one walks up and talks. Each press waits
        // up to 3 s, and there are at most 4 presses.
        for (int i = 0; i < 4 && GameState3.currentState != 38; ++i) {
            LoginTest.press(-5);
            for (int t = 0; t < 150 && GameState3.currentState != 38; ++t) {
                Thread.sleep(20);
            }
        }
        LoginTest.waitFor(38);
    }

    private static void closeBoxes() throws Exception {
        // Gives the reply time to raise its box. The loop ends only when no dialog is shown,
        // bounded by the test timeout.
        Thread.sleep(300);
        while (GuiController.dialogShown) {
            LoginTest.press(-5);
        }
    }

    private static EditForm waitForForm() throws Exception {
        for (int i = 0; i < 200 && !(BaseCanvas.display.getCurrent() instanceof EditForm); ++i) {
            Thread.sleep(20);
        }
        // If no EditForm appears within 4 s, this cast fails the test.
        return (EditForm) BaseCanvas.display.getCurrent();
    }
}
