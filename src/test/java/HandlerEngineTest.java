/*
 * Feeds server replies built with EngineHarness.wire into PacketHandler.parseMessage and checks
 * the static state the screens read: the toast queue, the timed dialog and the chat log in
 * MenuScreen.messages. It also checks that colour-marked text wraps correctly in BaseCanvas and in
 * a sprite font. The queues, the settings word and the dialog flag are cleared before and after
 * each test, because every reply here writes into them. The emulator is booted once to supply the
 * fonts that text measurement needs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Server replies through PacketHandler.parseMessage into what the screens show, the coloured
 * banner lines (GameState3.showColoredText) that they wrap, and the sprite fonts' text layout.
 */
public class HandlerEngineTest {

    /**
     * JUnit creates a new test instance, and with it a new handler, for each test method.
     */
    private final PacketHandler handler = new PacketHandler();

    @BeforeClass
    public static void boot() throws Exception {
        EngineHarness.boot(); // fonts for the message panel
    }

    @Before
    @After
    public void clear() {
        GameState3.toastQueue.clear();
        MenuScreen.messages.clear();
        GameMenus.settingsWord = 0;
        GuiController.dialogShown = false;
    }

    /**
     * Wraps the fields into a payload and hands the packet straight to the handler, with no
     * connection involved.
     */
    private void reply(int opcode, Object... fields) throws Exception {
        handler.parseMessage(EngineHarness.packet(opcode, EngineHarness.wire(fields)));
    }

    @Test
    public void toastsQueueUpToSixAndBlankOnesAreIgnored() throws Exception {
        // A string of spaces only is ignored and leaves the queue empty.
        reply(-3, "  ");
        assertEquals(0, GameState3.toastQueue.size);
        // Seven notes against a limit of six: the seventh is the one dropped, since the head stays
        // note 1 and the tail note 6.
        for (int i = 1; i <= 7; ++i) {
            reply(-3, "note " + i);
        }
        assertEquals(6, GameState3.toastQueue.size);
        assertEquals("note 1", GameState3.toastQueue.head.value);
        assertEquals("note 6", GameState3.toastQueue.tail.value);
    }

    @Test
    public void timedMessageTakesItsDurationOnlyFromType1() throws Exception {
        // The fields are a short, the type byte, a duration byte, then the text; type 1 uses the
        // duration byte, so 3 gives 3000 ms.
        reply(-2, (short) 0, (byte) 1, (byte) 3, "Server restarts");
        assertTrue(GuiController.dialogShown);
        assertEquals("Server restarts", GuiController.screenName);
        assertEquals(3000, GuiController.timeoutMs);
        // Type 0 ignores the duration byte 3 and gets 5000 ms.
        reply(-2, (short) 0, (byte) 0, (byte) 3, "Welcome");
        assertEquals("Welcome", GuiController.screenName);
        assertEquals(5000, GuiController.timeoutMs);
    }

    /** A colour marker takes no width and starts again each line that its text wraps into. */
    @Test
    public void wrappedColourTextKeepsItsColourOnEachLine() {
        Vector lines = BaseCanvas.newTextVector(0, 0);
        // The wrap width is the measured width of "gold "; the third line must hold the second
        // word with its colour marker restated, and the widest line must measure the same as plain
        // "gold", so the marker adds no width.
        BaseCanvas.wrapText(lines, GameState.colorText("gold gold", 0xfffd71), BaseCanvas.textWidth("gold "), 21, 24);
        assertEquals(3, lines.size());
        assertEquals(GameState.colorText("gold", 0xfffd71), ((Object[]) lines.elementAt(2))[0]);
        assertEquals(BaseCanvas.textWidth("gold"), BaseCanvas.measureList(lines));
    }

    /** A sprite font as GameState3.loadHudFonts loads it (/4), its 'a' glyph 6 wide and its 'b' glyph 10. */
    private static Sprite font() {
        // Pack /4 is open only while sprite 1 loads; the module maps and sizes are then set by
        // hand, so each glyph's width is known.
        BaseCanvas.openPack("/4");
        Sprite font = GameState3.loadSpriteFlags(1, 1, false, false, false);
        BaseCanvas.closePack();
        font.loadModuleMaps(new short[] {2, 'b', 2, 'a', 1});
        font.moduleWidths = new byte[] {6, 10};
        font.moduleHeights = new byte[] {12, 12};
        font.moduleTypes = new byte[2];
        font.frameModuleIds[1] = 1;
        font.frameModuleStart[2] = 1;
        return font;
    }

    @Test
    public void spriteFontMeasuresDrawsAndWrapsEachGlyphByItsWidth() {
        Sprite font = font();
        // "ba" measures 10 + 6 = 16 pixels.
        font.measureText("ba");
        assertEquals(16, Sprite.textMaxWidth);
        // boundsMaxX starts at the lowest int, so only the drawn text can raise it.
        Sprite.boundsMaxX = Integer.MIN_VALUE;
        Sprite.recordMode = 1; // drawing only grows the bounds
        font.drawText(null, "ba", 0, 0, 0);
        Sprite.recordMode = 0;
        assertEquals(16, Sprite.boundsMaxX);
        // A width of 24 is less than the width of "ba ba", so the text breaks after the first
        // space, which stays at the end of the first line.
        assertEquals("ba \nba", font.getWrappedText("ba ba", 24));
    }

    @Test
    public void spriteFontWrapsATextIntoManyLines() {
        StringBuffer text = new StringBuffer("a");
        for (int i = 1; i < 40; ++i) {
            text.append(" a");
        }
        // Forty words of one 'a' each against a width of 6, the width of one 'a', so each word
        // takes a line of its own.
        assertEquals(40, font().getWrappedText(text.toString(), 6).split("\n").length);
    }

    /** Chat line: sender id, name, flags, channel, text, then tags with (start, length, kind). */
    private void chat(int channel, String text) throws Exception {
        // The single tag starts at 0 with length 2 and so covers "hi", which is why "hi" and "
        // there" are drawn in different colours below.
        reply(-1802, 123, "Bob", (byte) 0, (byte) channel, text, (short) 1, "item", (byte) 0, (byte) 2, (byte) 0);
    }

    @Test
    public void chatLinesReachTheLogUnlessChannel8OrMuted() throws Exception {
        chat(0, "hi there");
        ConnectionInfo line = (ConnectionInfo) MenuScreen.messages.tail.value;
        assertEquals("Bob", line.name);
        assertEquals("123", line.sender);
        assertEquals("item", line.tags[0]);
        String shown = (String) line.items.elementAt(0);
        // The sender id 123 is kept as a string, and the shown line starts with the name in its
        // fixed colour.
        assertTrue(shown, shown.startsWith(GameState.colorText("Bob", -12748289)));
        assertTrue(shown, shown.contains(GameState.colorText("hi", MenuScreen.channelColors[20]) + GameState.colorText(" there", MenuScreen.channelColors[10])));

        // A channel 8 line is not logged while channel 9 is, which brings the count to 2.
        chat(8, "announcement");
        chat(9, "event");
        assertEquals(2, MenuScreen.messages.size);
        // Bit 16 of settingsWord mutes chat, so this line is dropped.
        GameMenus.settingsWord = 1 << 16; // chat off
        chat(0, "muted");
        assertEquals(2, MenuScreen.messages.size);

        GameMenus.settingsWord = 0;
        // Adding 30 more lines to the 2 already logged leaves 30, with "ok 0" at the head, so the
        // oldest lines are removed once the log holds 30.
        for (int i = 0; i < 30; ++i) {
            chat(0, "ok " + i);
        }
        assertEquals(30, MenuScreen.messages.size);
        assertTrue(((String) ((ConnectionInfo) MenuScreen.messages.head.value).items.elementAt(0)).endsWith(" 0")); // "ok 0"
    }
}
