/*
 * Turns table-driven GUI layouts into screens. Each window in GameState3.guiLayouts is an array of
 * short entries whose slot 0 is a widget type. prepareGui sets up per-entry state when a window
 * opens, draw paints the entries each frame, handleGuiKey sends keys to the entry being edited,
 * and releaseGui frees what prepareGui built. A separate screen system (info panels, two-choice
 * prompts, loading and numeric screens) is configured by the start/show methods, ticked by
 * updateScreen, painted by paintScreen and closed through pendingTransition in advanceWhenReady. A
 * shared 2-D selection grid, whose cells are disabled by setting the sign bit, backs the type 29
 * and 30 entries. All state is static and shared, so each window must be prepared before it is
 * drawn or given keys, and released before another window reuses the same fields.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Every member is static and is reached through the class name. The drawing helpers used here are
 * static methods of BaseCanvas, GameState3, GameUiHelper and MapScreen.
 */
public final class GuiController extends BaseCanvas
{
    // ── Fields ──────────────────────────────────────────────────────────────
    public static int[] boundValues;
    /**
     * Sprite cache keyed by boxed id, created on first use by findSprite. A lookup is stored only
     * when the descriptor yields a non-null sprite, so a failed lookup is repeated each time the
     * id is drawn.
     */
    public static Hashtable spriteMap;
    /**
     * Next key handed out for cacheEntries. clearTextCache sets it back to 0 on every prepareGui,
     * so keys are unique only within the window being prepared.
     */
    public static int cacheNextIndex = 0;
    /**
     * Wrapped text Vectors for type 17 entries, keyed by Short. The key is also written into slot
     * 8 of the entry, and -1 in slot 8 means that entry has no cached text.
     */
    public static Hashtable cacheEntries = new Hashtable();
    /**
     * Together with drawVariant, decides whether a type 17 block is drawn with plain drawLines
     * (both 0) or with drawTextLinesOffset using these two values.
     */
    public static int drawMode;
    public static int drawVariant;
    /**
     * Chain of selected nested-menu entries. The head is the selection for the level being drawn
     * and -1 marks "no deeper selection". prepareGui seeds it with [0, -1], and draw rotates it
     * while it descends.
     */
    public static MessageQueue menuQueue;
    /**
     * Screen origin for the current nested menu level. An anchor entry (type 29 with slot 3 <= 0)
     * sets it, and descending into a submenu adds to it.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Set once prepareGui has built a type 30 grid and cleared by releaseGui. isGridSelected looks
     * at gridCells only while it is true.
     */
    public static boolean gridActive;
    /**
     * Label ids for the type 28 text grid. Entries longer than 10 slots rebuild it from slots 10
     * onward each frame. With exactly 10 slots the draw uses whatever array is already here and
     * draws nothing if it is null.
     */
    public static int[] rowLabels;
    /**
     * Width of icon frame 53, one label cell. prepareGui divides the grid width by it to get
     * visibleLabels.
     */
    public static int cellWidth;
    /**
     * Number of whole label cells that fit in the grid width (integer division in prepareGui).
     */
    public static int visibleLabels;
    /**
     * Index of the first label drawn. Keys move it so the cursor stays inside the visible run of
     * cells.
     */
    public static int firstLabel;
    /**
     * Total label count, refreshed from rowLabels on each key. The right scroll arrow appears only
     * while firstLabel + visibleLabels is below it.
     */
    public static int labelCount;
    /**
     * Left arrow position for the text grid, computed in prepareGui against a 240-pixel layout
     * width.
     */
    public static int leftArrowX;
    public static int leftArrowY;
    /**
     * Right arrow position, computed like the left one in prepareGui.
     */
    public static int rightArrowX;
    public static int rightArrowY;
    /**
     * Tree tables keyed by the Integer in slot 9 of a type 27 entry. Each row is [state, label id,
     * child label ids...]. State 0 is drawn as a leaf, 1 as expanded with its children shown, and
     * 2 as collapsed. releaseGui drops the whole map.
     */
    public static Hashtable treeTables;
    /**
     * Size of widgetSprite frame 77, taken as the size of both scroll arrows (frames 76 and 77).
     */
    public static int arrowWidth;
    public static int arrowHeight;
    /**
     * Extra vertical offset added to tree and item-list scroll positions, both when drawing and
     * when reporting scroll state.
     */
    public static int listPadding;
    /**
     * Entry index of the item grid that takes keys, or -1 for none. prepareGui and releaseGui both
     * reset it to -1.
     */
    public static int focusIndex;
    // A GUI window is up and owns the input: set by the callers after they open one (or by transition 2),
    // cleared when transition 3 closes it. isScreenDone() reports a result only once it is clear.
    public static boolean dialogShown;
    /**
     * Set when the active screen decides to close. Callers see it through isScreenDone, which also
     * requires dialogShown to be false.
     */
    public static boolean screenDone;
    /**
     * Screen kind read by updateScreen and paintScreen: 0 info panel, 1 two-choice prompt, 2
     * loading, 3 numeric input, 5 panel closed by any key or pointer.
     */
    public static int screenType;
    /**
     * Text id the screen was opened with, or -1 for raw strings. updateScreen treats ids 187 and
     * 195 specially, and isSecondChoice compares against it.
     */
    public static int screenId;
    public static String screenName;
    public static String messageText;
    /**
     * Choice state. For prompts 0 and 1 are the two buttons and 2 is set when a modal prompt times
     * out or is cancelled. Numeric input sets 1 on confirm and 0 on cancel.
     */
    public static int messageMode;
    public static boolean messageModal;
    /**
     * Remaining milliseconds before an info or prompt screen closes itself. Counting happens only
     * while it is positive, so 0 or -1 means no timeout. The connect-wait loading screen instead
     * adds frame time to it and uses it as a retry timer.
     */
    public static int timeoutMs;
    public static int passcodeValue;
    /**
     * Time the info screen was started, from BaseCanvas.currentTime.
     */
    public static int startTime;
    /**
     * Wrapped lines of a prompt's messageText, drawn below bodyLines. bodyLines holds the prompt
     * title, or the text of an info panel.
     */
    public static Vector titleLines = new Vector();
    public static Vector bodyLines = new Vector();
    /**
     * Grace period in milliseconds after a loading screen opens, during which a key does not close
     * it. updateScreen counts it down to 0.
     */
    public static int loadTimeout;
    /**
     * Centre of the info and numeric panels. Transition 3 in advanceWhenReady resets them to
     * 120,160.
     */
    public static int panelX = 120;
    public static int panelY = 160;
    /**
     * Panel tint passed to MapScreen.drawTextBlock, where -1 means no tint. Transition 3 resets it
     * to -1.
     */
    public static int overlayColor = -1;
    /**
     * Text ids of the soft-key hints drawn by drawSoftKeys. -1 hides a hint and -2 draws a plain
     * triangle.
     */
    public static int leftHint = -1;
    public static int rightHint = -1;
    /**
     * leftDisabled greys a text hint on the left and hides icon 201. rightDisabled only greys the
     * right hint 205.
     */
    public static boolean leftDisabled = false;
    public static boolean rightDisabled = false;
    public static boolean hintFlag = false;

    // ── Static constants (cell-action tables) ────────────────────────────────

    public static final int[][] cellTable01 = new int[][]
    {
        {137},
        {139},
        {147},
        {140},
        {141},
        {142}
    };

    public static final int[][] cellTable02 = new int[][]
    {
        {151},
        {152},
        {155},
        {170, 10}
    };

    public static final int[][] cellTable03 = new int[][]
    {
        {151},
        {152},
        {167},
        {148, 147},
        {168, 169}
    };

    public static final int[][] cellTable06 = new int[][]
    {
        {139},
        {201},
        {202}
    };

    public static final int[][] cellTable07 = new int[][]
    {
        {476},
        {1466},
        {478},
        {1206},
        {479},
        {480},
        {482},
        {1095},
        {475}
    };

    /**
     * The first four values are negative, so their sign bit is set. The grid helpers treat any
     * cell with that bit set as disabled.
     */
    public static final int[][] cellTable08 = new int[][]
    {
        {-2147483172},
        {-2147482182},
        {-2147483170},
        {-2147482442},
        {479},
        {480},
        {482},
        {1095},
        {475}
    };

    public static final int[][] cellTable09 = new int[][]
    {
        {646},
        {35},
        {34},
        {1249},
        {1250},
        {1288},
        {1434}
    };

    public static final int[][] cellTable10 = new int[][]
    {
        {477},
        {53},
        {487},
        {488},
        {638},
        {639},
        {1299}
    };

    public static final int[][] cellTable11 = new int[][]
    {
        {313},
        {315},
        {320},
        {317}
    };

    public static final int[][] cellTable12 = new int[][]
    {
        {380},
        {1208},
        {1210},
        {1209},
        {1465}
    };

    public static final int[][] cellTable13 = new int[][]
    {
        {375},
        {383},
        {387},
        {323},
        {382},
        {1362},
        {385}
    };

    public static final int[][] cellTable14 = new int[][]
    {
        {773},
        {817},
        {775},
        {778},
        {780},
        {779},
        {142}
    };

    /**
     * Each row holds two values, unlike the single-value rows of most other tables.
     */
    public static final int[][] cellTable15 = new int[][]
    {
        {784, 10},
        {781, 5},
        {782, 6},
        {783, 8},
        {794, 9},
        {785, 11},
        {790, 1},
        {792, 3},
        {795, 12},
        {791, 14},
        {793, 0},
        {1459, 15}
    };

    public static final int[][] cellTable16 = new int[][]
    {
        {451, 16},
        {452, 17},
        {453, 19},
        {455, 18},
        {456, 20},
        {457, 22},
        {454, 21}
    };

    public static final int[][] cellTable17 = new int[][]
    {
        {830},
        {827},
        {828},
        {829}
    };

    public static final int[][] cellTable18 = new int[][]
    {
        {797},
        {798}
    };

    public static final int[][] cellTable19 = new int[][]
    {
        {807},
        {808},
        {809}
    };

    public static final int[][] cellTable20 = new int[][]
    {
        {799},
        {800}
    };

    public static final int[][] cellTable21 = new int[][]
    {
        {810},
        {811}
    };

    public static final int[][] cellTable22 = new int[][]
    {
        {812},
        {813}
    };

    public static final int[][] cellTable23 = new int[][]
    {
        {801},
        {802},
        {803},
        {804}
    };

    public static final int[][] cellTable24 = new int[][]
    {
        {801},
        {805},
        {806},
        {798}
    };

    public static final int[][] cellTable25 = new int[][]
    {
        {1100},
        {1101},
        {1102},
        {1103},
        {204}
    };

    public static final int[][] cellTable26 = new int[][]
    {
        {487},
        {481},
        {323}
    };

    public static final int[][] cellTable28 = new int[][]
    {
        {1073, 1063},
        {1064, 1065},
        {1066, 1067},
        {1068, 1069},
        {1070, 1071},
        {1072, 1062}
    };

    public static final int[][] cellTable29 = new int[][]
    {
        {43},
        {44},
        {50},
        {49},
        {46}
    };

    public static final int[][] cellTable30 = new int[][]
    {
        {46},
        {59}
    };

    public static final int[][] cellTable31 = new int[][]
    {
        {42},
        {44}
    };

    public static final int[][] cellTable32 = new int[][]
    {
        {708},
        {44}
    };

    public static final int[][] cellTable33 = new int[][]
    {
        {48},
        {44},
        {51},
        {49},
        {45},
        {46}
    };

    public static final int[][] cellTable34 = new int[][]
    {
        {44},
        {48},
        {1297},
        {45}
    };

    public static final int[][] cellTable35 = new int[][]
    {
        {336},
        {61},
        {102}
    };

    public static final int[][] cellTable36 = new int[][]
    {
        {116},
        {44},
        {100},
        {102}
    };

    public static final int[][] cellTable37 = new int[][]
    {
        {45},
        {260},
        {336}
    };

    public static final int[][] cellTable38 = new int[][]
    {
        {313},
        {314}
    };

    public static final int[][] cellTable39 = new int[][]
    {
        {1926},
        {314},
        {380},
        {312}
    };

    public static final int[][] cellTable40 = new int[][]
    {
        {343},
        {344},
        {342}
    };

    /**
     * Rows vary in length, and the last two rows carry three values with the sign bit set after
     * the first value.
     */
    public static final int[][] cellTable41 = new int[][]
    {
        {324},
        {330, 766},
        {331},
        {332},
        {341, -2147483300, -2147483298, -2147483297},
        {335, -2147483300, -2147483298, -2147483297}
    };

    public static final int[][] cellTable42 = new int[][]
    {
        {336},
        {337},
        {338},
        {339}
    };

    public static final int[][] cellTable43 = new int[][]
    {
        {336},
        {338},
        {339}
    };

    public static final int[][] cellTable44 = new int[][]
    {
        {337},
        {340},
        {341},
        {342},
        {345},
        {346},
        {347},
        {338},
        {10}
    };

    public static final int[][] cellTable45 = new int[][]
    {
        {337},
        {345},
        {346},
        {347},
        {338},
        {10}
    };

    public static final int[][] cellTable46 = new int[][]
    {
        {340},
        {341},
        {342},
        {338},
        {10}
    };

    public static final int[][] cellTable47 = new int[][]
    {
        {338},
        {10}
    };

    public static final int[][] cellTable48 = new int[][]
    {
        {314},
        {380}
    };

    public static final int[][] cellTable49 = new int[][]
    {
        {336},
        {390},
        {391},
        {1183},
        {345},
        {346},
        {392}
    };

    public static final int[][] cellTable50 = new int[][]
    {
        {336},
        {390},
        {346}
    };

    public static final int[][] cellTable52 = new int[][]
    {
        {336},
        {390},
        {391},
        {346},
        {392},
        {338}
    };

    public static final int[][] cellTable53 = new int[][]
    {
        {336},
        {345},
        {338}
    };

    public static final int[][] cellTable55 = new int[][]
    {
        {346},
        {338}
    };

    public static final int[][] cellTable56 = new int[][]
    {
        {345},
        {338}
    };

    public static final int[][] cellTable57 = new int[][]
    {
        {336},
        {406},
        {407},
        {390},
        {345},
        {346},
        {408},
        {409},
        {410}
    };

    public static final int[][] cellTable58 = new int[][]
    {
        {345},
        {346},
        {408},
        {410}
    };

    public static final int[][] cellTable59 = new int[][]
    {
        {391},
        {10}
    };

    public static final int[][] cellTable60 = new int[][]
    {
        {428},
        {429}
    };

    public static final int[][] cellTable61 = new int[][]
    {
        {336},
        {150}
    };

    public static final int[][] cellTable66 = new int[][]
    {
        {696},
        {697},
        {699}
    };

    public static final int[][] cellTable67 = new int[][]
    {
        {1242},
        {49},
        {699},
        {50}
    };

    public static final int[][] cellTable68 = new int[][]
    {
        {696},
        {697},
        {699},
        {717}
    };

    public static final int[][] cellTable69 = new int[][]
    {
        {706},
        {1296}
    };

    public static final int[][] cellTable70 = new int[][]
    {
        {703},
        {702},
        {699}
    };

    public static final int[][] cellTable71 = new int[][]
    {
        {390},
        {323},
        {446},
        {447},
        {345},
        {346},
        {391},
        {392}
    };

    public static final int[][] cellTable72 = new int[][]
    {
        {448},
        {390},
        {323},
        {446},
        {447},
        {345},
        {346},
        {391},
        {392}
    };

    public static final int[][] cellTable73 = new int[][]
    {
        {448}
    };

    public static final int[][] cellTable74 = new int[][]
    {
        {448},
        {390},
        {323},
        {446},
        {447},
        {345},
        {346},
        {391},
        {392}
    };

    public static final int[][] cellTable75 = new int[][]
    {
        {448},
        {446},
        {447}
    };

    public static final int[][] cellTable77 = new int[][]
    {
        {1146},
        {10}
    };

    public static final int[][] cellTable78 = new int[][]
    {
        {336},
        {1147},
        {10}
    };

    public static final int[][] cellTable79 = new int[][]
    {
        {1148},
        {1155},
        {336},
        {10}
    };

    public static final int[][] cellTable80 = new int[][]
    {
        {696},
        {697},
        {698},
        {336},
        {10}
    };

    public static final int[][] cellTable81 = new int[][]
    {
        {336},
        {860},
        {861},
        {345},
        {390},
        {10}
    };

    public static final int[][] cellTable82 = new int[][]
    {
        {336},
        {860},
        {861},
        {10}
    };

    public static final int[][] cellTable83 = new int[][]
    {
        {1150},
        {1156},
        {10}
    };

    public static final int[][] cellTable84 = { {336} };
    public static final int[][] cellTable85 = { {44} };
    public static final int[][] cellTable86 = { {1147}, {44} };
    public static final int[][] cellTable87 = { {1148}, {44} };
    public static final int[][] cellTable88 = { {706}, {860}, {861}, {10} };
    public static final int[][] cellTable89 = { {1369}, {860}, {861}, {10} };
    public static final int[][] cellTable90 = { {44}, {390}, {345}, {391}, {392}, {205} };

    // Tables that are built at class load but never stored.
    static {
        int[][] cellTable04 = { {151}, {180}, {181}, {182}, {183, 184} };
        int[][] cellTable05 = { {206}, {15} };
        int[][] cellTable27 = { {12}, {13} };
        int[][] cellTable51 = { {336}, {390}, {398}, {345}, {346}, {392} };
        int[][] cellTable54 = { {346}, {338} };
        int[][] cellTable62 = { {336}, {768} };
        (new int[1][])[0] = new int[]{336};
        int[][] cellTable64 = { {336}, {345}, {346}, {391}, {839}, {841}, {873}, {874}, {860}, {861} };
        int[][] cellTable65 = { {336}, {859} };
        int[][] cellTable76 = { {466}, {462} };
    }

    // ── 2-D and 1-D grid state arrays ────────────────────────────────────────

    public static int[][] gridOrigins = new int[11][2];
    /**
     * Groups array last passed to initGrid. drawGridCell reads label text ids from gridCells when
     * it is non-null, and falls back to defaultLabelId plus a number when it is null.
     */
    public static int[][] gridLabels;
    /**
     * Fixed 20 by 20 store, so initGrid accepts at most 20 groups of at most 20 cells. Cells
     * beyond a group's current size keep old values but are hidden by groupSizes.
     */
    public static int[][] gridCells = new int[20][20];
    /**
     * Text id used for numbered labels when no groups array is set.
     */
    public static int defaultLabelId;
    /**
     * Cursor position as group index and cell index within that group.
     */
    public static int cursorGroup;
    public static int cursorCell;
    /**
     * First visible group. The movement methods keep cursorGroup between firstGroup and firstGroup
     * + visibleGroups - 1.
     */
    public static int firstGroup;
    /**
     * First visible cell within the cursor group, kept in step with cursorCell by left and right
     * moves.
     */
    public static int firstCell;
    /**
     * Number of cells visible in a group; initGrid sets it to 20.
     */
    public static int visibleCells;
    public static int groupCount;
    /**
     * Length of each group. Cell indices at or beyond a group's size are never visited by the grid
     * helpers.
     */
    public static int[] groupSizes = new int[20];
    public static int visibleGroups;
    /**
     * Transition for advanceWhenReady to apply: 0 none, 1, 2, 3 or 4. It is reset to 0 after every
     * call.
     */
    public static int pendingTransition;
    /**
     * When set, moveGridSelection swaps the up and down keys before acting on them.
     */
    public static boolean invertKeys = false;

    // ── Static methods ────────────────────────────────────────────────────────

    private static Sprite findSprite(int id) {
        /*
         * Returns the sprite object for *id*, searching the sprite map first
         * and falling back to the sprite-id table GameState3.guiLayouts[0].
         */
        if (spriteMap == null) {
            // The map is created here on first use rather than at class load.
            spriteMap = new Hashtable();
        }
        // Integer keys compare by value, so a fresh boxed id finds an earlier entry.
        Sprite sprite = (Sprite) spriteMap.get(new Integer(id));
        if (sprite == null) {
            // GameState3.guiLayouts[0] serves as the sprite descriptor table: each row holds [id, type,
            // index] for createSprite.
            for (int i = 0; i < GameState3.guiLayouts[0].length; i++) {
                if (id == GameState3.guiLayouts[0][i][0]) {
                    sprite = createSprite(GameState3.guiLayouts[0][i][1], GameState3.guiLayouts[0][i][2]);
                    // Only non-null results are cached. An id whose descriptor yields null is
                    // searched again on the next draw.
                    if (sprite != null) {
                        spriteMap.put(new Integer(id), sprite);
                    }
                    // Returns at the first row with a matching id, so a later duplicate id in the
                    // table is never used.
                    return sprite;
                }
            }
        }
        return sprite;
    }

    /**
     * Types 7 and 8, any type above 10, and type 10 with an id other than 0 or 12 all fall through
     * to null. Callers then skip drawing.
     */
    public static Sprite createSprite(int type, int id) {
        /*
         * Factory: maps a [type, id] descriptor pair to the corresponding
         * sprite asset.
         */
        switch (type) {
            // Array-backed types index directly, so an id outside the array throws
            // ArrayIndexOutOfBoundsException; map-backed types return null instead.
            case 0:   return GameState3.uiSprites[id];
            case 1:   return (Sprite) GameState3.itemSprites.get(new Integer(id));
            case 2:   return (Sprite) GameState3.actorSprites.get(new Integer(id));
            // Only the parity of id matters here: id 3 and id 5 both select bodySprites[1].
            case 3:   return GameState3.bodySprites[id % 2];
            case 4:   return (Sprite) GameState3.pluginSprites.get(new Integer(id));
            case 5:   return GameState3.effectSprites[id];
            case 6:   return (Sprite) GameState3.tileSprites.get(new Integer(id));
            case 9:   return (Sprite) GameState3.mapSprites.get(new Integer(id));
            case 10:
                if (id == 0)  return GameController.frameSprite;
                if (id == 12) return GameController.iconSprite;
                break;
        }
        return null;
    }

    /**
     * Passing -1 as onlyEntry makes draw paint every entry in order.
     */
    public static void drawGui(int guiId) {
        /* Draw all entries of the GUI window identified by *guiId*. */
        draw(guiId, -1);
    }

    /**
     * Entries are interpreted in array order, so clip, colour and origin entries affect only the
     * entries after them. offX and offY are locals, so each call, including the nested drawGui of
     * a submenu, starts from origin 0,0 until it meets a type 16 entry.
     */
    public static void draw(int guiId, int onlyEntry) {
        int offX = 0, offY = 0;
        // When onlyEntry is non-negative, only that entry is drawn. offX/offY still start at 0
        // here, so a single-entry draw ignores any type-16 origin set by earlier entries.
        for (int i = 0; i < GameState3.guiLayouts[guiId].length; i++) {
            if (onlyEntry >= 0 && i != onlyEntry) continue;

            // Slot 0 is the widget type. A type with no case here is skipped silently.
            switch (getGuiValue(guiId, i, 0)) {

                case 1:   // set clip
                    // The origin offset moves the clip position only. Width and height come
                    // straight from slots 3 and 4.
                    BaseCanvas.setClip(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3),
                        getGuiValue(guiId, i, 4));
                    break;

                case 2:   // set pen colour
                    // A colour is split across two shorts: slot 1 holds the high 16 bits, and slot
                    // 2 is masked so its sign extension is removed. For example, slot 1 = 0x00FF
                    // and slot 2 = (short)0x8000 give 0x00FF0000 + 0x8000 = 0x00FF8000.
                    BaseCanvas.setColor(
                        (getGuiValue(guiId, i, 1) << 16) +
                        (getGuiValue(guiId, i, 2) & 0xFFFF));
                    break;

                case 4:   // line
                    BaseCanvas.drawLine(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3) + offX,
                        getGuiValue(guiId, i, 4) + offY);
                    break;

                case 5: {   // rectangle outline + optional focus highlight
                    BaseCanvas.drawRect(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3),
                        getGuiValue(guiId, i, 4));

                    // The focus frame is drawn 2 pixels outside the rectangle on every side, only
                    // when focus display is on and this entry's index is the value in the grid's
                    // cursor cell.
                    if (MapScreen.showFocus() && isGridSelected(i)) {
                        drawFocusFrame(
                            getGuiValue(guiId, i, 1) + offX - 2,
                            getGuiValue(guiId, i, 2) + offY - 2,
                            getGuiValue(guiId, i, 3) + 4,
                            getGuiValue(guiId, i, 4) + 4);
                    }
                    break;
                }

                case 6:   // filled rectangle
                    BaseCanvas.fillRect(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3),
                        getGuiValue(guiId, i, 4));
                    break;

                case 7:   // arc
                    BaseCanvas.drawArc(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3),
                        getGuiValue(guiId, i, 4),
                        getGuiValue(guiId, i, 5),
                        getGuiValue(guiId, i, 6));
                    break;

                case 8:   // round rectangle outline
                    BaseCanvas.drawRoundRect(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3),
                        getGuiValue(guiId, i, 4),
                        getGuiValue(guiId, i, 5),
                        getGuiValue(guiId, i, 6));
                    break;

                case 9:   // triangle
                    BaseCanvas.fillTriangle(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3) + offX,
                        getGuiValue(guiId, i, 4) + offY,
                        getGuiValue(guiId, i, 5) + offX,
                        getGuiValue(guiId, i, 6) + offY);
                    break;

                case 10:  // draw text (from a string table or the text table)
                    // Slot 1 is the text id. releaseGui sets it to -1 after freeing a table
                    // string, which stops drawing here.
                    if (getGuiValue(guiId, i, 1) >= 0) {
                        String text;
                        // A positive slot 5 names a string table that is read with the slot 1 id.
                        // Otherwise slot 1 goes to GameUiHelper.getText.
                        if (getGuiValue(guiId, i, 5) > 0) {
                            text = BaseCanvas.getStringTable(getGuiValue(guiId, i, 5))
                                    .get(getGuiValue(guiId, i, 1));
                        } else {
                            text = GameUiHelper.getText(getGuiValue(guiId, i, 1));
                        }
                        if (text != null) {
                            BaseCanvas.drawString(BaseCanvas.graphics, text,
                                getGuiValue(guiId, i, 2) + offX,
                                getGuiValue(guiId, i, 3) + offY,
                                getGuiValue(guiId, i, 4));
                        }
                    }
                    break;

                case 11:  // draw bound value (typed by the boundValues table)
                    // boundValues holds pairs. With k from slot 1, index 2k is the kind and 2k+1
                    // the value; slot 1 = 3 reads indices 6 and 7. Kind 0 formats the value as a
                    // number, kind 1 looks it up in string table 4, and any other kind leaves
                    // GameState3.textBuffer unchanged.
                    switch (boundValues[2 * getGuiValue(guiId, i, 1)]) {
                        case 0:
                            GameState3.textBuffer = String.valueOf(
                                boundValues[2 * getGuiValue(guiId, i, 1) + 1]);
                            break;
                        case 1:
                            GameState3.textBuffer = BaseCanvas.getStringTable(4).get(
                                boundValues[2 * getGuiValue(guiId, i, 1) + 1]);
                            break;
                    }
                    // Draws the shared GameState3.textBuffer at slots 3 and 4, anchored by slot 5,
                    // so another kind shows the previous buffer contents.
                    BaseCanvas.drawString(BaseCanvas.graphics, GameState3.textBuffer,
                        getGuiValue(guiId, i, 3) + offX,
                        getGuiValue(guiId, i, 4) + offY,
                        getGuiValue(guiId, i, 5));
                    break;

                case 12:  // set colour (slots 1, 2 as in type 2) and fill rectangle (slots 3..6)
                    BaseCanvas.setColor(
                        (getGuiValue(guiId, i, 1) << 16) +
                        (getGuiValue(guiId, i, 2) & 0xFFFF));
                    BaseCanvas.fillRect(
                        getGuiValue(guiId, i, 3) + offX,
                        getGuiValue(guiId, i, 4) + offY,
                        getGuiValue(guiId, i, 5),
                        getGuiValue(guiId, i, 6));
                    break;

                case 14:  // draw sprite
                    Sprite sprite = null;
                    // The sprite is looked up only when both the id (slot 1) and the frame (slot
                    // 5) are non-negative, so either one set to -1 hides the entry.
                    if (getGuiValue(guiId, i, 1) >= 0 &&
                            getGuiValue(guiId, i, 5) >= 0) {
                        sprite = findSprite(getGuiValue(guiId, i, 1));
                    }
                    int frame = getGuiValue(guiId, i, 5);
                    getGuiValue(guiId, i, 2);
                    getGuiValue(guiId, i, 3);
                    if (sprite != null) {
                        sprite.getMinX(frame);
                        sprite.getMinY(frame);
                        sprite.getWidth(frame);
                        sprite.getHeight(frame);
                    }

                    // When this entry is the grid cursor cell, the frame one below slot 5 is
                    // painted. The selected look therefore sits at index frame - 1.
                    int spriteFrame =
                        isGridSelected(i) ? frame - 1 : frame;

                    if (sprite != null) {
                        sprite.paintFrameWithOffset(BaseCanvas.graphics, spriteFrame,
                            getGuiValue(guiId, i, 2) + offX,
                            getGuiValue(guiId, i, 3) + offY,
                            getGuiValue(guiId, i, 4),
                            0,
                            0);
                    }
                    break;

                case 16:  // set drawing origin offset
                    // Slot 3 selects the screen edge the origin is measured from, against a 240 by
                    // 320 base layout. The values match the javax.microedition.lcdui.Graphics
                    // anchor sums: TOP|LEFT 20, TOP|RIGHT 24, BOTTOM|RIGHT 40, BOTTOM|LEFT 36,
                    // TOP|HCENTER 17.
                    if (getGuiValue(guiId, i, 3) == 20) {
                        offX = getGuiValue(guiId, i, 1);
                        offY = getGuiValue(guiId, i, 2);
                    }
                    if (getGuiValue(guiId, i, 3) == 24) {
                        // The right edge is measured from the extra width beyond 240. With
                        // screenWidth 320 and slot 1 = 10, offX = 320 - 240 - 10 = 70. The short
                        // cast keeps the result in 16 bits.
                        offX = (short)(GameState3.screenWidth - 240
                            - getGuiValue(guiId, i, 1));
                        offY = getGuiValue(guiId, i, 2);
                    }
                    if (getGuiValue(guiId, i, 3) == 40) {
                        offX = (short)(GameState3.screenWidth - 240
                            - getGuiValue(guiId, i, 1));
                        offY = (short)(GameState3.screenHeight - 320
                            - getGuiValue(guiId, i, 2));
                    }
                    if (getGuiValue(guiId, i, 3) == 36) {
                        offX = getGuiValue(guiId, i, 1);
                        offY = (short)(GameState3.screenHeight - 320
                            - getGuiValue(guiId, i, 2));
                    }
                    if (getGuiValue(guiId, i, 3) == 17) {
                        // Centring shifts the extra width right by 1 + slot 1. With screenWidth
                        // 320 and slot 1 = 0, offX = 80 >> 1 = 40, which is half the spare width.
                        offX = (short)((GameState3.screenWidth - 240) >> (
                            1 + getGuiValue(guiId, i, 1)));
                        offY = getGuiValue(guiId, i, 2);
                    }
                    break;

                case 17:  // draw cached text block
                    // Slot 8 holds the cacheEntries key that prepareGui assigned. -1 means nothing
                    // was cached, and the entry is skipped.
                    if (getGuiValue(guiId, i, 8) != -1) {
                        // The plain drawLines path is used only when both drawMode and
                        // drawVariant are 0. prepareGui resets both to 0.
                        if (drawMode == 0 && drawVariant == 0) {
                            GameState3.selectDefaultFont();
                            // The text block uses slots 2 and 3 as given, so a type 16 origin does
                            // not move it.
                            BaseCanvas.drawLines(
                                (Vector) cacheEntries.get(
                                    new Short(getGuiValue(guiId, i, 8))),
                                getGuiValue(guiId, i, 2),
                                getGuiValue(guiId, i, 3));
                        } else {
                            GameState3.selectDefaultFont();
                            BaseCanvas.drawTextLinesOffset(
                                (Vector) cacheEntries.get(
                                    new Short(getGuiValue(guiId, i, 8))),
                                getGuiValue(guiId, i, 2),
                                getGuiValue(guiId, i, 3),
                                drawMode,
                                drawVariant);
                        }
                    }
                    break;

                case 18:  // avatar widget
                    // Each widget draw is wrapped in DebugOverlay.startSlot and endSlot with its
                    // own slot number and name.
                    DebugOverlay.startSlot(13, "avatar");
                    GameState3.drawStatusPanel(getGuiValue(guiId, i, 1),
                        getGuiValue(guiId, i, 2) + offX,
                        getGuiValue(guiId, i, 3) + offY);
                    DebugOverlay.endSlot(13);
                    break;

                case 19: {  // hotkey widget
                    DebugOverlay.startSlot(14, "hotkey");
                    int hotkeyType = getGuiValue(guiId, i, 1);
                    int hotkeyCol  = getGuiValue(guiId, i, 2);
                    int hotkeyRow  = getGuiValue(guiId, i, 3);
                    DebugOverlay.endSlot(14);
                    break;
                }

                case 20:  // radar widget
                    DebugOverlay.startSlot(15, "radar");
                    GameState3.drawRadar(getGuiValue(guiId, i, 1) + offX,
                          getGuiValue(guiId, i, 2) + offY);
                    DebugOverlay.endSlot(15);
                    break;

                case 21:  // control widget
                    DebugOverlay.startSlot(17, "control");
                    GameState3.drawControls(getGuiValue(guiId, i, 1) + offX,
                           getGuiValue(guiId, i, 2) + offY);
                    DebugOverlay.endSlot(17);
                    break;

                case 22:  // chat widget
                    DebugOverlay.startSlot(16, "chat");
                    MenuScreen.draw(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3),
                        getGuiValue(guiId, i, 4));
                    DebugOverlay.endSlot(16);
                    break;

                case 23:  // scene widget
                    GameScreenController.drawActiveUnit(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY);
                    break;

                case 24:  // status widget
                    GameState3.drawToastAt(
                        getGuiValue(guiId, i, 1) + offX,
                        getGuiValue(guiId, i, 2) + offY,
                        getGuiValue(guiId, i, 3));
                    break;

                case 25: { // labelled button
                    int textId  = getGuiValue(guiId, i, 1);
                    int labelX  = getGuiValue(guiId, i, 2);
                    int labelY  = getGuiValue(guiId, i, 3);
                    getGuiValue(guiId, i, 4);
                    getGuiValue(guiId, i, 5);
                    getGuiValue(guiId, i, 6);
                    getGuiValue(guiId, i, 7);

                    drawLabelButton(textId, labelX, labelY);
                    break;
                }

                case 26:  // sub-window widget
                    // The sub-window passes 42 and slots 1 to 5 without the origin offset.
                    // prepareGui resets slot 5 to 0 each time the window opens.
                    GameScreenController.drawGuiScrollBar(42,
                        getGuiValue(guiId, i, 1),
                        getGuiValue(guiId, i, 2),
                        getGuiValue(guiId, i, 3),
                        getGuiValue(guiId, i, 4),
                        getGuiValue(guiId, i, 5));
                    break;

                case 27:  // tree list
                    drawTree(guiId, i);
                    break;

                case 28: { // text grid (dynamic row list)
                    short[] entry = GameState3.guiLayouts[guiId][i];
                    // An entry of exactly 10 slots shows the rowLabels set elsewhere and looks
                    // labels up in string table 4. A longer entry carries its own label ids from
                    // slot 10 onward, which are looked up in the text table.
                    if (entry.length == 10) {
                        if (rowLabels != null) {
                            drawTextGrid(53, 54, rowLabels,
                                getGuiValue(guiId, i, 4),
                                getGuiValue(guiId, i, 1),
                                getGuiValue(guiId, i, 2),
                                getGuiValue(guiId, i, 3),
                                false);
                        }
                    } else {
                        // A 13-slot entry gives a 3-element rowLabels from slots 10, 11 and 12.
                        // The array is rebuilt on every frame this entry is drawn.
                        int len = entry.length - 10;
                        rowLabels = new int[len];
                        for (int j = 0; j < rowLabels.length; j++) {
                            rowLabels[j] = entry[j + 10];
                        }
                        drawTextGrid(53, 54, rowLabels,
                            getGuiValue(guiId, i, 4),
                            getGuiValue(guiId, i, 1),
                            getGuiValue(guiId, i, 2),
                            getGuiValue(guiId, i, 3),
                            true);
                    }
                    break;
                }

                case 29: {  // nested menu
                    int savedColor = BaseCanvas.getColor();
                    int frameId     = 31;
                    // A positive slot 3 is a menu item with a text label. Zero or negative makes
                    // this an anchor entry that positions and draws the sub-window named in slot
                    // 4.
                    short gotoGui  = getGuiValue(guiId, i, 3);
                    if (gotoGui > 0) {
                        String label = GameUiHelper.getText(
                            getGuiValue(guiId, i, 3));
                        BaseCanvas.setColor(-1197471);
                        if (menuQueue != null && menuQueue.size != 0) {
                            int curEntry =
                                ((Integer) menuQueue.head.value).intValue();
                            // Items are numbered from entry 1, matching the grid nodes built in
                            // prepareGui, so a head value of 0 highlights entry 1. The highlighted
                            // item uses frame 30 and white text, the others frame 31.
                            if (curEntry == i - 1) {
                                frameId = 30;
                                BaseCanvas.setColor(-1);
                            }
                            if (label != null) {
                                // Items are placed relative to offsetX and offsetY, the menu level
                                // origin, and shifted by frame 31's minimum corner so the frame's
                                // top-left lands on the slot position.
                                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, frameId,
                                    offsetX +
                                    getGuiValue(guiId, i, 1) -
                                    GameController.iconSprite.getMinX(31),
                                    offsetY +
                                    getGuiValue(guiId, i, 2) -
                                    GameController.iconSprite.getMinY(31),
                                    0);
                                BaseCanvas.drawString(BaseCanvas.graphics, label,
                                    offsetX +
                                    getGuiValue(guiId, i, 1) -
                                    GameController.iconSprite.getMinX(31),
                                    offsetY +
                                    getGuiValue(guiId, i, 2) -
                                    GameController.iconSprite.getMinY(31) + 1, 3);
                            }
                            // After the last item of a level the queue is rotated to step one
                            // level deeper. With [0, -1], moving 0 to the back gives [-1, 0]. The
                            // new head -1 means no deeper selection, so it is also moved back,
                            // restoring [0, -1] for the next frame.
                            if (i == GameState3.guiLayouts[guiId].length - 1) {
                                if (curEntry != -1) {
                                    menuQueue.removeFirst();
                                    menuQueue.addLast(
                                        new Integer(curEntry));
                                    // The submenu id comes from slot 4 of the highlighted item,
                                    // entry curEntry + 1.
                                    short nextGui =
                                        getGuiValue(guiId,
                                            curEntry + 1, 4);
                                    if (nextGui >= 0 &&
                                        ((Integer) menuQueue
                                            .head.value)
                                            .intValue() != -1) {
                                        // The submenu opens to the right: the origin grows by the
                                        // item's position plus the width of the frame drawn. The
                                        // offsets are not restored afterwards; the next anchor
                                        // entry sets them again.
                                        offsetX +=
                                            getGuiValue(guiId,
                                                curEntry + 1, 1) +
                                            GameController.iconSprite.getWidth(frameId);
                                        offsetY +=
                                            getGuiValue(guiId,
                                                curEntry + 1, 2);
                                        drawGui(nextGui);
                                    } else {
                                        menuQueue.removeFirst();
                                        menuQueue.addLast(
                                            new Integer(-1));
                                    }
                                }
                            }
                        }
                        BaseCanvas.setColor(savedColor);
                    } else {
                        // Anchor entry: sets the level origin from slots 1 and 2 plus the current
                        // type 16 offset, then draws the window named in slot 4.
                        short gotoGuiId = getGuiValue(guiId, i, 4);
                        offsetX = getGuiValue(guiId, i, 1) + offX;
                        offsetY = getGuiValue(guiId, i, 2) + offY;
                        drawGui(gotoGuiId);
                    }
                    break;
                }

                case 31: {  // item grid
                    drawItemList(guiId, i);
                    break;
                }
            }
        }
    }

    private static void drawLabelButton(int textId, int x, int y) {
        /* Draw a button frame with a centred label; a negative text id shows "null". */
        int frameW = GameController.iconSprite.getWidth(31);
        int frameH = GameController.iconSprite.getHeight(31);
        // The icon is painted at the frame's centre point, computed from frame 31's size, and the
        // label is drawn over it with anchor 3 at the same point.
        int centerX = x + (frameW >> 1);
        int centerY = y + (frameH >> 1);
        String label;
        if (textId < 0) {
            label = "null";
        } else {
            label = GameUiHelper.getText(textId);
        }
        GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 31, centerX, centerY, 0);
        GameUiHelper.drawColoredText(BaseCanvas.graphics, label, -1, centerX, centerY, 3);
    }

    public static short getGuiValue(int guiId, int entry, int slot) {
        /*
         * Returns slot *slot* of entry *entry* in GUI block *guiId*.
         * An entry index past the end of the block is logged first.
         */
        if (guiId < 0) return 0;
        try {
            // The range check only logs through GameState3.logException. The array access below
            // still runs, so an entry past the end then throws ArrayIndexOutOfBoundsException. The
            // slot index is not checked.
            if (entry >= GameState3.guiLayouts[guiId].length) {
                throw new Exception(
                    "Exception : out of GUI range. GUI - " + guiId);
            }
        } catch (Exception exc) {
            GameState3.logException("", exc);
        }
        // Layout values are shorts, so every value read is a signed 16-bit number widened by the
        // caller.
        return GameState3.guiLayouts[guiId][entry][slot];
    }

    public static void setGuiText(int guiId, int entry,
                                   int slot, String text) {
        /*
         * For text entries (type 10) that use a string table, stores *text*
         * in that table and writes the returned value into *slot*.
         */
        switch (getGuiValue(guiId, entry, 0)) {
            case 10: {
                // Only type 10 entries with a positive table id in slot 5 are written. Every other
                // entry is left unchanged.
                short tableId = getGuiValue(guiId, entry, 5);
                if (tableId > 0) {
                    // store is given the old value of slot and the new text, and its return
                    // value replaces that slot. The result is then narrowed to short by
                    // setGuiValue.
                    setGuiValue(guiId, entry, slot,
                        BaseCanvas.getStringTable(tableId)
                            .store(getGuiValue(guiId, entry, slot),
                                text));
                }
                break;
            }
        }
    }

    public static void setGuiValue(int guiId, int entry,
                                    int slot, int value) {
        /* Write *value* into slot *slot* of entry *entry* in GUI block *guiId*. */
        if (guiId < 0) return;
        try {
            if (entry >= GameState3.guiLayouts[guiId].length) {
                throw new Exception(
                    "Exception : out of GUI range. GUI - " + guiId);
            }
        } catch (Exception exc) {
            GameState3.logException("", exc);
        }
        // The value is narrowed to 16 bits, so 40000 is stored as -25536. The write changes the
        // shared layout array, and it persists until prepareGui or releaseGui rewrites that slot.
        GameState3.guiLayouts[guiId][entry][slot] = (short) value;
    }

    public static void prepareGui(int guiId) {
        /*
         * Called once after a GUI window is opened.
         * Initialises lists, scroll positions, caches, etc.
         */
        drawMode = 0;
        drawVariant = 0;
        // The cache is cleared before the scan, so cached blocks of any previously prepared window
        // are dropped and keys restart at 0.
        clearTextCache();

        Vector cacheEntry;
        for (int i = 0; i < GameState3.guiLayouts[guiId].length; i++) {
            switch (getGuiValue(guiId, i, 0)) {

                case 17: {   // cache a wrapped text block
                    // A block is built only when slot 8 is -1. releaseGui writes -1 there, so a
                    // window released and opened again is rebuilt.
                    if (getGuiValue(guiId, i, 8) == -1) {
                        String text = null;
                        // Slot 9 selects the source: 1 the text table, 0 string table 1. Any other
                        // value leaves text null for wrapText.
                        if (getGuiValue(guiId, i, 9) == 1) {
                            text = GameUiHelper.getText(
                                getGuiValue(guiId, i, 1));
                        } else if (getGuiValue(guiId, i, 9) == 0) {
                            text = BaseCanvas.getStringTable(1).get(
                                getGuiValue(guiId, i, 1));
                        }
                        // Slot 4 is the wrap width, and slots 6 and 7 are passed to wrapText.
                        // handleGuiKey also uses slot 6 as the scroll step.
                        cacheEntry = BaseCanvas.newTextVector(0, 0);
                        BaseCanvas.wrapText(cacheEntry, text,
                            getGuiValue(guiId, i, 4),
                            getGuiValue(guiId, i, 6),
                            getGuiValue(guiId, i, 7));
                        cacheEntries.put(
                            new Short((short) cacheNextIndex),
                            cacheEntry);
                        // The key goes into slot 8 so that draw, handleGuiKey and releaseGui can
                        // find this block.
                        setGuiValue(guiId, i, 8, cacheNextIndex);
                        cacheNextIndex++;
                    }
                    break;
                }

                case 26:   // sub-window: reset page index
                    setGuiValue(guiId, i, 5, 0);
                    break;

                case 27:   // tree list: allocate table store
                    if (treeTables == null) {
                        treeTables = new Hashtable();
                    }
                    // Slot 14 is the tree's vertical scroll offset. It is 0 at the top and
                    // negative once scrolled, because handleGuiKey stores -top * rowHeight.
                    setGuiValue(guiId, i, 14, 0);
                    break;

                case 28: { // text grid: initialise scroll state
                    arrowWidth  = GameState3.widgetSprite.getWidth(77);
                    arrowHeight = GameState3.widgetSprite.getHeight(77);
                    int gx = getGuiValue(guiId, i, 1);
                    int gy = getGuiValue(guiId, i, 2);
                    int gw = getGuiValue(guiId, i, 3);
                    cellWidth = GameController.iconSprite.getWidth(53);
                    // Whole cells only: a 150-pixel width with 40-pixel cells gives 3 visible
                    // labels.
                    visibleLabels = gw / cellWidth;
                    firstLabel = 0;
                    // The right arrow goes beside the row when there is room in the 240-pixel
                    // width, otherwise above the row. With gx 20, gw 150 and arrowWidth 10, 20 +
                    // 150 + 12 = 182 fits, so the arrow is at x 182, y gy + 3. If the row itself
                    // passes 240 the arrow is pinned at x 240.
                    if (gx + gw > 240) {
                        rightArrowX  = 240;
                        rightArrowY = gy - arrowHeight;
                    } else if (
                        gx + gw + arrowWidth + 2 > 240) {
                        rightArrowX  = gx + gw;
                        rightArrowY = gy - arrowHeight;
                    } else {
                        rightArrowX  = gx + gw + arrowWidth + 2;
                        rightArrowY = gy + 3;
                    }
                    // The left arrow mirrors this: beside the row when gx leaves room for an
                    // arrow, otherwise just above the row.
                    if (gx < 0) {
                        leftArrowX = arrowWidth;
                        leftArrowY  = gy - arrowHeight;
                    } else if (gx - arrowWidth < 0) {
                        leftArrowX = gx + arrowWidth;
                        leftArrowY  = gy - arrowHeight;
                    } else {
                        leftArrowX = gx - 1;
                        leftArrowY  = gy + 3;
                    }
                    // Slot 4 is the selected label index and starts at 0.
                    setGuiValue(guiId, i, 4, 0);
                    break;
                }

                case 29:   // nested menu
                    // The queue is created only once and kept until releaseGui, so the menu
                    // selection survives between prepares of the same open session.
                    if (menuQueue == null) {
                        menuQueue = new MessageQueue();
                        menuQueue.addLast(new Integer(0));
                        menuQueue.addLast(new Integer(-1));
                    }
                    int srcGui = guiId;
                    // An anchor entry (slot 3 < 0) takes its items from the window in slot 4
                    // rather than from this window.
                    if (getGuiValue(guiId, i, 3) < 0) {
                        srcGui = getGuiValue(guiId, i, 4);
                    }
                    // One single-cell group per item, skipping entry 0. A source window of 5
                    // entries gives {{1}, {2}, {3}, {4}}, so each cell value equals the entry
                    // index it stands for.
                    int[][] nodes =
                        new int[GameState3.guiLayouts[srcGui].length - 1][1];
                    for (int j = 1; j < GameState3.guiLayouts[srcGui].length; j++) {
                        nodes[j - 1][0] = j;
                    }
                    initGrid(-1, nodes, 10);
                    // Returning here ends the scan, so entries after the first type 29 entry are
                    // not prepared.
                    return;

                case 30: { // grid of selectable entries
                    short nodeW = getGuiValue(guiId, i, 1);
                    short nodeH = getGuiValue(guiId, i, 2);
                    // Slots 1 and 2 give columns and rows, and the values follow row-major from
                    // slot 3. Zero and negative values are dropped, so rows can be ragged. With 3
                    // columns, row 1 reads slots 6 to 8, and values {5, 0, 7} become the group {5,
                    // 7}.
                    if (nodeH > 0 && nodeW > 0) {
                        MessageQueue queue = new MessageQueue();
                        int[][] result = new int[nodeH][];
                        for (int j = 0; j < nodeH; j++) {
                            queue.clear();
                            for (int k = 0; k < nodeW; k++) {
                                short val =
                                    GameState3.guiLayouts[guiId][i][j *
                                        nodeW + k + 3];
                                if (val > 0) {
                                    queue.addLast(
                                        new Integer(val));
                                }
                            }
                            int[] rowArr = new int[queue.size];
                            ListNode node = queue.head;
                            int k = 0;
                            while (node != null) {
                                rowArr[k] =
                                    ((Integer) node.value)
                                    .intValue();
                                node = node.next;
                                k++;
                            }
                            result[j] = rowArr;
                        }
                        // The grid cursor starts at group 0 and cell 0 (origin -1) with 10 visible
                        // groups. gridActive is set only afterwards, so focus highlighting starts
                        // once the grid exists.
                        initGrid(-1, result, 10);
                        gridActive = true;
                    }
                    break;
                }

                case 31: { // item grid: fetch list struct
                    SparseArray list =
                        resolveListData(
                            getGuiValue(guiId, i, 5));
                    if (list != null) {
                        // Cells are 25 pixels square, so a 125-pixel width gives 5 columns. A
                        // width under 25 gives 0 columns, and the later divisions by columns throw
                        // ArithmeticException.
                        list.columns =
                            getGuiValue(guiId, i, 3) / 25;
                        // Focus is cleared and slot 7, the vertical scroll offset, starts at the
                        // top.
                        setFocusIndex(-1);
                        setGuiValue(guiId, i, 7, 0);
                    }
                    break;
                }
            }
        }
    }

    public static void handleGuiKey(int guiId, int entry) {
        /* Handle keyboard input for the entry being edited. */
        switch (GameState3.guiLayouts[guiId][entry][0]) {

            case 17: { // cached text block – scroll with arrows
                // Each case polls the key itself, so only the one entry passed in consumes it.
                int key = BaseCanvas.pollKey();
                // Key 1 scrolls the cached block one line up and key 2 one line down, with slot 6
                // as the line step.
                if (key == 1) {
                    BaseCanvas.shiftText(
                        (Vector) cacheEntries.get(
                            new Short(
                                getGuiValue(guiId,
                                    entry, 8))),
                        1,
                        -getGuiValue(guiId,
                            entry, 6));
                } else if (key == 2) {
                    BaseCanvas.shiftText(
                        (Vector) cacheEntries.get(
                            new Short(
                                getGuiValue(guiId,
                                    entry, 8))),
                        1,
                        getGuiValue(guiId,
                            entry, 6));
                }
                return;
            }

            case 27: { // tree list keyboard navigation
                int key = BaseCanvas.pollKey();
                // Slot 6 is the selected row and slot 7 the selected child. Child -1 selects the
                // row's own line, and row -1 selects nothing.
                int row  = getGuiValue(guiId, entry, 6);
                int child  = getGuiValue(guiId, entry, 7);
                short viewHeight  = getGuiValue(guiId, entry, 4);
                short rowHeight = getGuiValue(guiId, entry, 5);
                short yOff = getGuiValue(guiId, entry, 14);
                short tableId = getGuiValue(guiId, entry, 9);
                int[][] table =
                    (int[][]) treeTables.get(
                        new Integer(getGuiValue(guiId,
                            entry, 9)));
                if (key == 1 ||
                    key == MapScreen.keyCodes[0]) { // UP
                    // UP first walks back through children to the parent line, then to the
                    // previous row. If that row is expanded, the cursor lands on its last child:
                    // table[0] of length 5 has 3 children, so the child becomes 5 - 2 - 1 = 2.
                    // From row 0 the row becomes -1, and further UP keys do nothing.
                    if (child >= 0) {
                        child--;
                    } else if (row >= 0) {
                        row--;
                        if (row != -1 &&
                            table[row][0] == 1) {
                            child = table[row].length
                                - 2 - 1;
                        }
                    }
                    setGuiValue(guiId, entry, 6, row);
                    setGuiValue(guiId, entry, 7, child);
                    // MapScreen.scrollTop gets the current top line (-yOff / rowHeight), the
                    // selected line index and the number of visible lines. Its result times
                    // rowHeight, negated, becomes the new offset in slot 14.
                    setGuiValue(guiId, entry, 14,
                        -MapScreen.scrollTop(
                            -yOff / rowHeight,
                            computeListIndex(tableId, row, child),
                            viewHeight / rowHeight + 1) * rowHeight);
                } else if (key == 2 ||
                    key == MapScreen.keyCodes[1]) { // DOWN
                    // Inside an expanded row DOWN steps through the children. Past the last child
                    // it moves to the next row's parent line, except on the last row, where it
                    // stays on the last child. Row 0 with 3 children at child 2 goes to row 1,
                    // child -1.
                    if (row != -1 &&
                            table[row][0] == 1) {
                        child++;
                        if (child >=
                                table[row].length - 2) {
                            if (row ==
                                    table.length - 1) {
                                child = table[row].length
                                    - 2 - 1;
                            } else {
                                child = -1;
                                row++;
                            }
                        }
                    } else {
                        // Leaf and collapsed rows just step to the next row, stopping at the last.
                        // From row -1 this selects row 0.
                        if (row < table.length - 1) {
                            row++;
                        }
                    }
                    setGuiValue(guiId, entry, 6, row);
                    setGuiValue(guiId, entry, 7, child);
                    setGuiValue(guiId, entry, 14,
                        -MapScreen.scrollTop(
                            -yOff / rowHeight,
                            computeListIndex(tableId, row, child),
                            viewHeight / rowHeight + 1) * rowHeight);
                } else if (key == 5) { // EXPAND/COLLAPSE node
                    // Only a non-leaf parent line (child index -1) toggles between expanded and
                    // collapsed. Keys on a child, or with no row selected (-1), do nothing.
                    if (row >= 0 && table[row][0] != 0 &&
                            child == -1) {
                        if (table[row][0] == 1) {
                            table[row][0] = 2;
                        } else {
                            table[row][0] = 1;
                        }
                    }
                }
                // computeListIndex with row -2 gives the total visible line count. This sets the
                // scroll range to that many rows minus the view height.
                GameScreenController.setScrollState(guiId,
                    getGuiValue(guiId, entry, 8),
                    -yOff - listPadding,
                    computeListIndex(tableId, -2, -1) * rowHeight - viewHeight, 0);
                return;
            }

            case 28: { // text grid row select
                int key   = BaseCanvas.pollKey();
                int cursor = getGuiValue(guiId, entry, 4);
                // While GameState.busy is set, keys are ignored, but the cursor is still written
                // back unchanged.
                if (!GameState.busy) {
                    if (rowLabels != null) {
                        labelCount = rowLabels.length;
                    }
                    if (key == 3) { // UP
                        cursor--;
                        if (cursor < 0) {
                            cursor = labelCount - 1;
                            // For example, with 8 labels and 5 visible, wrapping back puts the
                            // cursor on 7 and firstLabel on 3; with 3 labels firstLabel stays 0.
                            firstLabel = GameUiHelper.maxInt(0, labelCount - visibleLabels);
                        }
                        if (cursor < firstLabel) {
                            firstLabel = cursor;
                        }
                    } else if (key == 4) { // DOWN
                        cursor++;
                        // Stepping past the last label wraps to the first and scrolls back to the
                        // start.
                        if (cursor > labelCount - 1) {
                            cursor = 0;
                            firstLabel = 0;
                        }
                        // Moving forward beyond the visible count keeps the cursor on the last
                        // visible cell: cursor 6 with 5 visible gives firstLabel 2.
                        if (cursor > visibleLabels - 1) {
                            firstLabel = cursor -
                                visibleLabels + 1;
                        }
                    }
                }
                setGuiValue(guiId, entry, 4, cursor);
                return;
            }

            case 31: { // item grid keyboard
                short yOff;
                // Only the entry holding focusIndex reacts. Slot 7 is its current scroll offset,
                // zero or negative.
                if (focusIndex == entry) {
                    yOff = getGuiValue(guiId, entry, 7);
                    SparseArray list;
                    if ((list = resolveListData(
                            getGuiValue(guiId, entry, 5))) != null &&
                            GameState.moveGridCursor(list,
                                BaseCanvas.pollKey())) {
                        // After a cursor move the view scrolls by whole 25-pixel rows. Current top
                        // row is -yOff / 25, the cursor row is cursor / columns, and slot 11 / 25
                        // rows are visible.
                        setGuiValue(guiId, entry, 7,
                            -MapScreen.scrollTop(
                                -yOff / 25,
                                list.cursor / list.columns,
                                getGuiValue(guiId,
                                    entry, 11) / 25) * 25);
                    }
                    // The scroll range is the content height minus the viewport height in slot 4.
                    // With capacity 22 and 5 columns there are (21 / 5 + 1) = 5 rows, so 125 - 100
                    // = 25 for a 100-pixel view.
                    GameScreenController.setScrollState(
                        guiId,
                        getGuiValue(guiId,
                            entry, 6),
                        -yOff - listPadding,
                        ((list.capacity - 1) / list.columns + 1) *
                        25 -
                        getGuiValue(guiId,
                            entry, 4),
                        0);
                }
                break;
            }

            case 30: { // grid of selectable entries
                moveGridSelection();
                return;
            }
        }
    }

    public static void releaseGui(int guiId) {
        /* Clean up GUI-local allocations after dismissal. */
        for (int i = 0; i < GameState3.guiLayouts[guiId].length; i++) {
            switch (getGuiValue(guiId, i, 0)) {

                case 10: {
                    short tableId = getGuiValue(guiId, i, 5);
                    if (tableId > 0 &&
                            getGuiValue(guiId, i, 1) >= 0) {
                        // The table string is freed and slot 1 set to -1, so draw skips the entry
                        // and a second release does nothing.
                        BaseCanvas.getStringTable(getGuiValue(guiId, i, 5))
                            .remove(
                                getGuiValue(guiId, i, 1));
                        setGuiValue(guiId, i, 1, -1);
                    }
                    break;
                }

                case 17:
                    // Both the cache entry and the slot 8 key are dropped, so the next prepareGui
                    // wraps the text again.
                    cacheEntries.remove(
                        new Short(
                            getGuiValue(guiId, i, 8)));
                    setGuiValue(guiId, i, 8, -1);
                    break;

                case 27:
                    // The whole tree map is dropped, not only this entry's table, and the
                    // selection and table id slots return to -1.
                    treeTables = null;
                    setGuiValue(guiId, i, 6, -1);
                    setGuiValue(guiId, i, 7, -1);
                    setGuiValue(guiId, i, 9, -1);
                    break;

                case 28:
                    rowLabels = null;
                    break;

                case 29:
                    // Dropping the queue makes the next prepareGui seed a fresh [0, -1], so the
                    // menu selection starts over.
                    menuQueue = null;
                    break;

                case 30:
                    gridActive = false;
                    break;

                case 31:
                    setFocusIndex(-1);
                    break;
            }
        }
    }

    /**
     * Empties the text-block cache and restarts its keys at 0.
     */
    private static void clearTextCache() {
        cacheNextIndex = 0;
        cacheEntries.clear();
    }

    private static boolean isGridSelected(int entry) {
        // Compares a layout entry index with the value in the cursor cell. A disabled cell has its
        // sign bit set, so it is negative and never matches.
        if (gridActive && gridCells[cursorGroup][cursorCell] == entry) {
            return true;
        }
        return false;
    }

    private static void drawFocusFrame(int x, int y, int width, int height) {
        /* Draw a focus frame around the given area, keeping the current colour. */
        int saved = BaseCanvas.getColor();   // preserve current colour
        // MapScreen.drawStyledFrame may change the pen colour, so the colour is saved before and
        // restored after.
        MapScreen.drawStyledFrame(x, y, width, height, 3);
        BaseCanvas.setColor(saved);
    }

    private static void drawTextGrid(int selectedFrame, int normalFrame, int[] labels,
                                     int selected, int x, int y, int width,
                                     boolean fromTextTable) {
        /* Thin wrapper: calls drawTextGridAt with the skin sprite. */
        drawTextGridAt(GameController.iconSprite, selectedFrame, normalFrame, labels, selected,
                        x, y, width, fromTextTable);
    }

    private static void drawTextGridAt(Sprite sprite, int selectedFrame,
                                       int normalFrame, int[] labels,
                                       int selected, int x, int y,
                                       int width, boolean fromTextTable) {
        /*
         * Render a horizontal row of text cells clipped to a sub-viewport.
         * Each entry of *labels* is shown as a sprite frame plus a text
         * label; the selected cell uses *selectedFrame*. Scroll arrows are
         * drawn when there are more entries than fit in the window.
         */
        int halfW = sprite.getWidth(normalFrame) >> 1;
        // Cells are anchored one frame height below y.
        int frameH = sprite.getHeight(normalFrame);
        int curX  = x + halfW;
        int curY  = y + frameH;
        // The clip is one frame high plus 2 pixels, and the grid width wide. Cells past the width
        // are cut off rather than skipped.
        int cellH = sprite.getHeight(normalFrame) + 2;
        int savedX = BaseCanvas.getClipX(), savedY = BaseCanvas.getClipY();
        int savedW = BaseCanvas.getClipWidth(), savedH = BaseCanvas.getClipHeight();
        // The caller's clip is saved above and restored at the end, so the arrows' own clips do
        // not leak out.
        BaseCanvas.setClip(x, y, width, cellH);
        // Drawing starts at firstLabel, so earlier labels are not drawn and the first visible one
        // sits at x.
        int j = firstLabel;
        while (j < labels.length) {
            String label;
            // Labels with the sign bit set are skipped and take no width, so the following labels
            // close the gap.
            if ((labels[j] & Integer.MIN_VALUE) !=
                    Integer.MIN_VALUE) {
                if (fromTextTable) {
                    label = GameUiHelper.getText(labels[j]);
                } else {
                    label = BaseCanvas.getStringTable(4).get(labels[j]);
                }
                int frame;
                if (selected == j) {
                    frame = selectedFrame;
                    sprite.paintFrameAt(BaseCanvas.graphics, frame, curX,
                        curY, 0);
                    // The selected cell gets a coloured outline only while focus display is on and
                    // the game is not busy.
                    if (MapScreen.showFocus() &&
                            !GameState.busy) {
                        BaseCanvas.setColor(-16193296);
                        BaseCanvas.drawRect(curX - halfW + 1,
                            y + 1,
                            sprite.getWidth(frame) - 3,
                            sprite.getHeight(frame) - 1);
                    }
                    // Anchor 33 is passed for the label, drawn 3 pixels above curY. Selected
                    // labels use colour -1, the others the same colour as unselected menu text.
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, label, -1,
                        curX, curY - 3, 33);
                } else {
                    frame = normalFrame;
                    sprite.paintFrameAt(BaseCanvas.graphics, frame, curX,
                        curY, 0);
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, label, -1197471,
                        curX, curY - 3, 33);
                }
                // Cells advance by the width of the frame actually painted, so selected and normal
                // frames may differ in width.
                curX += sprite.getWidth(frame);
            }
            j++;
        }

        // The arrows use the positions computed in prepareGui. Each arrow shows only when
        // there is more to scroll in its direction.
        if (firstLabel + visibleLabels < labelCount) {
            // With 8 labels, 5 visible and firstLabel 3, 3 + 5 is not below 8, so no right arrow
            // is drawn, while the left arrow shows because firstLabel > 0.
            BaseCanvas.setClip(rightArrowX - arrowWidth, rightArrowY,
                arrowWidth, arrowHeight);
            GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 76, rightArrowX, rightArrowY, 0);
        }
        if (firstLabel > 0) {
            BaseCanvas.setClip(leftArrowX - arrowWidth, leftArrowY, arrowWidth, arrowHeight);
            GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 77, leftArrowX, leftArrowY, 0);
        }
        BaseCanvas.setClip(savedX, savedY, savedW, savedH);
    }

    private static void drawTree(int guiId, int entry) {
        /*
         * Render the collapsible tree list (type 27). Rows are prefixed
         * with "-" when expanded and "+" when collapsed; the selected row
         * gets a selection bar.
         */
        if (getGuiValue(guiId, entry, 0) != 27) return;

        short tableId = getGuiValue(guiId, entry, 9);
        int x = getGuiValue(guiId, entry, 1);
        int y = getGuiValue(guiId, entry, 2);
        int width = getGuiValue(guiId, entry, 3);
        int height = getGuiValue(guiId, entry, 4);
        int rowHeight = getGuiValue(guiId, entry, 5);
        int selectedRow = getGuiValue(guiId, entry, 6);
        int selectedChild = getGuiValue(guiId, entry, 7);

        int[][] table =
            (int[][]) treeTables.get(
                new Integer(tableId));
        // Nothing is drawn until a table for the id in slot 9 is in treeTables.
        if (table == null) return;

        String label = " ";
        int prevX = BaseCanvas.getClipX();
        int prevY = BaseCanvas.getClipY();
        int prevW = BaseCanvas.getClipWidth();
        int prevH = BaseCanvas.getClipHeight();
        BaseCanvas.setClip(x, y, width, height);
        // Slot 14 is zero or negative, so scrolling moves the rows up past the top of the clip.
        int rowY = y + (getGuiValue(guiId, entry, 14) + listPadding);
        int cellColor = BaseCanvas.getColor();

        for (int row = 0; row < table.length; row++) {
            switch (table[row][0]) {
                case 0: label = " ";  break;
                case 1: label = "-";  break;
                case 2: label = "+";  break;
            }
            // A parent line is highlighted only when no child is selected (selectedChild == -1).
            if (selectedRow == row && selectedChild == -1) {
                MapScreen.drawFrame(x, rowY, width - 1, rowHeight - 4);
            }
            GameUiHelper.drawColoredText(BaseCanvas.graphics,
                label +
                BaseCanvas.getStringTable(4).get(table[row][1]),
                cellColor,
                x,
                rowY + 2,
                20);
            rowY += rowHeight;
            // Children are drawn only for expanded rows (state 1), indented by one space, and they
            // take lines in the same rowHeight steps as parents.
            for (int sub = 2; sub < table[row].length && table[row][0] == 1; sub++) {
                if (selectedRow == row && selectedChild == sub - 2) {
                    MapScreen.drawFrame(x, rowY, width - 1, rowHeight - 4);
                }
                GameUiHelper.drawColoredText(BaseCanvas.graphics,
                    " " +
                    BaseCanvas.getStringTable(4).get(table[row][sub]),
                    cellColor,
                    x,
                    rowY + 2,
                    20);
                rowY += rowHeight;
            }
        }
        BaseCanvas.setClip(prevX, prevY, prevW, prevH);
    }

    private static int computeListIndex(int tableId, int row,
                                         int child) {
        /*
         * Computes the linear index of a (col, row) position in a tree
         * table.  If *col* == -2, the last row is used.
         */
        int[][] table =
            (int[][]) treeTables.get(
                new Integer(tableId));
        int count = -1;
        // Row -2 asks for the total: it picks the last line of the last row and adds one, turning
        // the last index into a count.
        if (row == -2) {
            row = table.length - 1;
            if (table[row][0] == 1) {
                child = table[row].length - 2 - 1;
            } else {
                child = -1;
            }
            count++;
        }
        // Each row before the target adds its own line plus its children if it is expanded. With
        // rows [A expanded with 3 children, B leaf], (row 1, child -1) gives 0 + 1 + 3 = 4, and
        // the total with row -2 is 5.
        for (int i = 0; i <= row; i++) {
            count++;
            if (i > 0 && table[i - 1][0] == 1) {
                count += table[i - 1].length - 2;
            }
        }
        // child + 1 adds the lines from the parent down to the selected child; child -1 adds
        // nothing.
        return count + (child + 1);
    }

    private static SparseArray resolveListData(int listId) {
        /*
         * Returns the item grid for *listId*.
         * Returns null if listId is unknown.
         */
        SparseArray list = null;
        switch (listId) {
            // Ids 2 and 5 both resolve to GameState.secondaryTable. Id 4 and any unlisted id give
            // null, and the callers then skip the entry.
            case 1: list = GameState.inventory; break;
            case 2: list = GameState.secondaryTable; break;
            case 3: list = GameScreenController.itemTable;     break;
            case 5: list = GameState.secondaryTable; break;
            case 6: list = GameState.storageTable; break;
            case 7: list = GameState.slotListC; break;
        }
        return list;
    }

    private static void setFocusIndex(int idx) {
        /* Set the index of the widget that has keyboard focus. */
        focusIndex = idx;
    }

    private static void drawItemList(int guiId, int entry) {
        /*
         * Draw a scrollable item grid widget (type 31).
         * Each item is shown as an inventory cell with an icon and optional
         * count.  Locked cells are greyed out and the cursor is marked.
         */
        SparseArray list =
            resolveListData(getGuiValue(guiId, entry, 5));
        if (list == null) return;

        short gridX = getGuiValue(guiId, entry, 1);
        int gridW = getGuiValue(guiId, entry, 3);
        int gridH = getGuiValue(guiId, entry, 4);
        // Rows per page and the row origin come from the viewport height and the scroll offset in
        // slot 7, in 25-pixel rows.
        int rowsPerPage = getGuiValue(guiId, entry, 4) / 25;
        int startY = getGuiValue(guiId, entry, 2);
        int rowTop = startY + getGuiValue(guiId, entry, 7);
        boolean focused = focusIndex == entry;

        // Save + restore clip
        int prevX = BaseCanvas.getClipX(), prevY = BaseCanvas.getClipY();
        int prevW = BaseCanvas.getClipWidth(), prevH = BaseCanvas.getClipHeight();
        // The clip starts one pixel above and left of the grid so cell borders at the edge stay
        // visible.
        BaseCanvas.setClip(gridX - 1, startY - 1, gridW, gridH);

        if (focused) {
            rowTop += listPadding;
        }

        int rows = list.capacity / list.columns;
        if (focused) {
            MapScreen.drawGridFrame(rowsPerPage, rows);
        }

        int drawnIdx = 0;  // counts actually drawn items

        // An empty list shows GameController.emptyText centred in the grid area instead of cells.
        if (list.capacity == 0) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameController.emptyText,
                -8257024,
                gridX + (list.columns * 25 >> 1),
                rowTop + (rows * 25 >> 1), 3);
        } else {
            for (int i = 0; i < list.capacity; i++) {
                // Cell positions follow i: cell i sits at column i % columns and row i / columns,
                // 25 pixels apart. Cells from maxCapacity onward are locked; the first locked cell
                // is filled in a different colour from the rest.
                if (i == list.maxCapacity) {
                    // First locked cell
                    GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 27,
                        gridX + i % list.columns * 25,
                        rowTop + i / list.columns * 25, 0);
                    GameState3.fillRect(
                        gridX + i % list.columns * 25 + 3,
                        rowTop + i / list.columns * 25 + 3,
                        GameState3.widgetSprite.getWidth(27) - 6,
                        GameState3.widgetSprite.getHeight(27) - 6,
                        -1197471);
                } else if (i > list.maxCapacity) {
                    // Locked cell
                    GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 27,
                        gridX + i % list.columns * 25,
                        rowTop + i / list.columns * 25, 0);
                    GameState3.fillRect(
                        gridX + i % list.columns * 25 + 3,
                        rowTop + i / list.columns * 25 + 3,
                        GameState3.widgetSprite.getWidth(27) - 6,
                        GameState3.widgetSprite.getHeight(27) - 6,
                        -8947849);
                } else {
                    // Normal active cell
                    GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 27,
                        gridX + i % list.columns * 25,
                        rowTop + i / list.columns * 25, 0);

                    // Icons are placed by drawnIdx, not by i. drawnIdx counts only cells that hold
                    // an item, or every open cell when layout is 0, so in other modes items
                    // pack toward the start.
                    if (list.cellSlots[i] >= 0 &&
                            list.cellSlots[i] < list.maxCapacity) {
                        // cellSlots maps a cell to an index in items. Only indices from 0 up to
                        // maxCapacity are drawn, and a null item still counts toward drawnIdx.
                        GameState.currentItem =
                            list.items[
                                list.cellSlots[i]];
                        if (GameState.currentItem != null) {
                            GameState3.drawItemIcon(0,
                                GameState.currentItem.ints[2],
                                gridX + 3 +
                                    drawnIdx %
                                        list.columns * 25,
                                rowTop + 3 +
                                    drawnIdx / list.columns * 25);
                            // The badge is drawn on every packed position except the one under the
                            // cursor.
                            if (list.cursor != drawnIdx) {
                                GameState.drawBadge(
                                    GameState.currentItem.ints[10],
                                    gridX + (drawnIdx %
                                        list.columns * 25),
                                    rowTop + (drawnIdx /
                                        list.columns * 25));
                            }
                            if (GameState.currentItem
                                    .count > 0) {
                                GameState3.hudFonts[2]
                                    .setPalette(0);
                                // The count is drawn at 21,14 inside the cell with anchor 8, only
                                // when it is positive.
                                GameState3.hudFonts[2]
                                    .drawText(
                                        BaseCanvas.graphics,
                                        "" +
                                        GameState.currentItem
                                            .count,
                                        gridX + 21 +
                                            drawnIdx %
                                                list.columns *
                                                25,
                                        rowTop + 14 +
                                            drawnIdx /
                                                list.columns *
                                                25, 8);
                            }
                            // The translucent cover is placed by i. It marks an item in state 1,
                            // or one of the two selected slots while GameState3.currentState is 28.
                            if (GameState.currentItem
                                        .flags == 1 ||
                                ((i == GameState.firstPick ||
                                    i == GameState.secondPick) &&
                                    GameState3.currentState == 28)) {
                                GameState3.fillTranslucent(
                                    gridX + i %
                                        list.columns *
                                        25 + 3,
                                    rowTop + i /
                                        list.columns *
                                        25 + 3,
                                    GameState3.widgetSprite.getWidth(27) -
                                        6,
                                    GameState3.widgetSprite.getHeight(27) -
                                        6,
                                    -1437457136);
                            }
                        }
                        drawnIdx++;
                    } else if (list.layout == 0) {
                        drawnIdx++;
                    }
                }
            }

            // Draw cursor icon
            int cursorX = (list.cursor % list.columns) * 25 + gridX;
            int cursorY = (list.cursor / list.columns) * 25 + rowTop;
            if (MapScreen.showFocus() && focused) {
                GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 48, cursorX, cursorY, 0);
            }
            // The tooltip needs focus, a cursor on an unlocked occupied cell, popup mode 1, no
            // drag in progress and no GUI window owning input.
            if (focused &&
                    list.cursor < list.maxCapacity &&
                    list.cellSlots[list.cursor] != -1 &&
                    GameUiHelper.popupMode == 1 &&
                    !GameState.dragging &&
                    !dialogShown) {
                GameState.drawTooltip(list,
                    list.cellSlots[list.cursor],
                    cursorX, cursorY, 240, 320);
            }
        }

        // Restore clip
        BaseCanvas.setClip(prevX, prevY, prevW, prevH);
    }

    public static void startScreen(int id) {
        /*
         * Initialise an informational screen (type 0).
         * *id* is a string-table index displayed in a panel.
         */
        screenDone = false;
        screenType = 0;
        screenId   = id;
        screenName = GameUiHelper.getText(id);
        // The text is laid out for a width of 190 using sprite font 2 into GameState3.infoLayout,
        // which nothing draws; the panel (paintScreen) draws and sizes bodyLines, wrapped as
        // showTimedMessage wraps its message.
        GameState3.infoLayout = GameState3.hudFonts[2].getWrappedText(screenName, 190);
        GameState3.hudFonts[2].measureText(GameState3.infoLayout);
        BaseCanvas.clearLines(bodyLines, 0, 0);
        // bodyLines are wrapped at width 126 with 21-pixel lines and style 3, as paintScreen
        // expects. timeoutMs, panelY and overlayColor keep their previous values, so a leftover
        // positive timeout still counts down.
        BaseCanvas.wrapText(bodyLines, screenName, 126, 21, 0 | 3);
        startTime  = BaseCanvas.currentTime();
        GameState3.reloadNeeded = true;
    }

    public static void showMessage(String message) {
        /* Display a short message with a default 5-second timeout. */
        showTimedMessage(message, 5000);
        GameState3.reloadNeeded = true;
    }

    /**
     * Always uses no tint (-1) and style 3.
     */
    public static void showTimedMessage(String message, int time) {
        /*
         * Display an informational message (type 0)
         * that auto-dismisses after *time* ms.
         */
        showInfoMessage(message, time, -1, 0 | 3);
    }

    public static void showInfoMessage(String message, int time,
                                       int color, int style) {
        /*
         * Display an informational message panel with a configurable
         * timeout, colour tint and text style.
         */
        screenDone        = false;
        screenType        = 0;
        screenId          = -1;
        screenName        = message;
        // The requested tint is used only when the skin sprite is loaded. Without it a fixed tint
        // is forced.
        if (GameController.iconSprite != null) {
            overlayColor = color;
        } else {
            overlayColor = -1442840576;
        }
        panelY = 160;
        BaseCanvas.clearLines(bodyLines, 0, 0);
        BaseCanvas.wrapText(bodyLines, screenName, 126, 21, style);
        // Style bit 4 moves the text up 63 pixels, three 21-pixel lines.
        if ((style & 4) > 0) {
            BaseCanvas.shiftText(bodyLines, 0, -63);
        }
        // A time of 0 or less never runs out, because updateScreen counts down only while
        // timeoutMs is positive. panelX is left as it is.
        timeoutMs = time;
    }

    public static void showRetryMessage(int type, String message,
                                        int time, int style) {
        /*
         * Display a message panel of the given screen *type*, keeping
         * the current overlay colour.
         */
        screenDone        = false;
        screenType        = type;
        screenId          = -1;
        screenName        = message;
        panelY            = 160;
        BaseCanvas.clearLines(bodyLines, 0, 0);
        BaseCanvas.wrapText(bodyLines, screenName, 126, 21, style);
        if ((style & 4) > 0) {
            BaseCanvas.shiftText(bodyLines, 0, -63);
        }
        timeoutMs = time;
    }

    public static void showLoadingMessage(String message, int y) {
        /*
         * Show a "loading" progress indicator (type 2).
         */
        loadTimeout = 3000;
        // loadTimeout above gives the screen 3000 ms before a key can close it.
        screenDone = false;
        screenType = 2;
        screenId   = -1;
        screenName = message;
        panelY     = y;
        // The indicator is created once and moved on later calls. It sits at x 120, one font
        // height above the message line.
        if (GameController.loadingIndicator == null) {
            GameController.loadingIndicator =
                new Button(
                    GameController.iconSprite, 120, y - BaseCanvas.getFontHeight());
            GameController.loadingIndicator.setAnimation(0, -1);
        } else {
            GameController.loadingIndicator.setPosition(120, y - BaseCanvas.getFontHeight());
        }
    }

    public static void startNumberInput(int id) {
        /*
         * Open a numeric input screen (type 3).
         */
        screenDone = false;
        screenType = 3;
        screenId   = id;
        screenName = GameUiHelper.getText(id);
        // The entry starts at 0 with no tint at the default panel height.
        passcodeValue      = 0;
        GameState3.reloadNeeded = true;
        panelY = 160;
        overlayColor = -1;
    }

    public static void showPrompt(int textId, int mode, String body,
                                  boolean modal) {
        /*
         * Create a two-choice dialog (type 1) with default layout.
         */
        showPrompt(textId, mode, body, modal, 0 | 3);
    }

    /**
     * A time of -1 gives a prompt that never times out.
     */
    public static void showPrompt(int textId, int mode, String body,
                                  boolean modal, int style) {
        showPrompt(textId, mode, body, modal, -1, style);
    }

    public static void showPrompt(int textId, int mode, String body,
                                  boolean modal, int time, int style) {
        /*
         * Create a two-choice dialog whose title is the string-table
         * text *textId* and whose body is *key*.
         */
        screenDone        = false;
        screenType        = 1;
        if (GameController.iconSprite != null) {
            overlayColor = -1;
        } else {
            overlayColor = -1442840576;
        }
        messageModal = modal;
        screenId      = textId;
        screenName    = GameUiHelper.getText(textId);
        messageMode   = mode;
        messageText   = body;
        // A null body becomes empty so the append below cannot produce the text "null".
        if (messageText == null) messageText = "";

        BaseCanvas.clearLines(titleLines, 0, 0);
        // A line break and a space are appended, which ends the wrapped body with one extra line.
        BaseCanvas.wrapText(titleLines,
                    messageText + "\n ",
                    126, 21, style);
        // Style bit 2 shifts the body lines by half their height: 4 lines move by 4 * 21 >> 1 =
        // 42.
        if ((style & 2) > 0) BaseCanvas.shiftText(titleLines, 1, BaseCanvas.getLineCount(titleLines) * 21 >> 1);
        if ((style & 4) > 0) BaseCanvas.shiftText(titleLines, 0, -63);

        BaseCanvas.clearLines(bodyLines, 0, 0);
        BaseCanvas.wrapText(bodyLines, screenName, 126, 21, 0 | 3);
        // The title lines are always shifted by half their own height, whatever the style.
        BaseCanvas.shiftText(bodyLines, 1, BaseCanvas.getLineCount(bodyLines) * 21 >> 1);
        timeoutMs = time;
        GameState3.reloadNeeded = true;
    }

    public static void showPrompt(String title, int mode, String body,
                                  boolean modal, int time, int style) {
    /*
     * Create a two-choice dialog using a raw title string
     * (not a string-table index).
     */
    screenDone        = false;
    screenType        = 1;
    if (GameController.iconSprite != null) {
        overlayColor = -1;
    } else {
        overlayColor = -1442840576;
    }
    messageModal = modal;
    messageMode   = mode;
    // This overload does not touch screenId, so isSecondChoice can still match the id of an
    // earlier prompt.
    screenName    = title;
    messageText   = body;
    if (messageText == null) messageText = "";

    BaseCanvas.clearLines(titleLines, 0, 0);
    // The default font is selected before each wrap so the line breaks match the font that paints
    // them.
    GameState3.selectDefaultFont();
    BaseCanvas.wrapText(titleLines,
                messageText + "\n ",
                126, 21, style);
    if ((style & 2) > 0) BaseCanvas.shiftText(titleLines, 1, BaseCanvas.getLineCount(titleLines) * 21 >> 1);
    if ((style & 4) > 0) BaseCanvas.shiftText(titleLines, 0, -63);

    BaseCanvas.clearLines(bodyLines, 0, 0);
    GameState3.selectDefaultFont();
    BaseCanvas.wrapText(bodyLines, screenName, 126, 21, 0 | 3);
    BaseCanvas.shiftText(bodyLines, 1, BaseCanvas.getLineCount(bodyLines) * 21 >> 1);
    timeoutMs = time;
    GameState3.reloadNeeded = true;
}
    public static void updateScreen() {
        /*
         * Per-tick logic for the currently active screen.
         * Handles confirmation keys, timeouts, and state transitions.
         */
        int key;

        // One key is polled per tick. All branches see the same key, and keys are cleared at the
        // end only when one was seen.
        key = BaseCanvas.pollKey();

        // ── Info screen ──────────────────────────────────────────────────
        if (screenType == 0) {
            // Timeouts count down by the frame time. Reaching 0 or below requests transition 3.
            if (timeoutMs > 0) {
                timeoutMs -= BaseCanvas.frameDelta;
                if (timeoutMs <= 0) {
                    pendingTransition = 3;
                    screenDone = true;
                }
            }
            // Any key closes an info screen, except screen 195, which ignores keys, and screen
            // 187, which ignores them until its timeout has run out.
            if ((screenId != 187 || timeoutMs <= 0) &&
                    key != -1 &&
                    screenId != 195) {
                pendingTransition = 3;
                screenDone = true;
            }

        // ── Two-choice dialog ────────────────────────────────────────────
        } else if (screenType == 1) {
            if (timeoutMs > 0) {
                timeoutMs -= BaseCanvas.frameDelta;
                if (timeoutMs <= 0) {
                    pendingTransition = 3;
                    screenDone = true;
                    // When a prompt times out, a modal one reports 2 and a non-modal one reports
                    // 0.
                    if (messageModal) {
                        messageMode = 2;
                    } else {
                        messageMode = 0;
                    }
                }
            }
            // Left and right keys switch between the two choices. A mode of 2 becomes (2 + 1) % 2
            // = 1.
            if (key == 4 || key == MapScreen.keyCodes[3] ||
                    key == 3 || key == MapScreen.keyCodes[2]) {
                messageMode = (messageMode + 1) % 2;
                GameState3.reloadNeeded = true;
            }

        // ── Loading screen ───────────────────────────────────────────────
        } else if (screenType == 2) {
            // The grace period never drops below 0, so loadTimeout == 0 means keys may close the
            // screen.
            loadTimeout -= BaseCanvas.frameDelta;
            if (loadTimeout < 0) loadTimeout = 0;
            // The screen showing text 198 waits for a connection. Once connected it sends its data
            // and closes by clearing dialogShown directly; transition 0 makes advanceWhenReady do
            // nothing else.
            if (screenName.equals(GameUiHelper.getText(198))) {
                if (Buffers.connected) {
                    Buffers.ready = true;
                    GameController.sendUtf8Text();
                    BaseCanvas.connection.sendPacket((short) 110);
                    pendingTransition = 0;
                    screenDone = true;
                    dialogShown = false;
                } else {
                    // While not connected, timeoutMs accumulates frame time, and each 5000 ms
                    // starts a reconnect. Server records are 7 values wide, so selectedServer 2
                    // reads fields 18 and 19.
                    timeoutMs += BaseCanvas.frameDelta;
                    if (timeoutMs >= 5000) {
                        timeoutMs -= 5000;
                        BaseCanvas.connection.disconnect();
                        BaseCanvas.connection.connect(true,
                            (String) GameController.serverData[GameController.selectedGroup][
                                GameController.selectedServer * 7 + 4],
                            (String) GameController.serverData[GameController.selectedGroup][
                                GameController.selectedServer * 7 + 5]);
                        BaseCanvas.lastActiveTime = System.currentTimeMillis();
                        GameScreenController.connectWaitTime += 5000;
                    }
                    // Each reconnect adds 5000 to connectWaitTime. Starting from 0 it first passes
                    // 60000 at 65000, after 13 reconnects. The retry screen then replaces this
                    // one, and the early return skips advanceWhenReady and the key clear.
                    if (GameScreenController.connectWaitTime > 60000) {
                        GameScreenController.connectWaitTime = 0;
                        showRetryMessage(5,
                            GameUiHelper.getText(2), -1, 0 | 3);
                        dialogShown = true;
                        return;
                    }
                }
                // Key 19 gives up at once with the same retry screen.
                if (key == 19) {
                    GameScreenController.connectWaitTime = 0;
                    showRetryMessage(5,
                        GameUiHelper.getText(2), -1, 0 | 3);
                    dialogShown = true;
                    return;
                }
            } else if (!screenName.equals(GameUiHelper.getText(165)) && !screenName.equals(GameUiHelper.getText(160))) {
                // Only the screen with text 37 may close by key after the grace period. Other
                // loading texts, apart from 198, 165 and 160, stay open here.
                if (screenName.equals(GameUiHelper.getText(37))
                    && key != -1 && loadTimeout == 0) {
                    pendingTransition = 3;
                    screenDone = true;
                }
            } else {
                // Screens with texts 165 or 160 close according to the current game state: by key
                // after the grace period, or as soon as GameController.replyResult or
                // GameScreenController.pendingResult shows a reply for states 4, 13, 14, 15 and
                // 26.
                switch (GameState3.currentState) {
                case 12:
                    if (key != -1 && loadTimeout == 0) {
                        pendingTransition = 3;
                        screenDone = true;
                    }
                    break;
                case 4:
                case 13:
                    // States 4 and 13 close only on replyResult 1, while states 14 and 15 close on
                    // any non-zero result.
                    if (GameController.replyResult == 1) {
                        pendingTransition = 3;
                        screenDone = true;
                    } else if (key != -1
                            && loadTimeout == 0) {
                        pendingTransition = 3;
                        screenDone = true;
                    }
                    break;
                case 14:
                case 15:
                    if (GameController.replyResult != 0) {
                        pendingTransition = 3;
                        screenDone = true;
                    } else if (key != -1
                            && loadTimeout == 0) {
                        pendingTransition = 3;
                        screenDone = true;
                    }
                    break;
                case 26:
                    if ((key != -1 && loadTimeout == 0)
                            || (GameScreenController.modeStack[GameScreenController.modeIndex] == 65
                                && GameScreenController.pendingResult != null))
                    {
                        pendingTransition = 3;
                        screenDone = true;
                    }
                    break;
                }
            }

        // ── Numeric input screen ─────────────────────────────────────────
        } else if (screenType == 3) {
            // Prefixing "0" makes empty input parse as 0. The byte cast wraps anything above 127.
            passcodeValue =
                (byte) Integer.parseInt(
                    "0" + GameUiHelper.handleTextInput(true, 2));
            GameState3.reloadNeeded = true;
        }

        // ── Global: auto-dismiss / cancel ────────────────────────────────
        if (screenType == 5) {
            // Wait-for-any-input screen: press any key to continue.
            if (key != -1 || BaseCanvas.getPointerKey() != -1) {
                // While roles are loading, closing queues state 3 with scene 4 to follow.
                // Otherwise it queues state 4 unless already there. advanceWhenReady runs here and
                // again at the end of the tick, where pendingTransition is already 0.
                if (GameController.loadingRoles) {
                    GameController.loadingType          = 3;
                    GameController.nextScene     = 4;
                    GameState3.queueState(3);
                } else if (GameState3.currentState != 4) {
                    GameState3.queueState(4);
                }
                pendingTransition = 3;
                screenDone = true;
                advanceWhenReady();
                Buffers.clearError();
            }
        } else {

            // Global dismiss keys (keys 18, 5, 11)
            if (key == 18 || key == 5 || key == 11) {
                // Numeric input closes only on key 18, which confirms with messageMode 1. Other
                // screens close on keys 18, 5 or 11, except screen 195, the text 198 screen and
                // all loading screens.
                if (screenType == 3) {
                    if (key == 18) {
                        messageMode = 1;
                        pendingTransition = 3;
                        screenDone = true;
                    }
                } else if (screenId != 195
                        && !screenName.equals(GameUiHelper.getText(198))
                        && screenType != 2) {
                    pendingTransition = 3;
                    screenDone = true;
                }
            }

            // Hard cancel (key 19)
            if (key == 19) {
                // Key 19 cancels info and numeric screens with messageMode 0. A modal prompt is
                // handled just below, while a non-modal prompt ignores key 19.
                if (screenType == 3 || screenType == 0) {
                    pendingTransition = 3;
                    screenDone = true;
                    messageMode = 0;
                }
            }

            // Modal dialog hard cancel
            if (screenType == 1 && messageModal && key == 19) {
                pendingTransition = 3;
                screenDone = true;
                messageMode = 2;
            }
        }

        // ── Apply pending scene transition ───────────────────────────────
        advanceWhenReady();
        // Keys are cleared only when one was read, so an idle tick leaves the input state
        // untouched.
        if (key != -1) BaseCanvas.clearKeys();
    }

    /**
     * Both conditions must hold: screenDone alone is not enough while dialogShown still says a
     * window owns input.
     */
    public static boolean isScreenDone() {
        /* Returns true once the current screen/dialog has been dismissed. */
        if (!dialogShown && screenDone) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the screen was opened with this text id and messageMode is 1. A
     * timed-out or cancelled modal prompt (mode 2) returns false.
     */
    public static boolean isSecondChoice(int id) {
        /*
         * Returns true if the current screen shows text *id* AND
         * the second choice is selected (messageMode == 1).
         */
        if (screenId == id && messageMode == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static void paintScreen() {
        int blockBottom = 0;

        if (screenType == 0) {
            // ── Info panel (type 0) ──────────────────────────────────────
            GameState3.resetClip();
            // The panel is sized to the number of wrapped lines at 21 pixels each, and the text is
            // drawn white on a tinted panel.
            MapScreen.drawTextBlock(panelX, panelY,
                                       21, BaseCanvas.getLineCount(bodyLines),
                                       overlayColor);
            if (overlayColor != -1) {
                BaseCanvas.setColor(-1);
            } else {
                BaseCanvas.setColor(-1197471);
            }
            BaseCanvas.drawLines(bodyLines, panelX, panelY - 3);
        } else if (screenType == 1) {
            // ── Two-choice dialog (type 1) ───────────────────────────────
            blockBottom = MapScreen.drawTextBlock(120, 160, 21,
                                      BaseCanvas.getLineCount(titleLines) +
                                      BaseCanvas.getLineCount(bodyLines),
                                      overlayColor);
            BaseCanvas.setColor(-1197471);
            GameState3.titleHeight = BaseCanvas.getLineCount(bodyLines) * 21;
            // drawTextBlock returns the value used as blockBottom. The title lines start at 320 -
            // blockBottom and the message lines follow titleHeight pixels lower, titleHeight being
            // stored in the shared GameState3.titleHeight.
            BaseCanvas.drawLines(bodyLines, 120, 320 - blockBottom + 0);
            BaseCanvas.drawLines(titleLines, 120, 320 - blockBottom + GameState3.titleHeight + 0);

            if (GameController.iconSprite == null) {
                // Without the skin, text ids 12 and 13 are drawn at x 100 and 140. The focus box x
                // is 120 + 20 * (1 - 2 * mode) - 15, giving 125 for mode 0 and 85 for mode 1. This
                // path returns before the final resetClip.
                GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(12), -1, 100,
                    blockBottom - 15, 3);
                GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(13), -1, 100 + 40,
                    blockBottom - 15, 3);
                if (MapScreen.showFocus()) {
                    MapScreen.drawStyledFrame(
                        120 + 20 * (-(messageMode << 1) + 1) - 15,
                        blockBottom - 20 - 10, 30, 20, 0 | 5);
                }
                return;
            } else {
                // Precedence makes the x (240 - w) >> 1, so with a 60-pixel button the left button
                // is at 90 and the right one at (240 + 60) >> 1 = 150. The left button shows frame
                // 28 in mode 0 and the right one frame 28 in mode 1.
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics,
                    messageMode == 0 ? 28 : 27,
                    240 - GameController.iconSprite.getWidth(28) >> 1,
                    blockBottom - (GameController.iconSprite.getHeight(28) >> 1),
                    0);
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 18,
                    240 - GameController.iconSprite.getWidth(28) >> 1,
                    blockBottom - (GameController.iconSprite.getHeight(28) >> 1),
                    0);
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics,
                    messageMode == 1 ? 28 : 27,
                    240 + GameController.iconSprite.getWidth(28) >> 1,
                    blockBottom - (GameController.iconSprite.getHeight(28) >> 1),
                    0);
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 19,
                    240 + GameController.iconSprite.getWidth(28) >> 1,
                    blockBottom - (GameController.iconSprite.getHeight(28) >> 1),
                    0);
                if (MapScreen.showFocus()) {
                    // The focus frame x is 120 - w * mode + 1: 121 for mode 0, and 61 for mode 1
                    // with w 60.
                    MapScreen.drawStyledFrame(
                        120 + GameController.iconSprite.getWidth(28) *
                            -messageMode + 1,
                        blockBottom -
                            GameController.iconSprite.getHeight(28) + 2,
                        GameController.iconSprite.getWidth(28) - 1,
                        GameController.iconSprite.getHeight(28) - 1,
                        0 | 5);
                }
            }
        } else if (screenType == 2) {
            // ── Loading indicator (type 2) ───────────────────────────────
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics,
                        screenName,
                        -1, -16777216,
                        (GameState3.screenWidth >> 1) - BaseCanvas.getTranslateX(),
                        panelY,
                        17);
            // The indicator animation advances by the frame time each paint, so it moves only
            // while the screen is painted.
            GameController.loadingIndicator.update(BaseCanvas.frameDelta);
            GameController.loadingIndicator.draw();
        } else if (screenType == 3) {
            // ── Numeric input screen (type 3) ───────────────────────────
            MapScreen.drawTextBlock(panelX, panelY, 21, 3, overlayColor);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, screenName, -1, 120, 140, 17);
            GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 31,
                120 - (GameState3.widgetSprite.getWidth(31) >> 1), 158, 0);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, "" + passcodeValue, -1, 120, 160, 17);
            drawOverlay();
        } else if (screenType == 5) {
            // ── Info panel dismissed by any key (type 5) ─────────────────
            GameState3.resetClip();
            MapScreen.drawTextBlock(panelX, panelY, 21, BaseCanvas.getLineCount(bodyLines), overlayColor);
            BaseCanvas.setColor(-1197471);
            BaseCanvas.drawLines(bodyLines, panelX, panelY);
        }
        // Restores the full clip after every screen type except the skinless prompt, which returns
        // early.
        GameState3.resetClip();
    }

    private static void drawOverlay() {
        /*
         * Draw the soft keys (with default hints except on screen types
         * 1 and 5), then restore the previous hints.
         */
        int savedLeft = leftHint;
        // setHints(a, b) stores a as rightHint and b as leftHint. The saved values are therefore
        // passed back in swapped order below so each hint is restored to its own slot.
        int savedRight = rightHint;
        boolean savedFlag = hintFlag;
        // Prompt and any-key screens keep the caller's hints. Other types show right 10 and left 9
        // while the keys are drawn.
        if (!(screenType == 1 || screenType == 5)) {
            setHints(10, 9, true);
        }
        drawSoftKeys();
        setHints(savedRight, savedLeft, savedFlag);
    }

    public static void setHints(int right, int left, boolean flag) {
        leftHint = left;
        rightHint = right;
        hintFlag = flag;
    }

    public static void drawSoftKeys() {
        /*
         * Draw the soft-key hints at the bottom-left (leftHint) and
         * bottom-right (rightHint) corners of the screen, as skin icons
         * or text.
         */
        int translateX = BaseCanvas.getTranslateX(), translateY = BaseCanvas.getTranslateY();
        // Translation is removed and the clip opened to the full screen so hints sit at the
        // physical corners. The translation is put back at the end, but the clip stays
        // full-screen.
        BaseCanvas.translate(-translateX, -translateY);
        BaseCanvas.setClip(0, 0, GameState3.screenWidth, GameState3.screenHeight);

        // Left hint (leftHint)
        if (leftHint != -1) {
            // Hint -2 is a small white downward triangle. With screenHeight 320 its points are
            // (0,311), (10,311) and (5,319).
            if (leftHint == -2) {
                BaseCanvas.setColor(-1);
                BaseCanvas.fillTriangle(0, GameState3.screenHeight - 10 + 1,
                    10, GameState3.screenHeight - 10 + 1,
                    5,
                    GameState3.screenHeight - 1);
            } else if (leftHint == 14) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 1, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 9) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 0, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 19) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 63, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 356) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 5, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 8) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 10, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 11) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 8, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 1177) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 11, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 1176) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 12, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 770) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 4, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 201) {
                if (!leftDisabled) {
                    GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 9, 0, GameState3.screenHeight, 0);
                }
            } else if (leftHint == 861) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 6, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 380) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 13, 0, GameState3.screenHeight, 0);
            } else if (leftHint == 18) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 14, 0, GameState3.screenHeight, 0);
            } else {
                // Any left id without its own icon is drawn as text at the bottom-left with anchor
                // 36, greyed when leftDisabled is set.
                GameUiHelper.drawColoredText(BaseCanvas.graphics,
                            GameUiHelper.getText(leftHint),
                            leftDisabled ? -8947849 : -1,
                            3, GameState3.screenHeight - 1, 36);
            }
        }

        // Right hint (rightHint)
        if (rightHint != -1) {
            if (rightHint == -2) {
                BaseCanvas.setColor(-1);
                // The right triangle mirrors the left one. With width 240 its points are
                // (231,311), (239,311) and (236,319).
                BaseCanvas.fillTriangle(GameState3.screenWidth - 10 + 1,
                    GameState3.screenHeight - 10 + 1, GameState3.screenWidth - 1,
                    GameState3.screenHeight - 10 + 1, GameState3.screenWidth - 5 + 1,
                    GameState3.screenHeight - 1);
            } else if (rightHint == 205) {
                // Id 205 is the only right hint drawn as text, right-aligned with anchor 40, and
                // the only one that rightDisabled greys.
                GameUiHelper.drawColoredText(BaseCanvas.graphics,
                    GameUiHelper.getText(rightHint),
                    rightDisabled ? -8947849 : -1,
                    GameState3.screenWidth - 3, GameState3.screenHeight - 1, 40);
            } else if (rightHint == 483) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 7,
                    GameState3.screenWidth - 27, GameState3.screenHeight, 0);
            } else if (rightHint == 533) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 15,
                    GameState3.screenWidth - 27, GameState3.screenHeight, 0);
            } else if (rightHint == 17) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 16,
                    GameState3.screenWidth - 27, GameState3.screenHeight, 0);
            } else if (rightHint == 798) {
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 17,
                    GameState3.screenWidth - 27, GameState3.screenHeight, 0);
            } else {
                // Any right id without a case here draws frame 3.
                GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 3,
                    GameState3.screenWidth - 27, GameState3.screenHeight, 0);
            }
        }
        BaseCanvas.translate(translateX, translateY);
    }

    // ── Grid helpers ──────────────────────────────────────────────────────

    public static void setDrawColor(int color) {
        /* Sets *color* directly on the shared Graphics object. */
        BaseCanvas.graphics.setColor(color);
    }

    public static void initGrid(int origin, int[][] groups, int rows) {
        /*
         * Populate the 2-D grid state arrays from *groups*, place the
         * cursor at stored origin *origin* (first group when negative)
         * with *rows* visible groups, then select the pending target cell.
         */
        gridLabels = groups;
        // The groups array is kept for label lookups, and its values are copied into gridCells.
        // Old values beyond the new group sizes stay behind unseen.
        groupCount = groups.length;
        visibleCells = 20;

        for (int g = 0; g < groupCount; g++) {
            groupSizes[g] = groups[g].length;
            for (int cell = 0; cell < groups[g].length; cell++) {
                gridCells[g][cell] = groups[g][cell];
            }
        }

        // The window is set before the pending-target search, because selectGridCell adjusts
        // firstGroup from it.
        computeGridWindow(origin, rows);

        // Re-select a pending cell by id, if one was set.
        if (MapScreen.findPendingTarget() != -1) {
            for (int g = 0; g < gridCells.length; g++) {
                for (int cell = 0; cell < groupSizes[g]; cell++) {
                    // Only the low 28 bits are compared, so flag bits, including the disabled bit,
                    // are ignored: 0x80000005 matches target 5.
                    if (MapScreen.findPendingTarget() ==
                            (gridCells[g][cell] & 0xfffffff)) {
                        selectGridCell(
                            firstGroup + g, cell);
                    }
                }
            }
        }
    }

    private static void computeGridWindow(int origin, int rows) {
        /*
         * Move the cursor to stored origin *origin* (or the start when
         * negative) and scroll so it is within *rows* visible groups.
         */
        firstGroup = 0;
        visibleGroups = rows;
        // A non-negative origin reads a stored [group, cell] pair from gridOrigins, which has 11
        // rows.
        cursorGroup = origin < 0 ? 0 : gridOrigins[origin][0];
        cursorCell  = origin < 0 ? 0 : gridOrigins[origin][1];
        if (cursorGroup > groupCount) {
            cursorGroup = 0;
        }
        // If the cursor is below the window, the window scrolls so the cursor is its last row:
        // cursor group 12 with 10 visible gives firstGroup 3.
        if (cursorGroup > visibleGroups - 1) {
            firstGroup = cursorGroup - (visibleGroups - 1);
        }
    }

    public static void removeGridCell(int cellValue, boolean compact) {
        /*
         * Remove *cellValue* from the grid.  If *compact* is false
         * the cell is marked invalid (high-bit set) and the cursor
         * advances; if true the cell is physically removed and all later
         * cells shift down to fill the gap.
         */
        int foundGroup = -1, foundCell = -1;
        for (int g = 0; g < groupCount; g++) {
            for (int cell = 0; cell < groupSizes[g]; cell++) {
                if (gridCells[g][cell] == cellValue) {
                    foundGroup = g;
                    foundCell  = cell;
                    // Soft delete sets the sign bit, which disables the cell but keeps its value
                    // and place. Only the inner loop is left by the break, so the scan of later
                    // groups goes on.
                    if (!compact) {
                        // Soft-delete: set high bit
                        gridCells[g][cell] |= Integer.MIN_VALUE;
                        // If the cursor was on the deleted cell it moves down group by group,
                        // wrapping to group 0 and clamping the cell to the group size. It stops at
                        // an enabled cell, or where advanceToEnabledCell finds one in that group.
                        if (g == cursorGroup &&
                                cell == cursorCell) {
                            // Advance cursor past deleted entry
                            do {
                                cursorGroup++;
                                if (cursorGroup >
                                        firstGroup +
                                            visibleGroups - 1) {
                                    firstGroup++;
                                }
                                if (cursorGroup ==
                                        groupCount) {
                                    cursorGroup = 0;
                                    firstGroup  = 0;
                                }
                                if (cursorCell >=
                                        groupSizes[cursorGroup]) {
                                    cursorCell =
                                        groupSizes[cursorGroup] - 1;
                                }
                            } while ((gridCells[
                                        cursorGroup][
                                            cursorCell] &
                                     Integer.MIN_VALUE) ==
                                     Integer.MIN_VALUE &&
                                     !advanceToEnabledCell());
                        }
                        break;
                    }
                }
                // Hard delete: from the found cell onward each cell takes the next cell's value in
                // scan order, across group boundaries. Sizes [2, 2] holding a b | c d, with b
                // removed, become a c | d, and the last group then shrinks to 1.
                if (compact && foundGroup != -1 && foundCell != -1) {
                    // Hard-delete: shift entries down
                    if (cellOrdinal(g, cell) >=
                            cellOrdinal(foundGroup, foundCell)) {
                        int[] pos = getCellPosition(
                            cellOrdinal(g, cell) + 1);
                        gridCells[g][cell] =
                            gridCells[pos[0]][pos[1]];
                    }
                }
            }
        }
        // Only the last group shrinks, and it is dropped when it reaches 0. The cursor group wraps
        // to 0 if past the end, and its cell index is not changed.
        if (compact && foundGroup != -1 && foundCell != -1) {
            groupSizes[groupCount - 1]--;
            if (groupSizes[groupCount - 1] == 0) {
                groupCount--;
            }
            if (cursorGroup >= groupCount) cursorGroup = 0;
            if (cursorGroup > visibleGroups - 1) {
                firstGroup = cursorGroup - (visibleGroups - 1);
            }
        }
    }

    public static void replaceGridCell(int oldValue, int newValue) {
        /* Replace the first occurrence of *oldValue* with *newValue*. */
        for (int g = 0; g < groupCount; g++) {
            for (int cell = 0; cell < groupSizes[g]; cell++) {
                // Matching is exact, including the sign bit, so a disabled cell is not found by
                // its plain value.
                if (gridCells[g][cell] == oldValue) {
                    gridCells[g][cell] = newValue;
                    return;
                }
            }
        }
    }

    public static boolean selectGridCell(int group, int cell) {
        /*
         * Attempt to move the cursor to cell *cell* of group *group*.
         * Returns true if the cell exists and is enabled (high bit clear).
         */
        if (group >= groupCount ||
                cell >= groupSizes[group] ||
                (gridCells[group][cell] &
                 Integer.MIN_VALUE) ==
                Integer.MIN_VALUE) {
            return false;
        }
        // Only the upper bounds are checked, and the window is scrolled just enough to show the
        // group: selecting group 14 with 10 visible from firstGroup 0 gives firstGroup 5.
        cursorGroup = group;
        if (cursorGroup < firstGroup) {
            firstGroup = cursorGroup;
        }
        if (cursorGroup >
                firstGroup + visibleGroups - 1) {
            firstGroup = cursorGroup - (visibleGroups - 1);
        }
        if (cursorCell >= groupSizes[cursorGroup]) {
            cursorCell = groupSizes[cursorGroup] - 1;
        }
        cursorCell = cell;
        return true;
    }

    public static void moveGridSelection() {
        /*
         * Handle keyboard navigation for the 2-D grid.
         * Arrow keys (1–4) move the cursor; wraps in all directions
         * and skips disabled (high-bit set) cells.
         */
        int key = BaseCanvas.pollKey();
        // The swap happens before any direction test, so an inverted grid moves down on up keys
        // and up on down keys.
        if (invertKeys) {
            if (key == 1 || key == MapScreen.keyCodes[0]) key = 2;
            else if (key == 2 || key == MapScreen.keyCodes[1]) key = 1;
        }

        // ── Move UP (key 1) ──────────────────────────────────────────────
        if (key == 1 || key == MapScreen.keyCodes[0]) {
            GameUiHelper.playSoundIfEnabled(1, 9, false);
            // Each vertical step moves one group, scrolls the window when the cursor leaves it,
            // and clamps the cell to the new group's size. It repeats while the landed cell is
            // disabled and no other enabled cell exists in that group.
            do {
                cursorGroup--;
                if (cursorGroup < firstGroup) {
                    firstGroup--;
                }
                // Wrapping up from group 0 shows the last page: 15 groups with 10 visible gives
                // firstGroup 5.
                if (cursorGroup < 0) {
                    cursorGroup  = groupCount - 1;
                    firstGroup =
                        GameUiHelper.maxInt(0, groupCount - visibleGroups);
                }
                if (cursorCell >= groupSizes[cursorGroup]) {
                    cursorCell =
                        groupSizes[cursorGroup] - 1;
                }
            } while ((gridCells[cursorGroup][cursorCell] &
                      Integer.MIN_VALUE) ==
                     Integer.MIN_VALUE &&
                     !advanceToEnabledCell());
            GameState3.reloadNeeded = true;
        }

        // ── Move DOWN (key 2) ────────────────────────────────────────────
        if (key == 2 || key == MapScreen.keyCodes[1]) {
            GameUiHelper.playSoundIfEnabled(1, 9, false);
            do {
                cursorGroup++;
                if (cursorGroup > firstGroup + visibleGroups - 1) {
                    firstGroup++;
                }
                if (cursorGroup == groupCount) {
                    cursorGroup = 0;
                    firstGroup  = 0;
                }
                if (cursorCell >= groupSizes[cursorGroup]) {
                    cursorCell =
                        groupSizes[cursorGroup] - 1;
                }
            } while ((gridCells[cursorGroup][cursorCell] &
                      Integer.MIN_VALUE) ==
                     Integer.MIN_VALUE &&
                     !advanceToEnabledCell());
            GameState3.reloadNeeded = true;
        }

        // ── Move LEFT (key 3) ────────────────────────────────────────────
        if (key == 3 || key == MapScreen.keyCodes[2]) {
            GameUiHelper.playSoundIfEnabled(1, 9, false);
            do {
                // Horizontal moves stay in the cursor group and skip disabled cells one by one,
                // wrapping at both ends.
                cursorCell--;
                if (cursorCell < firstCell) {
                    firstCell = cursorCell;
                }
                // Wrapping left to the last cell scrolls the cell window to its end: 25 cells with
                // 20 visible gives firstCell 5.
                if (cursorCell < 0) {
                    firstCell =
                        GameUiHelper.maxInt(
                            0, groupSizes[cursorGroup] - visibleCells);
                    cursorCell =
                        groupSizes[cursorGroup] - 1;
                }
            } while ((gridCells[cursorGroup][cursorCell] &
                      Integer.MIN_VALUE) ==
                     Integer.MIN_VALUE);
            GameState3.reloadNeeded = true;
        }

        // ── Move RIGHT (key 4) ───────────────────────────────────────────
        if (key == 4 || key == MapScreen.keyCodes[3]) {
            GameUiHelper.playSoundIfEnabled(1, 9, false);
            // Wrapping right past the last cell returns to cell 0 and resets the cell window.
            do {
                cursorCell++;
                if (cursorCell > firstCell + visibleCells - 1) {
                    firstCell++;
                }
                if (cursorCell >=
                        groupSizes[cursorGroup]) {
                    cursorCell = 0;
                    firstCell  = 0;
                }
            } while ((gridCells[cursorGroup][cursorCell] &
                      Integer.MIN_VALUE) ==
                     Integer.MIN_VALUE);
            GameState3.reloadNeeded = true;
        }
    }

    private static boolean advanceToEnabledCell() {
        /*
         * Advance the grid cursor to the next cell of the current group
         * that is not disabled (high bit clear).  Returns true if one
         * was found.
         */
        int attempts = 0;
        do {
            cursorCell++;
            attempts++;
            if (cursorCell >= groupSizes[cursorGroup]) {
                cursorCell = 0;
            }
            // At most size - 1 other cells are tried. In a 4-cell group starting at cell 1, cells
            // 2, 3 and 0 are checked, then the fourth step lands back on cell 1 and returns false,
            // leaving the cursor where it began.
            if (attempts == groupSizes[cursorGroup]) {
                return false;
            }
        } while ((gridCells[cursorGroup][cursorCell] &
                  Integer.MIN_VALUE) ==
                 Integer.MIN_VALUE);
        return true;
    }

    /**
     * Counts all cells in earlier groups plus the cursor cell: sizes [3, 2, 4] with the cursor at
     * (2, 1) give 6.
     */
    public static int getSelectedIndex() {
        /*
         * Returns the linear (1-D) index of the currently selected
         * 2-D grid cell.
         */
        int idx = 0;
        for (int g = 0; g < cursorGroup; g++) {
            idx += groupSizes[g];
        }
        return idx + cursorCell;
    }

    /**
     * Same sum as getSelectedIndex for any group and cell, used by hard delete to order cells.
     */
    private static int cellOrdinal(int group, int cell) {
        /* Returns the linear (1-D) index of grid cell (group, cell). */
        int ord = 0;
        for (int g = 0; g < group; g++) {
            ord += groupSizes[g];
        }
        return ord + cell;
    }

    /**
     * Inverse of cellOrdinal: with sizes [3, 2, 4], ordinal 6 gives {2, 1}. An ordinal past the
     * last cell gives group == groupCount.
     */
    private static int[] getCellPosition(int ordinal) {
        /*
         * Converts a linear (1-D) cell ordinal back into
         * a 2-D {group, cell} pair.
         */
        int[] pos = new int[2];
        for (int g = 0; g < groupCount && ordinal >= groupSizes[g]; g++) {
            ordinal -= groupSizes[g];
            pos[0]++;
        }
        pos[1] = ordinal;
        return pos;
    }

    public static boolean advanceWhenReady() {
        /*
         * Executes the pending state transition and resets the
         * panel position defaults when a screen closes.
         */
        GameState3.reloadNeeded = true;
        // The transitions are: 4 returns to GameController.nextScene, 1 goes to state 3, and 2 marks the
        // screen as exiting. 3 clears exiting and resets the panel to its defaults at 120,160 with
        // no tint.
        if (pendingTransition == 4) {
            GameState3.queueState(GameController.nextScene);
        } else if (pendingTransition == 1) {
            GameState3.queueState(3);
        } else if (pendingTransition == 2) {
            dialogShown = true;
        } else if (pendingTransition == 3) {
            dialogShown = false;
            panelX = 120;
            panelY = 160;
            overlayColor = -1;
        }
        // The transition is cleared after use, so each request runs exactly once, and every call
        // asks GameState3 to reload whether or not a transition was pending.
        pendingTransition = 0;
        return true;
    }

    public static void drawGridRow(int centerY, int x, int spacing, int color) {
        /*
         * Draw the visible groups as a vertical list at *x*, centred
         * around *centerY* and spaced *spacing* apart.
         */
        int rowY = centerY - (GameUiHelper.minInt(groupCount, visibleGroups) - 1) *
                           (spacing >> 1);
        // The list is centred on centerY: 5 rows 20 pixels apart start at centerY - 40. Group
        // indices wrap with modulo groupCount.
        for (int j = 0; j < GameUiHelper.minInt(groupCount, visibleGroups); j++) {
            int idx = (firstGroup + j) % groupCount;
            if (idx >= 0) {
                drawGridCell(color, idx, x, rowY, spacing, j);
            }
            rowY += spacing;
        }
    }

    /**
     * Numbers are 1-based, drawn with HUD font 3 two pixels above each row step.
     */
    public static void drawGridNumbers(int x, int y, int spacing) {
        /*
         * Draw the 1-based numbers of the visible groups at *x*,
         * spaced *spacing* apart from *y*.
         */
        for (int j = 0; j < GameUiHelper.minInt(groupCount, visibleGroups); j++) {
            int idx = (firstGroup + j) % groupCount;
            if (idx >= 0) {
                GameState3.hudFonts[3].setPalette(0);
                GameState3.hudFonts[3].drawText(BaseCanvas.graphics,
                    "" + (idx + 1),
                    x, y + spacing * j - 2, 0);
            }
        }
    }

    private static void drawGridCell(int color, int index, int x,
                                     int y, int height, int row) {
        /*
         * Draw a single group label.  Disabled groups appear greyed out;
         * the cursor group is drawn in white.
         */
        String label;
        // With a groups array, the label is the text id in the group's first cell with the top
        // four bits masked off. Without one it is the default text plus the 1-based group number.
        if (gridLabels != null) {
            label = GameUiHelper.getText(gridCells[index][0] & 0xfffffff);
        } else {
            label =
                GameUiHelper.getText(defaultLabelId) + " " +
                (index + 1);
        }
        // Disabled groups are grey, the cursor group white and the rest the given colour. Labels
        // are always drawn upper-cased with anchor 33 at the row's middle.
        if ((gridCells[index][0] & Integer.MIN_VALUE) ==
                Integer.MIN_VALUE) {
            BaseCanvas.setColor(-8947849);
        } else if (row + firstGroup == cursorGroup) {
            BaseCanvas.setColor(-1);
            Font.getDefaultFont().stringWidth(label.toUpperCase());
        } else {
            BaseCanvas.setColor(color);
        }
        BaseCanvas.drawString(BaseCanvas.graphics, label.toUpperCase(), x, y + (height >> 1), 33);
    }

    public static void drawItemGrid(int centerX, int y, int spacing) {
        /*
         * Draw the visible groups as a vertical list starting one group
         * above the cursor; the cursor group (second row) is highlighted.
         */
        firstGroup = cursorGroup - 1;
        // The window is pinned so the cursor group is always the second row, wrapping with the
        // group count: cursor 0 of 5 groups gives rows 4, 0, 1 and so on. This writes the shared
        // firstGroup.
        if (firstGroup < 0) {
            firstGroup += groupCount;
        }
        for (int j = 0; j < visibleGroups; j++) {
            int idx = (firstGroup + j + groupCount) % groupCount;
            if (idx >= 0) {
                GameController.effectSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, y, 0);
                // The cursor row (j == 1) uses a separate fill colour. Every row also paints
                // effect frame 0 at x 120, whatever centerX is.
                if (j == 1) {
                    GameUiHelper.drawOutlinedText(BaseCanvas.graphics,
                        GameUiHelper.getText(gridCells[idx][0]),
                        -77560, -13039608,
                        centerX, y, 3);
                } else {
                    GameUiHelper.drawOutlinedText(BaseCanvas.graphics,
                        GameUiHelper.getText(gridCells[idx][0]),
                        -888827, -13039608,
                        centerX, y, 3);
                }
            }
            y += spacing;
        }
    }

    public static void drawEntryList(int centerY, int x, int spacing,
                         int[][] entries, int index, int color) {
        /*
         * Draw a vertical list of entry labels at *x*, centred around
         * *centerY*.  The entry at *index* is drawn in white;
         * disabled entries (high bit) are greyed out.
         */
        int rowY = centerY - (entries.length - 1) * (spacing >> 1);
        // widgetSprite frame 0 is painted once before the rows, at 7,-17.
        GameState3.widgetSprite.paintFrame(BaseCanvas.graphics, 0, 7, 0, -17, 0);
        for (int j = 0; j < entries.length; j++) {
            String label;
            if (entries != null) {
                label      = GameUiHelper.getText(entries[j][0] & 0xfffffff);
            } else {
                label =
                    GameUiHelper.getText(defaultLabelId) + " " +
                    (j + 1);
            }
            // The sign bit greys an entry. Otherwise the entry at index is white and the rest use
            // the given colour, all centred like drawGridRow.
            if ((entries[j][0] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                BaseCanvas.setColor(-8947849);
            } else if (j == index) {
                BaseCanvas.setColor(-1);
                Font.getDefaultFont().stringWidth(label.toUpperCase());
            } else {
                BaseCanvas.setColor(color);
            }
            BaseCanvas.drawString(BaseCanvas.graphics,
                        label.toUpperCase(), x,
                        rowY + (spacing >> 1),
                        33);
            rowY += spacing;
        }
    }
}
