import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs between two roles, against the stand-in: the client (the role "Hero") enters the world
 * as in WorldScreensTest and is driven with keys; the other role is a second connection of this
 * test (Peer) that registers, creates "Other" and enters over its own socket in the client's
 * framing, and sends the frames the other user's client would; what is checked is what the client
 * under test shows and holds.
 */
public class SocialTest {

    private static Peer other;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        WorldScreensTest.enterTheWorld();
        // The second role is created only after the client is in the world.
        other = new Peer("Other", 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        WorldScreensTest.stop();
    }

    /** 315 makes a team; Other asks to join (708), Hero lets it in (31, 1201); team map 313; 317 ends it. */
    @Test(timeout = 120000)
    public void teamIsMadeJoinedMappedAndLeft() throws Exception {
        CharacterTest.open(5, 315, 6);
        waitUntil(MenuScreen.teamMembers, 1);
        // The client's role label is parsed as a number and sent as a short.
        other.expectAfter(708, 708, (short) Integer.parseInt(GameState3.player.label));
        CharacterTest.open(6, 323, 31);
        LoginTest.press(-5); // the request: prompt 323
        LoginTest.press(-5); // yes: 1201
        waitUntil(MenuScreen.teamMembers, 2);
        assertEquals("Other", BaseCanvas.getStringTable(3).get(((int[]) MenuScreen.teamMembers.tail.value)[1]));
        CharacterTest.open(5, 313, 30); // 207 for Other
        // The point list is private and static, so it is read by reflection.
        Field f = MapScreen.class.getDeclaredField("points");
        f.setAccessible(true);
        Vector points = (Vector) f.get(null);
        for (int i = 0; i < 300 && points.isEmpty(); ++i) {
            Thread.sleep(10);
        }
        // The first map point carries Other's id.
        assertEquals(other.id, ((int[]) points.elementAt(0))[0]);
        LoginTest.press(-7);
        LoginTest.waitFor(6);
        WorldScreensTest.pick(317); // the leader leaves: -1305 to both
        LoginTest.waitFor(12);
        assertEquals(0, MenuScreen.teamMembers.size);
    }

    /** Hero adds Other by name in 32 (left soft key, form 6, 1001); the list asked again shows Other in the world. */
    @Test(timeout = 120000)
    public void friendIsAddedByNameAndListedInTheWorld() throws Exception {
        CharacterTest.open(6, 375, 32);
        LoginTest.press(-6);
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("Other");
        LoginTest.ok(form);
        String name = null;
        for (int i = 0; i < 500 && name == null; ++i) {
            Thread.sleep(10);
            try { // the first group, "in the world", as the list asked again after -1001 has it
                // Until the list arrives the group or its head may be missing. The resulting
                // exception just means "not yet".
                name = BaseCanvas.getStringTable(2).get(((int[]) ((ListGroup) ListGroup.groups.elementAt(0)).messages.head.value)[1]);
            } catch (RuntimeException notYet) {
            }
        }
        assertEquals("Other", name);
    }

    /** The world's right soft key opens the chat (47); a channel line reaches Other, Other's whisper with a code reaches Hero. */
    @Test(timeout = 120000)
    public void chatOnAChannelAndWhisper() throws Exception {
        WorldScreensTest.home();
        LoginTest.press(-7);
        LoginTest.waitFor(47);
        LoginTest.press(-6);
        EditForm form = EditForm.instance;
        ((TextField) form.formItems.elementAt(1)).setString("hello all");
        ((ChoiceGroup) form.formItems.elementAt(2)).setSelectedIndex(3, true);
        form.commandAction(new Command(GameUiHelper.getText(466), Command.OK, 1), form);
        DataInputStream line = other.expect(1802);
        line.skipBytes(4);
        assertEquals("Hero", line.readUTF());
        line.skipBytes(1);
        // This is the channel chosen above at index 3.
        assertEquals(4, line.readByte());
        assertEquals("hello all", line.readUTF());
        DataInputStream bag = other.expectAfter(503, 503); // Other's bag: the code of its first item
        // Other's bag reply holds 7 bytes before the first item's code.
        bag.skipBytes(7);
        String code = bag.readUTF();
        // This is a whisper to Hero with one tag, the item code.
        other.send(1801, "Hero", (byte) 1, "see [axe]", (short) 1, code, (byte) 4, (byte) 5, (byte) 2);
        ConnectionInfo got = null;
        // The last message may still be Hero's own line, so the loop waits until it is Other's.
        for (int i = 0; i < 500 && (got == null || !"Other".equals(got.name)); ++i) {
            Thread.sleep(10);
            got = MenuScreen.messages.tail == null ? null : (ConnectionInfo) MenuScreen.messages.tail.value;
        }
        assertEquals(1, got.channel);
        assertEquals(code, got.tags[0]);
    }

    /** An item put into a line from the bag (1466, 477); the line is sent, brought back by 462 and sent again with its code. */
    @Test(timeout = 120000)
    public void restoredLineKeepsItsItemCode() throws Exception {
        WorldScreensTest.home();
        LoginTest.press(-6);
        LoginTest.waitFor(5);
        WorldScreensTest.pick(1466);
        LoginTest.waitFor(6);
        WorldScreensTest.pick(477);
        LoginTest.waitFor(25);
        LoginTest.press(-5); // the first item: its name and code go into a new line
        EditForm form = EditForm.instance;
        ((ChoiceGroup) form.formItems.elementAt(2)).setSelectedIndex(3, true);
        form.commandAction(new Command(GameUiHelper.getText(466), Command.OK, 1), form);
        other.expect(1802);
        String code = ((ConnectionInfo) MenuScreen.messages.tail.value).tags[0];
        // 462 brings back the last line. Sending it again must not add a second copy of the code.
        form.commandAction(new Command(GameUiHelper.getText(462), Command.OK, 1), form);
        form.commandAction(new Command(GameUiHelper.getText(466), Command.OK, 1), form);
        other.expect(1802);
        String[] tags = ((ConnectionInfo) MenuScreen.messages.tail.value).tags;
        assertEquals(1, tags.length);
        assertEquals(code, tags[0]);
    }

    private static void waitUntil(MessageQueue list, int size) throws InterruptedException {
        // Polls for up to 5 s, 500 x 10 ms. A size that never arrives fails the assertion below.
        for (int i = 0; i < 500 && list.size != size; ++i) {
            Thread.sleep(10);
        }
        assertEquals(size, list.size);
    }
}
