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
 * framing, and sends and reads the frames the other user's client would.
 */
public class SocialTest {

    private static Peer other;

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        WorldScreensTest.enterTheWorld();
        other = new Peer("Other", 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        WorldScreensTest.stop();
    }

    /** 315 makes a team; Other asks to join (708), Hero lets it in (31, 1201); team map 313; 317 ends it. */
    @Test(timeout = 120000)
    public void teamIsMadeJoinedMappedAndLeft() throws Exception {
        open(479, 315);
        waitUntil(MenuScreen.entries, 1);
        other.send(708, (short) Integer.parseInt(GameState3.player.label));
        assertEquals(1, other.expect(708).readByte());
        open(480, 323);
        LoginTest.waitFor(31);
        LoginTest.press(-5); // the request: prompt 323
        LoginTest.press(-5); // yes: 1201
        waitUntil(MenuScreen.entries, 2);
        assertEquals("Other", BaseCanvas.getStringTable(3).get(((int[]) MenuScreen.entries.tail.value)[1]));
        open(479, 313); // 207 for Other
        LoginTest.waitFor(30);
        Field f = MapScreen.class.getDeclaredField("points");
        f.setAccessible(true);
        Vector points = (Vector) f.get(null);
        for (int i = 0; i < 300 && points.isEmpty(); ++i) {
            Thread.sleep(10);
        }
        assertEquals(other.id, ((int[]) points.elementAt(0))[0]);
        LoginTest.press(-7);
        LoginTest.waitFor(6);
        WorldScreensTest.pick(317); // the leader leaves: -1305 to both
        LoginTest.waitFor(12);
        assertEquals(0, MenuScreen.entries.size);
        other.expect(1305);
    }

    /** Hero adds Other by name in 32 (left soft key, form 6, 1001); Other accepts Hero's request and lists Hero. */
    @Test(timeout = 120000)
    public void friendsAddEachOther() throws Exception {
        open(480, 375);
        LoginTest.waitFor(32);
        LoginTest.press(-6);
        EditForm form = (EditForm) BaseCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("Other");
        form.commandAction(new Command(GameUiHelper.getText(9), Command.OK, 1), form);
        String name = null;
        for (int i = 0; i < 500 && name == null; ++i) {
            Thread.sleep(10);
            try { // the first group, "in the world", as the list asked again after -1001 has it
                name = BaseCanvas.getStringTable(2).get(((int[]) ((GameState2) GameState2.pending.elementAt(0)).messages.head.value)[1]);
            } catch (RuntimeException notYet) {
            }
        }
        assertEquals("Other", name);
        DataInputStream list = other.expectAfter(1203, 1203);
        list.skipBytes(3);
        other.send(1201, list.readInt());
        assertEquals(1, other.expect(1201).readByte());
        list = other.expectAfter(701, 701, (byte) 0);
        list.skipBytes(2);
        list.readUTF();
        list.skipBytes(4);
        assertEquals("Hero", list.readUTF());
    }

    /** The world's right soft key opens the chat (47); a channel line reaches Other, Other's whisper with a code reaches Hero. */
    @Test(timeout = 120000)
    public void chatOnAChannelAndWhisper() throws Exception {
        home();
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
        assertEquals(4, line.readByte());
        assertEquals("hello all", line.readUTF());
        DataInputStream bag = other.expectAfter(503, 503); // Other's bag: the code of its first item
        bag.skipBytes(7);
        String code = bag.readUTF();
        other.send(1801, "Hero", (byte) 1, "see [axe]", (short) 1, code, (byte) 4, (byte) 5, (byte) 2);
        assertEquals(1, other.expect(1801).readByte());
        ConnectionInfo got = null;
        for (int i = 0; i < 500 && (got == null || !"Other".equals(got.path)); ++i) {
            Thread.sleep(10);
            got = MenuScreen.messages.tail == null ? null : (ConnectionInfo) MenuScreen.messages.tail.value;
        }
        assertEquals(1, got.timeout);
        assertEquals(code, got.tags[0]);
    }

    /** From the world: the main menu, its item and the submenu item, each by its digit. */
    private static void open(int item, int subItem) throws InterruptedException {
        home();
        LoginTest.press(-6);
        LoginTest.waitFor(5);
        WorldScreensTest.pick(item);
        LoginTest.waitFor(6);
        WorldScreensTest.pick(subItem);
    }

    /** Back to the world, a key at a time (in the world the key opens the chat), with no box up. */
    private static void home() throws InterruptedException {
        for (int i = 0; i < 6 && GameState3.currentState != 12; ++i) {
            LoginTest.press(-7);
            for (int k = 0; k < 100 && GameState3.stateChangePending; ++k) {
                Thread.sleep(10);
            }
        }
        LoginTest.waitFor(12);
        for (int i = 0; i < 10 && GuiController.dialogShown; ++i) {
            LoginTest.press(-5); // a hint of the tutorial or a server's box
        }
    }

    private static void waitUntil(MessageQueue list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size != size; ++i) {
            Thread.sleep(10);
        }
        assertEquals(size, list.size);
    }
}
