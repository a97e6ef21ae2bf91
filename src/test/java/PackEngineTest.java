/*
 * Reads the bundled resource packs through BaseCanvas and GameState3 the way the game loads them,
 * and checks the record-store cache that holds server records. A pack is opened with openPack and
 * read by record index. Records stored with storeEntry or received in -202 replies are kept
 * deflated under names of the form LY_Res_kind_id and are inflated when read back. Each test may
 * open a pack, replace GameState3.spriteIds or write records, so the @After method restores the id
 * table, closes the pack and deletes the three cache records these tests create.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped resource packs read the way the loader reads them: records, the array encoding,
 * the text table, the /15 game data with its record-store override, sprites by id table, and
 * the record cache, which keeps the -202 records compressed as the server sent them, and the
 * images sprites cache.
 */
public class PackEngineTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Booting uses the in-memory record store, so records stored here do not outlive the run.
        EngineHarness.boot();
    }

    /**
     * Captured when the instance is built, once per test, so close() can put back whatever table
     * the test replaced.
     */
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
        // finish() marks the input complete, so the loop drains deflate output in 256-byte pieces
        // until the end of the zlib stream has been written.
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
        // In pack /11, record 0 has data, record 1 is empty and reads as null, and indexes 14 and
        // -1 also read as null.
        BaseCanvas.openPack("/11");
        assertNotNull(BaseCanvas.readRecordOrNull(0, null));
        assertNull(BaseCanvas.readRecordOrNull(1, null)); // empty record
        assertNull(BaseCanvas.readRecordOrNull(14, null));
        assertNull(BaseCanvas.readRecordOrNull(-1, null));
        // a missing pack closes the open one
        BaseCanvas.openPack("/no-such-pack");
        // After the failed open even record 0 reads as null, since the earlier pack was closed.
        assertNull(BaseCanvas.readRecordOrNull(0, null));
    }

    @Test
    public void arrayEncodingDecodesEachTagAndRejectsBadData() {
        // Tag 1 is a short array: a u16 count of 2, then the big-endian shorts 0 and 0xFFFE, which
        // is -2.
        assertArrayEquals(new short[] {0, -2}, (short[]) BaseCanvas.deserialize(new byte[] {1, 0, 2, 0, 0, -1, -2}));
        // Tag 3 nests three levels: an outer count of 2; the first block holds one array
        // containing the single short 5, and the second block has count 0.
        short[][][] blocks = (short[][][]) BaseCanvas.deserialize(new byte[] {3, 0, 2, 0, 1, 0, 1, 0, 5, 0, 0});
        assertArrayEquals(new short[] {5}, blocks[0][0]);
        assertEquals(0, blocks[1].length);
        // Tag 4 is byte arrays with u16 counts: two arrays, {7} and then an empty one.
        byte[][] forms = (byte[][]) BaseCanvas.deserialize(new byte[] {4, 0, 2, 0, 1, 7, 0, 0});
        assertArrayEquals(new byte[] {7}, forms[0]);
        assertEquals(0, forms[1].length);
        // a pack record decodes the same way
        BaseCanvas.openPack("/15");
        // loadRecord must equal deserialize applied to the raw record bytes, so it decodes with
        // this same encoding.
        assertArrayEquals((short[]) BaseCanvas.deserialize(BaseCanvas.readRecordOrNull(8, null)), (short[]) BaseCanvas.loadRecord(8));

        // An unknown tag 9 gives null, as does a short array whose count of 2 runs past the data,
        // and as does empty input.
        assertNull(BaseCanvas.deserialize(new byte[] {9, 0, 0}));
        assertNull(BaseCanvas.deserialize(new byte[] {1, 0, 2, 0}));
        assertNull(BaseCanvas.deserialize(new byte[0]));
    }

    @Test
    public void textIdsIndexTheTextTableAndMissingIdsAreEmpty() throws Exception {
        // The pack named by packName(8) holds the text table as its record 0, an array of UTF-8
        // strings indexed by text id.
        String pack = "/" + BaseCanvas.packName(8);
        BaseCanvas.openPack(pack);
        byte[][] table = (byte[][]) BaseCanvas.loadRecord(0);
        BaseCanvas.closePack();
        // loadTextPack makes this pack the text table, so getText(id) returns entry id decoded as
        // UTF-8.
        BaseCanvas.loadTextPack(pack, 0);
        assertEquals(new String(table[151], "UTF-8"), GameUiHelper.getText(151));
        assertEquals(new String(table[table.length - 1], "UTF-8"), GameUiHelper.getText(table.length - 1));
        // An id past the end and a negative id both give an empty string instead of failing.
        assertEquals("", GameUiHelper.getText(table.length));
        assertEquals("", GameUiHelper.getText(-1));
    }

    @Test
    public void storedArrayTakesPrecedenceOverTheBundledRecord() {
        BaseCanvas.openPack("/15");
        // The id table as bundled in record 8 of /15, which loadStaticArrays uses when nothing is
        // stored.
        short[] bundled = (short[]) BaseCanvas.loadRecord(8);
        BaseCanvas.closePack();
        GameState3.loadStaticArrays();
        assertArrayEquals(bundled, GameState3.spriteIds);

        // Stored deflated data for kind 7, id 8 (tag 1, count 1, value 42) takes precedence the
        // next time loadStaticArrays runs.
        BaseCanvas.storeEntry(7, 8, deflate(new byte[] {1, 0, 1, 0, 42}));
        GameState3.loadStaticArrays();
        assertArrayEquals(new short[] {42}, GameState3.spriteIds);
    }

    @Test
    public void spritesAreFoundThroughTheirIdTable() {
        BaseCanvas.openPack("/2");
        // Sprites are looked up through this table: id 41 is in it and loads from /2, while id 7
        // is not and gives null.
        GameState3.spriteIds = new short[] {40, 41};
        assertNotNull(GameState3.loadSprite(5, 41));
        assertNull(GameState3.loadSprite(5, 7));
        // a cached copy is used for an id the table lacks
        BaseCanvas.storeEntry(5, 7, deflate(BaseCanvas.readRecordOrNull(0, null)));
        assertNotNull(GameState3.loadSprite(5, 7));
    }

    /** Sprite 9 of /11 lends its alpha to sprite 8, as the loading does; here its 1 x 1 image is smaller. */
    @Test
    public void alphaFromASmallerImageReachesOnlyThePixelsItCovers() {
        BaseCanvas.openPack("/11");
        Sprite bank = GameState3.loadSpriteFlags(8, 1, true, true, false);
        Sprite mask = GameState3.loadSpriteFlags(9, 1, true, true, false); // a transparent pixel
        // Sprite 8's first image becomes a 2 x 2 opaque white image; the mask is 1 x 1, so only
        // pixel 0 takes its transparency and the other three stay -1.
        bank.cachedImages[0][0] = Image.createRGBImage(new int[] {-1, -1, -1, -1}, 2, 2, true);
        bank.copyAlphaFromSprite(mask, false);
        int[] argb = new int[4];
        bank.cachedImages[0][0].getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertEquals(0, argb[0] >>> 24);
        assertArrayEquals(new int[] {-1, -1, -1}, new int[] {argb[1], argb[2], argb[3]});
    }

    /**
     * Writes one PNG chunk: the big-endian data length, the type, the data, then the CRC-32 over
     * the type and data, as PNG requires.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A single-image sprite (flag 0x20000000) in RGB-array mode: one 2 x 1 module, red then transparent. */
    @Test
    public void singleImageSpriteDrawsFromItsRgbArray() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream png = new DataOutputStream(bytes);
        png.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        // IHDR: width 2, height 1, bit depth 8, colour type 3 (palette), with default compression,
        // filter and interlace.
        chunk(png, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        // Two palette entries, red and then black; the tRNS chunk makes entry 0 opaque and entry 1
        // fully transparent.
        chunk(png, "PLTE", new byte[] {-1, 0, 0, 0, 0, 0});
        chunk(png, "tRNS", new byte[] {-1, 0});
        // One scanline: filter byte 0, then palette indexes 0 and 1, giving red followed by
        // transparent.
        chunk(png, "IDAT", deflate(new byte[] {0, 0, 1}));
        chunk(png, "IEND", new byte[0]);
        Sprite sprite = new Sprite();
        sprite.spriteFlags = 0x20000000;
        sprite.moduleCount = sprite.paletteCount = 1;
        sprite.colorsPerPalette = 2;
        sprite.pixelData = bytes.toByteArray();
        sprite.packedPalette = new byte[16]; // PLTE and tRNS data with their CRCs, as loadSingleImage keeps them
        // PLTE starts at 8 + 25 = 33 and its data at 41; data plus CRC is 6 + 4 = 10 bytes, so
        // tRNS starts at 51, its data at 59, and 2 + 4 = 6 bytes fill the remaining space of the
        // 16-byte array.
        System.arraycopy(sprite.pixelData, 41, sprite.packedPalette, 0, 10);
        System.arraycopy(sprite.pixelData, 59, sprite.packedPalette, 10, 6);
        sprite.moduleWidths = new byte[] {2};
        sprite.moduleHeights = new byte[] {1};
        sprite.moduleTypes = new byte[1];
        // RGB-array mode makes painting fill cachedRgbFrames, which is checked directly as well as
        // through the screen pixel.
        sprite.setUseRgbArrays(true);
        Image screen = Image.createImage(2, 1);
        sprite.paintModuleAt(screen.getGraphics(), 0, 0, 0, 0);
        // Red decodes as 0xFFFF0000 and the transparent pixel as 0.
        assertArrayEquals(new int[] {0xFFFF0000, 0}, sprite.cachedRgbFrames[0][0]);
        int[] argb = new int[1];
        screen.getRGB(argb, 0, 1, 0, 0, 1, 1); // (MicroEmulator's drawRGB blends no alpha)
        assertEquals(0xFFFF0000, argb[0]);
    }

    @Test
    public void serverRecordsAreCachedCompressedAndReadBackInflated() throws Exception {
        BaseCanvas.openPack("/3");
        // Record 0 of /3 serves as the sprite data the server sends.
        byte[] sprite = BaseCanvas.readRecordOrNull(0, null);
        BaseCanvas.closePack();
        byte[] sent = deflate(sprite);
        // The -202 fields are kind 8 as a byte, a short 1, id 9, the length as an int, then the
        // deflated bytes.
        new PacketHandler().parseMessage(EngineHarness.packet(-202,
                EngineHarness.wire((byte) 8, (short) 1, (short) 9, sent.length, sent)));
        // The store keeps the sent bytes unchanged under LY_Res_8_9, while readRecordBytes(8, 9)
        // inflates them back to the original.
        assertArrayEquals(sent, BaseCanvas.loadRecord("LY_Res_8_9"));
        assertArrayEquals(sprite, BaseCanvas.readRecordBytes(8, 9));
        // the hit effects loader finds it by id with /3 open
        GameState3.spriteIds = new short[] {9, 1};
        GameState3.hitEffectSprites = new Sprite[2];
        BaseCanvas.openPack("/3");
        GameState3.loadHitEffects();
        assertEquals(1, GameState3.hitEffectSprites[0].paletteCount);
        // inflate returns null for bytes that are not zlib data instead of throwing.
        assertNull(BaseCanvas.inflate(-1, sprite)); // not zlib data
    }

    @Test
    public void listedRecordsNotRequestedAreDoneAtOnceAndLoseTheirCachedCopy() throws Exception {
        // A cached copy of kind 5, id 7 exists before the -800 list arrives.
        BaseCanvas.storeEntry(5, 7, deflate(new byte[] {1}));
        // -800: a title, then {request kind, kind, id, flag}: two records not requested (1)
        new PacketHandler().parseMessage(EngineHarness.packet(-800, EngineHarness.wire("", (short) 2,
                (byte) 1, (byte) 5, (short) 7, (byte) 1, (byte) 1, (byte) 2, (short) 3, (byte) 1)));
        // Both listed entries carry the not-requested flag, so each run of the record screen
        // counts its entry as done without a download.
        GameController.runRecordScreen(0);
        GameController.runRecordScreen(1);
        assertEquals(2, GameController.pendingDone);
        // Kind 5, id 7 was listed as not requested, so its earlier cached copy is deleted.
        assertNull(BaseCanvas.readRecordBytes(5, 7));
    }
}
