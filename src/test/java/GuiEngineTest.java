import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GuiController's windows without a running MIDlet: the GUI layout entries of a block
 * (GameState3.guiLayouts) drawn and stepped by their keys, the cell grid under removals, and the
 * form's grid picker (CellGridItem).
 */
public class GuiEngineTest {

    /**
     * Captured at class load, so restore() can put back the real layouts that each test replaces.
     */
    private static final short[][][] layouts = GameState3.guiLayouts;

    @BeforeClass
    public static void boot() throws Exception {
        EngineHarness.boot();
    }

    @After
    public void restore() {
        GameState3.guiLayouts = layouts;
    }

    /** The logical key the frame sees (BaseCanvas.pollKey). */
    private static void key(int logical) throws Exception {
        // frameKey is private. Setting it directly gives handleGuiKey a logical key without going
        // through the canvas key path.
        Field f = BaseCanvas.class.getDeclaredField("frameKey");
        f.setAccessible(true);
        f.setInt(null, logical);
    }

    @Test
    public void textGridAndTreeKeysStayInsideTheirRows() throws Exception {
        GameState3.guiLayouts = new short[][][] {{
            {28, 0, 0, 200, 0, 0, 0, 0, 0, 0}, // text grid: x, y, width, cursor
            {27, 0, 0, 100, 100, 20, -1, -1, -1, 1, 0, 0, 0, 0, 0}, // tree: view, row height, no row (-1), table 1
        }};
        // two labels, five cells visible: back from the first lands on the last, unscrolled
        GuiController.rowLabels = new int[] {1, 2};
        GuiController.visibleLabels = 5;
        GuiController.firstLabel = 0;
        key(3);
        GuiController.handleGuiKey(0, 0);
        // With two labels, key 3 from label 0 wraps round to the last label (index 1). firstLabel
        // stays 0 because five visible cells hold both labels.
        assertEquals(1, GuiController.getGuiValue(0, 0, 4));
        assertEquals(0, GuiController.firstLabel);

        // a tree opened again after its release has no row selected: expand does nothing until one is
        GuiController.treeTables = new Hashtable();
        int[][] table = {{2, 7, 8}};
        GuiController.treeTables.put(new Integer(1), table);
        // The tree's row slot is -1, so key 5 leaves the table's first value at 2. Only after key
        // 2 selects a row does the same key change it to 1.
        key(5);
        GuiController.handleGuiKey(0, 1);
        assertEquals(2, table[0][0]);
        key(2);
        GuiController.handleGuiKey(0, 1);
        key(5);
        GuiController.handleGuiKey(0, 1);
        assertEquals(1, table[0][0]);
    }

    @Test
    public void fillEntryTakesItsColourAndRectangleFromTheirOwnSlots() {
        // The colour is split across two shorts, 0xFF and 0x8000, which give 0xFF8000. The
        // rectangle is 4 × 4 at (10, 20), so pixel (11, 21) lies inside it; the mask drops alpha.
        GameState3.guiLayouts = new short[][][] {{{12, 0xFF, (short) 0x8000, 10, 20, 4, 4}}};
        Image image = Image.createImage(40, 40);
        BaseCanvas.graphics = image.getGraphics();
        GuiController.drawGui(0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 11, 21, 1, 1);
        assertEquals(0xFF8000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void hardDeleteOfTheLastGroupMovesTheCursorBackToTheFirst() {
        // Three groups of one cell each. Hard-removing cell 3 from the last group leaves 2 groups
        // and sends the cursor back to group 0.
        GuiController.initGrid(-1, new int[][] {{1}, {2}, {3}}, 10);
        GuiController.selectGridCell(2, 0);
        GuiController.removeGridCell(3, true);
        assertEquals(2, GuiController.groupCount);
        assertEquals(0, GuiController.cursorGroup);
    }

    @Test
    public void gridPickerAsksForItsCursorCellInPixels() {
        CellGridItem grid = new CellGridItem("", BaseCanvas.display);
        grid.horizontalTraversal = grid.verticalTraversal = true; // a device that traverses both ways
        int[] visible = new int[4];
        grid.traverse(Canvas.RIGHT, 240, 320, visible);
        grid.traverse(Canvas.DOWN, 240, 320, visible); // entered from above: this one only settles
        grid.traverse(Canvas.DOWN, 240, 320, visible);
        // One RIGHT and one effective DOWN give column 1, row 1, with cells 16 pixels square.
        assertArrayEquals(new int[] {14 + 16, 16, 16, 16}, visible); // column 1, row 1
    }
}
