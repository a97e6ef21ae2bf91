import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Static holder for the skill list, buffs and timed effects, the bag, attribute and inspect
 * panels, the tiered production lists (900 series), the timers and the scroll bars. It runs the
 * screens of states 20, 21, 26, 27, 42, 43, 44, 45, 55 and 68 in GameState3.dispatchMessage; each
 * takes message 0 enter, 1 update, 2 paint and 3 leave like the other screens.
 *
 * The packet handlers fill the data: 306 and the player record the skill rows, 302/303 the buffs,
 * 501/503 the equipment table, 1101 the attribute rows, 1102 an inspected unit, 901/902 the info
 * panel, 903 the record list, 909/1901 the tier lists, 906/907 the tier detail, 911 the rank rows
 * and 1402/1401 the message rows of state 68.
 */
public final class GameScreenController {

    // ── Character creation (GameController.runCharCreation) ────────────────────
    /** Column of the creation grid being chosen: 0 sub type, 1 career, 2 face. */
    public static int creationStep;
    /** Career column picked on the creation grid (0..3). */
    public static int careerIndex;
    /** Face of the new character: the career's base face plus 0 or 1. */
    public static int appearance;

    // ── Shared cursors ──────────────────────────────────────────────────────
    /** Tab shown by the three-tab panel of state 53 (GameMenus.handleTabPanel). */
    public static int screenIndex;
    /** Cursor row of the two-row forms (EditForm choice rows, phone binding) and detail views. */
    public static int messagePos;
    /** Resend timer of request 111 while the server connect wait is up (ms). */
    public static int pollTimer;
    /** Time spent waiting for the connection to come back under text 198 (ms). */
    public static int connectWaitTime;

    // ── Skills, shortcut slots and stance tabs ─────────────────────────────
    /** Skill rows of [pack /15] record 9: {id, side, column 2.., ...}; read by skillColumn. */
    public static short[][] skillTable;
    /** Buff rows of [pack /15] record 10 per side (4 = no owner or a monster): {id, effect sprite id, ...}. */
    public static short[][][] buffTable;
    /**
     * The player's skills, int[] rows from 306 and the player record: [0] id, [1] name and [2]
     * description (string table 1), [7] level.
     */
    public static MessageQueue skillList;
    /** Rows the server placed in the slots of the current stance tab (loadTaskRow). */
    public static MessageQueue shortcutList;
    /** Hotkey slot (bar * slots + slot) whose skill the player uses next, -1 for none (MapScreen). */
    public static int pendingKey = -1;
    /** Slots of the two stance tabs: {1} a free slot, {0, row...} a slot holding a server row. */
    public static int[][][] tabLayouts;
    /** Stance tab in use (0 or 1); request 304 asks for Tables.SHAPES[findPlayerSlot()][1 + tabIndex]. */
    public static int tabIndex;
    /** Stance code of the player (player record, 304 reply); also sent with 103 at creation. */
    public static int stanceCode;
    /** Set while a stance change is pending; request 304 clears it. */
    public static boolean stancePending;
    /** Counter shown on the top bar (304, 3042). */
    public static int currentCount;
    /** Maximum of the top bar counter; the bar is hidden while it is 0. */
    public static int maxCount;
    /** Number of rows that came with the last 304 reply. */
    public static int tabRowCount;
    /** Unread message count from the player record; hasNewMail tests it. */
    public static int unreadMail;

    // ── Timed effect in the world (gathering, recall) ──────────────────────
    /** True while a timed effect started by startEffect runs; moving or being hit cancels it. */
    public static boolean effectActive;
    private static int effectType;
    private static int effectTime;
    private static int effectLength;
    /** Length of a timed effect whose start gives none (ms). */
    private static final int EFFECT_LENGTH = 3000;

    /** Buff visuals spawned by applyEffect: Object[]{CombatUnit, int[] timer record}. */
    private static final MessageQueue appliedBuffs = new MessageQueue();

    // ── Keep-alive and countdown ────────────────────────────────────────────
    /** Interval of the keep-alive request 1 (ms), from reply 106; 0 sends none. */
    public static int keepAliveInterval;
    /** Time the last keep-alive was sent (BaseCanvas.currentTime). */
    public static int lastTickTime;
    /**
     * Milliseconds carried toward the next whole second of the countdown.
     */
    private static int secondTimer;

    // ── World state written by the loaders ──────────────────────────────────
    /** Set to 1 once the map has been entered (GameController loader). */
    public static int gameMode;
    /** Target cycling position, -1 when none. */
    public static int targetIndex = -1;
    /** Actor layer whose units request 500 lists (units are linked into layer 1). */
    public static int unitLayer = 1;
    /** Byte of the last 3705 notice. */
    public static int statusIndex;
    /** URL of reply 300, or the prompt text of 3042. */
    public static String linkText;
    /** Tier picked in the prompt 308 answered in the world; sent with 514. */
    public static int selectedTier;
    /** Row waiting for prompt 308, -1 for none. */
    public static int pendingIndex = -1;
    /** Set when prompt 308 was confirmed. */
    public static boolean screenChanged;
    /** Detail rows of reply 312 (GameState3.recordLayouts[20], string table 4). */
    public static int[][] rowData;

    // ── Attribute and inspect panels (26, 27) ───────────────────────────────
    /** Unit shown by the attribute and inspect panels. */
    public static CombatUnit activeUnit;
    /** Rank (career) byte of an inspected unit (1102). */
    public static int rankIndex;
    /** The player's worn equipment (503 op 3; GUI list 3). */
    public static SparseArray itemTable;
    /** Equipment shown by the inspect panel: itemTable for the player, the 1102 records otherwise. */
    public static SparseArray itemList;
    /** Menu source that opened the inspect panel (GameMenus item 53). */
    public static int lastCommand;
    /** Attribute rows of 1101 as pairs {kind, value}: kind 1 a string-table-4 handle, 0 a number. */
    public static int[] attributePairs = new int[2 * 32];
    /** Modes of the attribute panel; the top one is modeStack[modeIndex]. */
    public static int[] modeStack = new int[4];
    public static int modeIndex;
    /** Rows of the last 1101 reply, null until they arrive. */
    public static int[] pendingResult;
    /** Attribute panel mode while it waits for the 1101 rows (GuiController closes the wait then). */
    private static final int MODE_ROWS = 65;
    /** Attribute panel mode showing the rows. */
    private static final int MODE_LIST = 646;
    private static int attributeRows;

    // ── Info panel (42) ────────────────────────────────────────────────────
    public static int infoType;
    public static int infoStage;
    public static String infoTitle;
    public static String infoBody;
    public static String infoFooter;

    // ── Tier lists and detail (43, 44, 45) ──────────────────────────────────
    /** Tier of the list opened by the main menu; a 906 reply opens the detail only for it. */
    public static int tier;
    /** Tier of the 909 lists (GameMenus item 638). */
    public static int normalTier = 0;
    /** Tier of the 1901 list (GameMenus item 488). */
    public static int specialTier = 1;
    /** The record groups of 909 (queues 0 and 1) or of 1901 (one queue). */
    public static Vector[] tierQueues;
    /** True when tierQueues came from 1901. */
    public static boolean isSpecialTier;
    /** Group count of the last 909 reply. */
    public static int tierGroupCount;
    public static int slot1Index;
    public static int detailId;
    /** Tier of the 906 detail. */
    public static int detailTier;
    public static int slot4Index;
    public static int colorIndex;
    public static int baseOffset;
    /** Amount rows of the detail: {id, byte, byte, amount left, amount per action}. */
    public static int[][] tierRows;
    /** Option rows of the detail (recordLayouts[37], string table 4); [3] uses left. */
    public static int[][] tierProgress;
    /** Item records of the detail. */
    public static SparseArray tierData;
    /** Option row the last action was sent for, -1 for none. */
    public static int selectedTierRow = -1;
    /** Goal count of the last 907 result. */
    public static int pendingGoal;
    public static int resultGrade;
    public static int resultCount;
    /** Text ids of the actions of 907 event types 0 and 1 (types 2 and 3 use 612 and 613). */
    public static int[] choiceIds = {610, 611};
    /** Set by a successful 907; the tier list asks for fresh groups when it is shown again. */
    public static boolean pendingRefresh;
    private static String detailTitle;
    private static int listTab;

    // ── Rank rows (55) and message rows (68) ────────────────────────────────
    /** Rows of reply 911 (recordLayouts[36], string table 4); GameMenus.rankRowCount is their count. */
    public static int[][] rankRows;
    /** Rows of reply 1402 (recordLayouts[4], string table 4). */
    public static int[][] messageRows;
    /** Row last opened with 1401, -1 for none. */
    public static int openedRow = -1;
    /** Text of the 1401 reply. */
    public static String pendingText;

    // ── Screen cursor ───────────────────────────────────────────────────────
    private static int cursor;
    /**
     * First row shown of the open list.
     */
    private static int scroll;
    /** State the open screen returns to. */
    private static int backState = 12;

    /** Digits of the world hotkeys, one per slot of a bar (MapScreen.handleCommand). */
    private static final int[] HOTKEY_DIGITS = {1, 3, 7, 9};
    private static final int TEXT = -1197471;
    private static final int SELECTED = -1;
    private static final int GREY = -8947849;
    private static final int LIST_Y = 44;
    private static final int ROW_H = 21;
    /**
     * ROWS rows of ROW_H px from LIST_Y end at y 275, inside the panel box that drawPanel fills
     * from y 18 to 302.
     */
    private static final int ROWS = 11;

    // ═════════════════════════════════════════════════════════════════════
    // Screens
    // ═════════════════════════════════════════════════════════════════════

    /**
     * State 20, the bag (main and role menu item 34): the grid of GameState.inventory. The grid
     * keys go to GameState.moveGridCursor as in the GUI item grid; back returns to the menu.
     */
    public static void runBag(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            scroll = 0;
            GuiController.setHints(10, 9, false);
            GameState3.reloadNeeded = true;
        }
        if (msg == 1) {
            GameState3.updateWorld();
            // Keys are read only while a dialog is shown or the screen is not done. Otherwise the
            // done flag is cleared and this frame's keys stay unread. Every screen of this class
            // follows the same pattern.
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                SparseArray bag = GameState.inventory;
                if (bag != null && GameState.moveGridCursor(bag, key)) {
                    // The grid cursor counts cells, and the list cursor is its row: cell 19 of an
                    // 8-column grid is row 2.
                    cursor = bag.cursor / columnsOf(bag);
                    // The row count rounds up: 20 cells in 8 columns make 3 rows, of which 8 can
                    // be visible.
                    keepVisible((bag.capacity + columnsOf(bag) - 1) / columnsOf(bag), 8);
                    GameState3.reloadNeeded = true;
                } else if (key == 19) {
                    GameState3.queueState(backState);
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(34));
            SparseArray bag = GameState.inventory;
            if (bag == null || bag.capacity == 0) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, GameController.emptyText, GREY, 120, 160, 3);
                return;
            }
            int columns = columnsOf(bag);
            drawItemCells(bag, 20, LIST_Y, columns, 8, scroll, bag.cursor, true);
            drawScrollBar(42, false, 229, LIST_Y, 200, bag.cursor / columns, (bag.capacity + columns - 1) / columns);
            // No tooltip is drawn while the cursor is outside the cells. The cell reaches its item
            // through cellSlots, and the tooltip moves up with the scroll.
            if (bag.cursor >= 0 && bag.cursor < bag.capacity) {
                GameState.drawTooltip(bag, bag.cellSlots[bag.cursor], 20 + bag.cursor % columns * 25,
                        LIST_Y + (bag.cursor / columns - scroll) * 25, 240, 320);
            }
        }
    }

    /**
     * State 21, the skill list (main and role menu item 35): the rows of skillList with level,
     * description and the hotkey slot holding them. The hotkeys 1, 3, 7 and 9 put the skill on that
     * slot of the bar shown in the world, fire on its first free slot; back returns to the menu.
     */
    public static void runSkillList(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            cursor = 0;
            scroll = 0;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                int count = skillList == null ? 0 : skillList.size;
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (stepCursor(key, count)) {
                    keepVisible(count, ROWS - 3);
                } else if (count > 0 && (isFire(key) || key == 18)) {
                    int slot = freeSlotOfShownBar();
                    if (slot >= 0) {
                        assignSlot(((int[]) skillList.get(cursor))[0], slot);
                    }
                    GameState3.reloadNeeded = true;
                } else if (count > 0 && hotkeyIndex(key) >= 0) {
                    // hotkeySettings[1] is the bar shown in the world. For example, bar 1 with 4
                    // slots and digit 7 (index 2) gives slot 6.
                    assignSlot(((int[]) skillList.get(cursor))[0], MapScreen.hotkeySettings[1] * slotsPerBar() + hotkeyIndex(key));
                    GameState3.reloadNeeded = true;
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(35));
            int count = skillList == null ? 0 : skillList.size;
            int row = 0;
            for (ListNode node = skillList == null ? null : skillList.head; node != null; node = node.next, ++row) {
                // Only ROWS - 3 = 8 rows are shown; the space of the last three holds the chosen
                // skill's description.
                if (row < scroll || row >= scroll + ROWS - 3) {
                    continue;
                }
                int[] skill = (int[]) node.value;
                StringBuffer text = new StringBuffer(skillName(skill));
                if (skill.length > 7) {
                    text.append(' ').append(skill[7]).append(GameUiHelper.getText(501));
                }
                int slot = shortcutSlotOf(skill[0]);
                if (slot >= 0) {
                    // The slot is shown as [bar + 1 - digit], so slot 6 with 4 slots per bar reads
                    // "[2-7]".
                    text.append(" [").append(slot / slotsPerBar() + 1).append('-').append(HOTKEY_DIGITS[slot % slotsPerBar()]).append(']');
                }
                int y = LIST_Y + (row - scroll) * ROW_H;
                if (row == cursor) {
                    MapScreen.drawFrame(12, y - 2, 213, 16);
                }
                GameUiHelper.drawColoredText(BaseCanvas.graphics, text.toString(), row == cursor ? SELECTED : TEXT, 16, y, 20);
            }
            drawScrollBar(42, false, 229, LIST_Y, (ROWS - 3) * ROW_H, cursor, count);
            if (count > 0) {
                int[] skill = (int[]) skillList.get(cursor);
                if (skill.length > 2) {
                    Vector lines = BaseCanvas.newTextVector(0, 0);
                    // skill[2] is a handle into string table 1. Rows of two values or fewer have
                    // no description.
                    BaseCanvas.wrapText(lines, BaseCanvas.getStringTable(1).get(skill[2]), 200, 18);
                    BaseCanvas.setColor(TEXT);
                    BaseCanvas.drawLines(lines, 18, LIST_Y + (ROWS - 3) * ROW_H + 4);
                }
            }
        }
    }

    /**
     * State 26, the attributes of activeUnit (role menu item 646). Entering asks for the rows with
     * 1101 and waits under text 165; the wait closes when the rows arrive. Back returns to the menu.
     */
    public static void runAttributes(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            // With no unit chosen, the panel shows the player.
            if (activeUnit == null) {
                activeUnit = GameState3.player;
            }
            cursor = 0;
            scroll = 0;
            GuiController.setHints(10, -1, false);
            requestAttributes();
        }
        if (msg == 3) {
            // Leaving frees the rows' texts from string table 4.
            releaseAttributes();
        }
        if (msg == 1) {
            GameState3.updateWorld();
            // The switch to list mode happens here, on the first update after setAttributeRows
            // stored the rows, not in the packet handler.
            if (modeStack[modeIndex] == MODE_ROWS && pendingResult != null) {
                modeStack[modeIndex] = MODE_LIST;
                GameState3.reloadNeeded = true;
            }
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (stepCursor(key, attributeRows)) {
                    keepVisible(attributeRows, ROWS - 1);
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(646));
            if (activeUnit != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, activeUnit.name, SELECTED, 120, LIST_Y, 17);
            }
            for (int row = scroll; row < attributeRows && row < scroll + ROWS - 1; ++row) {
                // Row 0 sits one row below the unit name, so ROWS - 1 rows fit.
                int y = LIST_Y + (row - scroll + 1) * ROW_H;
                if (row == cursor) {
                    MapScreen.drawFrame(12, y - 2, 213, 16);
                }
                GameUiHelper.drawColoredText(BaseCanvas.graphics, attributeText(row), row == cursor ? SELECTED : TEXT, 16, y, 20);
            }
            drawScrollBar(42, false, 229, LIST_Y, (ROWS - 1) * ROW_H, cursor, attributeRows);
        }
    }

    /**
     * State 27, a unit and its equipment: the player's own (role menu item 53, itemList =
     * itemTable) or the unit named by 1102 (null while the client has not loaded that unit; its items
     * are shown all the same). Arrows move over the slots, back returns to where the panel was
     * opened from.
     */
    public static void runInspect(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            // The player's panel always shows the current itemTable. For another unit, itemList
            // stays as the 1102 handler left it.
            if (activeUnit == GameState3.player && itemTable != null) {
                itemList = itemTable;
            }
            cursor = 0;
            GuiController.setHints(10, -1, false);
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                int slots = itemList == null ? 0 : itemList.capacity;
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (slots > 0) {
                    if (MapScreen.isLeft(key)) {
                        // The cells form a grid 5 wide. Left and right wrap over all slots; up and
                        // down move a whole row and stop at the edges, so with 12 slots, down from
                        // 9 stays on 9.
                        cursor = cursor > 0 ? cursor - 1 : slots - 1;
                    } else if (MapScreen.isRight(key)) {
                        cursor = cursor < slots - 1 ? cursor + 1 : 0;
                    } else if (MapScreen.isUp(key)) {
                        cursor = cursor >= 5 ? cursor - 5 : cursor;
                    } else if (MapScreen.isDown(key)) {
                        cursor = cursor + 5 < slots ? cursor + 5 : cursor;
                    }
                    GameState3.reloadNeeded = true;
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(activeUnit == GameState3.player ? GameUiHelper.getText(53) : (activeUnit == null ? "" : activeUnit.name));
            // Another unit's rank name shows only for rank bytes 0..3.
            if (activeUnit != GameState3.player && rankIndex >= 0 && rankIndex < 4) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getRankName(rankIndex), TEXT, 120, LIST_Y, 17);
            }
            drawActiveUnit(120, 150);
            if (itemList != null) {
                drawItemCells(itemList, 58, 180, 5, 3, 0, cursor, false);
                // Here the cursor is the slot itself, since drawItemCells is called unmapped.
                GameState.drawTooltip(itemList, cursor, 58 + cursor % 5 * 25, 180 + cursor / 5 * 25, 240, 320);
            }
        }
    }

    /**
     * State 42, the info panel of 901 (title, level text, rate text, stage). Fire asks the server
     * with 902, whose reply refreshes the same fields; back returns to the world.
     */
    public static void runInfoPanel(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (isFire(key) || key == 18) {
                    // The 902 body is the single byte infoType.
                    Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) infoType);
                    BaseCanvas.connection.sendPacket((short) 902);
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(infoTitle == null ? "" : infoTitle);
            int y = LIST_Y + ROW_H;
            if (infoBody != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, infoBody, TEXT, 120, y, 17);
            }
            if (infoFooter != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, infoFooter, TEXT, 120, y + ROW_H, 17);
            }
            GameUiHelper.drawColoredText(BaseCanvas.graphics, String.valueOf(infoStage), TEXT, 120, y + 2 * ROW_H, 17);
        }
    }

    /**
     * State 43, the records of 903 (ListGroup.groups): a title per record that opens to its rows
     * (recordLayouts[25]). Fire on a title opens or closes it, on a row sends 904 for it; back
     * returns to the world.
     */
    public static void runRecordList(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            cursor = 0;
            scroll = 0;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                // The flat row list is rebuilt from the open states every frame, so cursor indexes
                // the rows visible now.
                int[][] rows = treeRows(ListGroup.groups);
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (stepCursor(key, rows.length)) {
                    keepVisible(rows.length, ROWS);
                } else if ((isFire(key) || key == 18) && rows.length > 0) {
                    ListGroup record = (ListGroup) ListGroup.groups.elementAt(rows[cursor][0]);
                    if (rows[cursor][1] < 0) {
                        // A title toggles its record between closed (0) and open (1); any other
                        // status opens it.
                        record.status = record.status == 1 ? 0 : 1;
                    } else {
                        int[] entry = (int[]) record.messages.get(rows[cursor][1]);
                        // The 904 body is the record's index as a byte, then the entry's [0] as an
                        // int.
                        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) rows[cursor][0]);
                        Buffers.outSize = BaseCanvas.writeInt(Buffers.requestBuffer, offset, entry[0]);
                        BaseCanvas.connection.sendPacket((short) 904);
                    }
                    GameState3.reloadNeeded = true;
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel("");
            drawTree(ListGroup.groups, 25, 2);
        }
    }

    /**
     * State 44, the tier lists of 909 (two queues, left/right switch) or 1901. Fire on a group opens
     * or closes it; on a row it asks for the detail with 906 under wait text 37, and the reply opens
     * state 45. Back returns to the menu.
     */
    public static void runTierList(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            GuiController.setHints(10, 9, false);
            if (pendingRefresh) {
                // The flag is cleared before asking, so the list asks only once after each
                // successful 907.
                pendingRefresh = false;
                requestTierList();
            }
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                Vector records = tierQueue();
                int[][] rows = treeRows(records);
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (stepCursor(key, rows.length)) {
                    keepVisible(rows.length, ROWS - 1);
                } else if ((MapScreen.isLeft(key) || MapScreen.isRight(key)) && tierQueues != null && tierQueues.length > 1) {
                    // The two queues have different rows, so cursor and scroll start again.
                    listTab = listTab == 0 ? 1 : 0;
                    cursor = 0;
                    scroll = 0;
                    GameState3.reloadNeeded = true;
                } else if ((isFire(key) || key == 18) && rows.length > 0) {
                    ListGroup record = (ListGroup) records.elementAt(rows[cursor][0]);
                    if (rows[cursor][1] < 0) {
                        record.status = record.status == 1 ? 0 : 1;
                    } else {
                        requestDetail(record, (int[]) record.messages.get(rows[cursor][1]));
                    }
                    GameState3.reloadNeeded = true;
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(isSpecialTier ? 488 : 638));
            Vector records = tierQueue();
            if (tierQueues != null && tierQueues.length > 1) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, "< " + (listTab + 1) + "/" + tierQueues.length + " >", TEXT, 120, LIST_Y, 17);
            }
            if (records == null || records.size() == 0) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(628), GREY, 120, 160, 3);
                return;
            }
            // The tree starts one row lower so the queue label at LIST_Y stays clear. That leaves
            // (44 + 231 - 65) / 21 = 10 rows, the ROWS - 1 that update keeps visible. scrollTop is
            // then set back for the other screens.
            scrollTop = LIST_Y + ROW_H;
            drawTree(records, isSpecialTier ? 38 : 26, 2);
            scrollTop = LIST_Y;
        }
    }

    /**
     * State 45, the detail of a tier row (906): its items, the amounts and the option rows. Fire
     * sends action 0 and key 18 action 1 for the chosen option with 907; back returns to the list.
     */
    public static void runTierDetail(int msg) throws Exception {
        if (msg == 0) {
            // There is no rememberBack here: backState stays that of the tier list, and
            // rememberBack skips state 45, so the list never later returns here.
            cursor = 0;
            scroll = 0;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                int count = tierProgress == null ? 0 : tierProgress.length;
                if (key == 19) {
                    // A detail opened without tier lists goes back to where its list came from.
                    GameState3.queueState(tierQueues != null ? 44 : backState);
                } else if (stepCursor(key, count)) {
                    keepVisible(count, 4);
                } else if (isFire(key) || key == 18) {
                    // With no option rows the row byte is -1.
                    selectedTierRow = count > 0 ? cursor : -1;
                    // The 907 body is an action byte (1 for key 18, 0 for fire), detailId as an
                    // int, then the option row byte.
                    int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) (key == 18 ? 1 : 0));
                    offset = BaseCanvas.writeInt(Buffers.requestBuffer, offset, detailId);
                    Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) selectedTierRow);
                    BaseCanvas.connection.sendPacket((short) 907);
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(detailTitle == null ? "" : detailTitle);
            int y = LIST_Y;
            if (tierData != null && tierData.capacity > 0) {
                drawItemCells(tierData, 20, y, 8, 2, 0, -1, false);
                // The items take one 25 px row, or two when there are more than 8, plus a 4 px
                // gap. For example, 10 items give (10 + 7) / 8 = 2 rows, 54 px.
                y += ((tierData.capacity + 7) / 8 > 1 ? 2 : 1) * 25 + 4;
            }
            for (int i = 0; tierRows != null && i < tierRows.length && i < 4; ++i) {
                // Amount row i is named by item i of tierData.
                GameObject item = tierData != null && i < tierData.capacity ? tierData.items[i] : null;
                String name = item != null ? BaseCanvas.getStringTable(2).get(item.ints[1]) : "";
                // A row is drawn grey when less is left than one action uses.
                GameUiHelper.drawColoredText(BaseCanvas.graphics, name + " " + tierRows[i][3] + " (-" + tierRows[i][4] + ")",
                        tierRows[i][3] < tierRows[i][4] ? GREY : TEXT, 16, y, 20);
                y += ROW_H;
            }
            int count = tierProgress == null ? 0 : tierProgress.length;
            for (int row = scroll; row < count && row < scroll + 4; ++row) {
                int rowY = y + (row - scroll) * ROW_H;
                if (row == cursor) {
                    MapScreen.drawFrame(12, rowY - 2, 213, 16);
                }
                // An option whose uses left ([3]) are 0 or below is grey even under the cursor.
                int color = tierProgress[row].length > 3 && tierProgress[row][3] <= 0 ? GREY : (row == cursor ? SELECTED : TEXT);
                GameUiHelper.drawColoredText(BaseCanvas.graphics, formatRow(tierProgress[row], 37, 4), color, 16, rowY, 20);
            }
            // The scroll bar starts at the option rows, whose y depends on the item and amount
            // rows above them.
            drawScrollBar(42, false, 229, y, 4 * ROW_H, cursor, count);
        }
    }

    /**
     * State 55, the rank rows of 911 (role menu item 639). Up and down scroll; back returns to the
     * menu and frees the row texts.
     */
    public static void runRankRows(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            cursor = 0;
            scroll = 0;
            GuiController.setHints(10, -1, false);
        }
        if (msg == 3) {
            // The texts' handles are freed from string table 4 before the rows are dropped; once
            // rankRows is null they can no longer be reached.
            freeRows(rankRows, 36, 4);
            rankRows = null;
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                int count = rankRows == null ? 0 : rankRows.length;
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (stepCursor(key, count)) {
                    keepVisible(count, ROWS);
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(639));
            if (rankRows == null || rankRows.length == 0) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(629), GREY, 120, 160, 3);
                return;
            }
            drawRows(rankRows, 36, 4);
        }
    }

    /**
     * State 68, the message rows (role menu item 1299). Entering asks for the rows with 1402; fire
     * opens the chosen row with 1401, whose reply text is shown. Back returns to the menu.
     */
    public static void runMessageRows(int msg) throws Exception {
        if (msg == 0) {
            rememberBack();
            cursor = 0;
            scroll = 0;
            openedRow = -1;
            GuiController.setHints(10, 9, false);
            // 1402 is sent with an empty body.
            Buffers.outSize = 0;
            BaseCanvas.connection.sendPacket((short) 1402);
            GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
            GuiController.dialogShown = true;
        }
        if (msg == 3) {
            freeRows(messageRows, 4, 4);
            messageRows = null;
        }
        if (msg == 1) {
            GameState3.updateWorld();
            if (GuiController.dialogShown || !GuiController.screenDone) {
                int key = BaseCanvas.pollKey();
                int count = messageRows == null ? 0 : messageRows.length;
                if (key == 19) {
                    GameState3.queueState(backState);
                } else if (stepCursor(key, count)) {
                    keepVisible(count, ROWS);
                } else if ((isFire(key) || key == 18) && count > 0) {
                    // openedRow is set when asking, and the text shows once the reply has filled
                    // pendingText.
                    openedRow = cursor;
                    // The 1401 body is the row's [0] as an int.
                    Buffers.outSize = BaseCanvas.writeInt(Buffers.requestBuffer, 0, messageRows[cursor][0]);
                    BaseCanvas.connection.sendPacket((short) 1401);
                    GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
                    GuiController.dialogShown = true;
                }
            } else {
                GuiController.screenDone = false;
            }
            GuiController.advanceWhenReady();
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(1299));
            if (messageRows != null) {
                drawRows(messageRows, 4, 4);
            }
            // the text of the row opened with 1401 (the -1401 box closes as soon as it opens)
            if (openedRow >= 0 && pendingText != null) {
                Vector lines = BaseCanvas.newTextVector(0, 0);
                BaseCanvas.wrapText(lines, pendingText, 200, 18);
                BaseCanvas.setColor(TEXT);
                BaseCanvas.drawLines(lines, 18, LIST_Y + (ROWS - 3) * ROW_H + 4);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Skills, shortcut slots and stance tabs
    // ═════════════════════════════════════════════════════════════════════

    /** Column col of the skill row with this id and side, -1 when there is none. */
    public static int skillColumn(int side, int id, int col) {
        if (skillTable == null) {
            return -1;
        }
        for (int i = 0; i < skillTable.length; ++i) {
            short[] row = skillTable[i];
            // The first row matching both id and side wins; a row too short for col is skipped.
            if (row != null && row.length > col && row[0] == id && row[1] == side) {
                return row[col];
            }
        }
        return -1;
    }

    /** Adds a skill row, replacing the row with the same id. */
    public static void insertEntry(int[] row) {
        if (skillList == null) {
            skillList = new MessageQueue();
        }
        // Removing first keeps one row per id, and a replaced row moves to the end of the list.
        removeEntriesById(row[0]);
        skillList.addLast(row);
        GameState3.reloadNeeded = true;
    }

    /** The skill row with this id, or null. */
    public static int[] findEntryById(int id) {
        for (ListNode node = skillList == null ? null : skillList.head; node != null; node = node.next) {
            if (((int[]) node.value)[0] == id) {
                return (int[]) node.value;
            }
        }
        return null;
    }

    /** Removes every skill row with this id. */
    public static void removeEntriesById(int id) {
        ListNode node = skillList == null ? null : skillList.head;
        while (node != null) {
            // next is taken before remove, so unlinking the node does not cut the walk short.
            ListNode next = node.next;
            if (((int[]) node.value)[0] == id) {
                skillList.remove(node);
            }
            node = next;
        }
    }

    /**
     * Puts skill id on hotkey slot slotKey (bar * slots + slot, as pendingKey counts them) of
     * MapScreen.hotkeyBars and saves the bars.
     */
    public static void assignSlot(int id, int slotKey) throws UnsupportedEncodingException {
        int slots = slotsPerBar();
        // A slot outside every bar is ignored.
        if (slots <= 0 || slotKey < 0 || slotKey >= MapScreen.hotkeyBars.length * slots) {
            return;
        }
        int[] bar = MapScreen.hotkeyBars[slotKey / slots];
        // Each slot is a pair: [k * 2] holds the packed cell kind (0 for a skill, as
        // shortcutSlotOf tests) and [k * 2 + 1] the skill id. Slot 6 with 4 slots per bar writes
        // entries 4 and 5 of bar 1.
        bar[slotKey % slots * 2 + 0] = MapScreen.packCell(0, 0);
        bar[slotKey % slots * 2 + 1] = id;
        GameUiHelper.saveRms(1);
        MapScreen.refreshSlots();
    }

    /**
     * Rebuilds the stance tabs once the player exists: every slot free, one per shortcut slot,
     * and tabIndex taken from the player's stance code.
     */
    public static void rebuildSlots() {
        // All bars are taken to have bar 0's length, as in slotsPerBar.
        int slots = MapScreen.hotkeyBars == null ? 0 : MapScreen.hotkeyBars[0].length / 2;
        tabLayouts = new int[2][slots][];
        for (int t = 0; t < 2; ++t) {
            for (int k = 0; k < slots; ++k) {
                tabLayouts[t][k] = new int[]{1};
            }
        }
        shortcutList = new MessageQueue();
        int base = Tables.SHAPES[findPlayerSlot()][1];
        // Only a stance exactly one above the career's base picks tab 1. Base 20 with stance 21
        // gives tab 1; anything else gives tab 0.
        tabIndex = stanceCode - base == 1 ? 1 : 0;
    }

    /** Puts a server row (304) into slot slot of the current stance tab. */
    public static void loadTaskRow(int[] row, int slot) {
        // The cell is the row with a leading 0, which marks a slot holding a server row. slot must
        // be below the slot count set by rebuildSlots.
        int[] cell = new int[row.length + 1];
        System.arraycopy(row, 0, cell, 1, row.length);
        tabLayouts[tabIndex][slot] = cell;
        if (shortcutList == null) {
            shortcutList = new MessageQueue();
        }
        shortcutList.addLast(row);
    }

    /** Row of Tables.SHAPES for the player's career (side); 0 when it is not listed. */
    public static int findPlayerSlot() {
        for (int i = 0; i < Tables.SHAPES.length; ++i) {
            // The result is also 0 when there is no player, so callers always get a valid row of
            // Tables.SHAPES.
            if (GameState3.player != null && Tables.SHAPES[i][0] == GameState3.player.side) {
                return i;
            }
        }
        return 0;
    }

    /** Counts down the hotkey cooldowns (MapScreen.cellTimers, ms). */
    public static void tickCooldowns() {
        int[][] timers = MapScreen.cellTimers;
        for (int bar = 0; timers != null && bar < timers.length; ++bar) {
            for (int i = 0; i < timers[bar].length; ++i) {
                if (timers[bar][i] > 0) {
                    timers[bar][i] -= BaseCanvas.frameDelta;
                    // A frame longer than the remaining time clamps at 0 rather than going
                    // negative.
                    if (timers[bar][i] < 0) {
                        timers[bar][i] = 0;
                    }
                }
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Buffs and the timed effect
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Shows the buff of a timer record on unit (302, 303, 203): the sprite row that buffTable names
     * for the buff id is spawned on the unit, or, without a unit, at the record's position [7], [8].
     */
    public static void applyEffect(CombatUnit unit, int[] record) {
        int index = buffSpriteRow(unit, record[0]);
        if (index < 0) {
            return;
        }
        // Without a unit the effect is placed at the record's position and not tracked, so
        // tickBuffTimers never removes it.
        if (unit == null) {
            GameState3.spawnActorEffects(index, null, record);
            return;
        }
        GameState3.spawnActorEffects(index, unit, null);
        // The record is kept so tickBuffTimers can watch its time.
        appliedBuffs.addLast(new Object[]{unit, record});
    }

    /** Removes the visuals of the buff of record from unit (302 sub mode 1). */
    public static void removeEffect(CombatUnit unit, int[] record) {
        removeVisuals(unit, record[0]);
        ListNode node = appliedBuffs.head;
        while (node != null) {
            ListNode next = node.next;
            Object[] applied = (Object[]) node.value;
            // This matches the same unit object and buff id, and every such entry is removed.
            if (applied[0] == unit && ((int[]) applied[1])[0] == record[0]) {
                appliedBuffs.remove(node);
            }
            node = next;
        }
    }

    /** Replaces buff ruleId of unit by the new record (302 sub mode 2); applyEffect then shows it. */
    public static void restoreBuffState(CombatUnit unit, int ruleId, int[] record) {
        unit.buffTimers.removeById(ruleId);
        // removeEffect reads only [0], so a one-value record carrying the old id is enough.
        removeEffect(unit, new int[]{ruleId});
        unit.buffTimers.insert(record);
    }

    /** Removes the visuals of buffs whose timer ran out ([6]) or whose unit left. */
    public static void tickBuffTimers() {
        ListNode node = appliedBuffs.head;
        while (node != null) {
            ListNode next = node.next;
            Object[] applied = (Object[]) node.value;
            CombatUnit unit = (CombatUnit) applied[0];
            int[] record = (int[]) applied[1];
            // A record of 6 or fewer values counts as run out.
            if (record.length <= 6 || record[6] <= 0 || (unit.status & 0x4000000) != 0) {
                removeVisuals(unit, record[0]);
                appliedBuffs.remove(node);
            }
            node = next;
        }
    }

    /**
     * Starts a timed effect of the player: type 0 interacts with the target when it ends (602),
     * type 2 sends 109. length is in ms, -1 for the default.
     */
    public static void startEffect(int type, int length) {
        effectType = type;
        effectTime = 0;
        // Any length of 0 or below takes the default, not only -1.
        effectLength = length > 0 ? length : EFFECT_LENGTH;
        effectActive = true;
    }

    /** Advances the timed effect and sends its request once it is full. */
    public static void updateEffect() {
        effectTime += BaseCanvas.frameDelta;
        if (effectTime < effectLength) {
            return;
        }
        // The flag is cleared before sending, so the request goes once. Types other than 0 and 2
        // end with no request, and type 0 sends none without a target.
        effectActive = false;
        if (effectType == 0) {
            if (GameState3.player.target != null) {
                Buffers.outSize = Actor.encodeString(GameState3.player.target.label);
                Actor.sendMessage((short) 602);
            }
        } else if (effectType == 2) {
            BaseCanvas.connection.sendPacket((short) 109);
        }
    }

    /** Progress bar of the timed effect, above the bottom of the screen. */
    public static void drawEffect() {
        int x = (GameState3.screenWidth - 100) >> 1;
        int y = GameState3.screenHeight - 60;
        GameState3.fillRect(x - 1, y - 1, 102, 8, -16777216);
        // The fill is effectTime out of effectLength on a 100 px bar, so 1500 of 3000 ms gives 50
        // px.
        GameState3.fillRect(x, y, effectLength > 0 ? effectTime * 100 / effectLength : 0, 6, -16193296);
    }

    /** Drops the timed effect without sending anything. */
    public static void cancelEffect() {
        effectActive = false;
    }

    /** Cancels what the player was about to do: the timed effect and the pending skill. */
    public static void cancelPending() {
        effectActive = false;
        pendingKey = -1;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Timers
    // ═════════════════════════════════════════════════════════════════════

    /** Sends the keep-alive request 1 every keepAliveInterval ms. */
    public static void tickKeepAlive() {
        if (keepAliveInterval <= 0 || BaseCanvas.connection == null || !Buffers.connected) {
            return;
        }
        // lastTickTime starts at 0, so the first keep-alive goes out as soon as the clock passes
        // the interval.
        if (BaseCanvas.currentTime() - lastTickTime >= keepAliveInterval) {
            lastTickTime = BaseCanvas.currentTime();
            Buffers.outSize = 0;
            BaseCanvas.connection.sendPacket((short) 1);
        }
    }

    /** The timers that run outside the world too (role select, creation). */
    public static void updateEffects() {
        tickKeepAlive();
    }

    /** Counts the frozen-world countdown (GameState.serverTime, seconds) down while GameState.mode is 0. */
    public static void tickCountdown() {
        if (GameState.mode != 0 || GameState.serverTime <= 0) {
            // The carry is dropped while not counting, so a new countdown starts on a fresh
            // second.
            secondTimer = 0;
            return;
        }
        secondTimer += BaseCanvas.frameDelta;
        // This is a loop rather than an if, so one long frame counts several seconds: 2300 ms
        // takes two off and keeps 300.
        while (secondTimer >= 1000 && GameState.serverTime > 0) {
            secondTimer -= 1000;
            --GameState.serverTime;
        }
    }

    /** While the world is frozen (GameState.mode 0) nothing may be pending. */
    public static void resetTimers() {
        cancelPending();
    }

    /** The frozen-world countdown, at the top of the screen. */
    public static void drawCountdown() {
        if (GameState.serverTime > 0) {
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.formatTime(GameState.serverTime, 0), -1, -16777216,
                    GameState3.screenWidth >> 1, 40, 17);
        }
    }

    /** The counter currentCount/maxCount as a bar at the top of the world screen. */
    public static void drawTopBar() {
        if (maxCount <= 0) {
            return;
        }
        int x = (GameState3.screenWidth - 80) >> 1;
        GameState3.fillRect(x - 1, 1, 82, 8, -16777216);
        // The fill is capped at maxCount: 30 of 120 fills 20 px, and 150 of 120 fills all 80.
        GameState3.fillRect(x, 2, GameUiHelper.minInt(currentCount, maxCount) * 80 / maxCount, 6, -65536);
        GameUiHelper.drawOutlinedText(BaseCanvas.graphics, currentCount + "/" + maxCount, -1, -16777216,
                GameState3.screenWidth >> 1, 10, 17);
    }

    // ═════════════════════════════════════════════════════════════════════
    // Data entry points of the packet handlers
    // ═════════════════════════════════════════════════════════════════════

    /** Rows of 1101 are in: counts them and hands them to the attribute panel. */
    public static void setAttributeRows(int[] rows) {
        attributeRows = 0;
        // Pairs are counted until the first pair starting with 0, at most rows.length / 2, so {1,
        // h, 2, 5, 0, 0} gives 2.
        while (attributeRows < rows.length / 2 && rows[attributeRows * 2] != 0) {
            ++attributeRows;
        }
        // A non-null pendingResult lets runAttributes leave its wait mode.
        pendingResult = rows;
        GameState3.reloadNeeded = true;
    }

    /** Rows of 312 are in: the screen showing them is painted again. */
    public static void refreshDetails() {
        GameState3.reloadNeeded = true;
    }

    /** Starts the group list of 909/1901 closed, at the first row of the first queue. */
    public static void resetTierList() {
        cursor = 0;
        scroll = 0;
        listTab = 0;
        // Every group starts closed.
        for (int q = 0; tierQueues != null && q < tierQueues.length; ++q) {
            for (int i = 0; i < tierQueues[q].size(); ++i) {
                ((ListGroup) tierQueues[q].elementAt(i)).status = 0;
            }
        }
    }

    /** Choice dialog of 513 mode 2: title text first, choice second preselected, body the notice. */
    public static void openChoiceMenu(int first, int second) {
        GuiController.showPrompt(first, second, GameController.configValue, true);
        GuiController.dialogShown = true;
    }

    /** True when the player record reported unread messages. */
    public static boolean hasNewMail() {
        return unreadMail > 0;
    }

    /** Forgets everything of the session (log out). */
    public static void reset() {
        skillList = null;
        shortcutList = null;
        tabLayouts = null;
        // appliedBuffs is final, so it is cleared rather than replaced.
        appliedBuffs.clear();
        effectActive = false;
        pendingKey = -1;
        activeUnit = null;
        itemTable = null;
        itemList = null;
        pendingResult = null;
        attributeRows = 0;
        modeIndex = 0;
        tierQueues = null;
        tierRows = null;
        tierProgress = null;
        tierData = null;
        selectedTierRow = -1;
        pendingRefresh = false;
        rankRows = null;
        messageRows = null;
        openedRow = -1;
        rowData = null;
        infoTitle = null;
        infoBody = null;
        infoFooter = null;
        unreadMail = 0;
        currentCount = 0;
        maxCount = 0;
        stancePending = false;
        keepAliveInterval = 0;
        pollTimer = 0;
        connectWaitTime = 0;
        gameMode = 0;
        targetIndex = -1;
        pendingIndex = -1;
    }

    // ═════════════════════════════════════════════════════════════════════
    // Drawing helpers used by the other screens
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Scroll bar at x, y, length long (vertical unless horizontal): its thumb is frame frame of the
     * widget sprite, placed at pos of total.
     */
    public static void drawScrollBar(int frame, boolean horizontal, int x, int y, int length, int pos, int total) {
        if (total <= 0) {
            return;
        }
        Sprite sprite = GameState3.widgetSprite;
        int size = sprite == null ? 8 : (horizontal ? sprite.getWidth(frame) : sprite.getHeight(frame));
        // The thumb falls back to 8 px when the sprite gives no size, or one longer than the
        // track.
        if (size <= 0 || size > length) {
            size = 8;
        }
        if (pos < 0) {
            pos = 0;
        }
        // Example: length 200, thumb 8 and pos 5 of 11 put the thumb at 192 * 5 / 10 = 96. A total
        // of 1 divides by 1 so there is no division by 0.
        int at = (length - size) * pos / (total > 1 ? total - 1 : 1);
        // This keeps a pos at or past the total on the track.
        if (at > length - size) {
            at = length - size;
        }
        if (horizontal) {
            GameState3.fillRect(x, y - 1, length, 2, GREY);
        } else {
            GameState3.fillRect(x - 1, y, 2, length, GREY);
        }
        int tx = horizontal ? x + at : x;
        int ty = horizontal ? y : y + at;
        if (sprite == null) {
            // Without the widget sprite the thumb is a 4 px bar centred on the track line.
            GameState3.fillRect(horizontal ? tx : tx - 2, horizontal ? ty - 2 : ty, horizontal ? size : 4, horizontal ? 4 : size, TEXT);
        } else {
            sprite.paintFrameAt(BaseCanvas.graphics, frame, tx, ty, 0);
        }
    }

    /**
     * Scroll state of a GUI list for its scroll-bar entry (type 26) in window guiId: slot 4 takes
     * the range and slot 5 the position, counted from start.
     */
    public static void setScrollState(int guiId, int entry, int pos, int range, int start) {
        if (guiId < 0 || entry < 0) {
            return;
        }
        GuiController.setGuiValue(guiId, entry, 4, range);
        // The position is stored counted from start.
        GuiController.setGuiValue(guiId, entry, 5, pos - start);
    }

    /** GUI scroll-bar entry (type 26): x, y, length, range and position from its slots. */
    public static void drawGuiScrollBar(int frame, int x, int y, int length, int range, int pos) {
        drawScrollBar(frame, false, x, y, length, pos, range);
    }

    /** GUI unit entry (type 23): activeUnit drawn at x, y. */
    public static void drawActiveUnit(int x, int y) {
        if (activeUnit == null || activeUnit.sprite == null) {
            return;
        }
        // This moves the unit's sprite to the panel point and leaves it there.
        activeUnit.sprite.setPosition(x, y);
        activeUnit.act();
    }

    /** A row of text tabs on the skin sprite: frame selectedFrame for the selected tab, normalFrame for the others. */
    public static void drawChoiceRow(int selectedFrame, int normalFrame, int[] labels, int selected, int x, int y) {
        drawTabRow(GameController.iconSprite, selectedFrame, normalFrame, labels, selected, x, y);
    }

    /** A row of text tabs (text ids labels) from x, y, each on a frame of sprite. */
    public static void drawTabRow(Sprite sprite, int selectedFrame, int normalFrame, int[] labels, int selected, int x, int y) {
        int cellX = x + (sprite.getWidth(normalFrame) >> 1);
        int cellY = y + sprite.getHeight(normalFrame);
        for (int i = 0; i < labels.length; ++i) {
            int frame = i == selected ? selectedFrame : normalFrame;
            sprite.paintFrameAt(BaseCanvas.graphics, frame, cellX, cellY, 0);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(labels[i]), i == selected ? SELECTED : TEXT,
                    cellX, cellY - 3, 33);
            // Each tab advances by the width of the frame just drawn, so a selected frame of
            // another width shifts the tabs after it.
            cellX += sprite.getWidth(frame);
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    // Private helpers
    // ═════════════════════════════════════════════════════════════════════

    // the state that opened the screen; a screen reopened by its own packet and the tier detail
    // (45) keep the one they had
    private static void rememberBack() {
        int from = GameState3.prevState;
        // The current state (a screen reopened by its own packet), state 45 (back from the tier
        // detail) and states 0 and below are skipped.
        if (from != GameState3.currentState && from != 45 && from > 0) {
            backState = from;
        }
    }

    private static boolean isFire(int key) {
        // Keys 5 and 11 both count as fire.
        return key == 5 || key == 11;
    }

    // up and down move the cursor over count rows, wrapping at both ends
    private static boolean stepCursor(int key, int count) {
        if (count <= 0) {
            // With no rows the cursor goes to 0 and false is returned, so up and down fall through
            // to the screen's other key tests.
            cursor = 0;
            return false;
        }
        if (MapScreen.isUp(key)) {
            cursor = cursor > 0 ? cursor - 1 : count - 1;
        } else if (MapScreen.isDown(key)) {
            cursor = cursor < count - 1 ? cursor + 1 : 0;
        } else {
            return false;
        }
        GameState3.reloadNeeded = true;
        return true;
    }

    // keeps the cursor row among the visible rows
    private static void keepVisible(int count, int visible) {
        // A list that shrank pulls the cursor back onto its last row.
        if (cursor >= count) {
            cursor = count > 0 ? count - 1 : 0;
        }
        if (cursor < scroll) {
            scroll = cursor;
        }
        if (cursor >= scroll + visible) {
            // For example, 20 rows, 8 visible, and cursor 10 with scroll 0 give scroll 3.
            scroll = cursor - visible + 1;
        }
        if (scroll < 0) {
            scroll = 0;
        }
    }

    // world backdrop, a dark box and the title of a panel
    private static void drawPanel(String title) {
        GameState3.renderWorld();
        GameState3.fillTranslucent(4, 18, 232, 284, -1442840576);
        GameUiHelper.drawOutlinedText(BaseCanvas.graphics, title, -256, -65536, 120, 30, 3);
    }

    // the columns of a row: type 0 columns of the layout are handles into string table pool
    private static String formatRow(int[] row, int layout, int pool) {
        // Without a layout every column prints as a number.
        byte[] types = GameState3.recordLayouts != null && layout < GameState3.recordLayouts.length ? GameState3.recordLayouts[layout] : null;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < row.length; ++i) {
            if (i > 0) {
                text.append(' ');
            }
            if (types != null && i < types.length && types[i] == 0) {
                String s = BaseCanvas.getStringTable(pool).get(row[i]);
                text.append(s == null ? "" : s);
            } else {
                text.append(row[i]);
            }
        }
        return text.toString();
    }

    // frees the string handles of rows read with the layout
    private static void freeRows(int[][] rows, int layout, int pool) {
        // Without the layout the handles are not freed.
        if (rows == null || GameState3.recordLayouts == null || layout >= GameState3.recordLayouts.length) {
            return;
        }
        byte[] types = GameState3.recordLayouts[layout];
        for (int r = 0; r < rows.length; ++r) {
            for (int i = 0; rows[r] != null && i < rows[r].length && i < types.length; ++i) {
                if (types[i] == 0) {
                    BaseCanvas.getStringTable(pool).remove(rows[r][i]);
                }
            }
        }
    }

    // rows with the cursor and the scroll bar
    private static void drawRows(int[][] rows, int layout, int pool) {
        for (int row = scroll; row < rows.length && row < scroll + ROWS; ++row) {
            int y = LIST_Y + (row - scroll) * ROW_H;
            if (row == cursor) {
                MapScreen.drawFrame(12, y - 2, 213, 16);
            }
            GameUiHelper.drawColoredText(BaseCanvas.graphics, formatRow(rows[row], layout, pool), row == cursor ? SELECTED : TEXT, 16, y, 20);
        }
        drawScrollBar(42, false, 229, LIST_Y, ROWS * ROW_H, cursor, rows.length);
    }

    // top of the tree list on the open screen
    private static int scrollTop = LIST_Y;

    // visible rows of a record list: {record, entry} with entry -1 for the record's title; a record
    // with status 1 is open
    private static int[][] treeRows(Vector records) {
        int count = 0;
        for (int r = 0; records != null && r < records.size(); ++r) {
            ListGroup record = (ListGroup) records.elementAt(r);
            count += 1 + (record.status == 1 ? record.messages.size : 0);
        }
        // Rows are counted first so the array is sized exactly. For three records with the second
        // open holding 2 entries: {0,-1}, {1,-1}, {1,0}, {1,1}, {2,-1}.
        int[][] rows = new int[count][];
        int n = 0;
        for (int r = 0; records != null && r < records.size(); ++r) {
            ListGroup record = (ListGroup) records.elementAt(r);
            rows[n++] = new int[]{r, -1};
            for (int e = 0; record.status == 1 && e < record.messages.size; ++e) {
                rows[n++] = new int[]{r, e};
            }
        }
        return rows;
    }

    // a record list: "+" or "-" and the title, then the open record's rows
    private static void drawTree(Vector records, int layout, int pool) {
        int[][] rows = treeRows(records);
        int visible = (LIST_Y + ROWS * ROW_H - scrollTop) / ROW_H;
        // keepVisible also runs while painting, so the scroll follows when a packet changes the
        // rows.
        keepVisible(rows.length, visible);
        for (int i = scroll; i < rows.length && i < scroll + visible; ++i) {
            int y = scrollTop + (i - scroll) * ROW_H;
            ListGroup record = (ListGroup) records.elementAt(rows[i][0]);
            String text;
            int x;
            if (rows[i][1] < 0) {
                text = (record.status == 1 ? "-" : "+") + (record.title == null ? "" : record.title);
                x = 16;
            } else {
                text = formatRow((int[]) record.messages.get(rows[i][1]), layout, pool);
                x = 32;
            }
            if (i == cursor) {
                // Frames end at x 229 whatever the indent.
                MapScreen.drawFrame(x - 4, y - 2, 229 - x, 16);
            }
            GameUiHelper.drawColoredText(BaseCanvas.graphics, text, i == cursor ? SELECTED : TEXT, x, y, 20);
        }
        drawScrollBar(42, false, 229, scrollTop, visible * ROW_H, cursor, rows.length);
    }

    // the queue shown by the tier list
    private static Vector tierQueue() {
        if (tierQueues == null || tierQueues.length == 0) {
            return null;
        }
        if (listTab >= tierQueues.length) {
            // A new, shorter queue array sends the tab back to the first queue.
            listTab = 0;
        }
        return tierQueues[listTab];
    }

    // asks again for the groups of the tier list that is open
    private static void requestTierList() {
        Buffers.outSize = 0;
        BaseCanvas.connection.sendPacket((short) (isSpecialTier ? 1901 : 909));
    }

    // asks for the detail (906) of a row of the tier list
    private static void requestDetail(ListGroup record, int[] entry) {
        // The title is kept for state 45, which the reply opens.
        detailTitle = record.title;
        // The 906 body is the tier as a byte, then the entry's [0] as an int.
        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) tier);
        Buffers.outSize = BaseCanvas.writeInt(Buffers.requestBuffer, offset, entry[0]);
        BaseCanvas.connection.sendPacket((short) 906);
        GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
        GuiController.dialogShown = true;
    }

    // asks for the attribute rows of activeUnit (1101) and waits under text 165
    private static void requestAttributes() {
        // The old rows' texts are freed before asking again.
        releaseAttributes();
        modeIndex = 0;
        modeStack[modeIndex] = MODE_ROWS;
        if (activeUnit == null) {
            // Without a unit no request goes out, and the panel stays in wait mode with no rows.
            return;
        }
        Buffers.outSize = Actor.encodeString(activeUnit.name);
        BaseCanvas.connection.sendPacket((short) 1101);
        GuiController.showLoadingMessage(GameUiHelper.getText(165), 165);
        GuiController.dialogShown = true;
    }

    // frees the attribute rows' texts
    private static void releaseAttributes() {
        for (int i = 0; i < attributePairs.length / 2; ++i) {
            // Only kind 1 pairs hold a handle into string table 4; all pairs are zeroed
            // afterwards.
            if (attributePairs[i * 2] == 1) {
                BaseCanvas.getStringTable(4).remove(attributePairs[i * 2 + 1]);
            }
            attributePairs[i * 2] = 0;
            attributePairs[i * 2 + 1] = 0;
        }
        attributeRows = 0;
        pendingResult = null;
    }

    // text of attribute row i
    private static String attributeText(int i) {
        if (attributePairs[i * 2] == 1) {
            String s = BaseCanvas.getStringTable(4).get(attributePairs[i * 2 + 1]);
            return s == null ? "" : s;
        }
        return String.valueOf(attributePairs[i * 2 + 1]);
    }

    // the item of cell i: through list.flags (GameState.refreshTable order) or directly
    private static GameObject cellItem(SparseArray list, int i, boolean mapped) {
        if (i < 0 || i >= list.capacity) {
            return null;
        }
        // Mapped cells go through cellSlots, and a slot outside items gives an empty cell.
        int slot = mapped ? list.cellSlots[i] : i;
        return slot >= 0 && slot < list.items.length ? list.items[slot] : null;
    }

    // item cells of 25 px: columns wide, rows high from row first, cursor framed
    private static void drawItemCells(SparseArray list, int x, int y, int columns, int rows, int first, int cursorCell, boolean mapped) {
        for (int i = first * columns; i < list.capacity && i < (first + rows) * columns; ++i) {
            int cx = x + i % columns * 25;
            int cy = y + (i / columns - first) * 25;
            if (GameState3.widgetSprite != null) {
                GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 27, cx, cy, 0);
            } else {
                GameState3.drawRect(cx, cy, 24, 24, GREY);
            }
            GameObject item = cellItem(list, i, mapped);
            if (item != null) {
                GameState3.drawItemIcon(0, item.ints[2], cx + 3, cy + 3);
                // The count shows only for stacks of more than one.
                if (item.count > 1) {
                    GameUiHelper.drawOutlinedText(BaseCanvas.graphics, String.valueOf(item.count), -1, -16777216, cx + 23, cy + 24, 40);
                }
            }
            if (i == cursorCell) {
                if (GameState3.widgetSprite != null) {
                    GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 48, cx, cy, 0);
                } else {
                    GameState3.drawRect(cx, cy, 24, 24, SELECTED);
                }
            }
        }
    }

    // name of a skill row
    private static String skillName(int[] row) {
        String name = row.length > 1 ? BaseCanvas.getStringTable(1).get(row[1]) : null;
        // The name falls back to the skill id when the row has none.
        return name == null ? String.valueOf(row[0]) : name;
    }

    // hotkey slot (bar * slots + slot) holding skill id, -1 when none
    private static int shortcutSlotOf(int id) {
        int slots = slotsPerBar();
        for (int bar = 0; slots > 0 && bar < MapScreen.hotkeyBars.length; ++bar) {
            for (int k = 0; k < slots; ++k) {
                // Only cells whose unpacked kind is 0, the kind assignSlot writes, count as
                // skills.
                if (MapScreen.unpackCell(MapScreen.hotkeyBars[bar][k * 2], true) == 0 && MapScreen.hotkeyBars[bar][k * 2 + 1] == id) {
                    return bar * slots + k;
                }
            }
        }
        return -1;
    }

    // first empty hotkey slot of the bar shown in the world, -1 when it is full
    private static int freeSlotOfShownBar() {
        int slots = slotsPerBar();
        int bar = MapScreen.hotkeySettings[1];
        for (int k = 0; slots > 0 && k < slots; ++k) {
            // A slot is free when both its kind and its value are 0 or below.
            if (MapScreen.unpackCell(MapScreen.hotkeyBars[bar][k * 2], true) <= 0 && MapScreen.hotkeyBars[bar][k * 2 + 1] <= 0) {
                return bar * slots + k;
            }
        }
        return -1;
    }

    // slots of one hotkey bar (pairs of MapScreen.hotkeyBars)
    private static int slotsPerBar() {
        return MapScreen.hotkeyBars == null ? 0 : MapScreen.hotkeyBars[0].length / 2;
    }

    // slot of a hotkey (digits 1, 3, 7, 9 = logical 7, 9, 13, 15), -1 for other keys
    private static int hotkeyIndex(int key) {
        for (int i = 0; i < HOTKEY_DIGITS.length; ++i) {
            // Hotkey codes are the digit plus 6, so digit 7 arrives as 13 and is slot 2.
            if (key == HOTKEY_DIGITS[i] + 6) {
                return i;
            }
        }
        return -1;
    }

    // columns of an item grid (SparseArray.count), 8 when it has none
    private static int columnsOf(SparseArray list) {
        return list.columns > 0 ? list.columns : 8;
    }

    // row of GameState3.spriteTable showing buff id on unit, -1 when none
    private static int buffSpriteRow(CombatUnit unit, int id) {
        // Units of type 1 and effects without a unit use the buff rows of side 4.
        int side = unit == null || unit.type == 1 ? 4 : unit.side;
        if (buffTable == null || side < 0 || side >= buffTable.length || buffTable[side] == null) {
            return -1;
        }
        for (int i = 0; i < buffTable[side].length; ++i) {
            short[] row = buffTable[side][i];
            if (row != null && row.length > 1 && row[0] == id) {
                return GameState3.findSpriteIndex(row[1]);
            }
        }
        return -1;
    }

    // removes the effect actors spawnActorEffects labelled for buff id on unit
    private static void removeVisuals(CombatUnit unit, int id) {
        int index = buffSpriteRow(unit, id);
        if (unit == null || index < 0) {
            return;
        }
        // The sprite row holds groups of 9 values from [2], and the k-th group's actor is keyed
        // "buffeffect" + label + index + k. A row of length 20 gives groups 0 and 1.
        for (int step = 2; step < GameState3.spriteTable[index].length; step += 9) {
            Actor effect = GameUiHelper.getNpcByKey(new StringBuffer().append("buffeffect").append(unit.label).append(index)
                    .append("").append((step - 2) / 9).toString());
            if (effect != null) {
                effect.deactivate(true);
            }
        }
    }
}
