import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped resource packs read the way the loader reads them: records, the array encoding,
 * the text table, the /15 game data with its record-store override, sprites by id table, and
 * the record cache, which keeps the -202 records compressed as the server sent them.
 */
public class PackEngineTest {

    @BeforeClass
    public static void boot() throws Exception {
        EngineHarness.boot();
    }

    private final short[] spriteIds = GameState3.spriteIds;

    @After
    public void close() {
        GameState3.spriteIds = spriteIds;
        BaseCanvas.closePack();
        BaseCanvas.deleteRecord("LY_Res_7_8");
        BaseCanvas.deleteRecord("LY_Res_5_7");
        BaseCanvas.deleteRecord("LY_Res_8_9");
    }

    /** zlib data as the server sends it (java.util.zip.Deflater, as the stand-in compresses). */
    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[256];
        while (!d.finished()) {
            out.write(chunk, 0, d.deflate(chunk));
        }
        return out.toByteArray();
    }

    @Test
    public void absentRecordsReadAsNull() {
        BaseCanvas.openPack("/11");
        assertNotNull(BaseCanvas.readRecordOrNull(0, null));
        assertNull(BaseCanvas.readRecordOrNull(1, null)); // empty record
        assertNull(BaseCanvas.readRecordOrNull(14, null));
        assertNull(BaseCanvas.readRecordOrNull(-1, null));
        // a missing pack closes the open one
        BaseCanvas.openPack("/no-such-pack");
        assertNull(BaseCanvas.readRecordOrNull(0, null));
    }

    @Test
    public void arrayEncodingDecodesEachTagAndRejectsBadData() {
        assertArrayEquals(new short[] {0, -2}, (short[]) BaseCanvas.deserialize(new byte[] {1, 0, 2, 0, 0, -1, -2}));
        short[][][] blocks = (short[][][]) BaseCanvas.deserialize(new byte[] {3, 0, 2, 0, 1, 0, 1, 0, 5, 0, 0});
        assertArrayEquals(new short[] {5}, blocks[0][0]);
        assertEquals(0, blocks[1].length);
        byte[][] forms = (byte[][]) BaseCanvas.deserialize(new byte[] {4, 0, 2, 0, 1, 7, 0, 0});
        assertArrayEquals(new byte[] {7}, forms[0]);
        assertEquals(0, forms[1].length);
        // a pack record decodes the same way
        BaseCanvas.openPack("/15");
        assertArrayEquals((short[]) BaseCanvas.deserialize(BaseCanvas.readRecordOrNull(8, null)), (short[]) BaseCanvas.loadRecord(8));

        assertNull(BaseCanvas.deserialize(new byte[] {9, 0, 0}));
        assertNull(BaseCanvas.deserialize(new byte[] {1, 0, 2, 0}));
        assertNull(BaseCanvas.deserialize(new byte[0]));
    }

    @Test
    public void textIdsIndexTheTextTableAndMissingIdsAreEmpty() throws Exception {
        String pack = "/" + BaseCanvas.packName(8);
        BaseCanvas.openPack(pack);
        byte[][] table = (byte[][]) BaseCanvas.loadRecord(0);
        BaseCanvas.closePack();
        BaseCanvas.loadTextPack(pack, 0);
        assertEquals(new String(table[151], "UTF-8"), GameUiHelper.getText(151));
        assertEquals(new String(table[table.length - 1], "UTF-8"), GameUiHelper.getText(table.length - 1));
        assertEquals("", GameUiHelper.getText(table.length));
        assertEquals("", GameUiHelper.getText(-1));
    }

    @Test
    public void storedArrayTakesPrecedenceOverTheBundledRecord() {
        BaseCanvas.openPack("/15");
        short[] bundled = (short[]) BaseCanvas.loadRecord(8);
        BaseCanvas.closePack();
        GameState3.loadStaticArrays();
        assertArrayEquals(bundled, GameState3.spriteIds);

        BaseCanvas.storeEntry(7, 8, deflate(new byte[] {1, 0, 1, 0, 42}));
        GameState3.loadStaticArrays();
        assertArrayEquals(new short[] {42}, GameState3.spriteIds);
    }

    @Test
    public void spritesAreFoundThroughTheirIdTable() {
        BaseCanvas.openPack("/2");
        GameState3.spriteIds = new short[] {40, 41};
        assertNotNull(GameState3.loadSprite(5, 41));
        assertNull(GameState3.loadSprite(5, 7));
        // a cached copy is used for an id the table lacks
        BaseCanvas.storeEntry(5, 7, deflate(BaseCanvas.readRecordOrNull(0, null)));
        assertNotNull(GameState3.loadSprite(5, 7));
    }

    @Test
    public void serverRecordsAreCachedCompressedAndReadBackInflated() throws Exception {
        BaseCanvas.openPack("/3");
        byte[] sprite = BaseCanvas.readRecordOrNull(0, null);
        BaseCanvas.closePack();
        byte[] sent = deflate(sprite);
        new PacketHandler().parseMessage(EngineHarness.packet(-202,
                EngineHarness.wire((byte) 8, (short) 1, (short) 9, sent.length, sent)));
        assertArrayEquals(sent, BaseCanvas.loadRecord("LY_Res_8_9"));
        assertArrayEquals(sprite, BaseCanvas.readRecordBytes(8, 9));
        // the hit effects loader finds it by id with /3 open
        GameState3.spriteIds = new short[] {9, 1};
        GameState3.extraSprites = new Sprite[2];
        BaseCanvas.openPack("/3");
        GameState3.loadHitEffects();
        assertEquals(1, GameState3.extraSprites[0].paletteCount);
        assertNull(BaseCanvas.inflate(-1, sprite)); // not zlib data
    }

    @Test
    public void listedRecordsNotRequestedAreDoneAtOnceAndLoseTheirCachedCopy() throws Exception {
        BaseCanvas.storeEntry(5, 7, deflate(new byte[] {1}));
        // -800: a title, then {request kind, kind, id, flag}: two records not requested (1)
        new PacketHandler().parseMessage(EngineHarness.packet(-800, EngineHarness.wire("", (short) 2,
                (byte) 1, (byte) 5, (short) 7, (byte) 1, (byte) 1, (byte) 2, (short) 3, (byte) 1)));
        GameController.runRecordScreen(0);
        GameController.runRecordScreen(1);
        assertEquals(2, GameController.pendingDone);
        assertNull(BaseCanvas.readRecordBytes(5, 7));
    }
}
