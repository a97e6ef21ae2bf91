import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped resource packs read the way the loader reads them: records, the array encoding,
 * the text table, the /15 game data with its record-store override, and sprites by id table.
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
        BaseCanvas.openPack("/15");
        assertArrayEquals(new short[] {0, 1, 100}, (short[]) BaseCanvas.loadRecord(8));
        short[][][] gui = (short[][][]) BaseCanvas.loadRecord(11);
        assertEquals(73, gui.length);
        assertArrayEquals(new short[] {10, 151, 20, 71, 20, 0}, gui[3][1]);
        assertEquals(0, ((short[][]) BaseCanvas.loadRecord(9)).length);
        byte[][] forms = (byte[][]) BaseCanvas.deserialize(new byte[] {4, 0, 2, 0, 1, 7, 0, 0});
        assertArrayEquals(new byte[] {7}, forms[0]);
        assertEquals(0, forms[1].length);

        assertNull(BaseCanvas.deserialize(new byte[] {9, 0, 0}));
        assertNull(BaseCanvas.deserialize(new byte[] {1, 0, 2, 0}));
        assertNull(BaseCanvas.deserialize(new byte[0]));
    }

    @Test
    public void textIdsShowThemselvesAndMissingIdsAreEmpty() {
        BaseCanvas.loadTextPack("/" + BaseCanvas.packName(8), 0);
        assertEquals("#151", GameUiHelper.getText(151));
        assertEquals("#1936", GameUiHelper.getText(1936));
        assertEquals("", GameUiHelper.getText(1937));
        assertEquals("", GameUiHelper.getText(-1));
    }

    @Test
    public void storedArrayTakesPrecedenceOverTheBundledRecord() {
        GameState3.loadStaticArrays();
        assertArrayEquals(new short[] {0, 1, 100}, GameState3.spriteIds);
        assertEquals(73, GameState3.animTable.length);
        assertNotNull(GameState3.paletteData);

        BaseCanvas.storeEntry(7, 8, new byte[] {1, 0, 1, 0, 42});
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
        BaseCanvas.storeEntry(5, 7, BaseCanvas.readRecordOrNull(0, null));
        assertNotNull(GameState3.loadSprite(5, 7));
    }
}
