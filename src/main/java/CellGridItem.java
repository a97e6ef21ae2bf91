/*
 * Shows a fixed 4 by 5 grid of sprite cells as a form item and lets the user move a cursor over
 * it, then choose the cell with the select command. The paint method draws the grid lines, each
 * cell's sprite frame, a label frame with the cell's "#NN" number under the cursor, and a red
 * outline. It also publishes the cursor's cell index in MenuScreen.hashNumber. The traverse method
 * moves the cursor and repaints only the old and new cell regions. The commandAction method hands
 * the choice to EditForm.instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class CellGridItem
extends CustomItem
implements ItemCommandListener {

    /**
     * Fixed grid geometry; the size methods, paint and traverse all derive pixel positions from
     * these four values.
     */
    private int rows        = 4;
    private int columns     = 5;
    private int cellWidth   = 16;
    private int cellHeight  = 16;
    /**
     * Where focus stands relative to the grid: 0 means it left upward, 1 means inside, 2 means it
     * left downward. An entry key press only sets 1 and does not move the cursor.
     */
    private int navState    = 0;
    /**
     * Cursor cell; its index is cursorRow * columns + cursorCol, so 0 to 19 here.
     */
    private int cursorCol   = 0;
    private int cursorRow   = 0;
    /**
     * The single static instance is the default command, so the device's select key reaches
     * commandAction with it.
     */
    private static final Command selectCommand = new Command( GameUiHelper.getText(9), Command.ITEM, 1 );
    /**
     * Read once in the constructor from the device's interaction modes; together they pick the
     * branch in traverse.
     */
    boolean horizontalTraversal;
    boolean verticalTraversal;

    protected CellGridItem(String label, Display display)
    {
        super(label);
        setItemCommandListener(this);
        setDefaultCommand(selectCommand);
        int interactionModes = getInteractionModes();
        horizontalTraversal = (interactionModes & CustomItem.TRAVERSE_HORIZONTAL) != 0;
        verticalTraversal = (interactionModes & CustomItem.TRAVERSE_VERTICAL) != 0;
    }

    protected final int getMinContentWidth()
    {
        // 5 * 16 + 1 + 28 = 109: the grid, its closing line, and a 14-pixel margin on each side.
        // The margin keeps the 28-wide label frame, drawn 6 px left of a cell, inside the item.
        return (columns * cellWidth) + 1 + 28;
    }

    protected final int getMinContentHeight()
    {
        // 4 * 16 + 1 + 20 = 85: the bottom row's label frame runs from y 64 to 84, below the grid.
        return (rows * cellHeight) + 1 + 20;
    }

    protected final int getPrefContentWidth(int height)
    {
        // Same as the minimum, so the item asks for one fixed size whatever height it is offered.
        return (columns * cellWidth) + 1 + 28;
    }

    protected final int getPrefContentHeight(int width)
    {
        return (rows * cellHeight) + 1 + 20;
    }

    protected final void paint(Graphics g, int w, int h)
    {
        // Cleared while this item draws and set back at the end.
        BaseCanvas.painting = false;

        // For example, row 1, column 2 gives 1 * 5 + 2 = 7.
        MenuScreen.hashNumber = cursorRow * columns + cursorCol;

        // Uses <= so rows + 1 lines close the grid on both edges.
        for (int row = 0; row <= rows; row++) {
            g.drawLine(14, row * cellHeight, (columns * cellWidth) + 14, row * cellHeight);
        }

        for (int col = 0; col <= columns; col++) {
            g.drawLine(col * cellWidth + 14, 0, col * cellWidth + 14, rows * cellHeight);
        }

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                // The sprite frame index is the cell index, so cell 7 shows frame 7.
                GameState3.uiSprites[5].paintFrame(g, 5, row * columns + col, col * cellWidth + 14, row * cellHeight, 0);
            }
        }

        // Drawn after the cells so it overlays them. Its top is at the cell's bottom edge (row *
        // 16 + 16), and its fill colour carries 0xaa alpha.
        GameUiHelper.drawFrame(cursorCol * cellWidth -6 + 14,
                         cursorRow * cellHeight + 16, 28,
                         20, 0xaa000000);
        // Zero-pads to two digits: 7 gives "#07" and 19 gives "#19".
        GameUiHelper.drawColoredText(g, (MenuScreen.hashNumber<10?"#0":"#") + MenuScreen.hashNumber, -1,
                            cursorCol * cellWidth -2 + 14, cursorRow * cellHeight + 19, 20);

        // Restored after the red outline so the colour does not carry over to later drawing with
        // this Graphics.
        final int saved = g.getColor();

        g.setColor( 0xffff0000 );
        g.drawRect(cursorCol * cellWidth + 14, cursorRow * cellHeight, cellWidth, cellHeight);
        g.setColor(saved);
        BaseCanvas.painting = true;
    }

    protected final boolean traverse(int direction, int viewportWidth, int viewportHeight,
			       int[] visibleRect_inout)
    {
        // A cell is repainted with its cursor outline and its label frame: from the frame's left
        // (6 px left of the cell, past the 14-px margin), 28 wide, down to the frame's bottom.
        // With two-axis traversal, UP and DOWN move between rows and LEFT and RIGHT stay within
        // the row.
        if(horizontalTraversal && verticalTraversal) {
            switch(direction) {
            case Canvas.UP:
                // Focus came back from below, so this press only re-enters the grid at the cell
                // where the cursor was left.
                if(navState == 2)
                    navState = 1;
                else
                if(cursorRow > 0) {
                    cursorRow--;
                    // Old region first, then new, so the outline and label leave the old cell and
                    // appear on the new one.
                    repaint(cursorCol * cellWidth - 6 + 14, (cursorRow + 1) * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                } else {
                    // Leaving at the top row; returning false lets the form move focus. The next
                    // DOWN press then only re-enters.
                    navState = 0;
                    return false;
                }
                break;

            case Canvas.DOWN:
                // Arrived from above: this press only enters the grid.
                if(navState == 0)
                    navState = 1;
                else
                if(cursorRow < rows - 1) {
                    cursorRow++;
                    repaint(cursorCol * cellWidth - 6 + 14, (cursorRow - 1) * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                } else {
                    navState = 2;
                    return false;
                }
                break;

            case Canvas.LEFT:
                // At the edge LEFT and RIGHT do nothing but still return true, keeping focus.
                if(cursorCol > 0) {
                    cursorCol--;
                    repaint((cursorCol + 1) * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                }
                break;

            case Canvas.RIGHT:
                if(cursorCol < columns - 1) {
                    cursorCol++;
                    repaint((cursorCol - 1) * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                }
                break;
            }
        }else
        if(horizontalTraversal || verticalTraversal) {
            // One axis only: both directions walk the cells in row-major order and wrap between
            // rows.
            switch(direction) {
            case Canvas.UP:
            case Canvas.LEFT:
                if(navState == 2)
                    navState = 1;
                else
                if(cursorCol > 0) {
                    cursorCol--;
                    repaint((cursorCol + 1) * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                } else
                if(cursorRow > 0) {
                    cursorRow--;
                    repaint(cursorCol * cellWidth - 6 + 14, (cursorRow + 1) * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    // Set after repainting the old cell, whose x still uses column 0.
                    cursorCol = columns - 1;
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                } else {
                    navState = 0;
                    return false;
                }
                break;

            case Canvas.DOWN:
            case Canvas.RIGHT:
                if(navState == 0)
                    navState = 1;
                else
                if(cursorCol < columns - 1) {
                    cursorCol++;
                    repaint((cursorCol - 1) * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                } else
                if(cursorRow < rows - 1) {
                    cursorRow++;
                    repaint(cursorCol * cellWidth - 6 + 14, (cursorRow - 1) * cellHeight, 28 + 1, cellHeight + 20 + 1);
                    // Set after repainting the old cell, whose x still uses the last column.
                    cursorCol = 0;
                    repaint(cursorCol * cellWidth - 6 + 14, cursorRow * cellHeight, 28 + 1, cellHeight + 20 + 1);
                } else {
                    navState = 2;
                    return false;
                }
                break;
            }
        }
        // The cursor cell in pixels, past the 14-pixel left margin.
        visibleRect_inout[0] = cursorCol * cellWidth + 14;
        visibleRect_inout[1] = cursorRow * cellHeight;
        visibleRect_inout[2] = cellWidth;
        visibleRect_inout[3] = cellHeight;
        return true;
    }

    public final void commandAction(Command command, Item item) {
        // Compared by identity against the one shared instance; other commands are ignored.
        if(command == selectCommand) EditForm.instance.appendHashSuffix();
    }
}
