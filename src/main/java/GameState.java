import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * Static holder for the client's item and record lists (bag, secondary grid, storage, the fourth
 * grid), the stall and goods data, the NPC choice list, the server dialogs and the small text
 * popups, and the handlers of states 25, 28, 36, 46, 56, 57, 61, 64, 65, 66, 67, 70 and 72.
 * Every handler takes the usual message ids: 0 enter, 1 update, 2 paint, 3 leave, 4/5 show/hide.
 */
public final class GameState {

    // ---------------------------------------------------------------------------------------
    // Item grids. The GUI item-grid widget resolves list id 1 to inventory, 2 and 5 to
    // secondaryTable, 6 to storageTable and 7 to slotListC (packet 503 ops and 505 groups use the
    // same ids). A grid cell i shows items[flags[i]]; flags is rebuilt by refreshTable.
    // ---------------------------------------------------------------------------------------
    public static SparseArray inventory;
    /** Grid 2/5: the own stall shelf (2505/3505), the state 61 goods (op 2) and the 505 group 2/5. */
    public static SparseArray secondaryTable;
    public static SparseArray storageTable;
    public static SparseArray slotListC;
    /** Cleared on logout together with the item lists. */
    public static SparseArray friendList;
    public static SparseArray teamList;
    public static SparseArray guildList;
    public static SparseArray mailList;
    /** Cleared by item updates that change the bag. */
    public static boolean dirtyInventory;
    public static boolean slotsChanged;
    /** The item the grid painter is working on. */
    public static GameObject currentItem;
    /** While set, grid widgets ignore their keys and no focus frame is drawn. */
    public static boolean busy;
    /** True while an item is being dragged; hides the grid tooltip. */
    public static boolean dragging;
    /** The two bag cells picked in state 28, or -1. */
    public static int firstPick = -1;
    public static int secondPick = -1;
    /** Colour of each item grade (GameObject.ints[10]); used for names, badges and notices.
     * Placeholder palette: white, green, blue, purple, orange, red. */
    public static int[] nameTable = {-1, -13720310, -12748289, -6737204, -1197471, -65536};

    // ---------------------------------------------------------------------------------------
    // Own stall (state 56): slot 0 name, 5 advertisement, 4 third text (store 4 ids) from
    // 2503/2102; slots 1-3 the three price fields of the form of mode 13.
    // ---------------------------------------------------------------------------------------
    public static int[] slots = new int[6];
    /** Name and advertisement as they were before the form of mode 12 changed them. */
    public static int[] defaultSlotIds = new int[6];
    public static boolean stallOpen;
    public static boolean hasConfig;
    /** Sends 2103 when the form of mode 12 is confirmed. */
    public static boolean updatesEnabled = true;
    /** Stall log from 2109: 5 ints per entry (byte, int value, store-4 ids of 3 texts). */
    public static int[] stallLog;
    public static int mainIndex;
    public static int subIndex;
    public static int timeValue;
    public static String errorText;

    // ---------------------------------------------------------------------------------------
    // Another owner's goods (state 46, 1601) and the 160x results.
    // ---------------------------------------------------------------------------------------
    public static String ownerName;
    public static int rowCount;
    public static SparseArray records;
    public static String[] names;
    /** Goods descriptions (1601) or entry titles (311). */
    public static String[] titles;
    public static boolean flagReady;
    public static boolean dataReady;

    // ---------------------------------------------------------------------------------------
    // Goods data (5xx): derivative records, pick lists, raw payloads.
    // ---------------------------------------------------------------------------------------
    /** The goods mode: 1-4 from 4902 or the goods replies; 0 locks the world keys and shows the
     * timer. -1 until a mode is set. */
    public static int mode = -1;
    /**
     * Set by setPhase and reset to 0 by closeDialog.
     */
    private static int phase;
    public static int[] pendingRecord;
    public static int listLimit;
    public static int stageByte;
    public static int serverTime;
    public static boolean isOpen;
    public static int rate;
    public static byte[] payload;
    public static int payloadMode;
    public static boolean payloadReady;
    public static String textValue;
    public static int modeCode;
    public static String roleName;
    public static int[] choiceArgs;
    public static int[] pickIndices;
    public static int[] pickValues;
    public static int selectedPick = -1;
    public static SparseArray entryMap;

    // ---------------------------------------------------------------------------------------
    // NPC talk (600-603, state 36).
    // ---------------------------------------------------------------------------------------
    /** True while an NPC's choice list is open; the world then hands over to state 36. */
    public static boolean choiceListOpen;
    public static int listMode;
    public static int listIndex;
    /** Key of the NPC that is talked to. */
    public static String pendingName;
    public static Vector pendingNames;
    public static SparseArray choiceList;
    public static MessageQueue rowQueue = new MessageQueue();
    public static boolean rowsDirty;
    public static int selectedRow;
    public static boolean listActive;

    // ---------------------------------------------------------------------------------------
    // Server dialog (3800-3905, state 64) and session prompt (3906, state 65).
    // ---------------------------------------------------------------------------------------
    public static String title;
    public static int sendState;
    public static int sortMode;
    public static int timeout;
    public static int turnLimit;
    public static Vector mainList;
    public static Vector secondList;
    public static String[] menuLabels;
    public static byte[] menuKinds;
    public static byte[] rowKinds;
    public static String[] rowNames;
    public static int[] rowValues;
    public static int promptId;
    public static String promptText;
    public static long sessionId;
    public static boolean sessionReady;
    /** Lines of the open dialog, set by setDialogLines. */
    private static int dialogLines;
    private static int dialogScroll;

    // ---------------------------------------------------------------------------------------
    // Entry list (311, state 67).
    // ---------------------------------------------------------------------------------------
    public static byte[] kindList;
    public static short[] levelList;
    public static short[] costList;
    public static String[] subtitles;
    public static String[] hints;
    public static byte countByte;
    public static Vector waitQueue;
    public static Vector pendingQueue;

    // ---------------------------------------------------------------------------------------
    // Two-sided entries (3702-3704, state 70).
    // ---------------------------------------------------------------------------------------
    public static String[][] entryNames;
    public static String[][][] entryInfo;
    public static String[][][] descs;
    public static String[][][] details;
    public static int firstSideLines;
    public static int secondSideLines;
    /**
     * One vector per side, indexed by side 0 or 1.
     */
    private static Vector[] sideEntries = {new Vector(), new Vector()};
    private static Vector events = new Vector();

    // ---------------------------------------------------------------------------------------
    // Level list and ranking pages (4020/4021, state 72).
    // ---------------------------------------------------------------------------------------
    public static int pageCount;
    public static byte[] levelBytes;
    public static String[] levelNames;
    /**
     * Text id of the name of list entry i. Neither the code nor the 4020 reply (a level byte per
     * entry) names the levels, so each is -1 (no text) and a row shows its level: "10.".
     */
    public static int[] levelIds = new int[32];
    /** The text of the 4902 reply that opened state 61, its title. */
    public static String modeTitle;
    public static int stage;
    public static int statusLineKind;
    public static int choiceKind;
    public static int currentPage;
    public static int pageSize;
    public static int timerValue;
    public static String statusLine;
    public static int itemCount;
    public static String[] nameList;
    public static String[] descList;
    public static String[] valuedNameList;
    public static String[] valuedDescList;
    public static byte[] flagList;
    public static int[] idList;
    public static String[] labelList;
    public static byte[] byteList;
    public static int[] valueList;
    public static String[] nameLabels;
    public static String headerText;
    public static String footerText;

    // ---------------------------------------------------------------------------------------
    // Other packet data.
    // ---------------------------------------------------------------------------------------
    public static int[][] cellRows;
    public static int[][] itemRows;
    public static boolean needsRefresh;
    public static int selectMode;
    public static int[] entryData;
    public static int loadState;
    public static int[] pendingIds;
    public static int[] gradeCodes;
    public static int[] slotLimits;
    /** Grade slot of the GUI 50 panel (912/3920); sent back by sendChoice. */
    public static int selectedSlot;
    public static boolean hintsEnabled;
    public static int originX;
    public static int originY;
    public static int scrollX;
    public static int scrollY;
    /** The GUI 50 switch (3955/3956) and the second switch (3956). */
    public static boolean panelSwitch;
    public static boolean secondSwitch;
    public static int roleSub;
    public static boolean introShown;
    public static boolean autoUse;
    public static boolean stopFlag;
    public static boolean ready;
    public static boolean actionPending;
    public static boolean actionActive;
    public static int pendingAction;
    public static String pendingText;
    public static boolean menuOpen;
    public static boolean tradeOpen;
    public static boolean teamOpen;
    public static boolean panelOpen;

    // ---------------------------------------------------------------------------------------
    // Text popups: the login help (GameState3.helpLines) and the answer text of state 53
    // (GameState3.dialogList).
    // ---------------------------------------------------------------------------------------
    public static boolean helpVisible;
    public static int helpLineCount;
    public static int helpVisibleLines;
    public static boolean textReady;
    public static int lineCount;
    public static int visibleLines;
    /** True while the action grid of state 53 has the input. */
    public static boolean waitingInput;

    /** True when state 25 was opened from a chat form. */
    private static boolean fromForm;
    /** Screen-local cursor, scroll and tab of the open handler. */
    private static int cursor;
    private static int scrollTop;
    private static int tab;
    private static int subCursor;

    static {
        for (int i = 0; i < levelIds.length; ++i) {
            levelIds[i] = -1;
        }
    }

    // =======================================================================================
    // Text helpers
    // =======================================================================================

    /** Prefixes text with the colour marker "[\C]rrggbb[C]"; colour -1 leaves the text as it is. */
    public static String colorText(String text, int color) {
        // A null text is treated as empty.
        if (text == null) {
            text = "";
        }
        // A colour of -1 returns the text with no marker.
        if (color == -1) {
            return text;
        }
        // Only the low 24 bits are used, so alpha is dropped. Short values are padded to 6 digits:
        // 0xff0000ff gives "ff", written as "0000ff".
        String hex = Integer.toHexString(color & 0xffffff);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return "[\\C]" + hex + "[C]" + text;
    }

    /** Text about to be wrapped into a line list, in the given colour. */
    public static String formatText(String text, int color) {
        return colorText(text, color);
    }

    /**
     * Text id of the name of stat itemId. No table in the code or its data maps stat ids to
     * texts, so this is -1 (no text), and getValue shows the stat by its id.
     */
    public static int getLabel(int itemId) {
        return -1;
    }

    /** The shown value of stat itemId: "#<itemId> <value>", the stat's id standing for its name. */
    public static String getValue(int itemId, int value) {
        // Stat 12 with value 30 gives "#12 30".
        return new StringBuffer().append('#').append(itemId).append(' ').append(value).toString();
    }

    // =======================================================================================
    // Request builders. Each writes at offset 0 of Buffers.requestBuffer and returns the end
    // offset, which the caller stores in Buffers.outSize before raising the opcode.
    // =======================================================================================

    /** 202: byte kind, short 1, short id (the reply lists records as short id + block). */
    public static int buildResourceRequest(int kind, int id) {
        // The body is 1 + 2 + 2 bytes, so the end offset is 5.
        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) kind);
        offset = BaseCanvas.writeShort(Buffers.requestBuffer, offset, (short) 1);
        return BaseCanvas.writeShort(Buffers.requestBuffer, offset, (short) id);
    }

    /** 2103: stall name and advertisement. */
    public static int buildStallText(String name, String ad) {
        try {
            int offset = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, (name == null ? "" : name).getBytes("UTF-8"));
            return BaseCanvas.writeBytes(Buffers.requestBuffer, offset, (ad == null ? "" : ad).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An end offset of 0 means nothing was written.
            return 0;
        }
    }

    /** 2106: the shelf item (its first value) and its three price fields. */
    public static int buildPriceRequest(int[] item, int priceA, int priceB, int priceC) {
        // A null or empty item writes 0 in its place. The body is four ints, 16 bytes.
        int offset = BaseCanvas.writeInt(Buffers.requestBuffer, 0, item == null || item.length == 0 ? 0 : item[0]);
        offset = BaseCanvas.writeInt(Buffers.requestBuffer, offset, priceA);
        offset = BaseCanvas.writeInt(Buffers.requestBuffer, offset, priceB);
        return BaseCanvas.writeInt(Buffers.requestBuffer, offset, priceC);
    }

    /** 514: byte kind, text, short count, ints. Sets Buffers.outSize. */
    public static int writeIntArray(byte kind, String text, int[] values) {
        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, kind);
        try {
            offset = BaseCanvas.writeBytes(Buffers.requestBuffer, offset, (text == null ? "" : text).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Without UTF-8, a zero short is written in place of the text bytes, and the count and
            // ints still follow.
            offset = BaseCanvas.writeShort(Buffers.requestBuffer, offset, (short) 0);
        }
        offset = BaseCanvas.writeShort(Buffers.requestBuffer, offset, (short) values.length);
        for (int i = 0; i < values.length; ++i) {
            offset = BaseCanvas.writeInt(Buffers.requestBuffer, offset, values[i]);
        }
        // Unlike the other builders, this one sets outSize itself.
        Buffers.outSize = offset;
        return offset;
    }

    /** 903: the partner byte of the 907 result. */
    public static int buildPartnerRequest(byte partner) {
        return BaseCanvas.writeByte(Buffers.requestBuffer, 0, partner);
    }

    /** The option byte of 107; the caller raises 107. */
    public static void sendOption(int option) {
        // This only writes the body; nothing is sent here.
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) option);
    }

    /** 1102: int unit id, byte kind (the reply opens the inspect screen 27). */
    public static void sendRequest(int unitId, byte kind) {
        int offset = BaseCanvas.writeInt(Buffers.requestBuffer, 0, unitId);
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, kind);
        BaseCanvas.connection.sendPacket((short) 1102);
    }

    /** 3920: the GUI 50 switch and its grade slot; the reply returns both. */
    public static void sendChoice(byte flag, int slot) {
        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, flag);
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) slot);
        BaseCanvas.connection.sendPacket((short) 3920);
    }

    /** 3922: switches the auto mode (the reply starts or stops MapScreen's auto mode). */
    public static void sendAutoMode(byte on) {
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, on);
        BaseCanvas.connection.sendPacket((short) 3922);
    }

    /** 3956: switches secondSwitch (the reply clears the switch it names). */
    public static void sendSecondSwitch(byte on) {
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, on);
        BaseCanvas.connection.sendPacket((short) 3956);
    }

    /** 3955: the trigger of the GUI 50 panel (its reply sets panelSwitch). */
    public static void sendTrigger(byte value) {
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, value);
        BaseCanvas.connection.sendPacket((short) 3955);
    }

    // =======================================================================================
    // List upkeep called by the packet handlers
    // =======================================================================================

    /** Rebuilds the cell map of a grid: layout 0 keeps items in their slots, others pack them. */
    public static void refreshTable(SparseArray list) {
        if (list == null || list.items == null) {
            return;
        }
        // The cell map is reused when it is big enough. Entries past capacity keep their old
        // values, but cellItem never reads them because it rejects cells at or beyond capacity.
        if (list.cellSlots == null || list.cellSlots.length < list.capacity) {
            list.cellSlots = new int[list.capacity];
        }
        int packed = 0;
        for (int i = 0; i < list.capacity; ++i) {
            list.cellSlots[i] = -1;
        }
        // Both bounds apply, so a capacity larger than the item array leaves the extra cells at
        // -1.
        for (int i = 0; i < list.capacity && i < list.items.length; ++i) {
            if (list.items[i] != null) {
                // Example with items [A, empty, B]: layout 0 gives cells [0, -1, 2], and any other
                // layout gives [0, 2, -1].
                list.cellSlots[list.layout == 0 ? i : packed++] = i;
            }
        }
        // If the grid has shrunk, the cursor moves to its last cell. A grid of capacity 0 puts the
        // cursor at 0.
        if (list.cursor >= list.capacity) {
            list.cursor = list.capacity > 0 ? list.capacity - 1 : 0;
        }
        GameState3.reloadNeeded = true;
    }

    /** Sets the layout of a grid and rebuilds it. */
    public static void setGridLayout(SparseArray list, int layout) {
        if (list == null) {
            return;
        }
        list.layout = layout;
        refreshTable(list);
    }

    /** Creates the storage grid on first use or empties it (503 kind 0 op 6). */
    public static void resetStorage() {
        if (storageTable == null) {
            // 503 gives no size for this grid; its slot numbers are bytes
            storageTable = new SparseArray(128, 8, 0);
        } else {
            storageTable.reset();
        }
        refreshTable(storageTable);
    }

    /** The 310 rows changed. */
    public static void refreshSlots() {
        needsRefresh = true;
        GameState3.reloadNeeded = true;
    }

    /** The rows of layout 45 changed. */
    public static void refreshTimers() {
        GameState3.reloadNeeded = true;
    }

    /** Drops the stall log entries whose name is empty. */
    public static int[] compactTable(int[] table) {
        int kept = 0;
        // The entries are counted first so out gets the exact size. A trailing part shorter than 5
        // ints is dropped. 3 entries with the middle name 0 give 10 ints.
        for (int i = 0; i < table.length / 5; ++i) {
            if (table[i * 5 + 2] != 0) {
                ++kept;
            }
        }
        int[] out = new int[kept * 5];
        kept = 0;
        for (int i = 0; i < table.length / 5; ++i) {
            if (table[i * 5 + 2] != 0) {
                System.arraycopy(table, i * 5, out, kept++ * 5, 5);
            }
        }
        return out;
    }

    /** Sets the goods mode. */
    public static void setMode(byte newMode) {
        mode = newMode;
        GameState3.reloadNeeded = true;
    }

    /** Sets the phase of the server dialog (3903-3905). */
    public static void setPhase(byte newPhase) {
        phase = newPhase;
        GameState3.reloadNeeded = true;
    }

    /** Clears the goods record before a 530 reply is read. */
    public static void resetPending() {
        pendingRecord = null;
        listLimit = 0;
        stageByte = 0;
        isOpen = false;
    }

    /** 519: a new goods record map follows (its row numbers are bytes). */
    public static void newEntryMap() {
        entryMap = new SparseArray(128, 1);
    }

    /** 519: the goods records were read into map. */
    public static void applyEntries(SparseArray map) {
        refreshTable(map);
    }

    /** Switches the server dialog between its menu (1) and its rows (2). */
    public static void setListMode(int newMode) {
        listMode = newMode;
        // The two modes have different rows, so the cursor and the scroll start over.
        cursor = 0;
        dialogScroll = 0;
    }

    /** Number of lines of the server dialog. */
    public static void setDialogLines(int lines) {
        dialogLines = lines;
        // A cursor beyond the selectable rows goes back to the first row.
        if (cursor >= selectableRows()) {
            cursor = 0;
        }
        GameState3.reloadNeeded = true;
    }

    /** Closes the server dialog: the next 3800/3801 opens state 64 again. */
    public static void closeDialog() {
        mainList = null;
        secondList = null;
        menuLabels = null;
        rowNames = null;
        phase = 0;
        cursor = 0;
    }

    /** The GUI 50 values follow panelSwitch. */
    public static void refreshFlags() {
        GameState3.reloadNeeded = true;
    }

    /** The GUI 60 values changed. */
    public static void refreshView() {
        GameState3.reloadNeeded = true;
    }

    /** The player's target changed: the NPC list is closed. */
    public static void closeChoiceList() {
        choiceListOpen = false;
        selectedRow = -1;
    }

    /** Drops the pick list of the fourth-level menu list. */
    public static void resetPick() {
        selectedPick = -1;
    }

    /** 4021 kind 1: a new ranking page follows. */
    public static void resetPage() {
        nameList = null;
        descList = null;
        valuedNameList = null;
        valuedDescList = null;
        nameLabels = null;
        labelList = null;
        itemCount = 0;
        headerText = null;
        footerText = null;
    }

    /** 1601: room for count goods. */
    public static void setGoodsCount(int count) {
        names = new String[count];
        titles = new String[count];
    }

    /** 3702: room for count entries on one side. */
    public static void initSide(int side, int count) {
        if (entryNames == null) {
            entryNames = new String[2][];
            entryInfo = new String[2][][];
            descs = new String[2][][];
            details = new String[2][][];
        }
        // Each side is replaced on its own, so a 3702 for side 1 leaves side 0 as it was. The four
        // arrays are created together on first use.
        entryNames[side] = new String[count];
        entryInfo[side] = new String[count][];
        descs[side] = new String[count][];
        details[side] = new String[count][];
        if (side == 0) {
            firstSideLines = 0;
        } else {
            secondSideLines = 0;
        }
    }

    /** 3702: adds an entry to a side; null starts the side afresh. */
    public static void addSideEntry(int side, ListGroup entry) {
        if (entry == null) {
            sideEntries[side].removeAllElements();
        } else {
            sideEntries[side].addElement(entry);
        }
    }

    /** 3702 has been read. */
    public static void finishLoad() {
        GameState3.reloadNeeded = true;
    }

    /** 3703/3704: an event line (two texts and a time) for state 70. */
    public static void addEvent(String text, String detail, int time) {
        // New events go first. Past 20 the oldest is dropped, so the vector never holds more than
        // 20.
        events.insertElementAt(new Object[]{text, detail, new Integer(time)}, 0);
        if (events.size() > 20) {
            events.removeElementAt(events.size() - 1);
        }
        GameState3.reloadNeeded = true;
    }

    // =======================================================================================
    // Item grid widget support (GuiController)
    // =======================================================================================

    /** Moves the cursor of a grid; true when the key was a move key. */
    public static boolean moveGridCursor(SparseArray list, int key) {
        if (list == null || list.capacity == 0 || list.columns <= 0) {
            return false;
        }
        int index = list.cursor;
        if (MapScreen.isUp(key)) {
            index -= list.columns;
        } else if (MapScreen.isDown(key)) {
            index += list.columns;
        } else if (MapScreen.isLeft(key)) {
            --index;
        } else if (MapScreen.isRight(key)) {
            ++index;
        } else {
            return false;
        }
        // A move off the grid is still consumed (returns true) but leaves the cursor where it is.
        // Left and right step along the cell index, so right on the last cell of a row goes to the
        // first cell of the next row.
        if (index >= 0 && index < list.capacity) {
            list.cursor = index;
        }
        GameState3.reloadNeeded = true;
        return true;
    }

    /** Small grade mark in the corner of a grid cell. */
    public static void drawBadge(int grade, int x, int y) {
        // Grade 0 and grades outside nameTable get no badge.
        if (grade <= 0 || grade >= nameTable.length) {
            return;
        }
        GameState3.fillRect(x + 3, y + 3, 4, 4, nameTable[grade]);
    }

    /** Name and count of the item in grid cell itemIndex, beside the cursor and on screen. */
    public static void drawTooltip(SparseArray list, int itemIndex, int x, int y, int width, int height) {
        if (itemIndex < 0 || itemIndex >= list.items.length || list.items[itemIndex] == null) {
            return;
        }
        GameObject item = list.items[itemIndex];
        String name = itemName(item);
        String line = item.count > 1 ? name + " *" + item.count : name;
        int w = BaseCanvas.textWidth(line) + 8;
        int h = BaseCanvas.getFontHeight() + 4;
        // The tooltip sits one cell (25 pixels) right of the cell. It flips to the left side when
        // it would pass width and is clamped to x 0.
        int left = x + 25;
        if (left + w > width) {
            left = x - w;
        }
        if (left < 0) {
            left = 0;
        }
        // It sits above the cell, or below it when there is no room above. It is then pulled up to
        // fit the height.
        int top = y - h;
        if (top < 0) {
            top = y + 25;
        }
        if (top + h > height) {
            top = height - h;
        }
        GameUiHelper.drawFrame(left, top, w, h, -1442840576);
        GameUiHelper.drawColoredText(BaseCanvas.graphics, line, gradeColor(item), left + 4, top + 2, 20);
    }

    // =======================================================================================
    // Text popups
    // =======================================================================================

    /** Keys of the login help popup: up/down scroll, back or select close it. */
    public static void updateHelp() {
        int key = BaseCanvas.pollKey();
        // Keys 19, 18, 5 and 11 all close the popup; every other key goes to scrolling.
        if (key == 19 || key == 18 || key == 5 || key == 11) {
            helpVisible = false;
            GameUiHelper.popupMode = 0;
            BaseCanvas.clearKeys();
        } else {
            scrollLines(GameState3.helpLines, key, helpLineCount, helpVisibleLines);
        }
        GameState3.reloadNeeded = true;
    }

    /** The login help popup over the login screen. */
    public static void drawHelp() {
        if (helpVisible) {
            drawTextBox(GameState3.helpLines, helpVisibleLines);
        }
    }

    /** Keys of the answer text of state 53 tab 1089: up/down scroll, back closes it. */
    public static void updateAnswer() {
        int key = BaseCanvas.pollKey();
        // Back works before the reply is in; scrolling waits for textReady.
        if (key == 19) {
            GameUiHelper.selectedIndex = 0;
            textReady = false;
        } else if (textReady) {
            scrollLines(GameState3.dialogList, key, lineCount, visibleLines);
        }
        GameState3.reloadNeeded = true;
    }

    /** The answer text of state 53 (the wait text until the reply is in). */
    public static void drawAnswer() {
        // Until textReady, one line is shown for the wait text.
        drawTextBox(GameState3.dialogList, textReady ? visibleLines : 1);
    }

    /** Scrolls a line list by one 18-pixel line while more lines exist than are shown. */
    private static void scrollLines(Vector lines, int key, int total, int shown) {
        if (lines == null || lines.size() == 0 || total <= shown) {
            return;
        }
        // The first line's y (element [1]) serves as the scroll offset: 0 at the top, negative
        // once scrolled.
        int y = ((int[]) lines.elementAt(0))[1];
        if (MapScreen.isUp(key) && y < 0) {
            BaseCanvas.shiftText(lines, 1, 18);
        } else if (MapScreen.isDown(key) && -y < (total - shown) * 18) {
            BaseCanvas.shiftText(lines, 1, -18);
        }
    }

    /** A 160-pixel wide centred box showing up to shown lines of a line list. */
    private static void drawTextBox(Vector lines, int shown) {
        if (lines == null) {
            return;
        }
        if (shown < 1) {
            shown = 1;
        }
        // 5 lines give h = 102 and y = 109, centred on y 160. x 40 with width 160 centres the box
        // on x 120.
        int h = shown * 18 + 12;
        int y = 160 - (h >> 1);
        GameUiHelper.drawFrame(40, y, 160, h, -1442840576);
        int cx = BaseCanvas.getClipX();
        int cy = BaseCanvas.getClipY();
        int cw = BaseCanvas.getClipWidth();
        int ch = BaseCanvas.getClipHeight();
        // The clip is inset 10 pixels at the sides and 6 at the top so the lines stay inside the
        // frame. The previous clip is restored afterwards.
        BaseCanvas.setClip(50, y + 6, 140, shown * 18);
        BaseCanvas.setColor(-1);
        BaseCanvas.drawLines(lines, 50, y + 6);
        BaseCanvas.setClip(cx, cy, cw, ch);
    }

    // =======================================================================================
    // State 25: the bag as an item picker. From the chat form (command 464) the chosen item is
    // put into the message as "[name]" and sent as a code with it; from the menu (477) a chat
    // form opens with the item in it. Back returns to the state before.
    // =======================================================================================
    public static void runItemPicker(int msg) throws Exception {
        if (msg == 0) {
            // The menu list (6) and the system popup (7) open it without a chat form.
            fromForm = EditForm.instance != null && GameState3.prevState != 6 && GameState3.prevState != 7;
            GuiController.setHints(10, 9, false);
            if (inventory != null) {
                refreshTable(inventory);
            }
        }
        if (msg == 1) {
            int key = BaseCanvas.pollKey();
            if (moveGridCursor(inventory, key)) {
                return;
            }
            if (MapScreen.isSelect(key)) {
                GameObject item = cellItem(inventory, inventory == null ? -1 : inventory.cursor);
                if (item != null && !fromForm) {
                    // a new message: no text and no codes yet
                    EditForm.currentText = "";
                    for (int i = 0; i < EditForm.codeSpans.length; ++i) {
                        EditForm.codeSpans[i] = 0;
                    }
                    for (int i = 0; i < MenuScreen.pendingCodes.length; ++i) {
                        MenuScreen.pendingCodes[i] = null;
                    }
                    MenuScreen.codeCount = 0;
                }
                // The chat form reopens and the state is left only when the code fits. Otherwise
                // notice 254 shows and the picker stays open.
                if (item != null && insertItemCode(item)) {
                    reopenChatForm();
                    GameState3.queueState(GameState3.prevState);
                }
            } else if (key == 19) {
                // From a chat form, back shows that same form again with its text unchanged.
                if (fromForm) {
                    GameState3.setDisplay(EditForm.instance);
                }
                GameState3.queueState(GameState3.prevState);
            }
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(477));
            drawGrid(inventory, 20, 40, -1, -1);
            GameObject item = cellItem(inventory, inventory == null ? -1 : inventory.cursor);
            if (item != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, itemName(item), gradeColor(item), 120, 280, 17);
            }
        }
    }

    /** Adds the item to the message being written; false when no code slot or room is left. */
    private static boolean insertItemCode(GameObject item) {
        int free = -1;
        // Only the first 3 code slots are searched, even when pendingCodes is longer.
        for (int i = 0; i < MenuScreen.pendingCodes.length && i < 3; ++i) {
            if (MenuScreen.pendingCodes[i] == null) {
                free = i;
                break;
            }
        }
        String text = EditForm.currentText == null ? "" : EditForm.currentText;
        String name = "[" + itemName(item) + "]";
        // A message holds at most 3 codes, and the text plus the new name must stay within 32
        // characters. A 24-character text plus "[abcdef]" (8) fits; a 25-character text does not.
        if (free < 0 || text.length() + name.length() > 32) {
            GameState3.showMessageDefault(GameUiHelper.getText(254), 5000, 0);
            return false;
        }
        // Each code takes three ints: the start of the name in the text, its length and the item
        // grade. Text "hi " with name "[ab]" gives 3, 4 and the grade, and the text becomes 7
        // characters long.
        EditForm.codeSpans[free * 3] = text.length();
        EditForm.codeSpans[free * 3 + 1] = name.length();
        EditForm.codeSpans[free * 3 + 2] = item.ints != null && item.ints.length > 10 ? item.ints[10] : 0;
        EditForm.currentText = text + name;
        EditForm.lastLength = EditForm.currentText.length();
        // The code slot keeps the item's label, and codeCount counts the slots in use.
        MenuScreen.pendingCodes[free] = item.label;
        ++MenuScreen.codeCount;
        return true;
    }

    /**
     * Shows the chat form again with the new text: mode 8 for the message editor 48, else 7.
     * EditForm fills in the text only over a chat screen, so from the menu it is put into the
     * message field (the second row, after the recipient) here.
     */
    private static void reopenChatForm() {
        String formTitle = fromForm ? EditForm.instance.getTitle() : GameUiHelper.getText(477);
        EditForm form = new EditForm(formTitle, GameState3.prevState == 48 ? 8 : 7);
        if (!fromForm) {
            ((TextField) form.get(1)).setString(EditForm.currentText);
        }
        GameState3.setDisplay(form);
    }

    // =======================================================================================
    // State 28: two bag cells are picked (shaded by the grid) and, after a confirmation, sent
    // together (505 list 1, slot A, slot B). Back drops the last pick, then leaves.
    // =======================================================================================
    public static void runPairPicker(int msg) throws Exception {
        if (msg == 0) {
            firstPick = -1;
            secondPick = -1;
            GuiController.setHints(10, 9, false);
            if (inventory != null) {
                refreshTable(inventory);
            }
        }
        // Leaving drops the picks, so the next visit starts with none.
        if (msg == 3) {
            firstPick = -1;
            secondPick = -1;
        }
        if (msg == 1) {
            // A closed confirmation is handled on the next update, before any key is read. A yes
            // (messageMode 1) to prompt 487 sends the pair. Either answer clears both picks.
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                if (GuiController.screenId == 487) {
                    if (GuiController.messageMode == 1) {
                        // The 505 body is 3 bytes: list id 1 (the bag), then the codes of the
                        // first and second item, each cut to a byte.
                        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) 1);
                        offset = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) cellItem(inventory, firstPick).code);
                        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) cellItem(inventory, secondPick).code);
                        BaseCanvas.connection.sendPacket((short) 505);
                    }
                    firstPick = -1;
                    secondPick = -1;
                }
                return;
            }
            int key = BaseCanvas.pollKey();
            if (moveGridCursor(inventory, key)) {
                return;
            }
            if (MapScreen.isSelect(key) && inventory != null) {
                int cell = inventory.cursor;
                // Empty cells cannot be picked.
                if (cellItem(inventory, cell) == null) {
                    return;
                }
                // Picking the first cell again unpicks it. Any other cell becomes the second pick
                // and opens the confirmation.
                if (cell == firstPick) {
                    firstPick = -1;
                } else if (firstPick < 0) {
                    firstPick = cell;
                } else {
                    secondPick = cell;
                    GuiController.showPrompt(487, 1, itemName(cellItem(inventory, firstPick)) + " + " + itemName(cellItem(inventory, secondPick)), true);
                    GuiController.dialogShown = true;
                }
            } else if (key == 19) {
                // Back undoes the picks from last to first; only with none left does it leave the
                // state.
                if (secondPick >= 0) {
                    secondPick = -1;
                } else if (firstPick >= 0) {
                    firstPick = -1;
                } else {
                    GameState3.queueState(GameState3.prevState);
                }
            }
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(487));
            drawGrid(inventory, 20, 40, firstPick, secondPick);
            GameObject a = cellItem(inventory, firstPick);
            GameObject b = cellItem(inventory, secondPick);
            if (a != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, itemName(a), gradeColor(a), 20, 262, 20);
            }
            if (b != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, itemName(b), gradeColor(b), 20, 283, 20);
            }
        }
    }

    // =======================================================================================
    // State 36: the world keeps running while an NPC's choice list is open. Up/down pick a row,
    // select sends it (603: NPC key, row), back closes the list. Returns to 12 when the list
    // has closed and nothing is busy.
    // =======================================================================================
    public static void runNpcChoice(int msg) throws Exception {
        if (msg == 0) {
            GuiController.setHints(10, 9, false);
            if (selectedRow < 0) {
                selectedRow = 0;
            }
        }
        if (msg == 1) {
            GameState3.updateWorld();
            MapScreen.updateOverlay();
            // The state ends only when the list has closed and busy is clear. Until then the world
            // keeps updating underneath.
            if (!choiceListOpen && !busy) {
                GameState3.queueState(12);
                return;
            }
            int count = choiceCount();
            int key = BaseCanvas.pollKey();
            if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                selectedRow = moveCursor(key, selectedRow, count);
            } else if (MapScreen.isSelect(key) && selectedRow >= 0 && selectedRow < count) {
                try {
                    // The 603 body is the NPC key as UTF-8 text, then the row as a byte. Sending
                    // leaves choiceListOpen as it is.
                    int offset = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, (pendingName == null ? "" : pendingName).getBytes("UTF-8"));
                    Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) selectedRow);
                    BaseCanvas.connection.sendPacket((short) 603);
                } catch (UnsupportedEncodingException e) {
                    GameState3.logException("", e);
                }
            } else if (key == 19) {
                choiceListOpen = false;
                selectedRow = -1;
            }
        }
        if (msg == 2) {
            GameState3.renderWorld();
            // The overlay is drawn with the world offset undone, then the offset is put back for
            // the panel.
            BaseCanvas.translate(-GameState3.offsetX, -GameState3.offsetY);
            MapScreen.drawOverlay();
            BaseCanvas.translate(GameState3.offsetX, GameState3.offsetY);
            int count = choiceCount();
            // Each row takes 21 pixels, plus 36 for the heading and margins, capped at 240 and
            // anchored to y 300. 4 rows give h 120 and top 180. 20 rows hit the cap and show (240
            // - 36) / 21 = 9 rows at a time.
            int h = count * 21 + 36;
            if (h > 240) {
                h = 240;
            }
            int top = 300 - h;
            GameUiHelper.drawFrame(20, top, 200, h, -1442840576);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, pendingName == null ? "" : pendingName, -256, 120, top + 6, 17);
            String[] rows = new String[count];
            for (int i = 0; i < count; ++i) {
                GameObject row = choiceList.items[i];
                rows[i] = row == null ? "" : itemName(row);
            }
            drawRows(rows, count, selectedRow, 28, top + 28, (h - 36) / 21);
        }
    }

    /**
     * Every slot of the choice map counts as a row; empty slots are drawn as blank text.
     */
    private static int choiceCount() {
        return choiceList == null || choiceList.items == null ? 0 : choiceList.items.length;
    }

    // =======================================================================================
    // State 46: another owner's goods (1601). Up/down pick a row; select asks, and a yes sends
    // 1602 (owner, row); a 1095 question from the reply is answered with 1603. Back leaves.
    // =======================================================================================
    public static void runOwnerGoods(int msg) throws Exception {
        if (msg == 0) {
            cursor = 0;
            scrollTop = 0;
            flagReady = false;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                // The row is checked against the current names, which a new 1601 can replace while
                // the question is open. A confirmed 1601 prompt sends 1602 and a confirmed 1095
                // question sends 1603; both carry the owner and the row.
                if (GuiController.messageMode == 1 && names != null && cursor < names.length) {
                    if (GuiController.screenId == 1601) {
                        sendGoodsRequest(1602);
                    } else if (GuiController.screenId == 1095) {
                        sendGoodsRequest(1603);
                    }
                }
                return;
            }
            int count = names == null ? 0 : names.length;
            int key = BaseCanvas.pollKey();
            if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                cursor = moveCursor(key, cursor, count);
            } else if (MapScreen.isSelect(key) && cursor < count) {
                GuiController.showPrompt(1601, 1, names[cursor], true);
                GuiController.dialogShown = true;
            } else if (key == 19) {
                GameState3.queueState(GameState3.prevState);
            }
        }
        if (msg == 2) {
            drawPanel(ownerName);
            int count = names == null ? 0 : names.length;
            String[] rows = new String[count];
            for (int i = 0; i < count; ++i) {
                // records may hold fewer entries than names. Such rows show the name alone.
                GameObject entry = records == null || i >= records.items.length ? null : records.items[i];
                rows[i] = entry == null ? names[i] : names[i] + "  " + entry.count;
            }
            drawRows(rows, count, cursor, 20, 40, 9);
            if (cursor < count) {
                GameObject entry = records == null || cursor >= records.items.length ? null : records.items[cursor];
                Vector lines = BaseCanvas.newTextVector(0, 0);
                BaseCanvas.wrapText(lines, titles[cursor], 200, 18, 20);
                if (entry != null) {
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, "Lv" + entry.flags, -256, 20, 232, 20);
                }
                BaseCanvas.setColor(-1);
                BaseCanvas.drawLines(lines, 20, 250);
            }
        }
    }

    private static void sendGoodsRequest(int opcode) throws UnsupportedEncodingException {
        // The body is the owner name as UTF-8 text, then the row as a byte.
        int offset = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, (ownerName == null ? "" : ownerName).getBytes("UTF-8"));
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) cursor);
        BaseCanvas.connection.sendPacket((short) opcode);
    }

    // =======================================================================================
    // State 56: the own stall. Tab 0 shows name, advertisement and shelf (grid 5); select on an
    // item edits its price (form 13 -> 2106), key '1' edits name and advertisement (form 12 ->
    // 2103), the left soft key opens or closes the stall (2001). Left/right switch to tab 1,
    // the stall log (2109). Back goes to the world.
    // =======================================================================================
    public static void runOwnStall(int msg) throws Exception {
        if (msg == 0) {
            tab = 0;
            cursor = 0;
            scrollTop = 0;
            GuiController.setHints(10, 9, false);
            if (secondaryTable != null) {
                refreshTable(secondaryTable);
            }
        }
        if (msg == 1) {
            int key = BaseCanvas.pollKey();
            if (MapScreen.isLeft(key) || MapScreen.isRight(key)) {
                tab = 1 - tab;
                cursor = 0;
                scrollTop = 0;
            } else if (key == 19) {
                GameState3.queueState(12);
            } else if (key == 18) {
                // 2001 asks for the opposite of stallOpen: 1 to open the stall, 0 to close it.
                Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) (stallOpen ? 0 : 1));
                BaseCanvas.connection.sendPacket((short) 2001);
            } else if (key == 7) {
                // The current name and advertisement ids are kept so the form of mode 12 has the
                // previous values to go back to.
                defaultSlotIds[0] = slots[0];
                defaultSlotIds[5] = slots[5];
                GameState3.setDisplay(new EditForm(GameUiHelper.getText(1149), 12));
                BaseCanvas.clearKeys();
            } else if (tab == 0) {
                int count = shelfCount();
                if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                    cursor = moveCursor(key, cursor, count);
                } else if ((key == 5 || key == 11) && cursor < count) {
                    // The form of mode 13 prices the item in flags[index]: with slot layout 0
                    // a filled slot maps to itself.
                    setGridLayout(secondaryTable, 0);
                    // shelfSlot turns the list row into a slot number, which under layout 0 is
                    // also the cell number.
                    secondaryTable.cursor = shelfSlot(cursor);
                    // The three price fields start at 0 for every item.
                    slots[1] = 0;
                    slots[2] = 0;
                    slots[3] = 0;
                    GameState3.setDisplay(new EditForm(itemName(secondaryTable.items[secondaryTable.cursor]), 13));
                    BaseCanvas.clearKeys();
                }
            } else if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                // Each log entry takes 5 ints, so a 15-int log has 3 rows.
                cursor = moveCursor(key, cursor, stallLog == null ? 0 : stallLog.length / 5);
            }
        }
        if (msg == 2) {
            IndexedStore store = BaseCanvas.getStringTable(4);
            drawPanel(store.get(slots[0]));
            GameUiHelper.drawColoredText(BaseCanvas.graphics, store.get(slots[5]), -256, 20, 30, 20);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, store.get(slots[4]), -1, 20, 51, 20);
            if (tab == 0) {
                int count = shelfCount();
                String[] rows = new String[count];
                for (int i = 0; i < count; ++i) {
                    GameObject item = secondaryTable.items[shelfSlot(i)];
                    rows[i] = item.count > 1 ? itemName(item) + " *" + item.count : itemName(item);
                }
                drawRows(rows, count, cursor, 20, 78, 10);
            } else {
                int count = stallLog == null ? 0 : stallLog.length / 5;
                String[] rows = new String[count];
                for (int i = 0; i < count; ++i) {
                    // A log row shows the name (index 2), the value (index 1) and the second text
                    // (index 3). The third text (index 4) of the chosen row is shown at the
                    // bottom.
                    rows[i] = store.get(stallLog[i * 5 + 2]) + " " + stallLog[i * 5 + 1] + " " + store.get(stallLog[i * 5 + 3]);
                }
                drawRows(rows, count, cursor, 20, 78, 10);
                if (cursor < count) {
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, store.get(stallLog[cursor * 5 + 4]), -1, 20, 296, 20);
                }
            }
        }
    }

    /** Number of shelf items (filled slots of grid 5). */
    private static int shelfCount() {
        int count = 0;
        for (int i = 0; secondaryTable != null && i < secondaryTable.items.length; ++i) {
            if (secondaryTable.items[i] != null) {
                ++count;
            }
        }
        return count;
    }

    /** Slot of the row-th shelf item. */
    private static int shelfSlot(int row) {
        for (int i = 0; i < secondaryTable.items.length; ++i) {
            // row is counted down only on filled slots, because && skips the decrement on empty
            // ones. With slots [empty, A, empty, B], row 1 is slot 3. The result is -1 when there
            // are fewer items than row + 1.
            if (secondaryTable.items[i] != null && row-- == 0) {
                return i;
            }
        }
        return -1;
    }

    // =======================================================================================
    // State 57 (main menu entry 475; also the "yes" of the 142/779/475 questions). No packet
    // feeds it: it shows its title and the last goods text, and any of back, select or the
    // left soft key returns to the state before.
    // =======================================================================================
    public static void onStateChange2(int msg) throws Exception {
        if (msg == 0) {
            GuiController.setHints(10, -1, false);
        }
        if (msg == 1) {
            int key = BaseCanvas.pollKey();
            if (key == 19 || MapScreen.isSelect(key)) {
                GameState3.queueState(GameState3.prevState);
            }
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(475));
            drawParagraph(textValue, 40);
        }
    }

    // =======================================================================================
    // State 61: the goods mode screen opened by 4902 (mode 0-4). Shows grid 2 (filled by 503
    // op 2 while here) and the rate; select sends 4904 (mode, item slot), whose reply moves on
    // (1, 2, 4) or asks for 4903 (3). Back goes to the world.
    // =======================================================================================
    public static void runGoodsMode(int msg) throws Exception {
        if (msg == 0) {
            GuiController.setHints(10, 9, false);
            if (secondaryTable != null) {
                refreshTable(secondaryTable);
            }
        }
        if (msg == 1) {
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                return;
            }
            int key = BaseCanvas.pollKey();
            if (moveGridCursor(secondaryTable, key)) {
                return;
            }
            if (MapScreen.isSelect(key)) {
                GameObject item = cellItem(secondaryTable, secondaryTable == null ? -1 : secondaryTable.cursor);
                int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) mode);
                // The 4904 body is the goods mode and the item code of the chosen cell, both as
                // bytes. An empty cell sends -1.
                Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) (item == null ? -1 : item.code));
                BaseCanvas.connection.sendPacket((short) 4904);
            } else if (key == 19) {
                GameState3.queueState(12);
            }
        }
        if (msg == 2) {
            drawPanel(modeTitle);
            drawGrid(secondaryTable, 20, 40, -1, -1);
            GameObject item = cellItem(secondaryTable, secondaryTable == null ? -1 : secondaryTable.cursor);
            if (item != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, itemName(item), gradeColor(item), 20, 262, 20);
            }
            GameUiHelper.drawColoredText(BaseCanvas.graphics, rate + "%", -256, 220, 262, 24);
            if (textValue != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, textValue, -1, 20, 283, 20);
            }
        }
    }

    // =======================================================================================
    // State 64: the server's option dialog. List mode 1 shows the text, the numbered options
    // and the second text; mode 2 the second text and the value rows. Up/down or a digit pick;
    // select sends 3801 (option kind, number) in mode 1 and 3903 (row kind, number) in mode 2.
    // Back or the end of the time closes the dialog (3852).
    // =======================================================================================
    public static void runServerDialog(int msg) throws Exception {
        if (msg == 0) {
            cursor = 0;
            dialogScroll = 0;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 3) {
            closeDialog();
        }
        if (msg == 1) {
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                return;
            }
            // timeout is in seconds and stateTimer in milliseconds. A timeout of 30 closes the
            // dialog once 30000 ms have passed in this state. A timeout of 0 means no limit.
            if (timeout > 0 && GameState3.stateTimer / 1000 >= timeout) {
                GameState3.sendCloseCode();
                GameState3.queueState(12);
                return;
            }
            int rows = selectableRows();
            int key = BaseCanvas.pollKey();
            if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                cursor = moveCursor(key, cursor, rows);
                keepDialogCursorVisible();
            } else if (key >= 7 && key <= 15 && key - 7 < rows) {
                cursor = key - 7;
                sendDialogChoice();
            } else if (MapScreen.isSelect(key) && cursor < rows) {
                sendDialogChoice();
            } else if (key == 19) {
                GameState3.sendCloseCode();
                GameState3.queueState(12);
            }
        }
        if (msg == 2) {
            drawPanel(title);
            // Each line is 21 pixels, and the scroll is counted in lines.
            int y = 40 - dialogScroll * 21;
            int cx = BaseCanvas.getClipX();
            int cy = BaseCanvas.getClipY();
            int cw = BaseCanvas.getClipWidth();
            int ch = BaseCanvas.getClipHeight();
            // A 232-pixel clip holds 11 lines of 21 pixels. This is the window that
            // keepDialogCursorVisible keeps the chosen row in.
            BaseCanvas.setClip(16, 36, 208, 232);
            BaseCanvas.setColor(-1);
            if (listMode == 1 && mainList != null) {
                BaseCanvas.drawLines(mainList, 20, y);
                y += BaseCanvas.getLineCount(mainList) * 21;
                for (int i = 0; menuLabels != null && i < menuLabels.length; ++i) {
                    if (i == cursor) {
                        MapScreen.drawFrame(16, y - 2, 208, 16);
                    }
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, menuLabels[i], -256, 20, y, 20);
                    y += 21;
                }
            }
            if (secondList != null) {
                BaseCanvas.setColor(-1);
                BaseCanvas.drawLines(secondList, 20, y);
                y += BaseCanvas.getLineCount(secondList) * 21;
            }
            if (listMode == 2) {
                for (int i = 0; rowNames != null && i < rowNames.length; ++i) {
                    if (i == cursor) {
                        MapScreen.drawFrame(16, y - 2, 208, 16);
                    }
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, rowNames[i], -1, 20, y, 20);
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, String.valueOf(rowValues[i]), -256, 220, y, 24);
                    y += 21;
                }
            }
            BaseCanvas.setClip(cx, cy, cw, ch);
            if (timeout > 0) {
                // The seconds left are shown as 0 once the time has run out.
                int left = timeout - GameState3.stateTimer / 1000;
                GameUiHelper.drawColoredText(BaseCanvas.graphics, String.valueOf(left < 0 ? 0 : left), -65536, 220, 8, 24);
            }
            GameScreenController.drawScrollBar(42, false, 239, 44, 263, dialogScroll, dialogLines);
        }
    }

    private static int selectableRows() {
        if (listMode == 1) {
            return menuLabels == null ? 0 : menuLabels.length;
        }
        return rowNames == null ? 0 : rowNames.length;
    }

    /** Scrolls the dialog so the chosen row is among the 11 visible lines. */
    private static void keepDialogCursorVisible() {
        // In mode 1 the rows follow mainList and in mode 2 they follow secondList, the same order
        // they are drawn in.
        int line = cursor;
        if (listMode == 1) {
            line += BaseCanvas.getLineCount(mainList);
        } else {
            line += BaseCanvas.getLineCount(secondList);
        }
        if (line < dialogScroll) {
            dialogScroll = line;
        } else if (line >= dialogScroll + 11) {
            dialogScroll = line - 10;
        }
    }

    private static void sendDialogChoice() {
        int offset;
        if (listMode == 1) {
            offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, menuKinds[cursor]);
            // Options are numbered from 1, so the first row sends 1. The kind byte comes from the
            // same row.
            Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) (cursor + 1));
            BaseCanvas.connection.sendPacket((short) 3801);
        } else {
            offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, rowKinds[cursor]);
            Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) (cursor + 1));
            BaseCanvas.connection.sendPacket((short) 3903);
        }
    }

    // =======================================================================================
    // State 65: the session prompt of 3906. Select or the left soft key accepts, back declines;
    // both answer with 3906 (session id, 1 or 0) and go to the world.
    // =======================================================================================
    public static void runSessionPrompt(int msg) throws Exception {
        if (msg == 0) {
            sessionReady = true;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            int key = BaseCanvas.pollKey();
            if (MapScreen.isSelect(key) || key == 19) {
                // The 3906 body is the 8-byte session id, then 1 to accept or 0 when back was
                // pressed.
                int offset = BaseCanvas.writeLong(Buffers.requestBuffer, 0, sessionId);
                Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) (key == 19 ? 0 : 1));
                BaseCanvas.connection.sendPacket((short) 3906);
                sessionReady = false;
                GameState3.queueState(12);
            }
        }
        if (msg == 2) {
            drawPanel(null);
            drawParagraph(promptText, 60);
        }
    }

    // =======================================================================================
    // State 66 (menu entry 1465). No packet feeds it: it shows its title and returns to the
    // state before on back or select.
    // =======================================================================================
    public static void updateState(int msg) throws Exception {
        if (msg == 0) {
            GuiController.setHints(10, -1, false);
        }
        if (msg == 1) {
            int key = BaseCanvas.pollKey();
            if (key == 19 || MapScreen.isSelect(key)) {
                GameState3.queueState(GameState3.prevState);
            }
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(1465));
        }
    }

    // =======================================================================================
    // State 67: the entries of 311 (kind, title, level, cost, subtitle, hint). Up/down pick;
    // select asks for the entry's details (312), the left soft key takes the entry (313, the
    // row waits in pendingQueue until then). Back returns to the state before.
    // =======================================================================================
    public static void runEntryList(int msg) throws Exception {
        if (msg == 0) {
            cursor = 0;
            scrollTop = 0;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                return;
            }
            int count = titles == null ? 0 : titles.length;
            int key = BaseCanvas.pollKey();
            if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                cursor = moveCursor(key, cursor, count);
            } else if ((key == 5 || key == 11) && cursor < count) {
                writeEntryRequest();
                BaseCanvas.connection.sendPacket((short) 312);
            } else if (key == 18 && cursor < count) {
                Integer row = new Integer(cursor);
                // Integer compares by value, so a row is queued once however often it is taken.
                if (pendingQueue != null && !pendingQueue.contains(row)) {
                    pendingQueue.addElement(row);
                }
                if (waitQueue != null) {
                    waitQueue.removeElement(row);
                }
                writeEntryRequest();
                BaseCanvas.connection.sendPacket((short) 313);
            } else if (key == 19) {
                GameState3.queueState(GameState3.prevState);
            }
        }
        if (msg == 2) {
            drawPanel(GameUiHelper.getText(1250));
            int count = titles == null ? 0 : titles.length;
            String[] rows = new String[count];
            for (int i = 0; i < count; ++i) {
                rows[i] = titles[i] + "  Lv" + levelList[i] + "  " + costList[i];
            }
            drawRows(rows, count, cursor, 20, 40, 9);
            if (cursor < count) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, subtitles[cursor], -256, 20, 232, 20);
                drawParagraph(hints[cursor], 253);
            }
        }
    }

    /** byte kind, byte row of the chosen 311 entry. */
    private static void writeEntryRequest() {
        // The 312 and 313 requests share this body: the row's kind byte, then the row number.
        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, kindList[cursor]);
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) cursor);
    }

    // =======================================================================================
    // State 70: the two sides of 3702. Left/right switch sides, up/down pick an entry, select
    // opens its lines (with their stat details) and sends the chosen line (3704 side, text);
    // back closes the lines, then returns to the world. The event lines of 3703/3704 are shown
    // below.
    // =======================================================================================
    public static void runSideLists(int msg) throws Exception {
        if (msg == 0) {
            tab = 0;
            cursor = 0;
            subCursor = -1;
            scrollTop = 0;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 3) {
            // Leaving drops both sides and the events, so the next visit shows only what a new
            // 3702 sends.
            entryNames = null;
            entryInfo = null;
            descs = null;
            details = null;
            firstSideLines = 0;
            secondSideLines = 0;
            events.removeAllElements();
        }
        if (msg == 1) {
            int count = sideCount(tab);
            int key = BaseCanvas.pollKey();
            // subCursor -1 means the entry list is shown. A value of 0 or more means the line list
            // of the chosen entry.
            if (subCursor < 0) {
                if (MapScreen.isLeft(key) || MapScreen.isRight(key)) {
                    tab = 1 - tab;
                    cursor = 0;
                    scrollTop = 0;
                } else if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                    cursor = moveCursor(key, cursor, count);
                } else if (MapScreen.isSelect(key) && cursor < count && descs[tab][cursor] != null && descs[tab][cursor].length > 0) {
                    subCursor = 0;
                } else if (key == 19) {
                    GameState3.queueState(12);
                }
            } else {
                int lines = descs[tab][cursor].length;
                if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                    subCursor = moveCursor(key, subCursor, lines);
                } else if (MapScreen.isSelect(key)) {
                    // Sends the chosen line's text with the side as a byte. The line list stays
                    // open afterwards.
                    GameState3.chooseTitle((byte) tab, entryInfo[tab][cursor][subCursor]);
                } else if (key == 19) {
                    subCursor = -1;
                }
            }
        }
        if (msg == 2) {
            drawPanel(tab == 0 ? "< " + firstSideLines + " >" : "< " + secondSideLines + " >");
            int count = sideCount(tab);
            if (subCursor < 0) {
                String[] rows = new String[count];
                for (int i = 0; i < count; ++i) {
                    rows[i] = entryNames[tab][i];
                }
                drawRows(rows, count, cursor, 20, 40, 8);
            } else {
                drawRows(descs[tab][cursor], descs[tab][cursor].length, subCursor, 20, 40, 5);
                drawParagraph(entryInfo[tab][cursor][subCursor], 150);
                drawParagraph(details[tab][cursor][subCursor], 190);
            }
            // Events are kept newest first, so these are the 3 newest.
            for (int i = 0; i < events.size() && i < 3; ++i) {
                Object[] event = (Object[]) events.elementAt(i);
                GameUiHelper.drawColoredText(BaseCanvas.graphics, event[0] + " " + event[1], -256, 20, 236 + i * 21, 20);
            }
        }
    }

    private static int sideCount(int side) {
        return entryNames == null || entryNames[side] == null ? 0 : entryNames[side].length;
    }

    // =======================================================================================
    // State 72: stage 0 lists the levels of 4020 ("n.name"); select asks for the first page of
    // that level (4021 level, page). Stage 1 shows the page: header, "n.text" rows with their
    // names, the timer line and the footer; left/right ask for the page before/after, back
    // returns to stage 0, and back there to the state before.
    // =======================================================================================
    public static void runRankingPages(int msg) throws Exception {
        if (msg == 0) {
            cursor = 0;
            subCursor = 0;
            scrollTop = 0;
            GuiController.setHints(10, 9, false);
        }
        if (msg == 1) {
            int key = BaseCanvas.pollKey();
            if (stage == 0) {
                int count = levelNames == null ? 0 : levelNames.length;
                if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                    cursor = moveCursor(key, cursor, count);
                } else if (MapScreen.isSelect(key) && cursor < count) {
                    requestPage(1);
                } else if (key == 19) {
                    GameState3.queueState(GameState3.prevState);
                }
            } else {
                // The first page fixes the page size. If page 1 holds 10 items, pageSize becomes
                // 10, and a later page of 7 items offers no next page.
                if (currentPage == 1 && itemCount > pageSize) {
                    pageSize = itemCount;
                }
                if (MapScreen.isUp(key) || MapScreen.isDown(key)) {
                    subCursor = moveCursor(key, subCursor, itemCount);
                } else if (MapScreen.isLeft(key) && currentPage > 1) {
                    requestPage(currentPage - 1);
                } else if (MapScreen.isRight(key) && itemCount > 0 && itemCount >= pageSize) {
                    requestPage(currentPage + 1);
                } else if (key == 19) {
                    stage = 0;
                    subCursor = 0;
                }
            }
        }
        if (msg == 2) {
            if (stage == 0) {
                drawPanel(GameUiHelper.getText(1434));
                drawRows(levelNames, levelNames == null ? 0 : levelNames.length, cursor, 20, 40, 11);
            } else {
                drawPanel(headerText);
                String[] rows = new String[itemCount];
                for (int i = 0; i < itemCount && labelList != null; ++i) {
                    // statusLineKind 9 takes the names from nameList; any other kind takes them
                    // from valuedNameList.
                    String name = statusLineKind == 9 ? nameList[i] : valuedNameList[i];
                    rows[i] = labelList[i] + " " + name + (nameLabels != null ? " " + nameLabels[i] : "");
                }
                drawRows(rows, itemCount, subCursor, 20, 40, 10);
                if (statusLine != null) {
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, statusLine, -256, 20, 262, 20);
                }
                if (footerText != null) {
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, footerText, -1, 20, 283, 20);
                }
                GameUiHelper.drawColoredText(BaseCanvas.graphics, String.valueOf(currentPage), -1, 220, 8, 24);
            }
        }
    }

    /** 4021: byte level, byte page. */
    private static void requestPage(int page) {
        // cursor still holds the row chosen in stage 0 while stage 1 is shown, because stage 1
        // moves only subCursor. Every page request therefore goes to the level that was picked.
        int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, levelBytes[cursor]);
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) page);
        BaseCanvas.connection.sendPacket((short) 4021);
        subCursor = 0;
    }

    // =======================================================================================
    // Drawing and key helpers of the screens
    // =======================================================================================

    /** Up/down with wrap-around over count rows. */
    private static int moveCursor(int key, int pos, int count) {
        if (count <= 0) {
            // An empty list holds the cursor at 0, so callers check cursor < count before using
            // it.
            return 0;
        }
        if (MapScreen.isUp(key)) {
            // The cursor wraps: up from row 0 goes to the last row, down from the last row goes to
            // row 0. With 3 rows, up from 0 gives 2.
            pos = pos <= 0 ? count - 1 : pos - 1;
        } else if (MapScreen.isDown(key)) {
            pos = pos >= count - 1 ? 0 : pos + 1;
        }
        GameState3.reloadNeeded = true;
        return pos;
    }

    /** World backdrop, a dark panel and the title centred on top. */
    private static void drawPanel(String heading) {
        GameState3.renderWorld();
        GameUiHelper.drawFrame(8, 0, 224, 304, -1442840576);
        if (heading != null) {
            // x 120 is the middle of the 224-pixel panel that starts at x 8.
            GameUiHelper.drawColoredText(BaseCanvas.graphics, heading, -1, 120, 8, 17);
        }
    }

    /** Rows at x, top, 21 pixels apart, visible at a time, with a frame on the chosen row. */
    private static void drawRows(String[] rows, int count, int chosen, int x, int top, int visible) {
        if (rows == null || count <= 0) {
            return;
        }
        // scrollTop is shared by every list of the open screen and follows the chosen row. With 9
        // visible and row 12 chosen, rows 4 to 12 are drawn.
        if (chosen < scrollTop) {
            scrollTop = chosen;
        } else if (chosen >= scrollTop + visible) {
            scrollTop = chosen - visible + 1;
        }
        // A list that shrank below scrollTop starts again from the top.
        if (scrollTop < 0 || scrollTop >= count) {
            scrollTop = 0;
        }
        for (int i = scrollTop; i < count && i < scrollTop + visible; ++i) {
            int y = top + (i - scrollTop) * 21;
            if (i == chosen) {
                MapScreen.drawFrame(x - 4, y - 2, 208, 16);
            }
            GameUiHelper.drawColoredText(BaseCanvas.graphics, rows[i], -1, x, y, 20);
        }
        // The scroll bar appears only when there are more rows than fit.
        if (count > visible) {
            GameScreenController.drawScrollBar(42, false, 239, 44, 263, chosen, count);
        }
    }

    /** A text wrapped to 200 pixels from y. */
    private static void drawParagraph(String text, int y) {
        if (text == null) {
            return;
        }
        Vector lines = BaseCanvas.newTextVector(0, 0);
        BaseCanvas.wrapText(lines, text, 200, 21, 20);
        BaseCanvas.setColor(-1);
        BaseCanvas.drawLines(lines, 20, y);
    }

    /**
     * A grid of 25-pixel cells, 8 rows at a time scrolled to the cursor row: icons, counts,
     * grade badges, the cursor and two shaded cells.
     */
    private static void drawGrid(SparseArray list, int x, int y, int shadeA, int shadeB) {
        if (list == null || list.columns <= 0 || list.capacity == 0) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameController.emptyText, -8257024, 120, 150, 17);
            return;
        }
        // The cursor row is kept as the lowest of the 8 visible rows. With 6 columns and cursor 70
        // (row 11), rows 4 to 11 are drawn. Rows 0 to 7 stay in place while the cursor is in one
        // of them.
        int firstRow = list.cursor / list.columns - 7;
        if (firstRow < 0) {
            firstRow = 0;
        }
        // y is moved up by the hidden rows, so cy below can be computed from the absolute cell
        // index.
        y -= firstRow * 25;
        for (int i = firstRow * list.columns; i < list.capacity && i < (firstRow + 8) * list.columns; ++i) {
            int cx = x + i % list.columns * 25;
            int cy = y + i / list.columns * 25;
            GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 27, cx, cy, 0);
            // currentItem is the cell being painted, and null on empty cells.
            currentItem = cellItem(list, i);
            if (currentItem != null) {
                GameState3.drawItemIcon(0, currentItem.ints[2], cx + 3, cy + 3);
                drawBadge(currentItem.ints.length > 10 ? currentItem.ints[10] : 0, cx, cy);
                if (currentItem.count > 1) {
                    GameState3.hudFonts[2].setPalette(0);
                    GameState3.hudFonts[2].drawText(BaseCanvas.graphics, "" + currentItem.count, cx + 21, cy + 14, 8);
                }
                // Only filled cells are shaded.
                if (i == shadeA || i == shadeB) {
                    GameState3.fillTranslucent(cx + 3, cy + 3, 19, 19, -1437457136);
                }
            }
        }
        // The cursor frame uses the same shifted y. It is painted after all cells so it lies on
        // top of them.
        GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 48, x + list.cursor % list.columns * 25, y + list.cursor / list.columns * 25, 0);
    }

    /** The item shown in grid cell cell, or null. */
    private static GameObject cellItem(SparseArray list, int cell) {
        // Cells past capacity, past the map or mapped to -1 give null.
        if (list == null || list.cellSlots == null || cell < 0 || cell >= list.capacity || cell >= list.cellSlots.length) {
            return null;
        }
        int index = list.cellSlots[cell];
        return index < 0 || index >= list.items.length ? null : list.items[index];
    }

    /** Name of an item or list row (string table 2, value 1). */
    private static String itemName(GameObject item) {
        // An item without a name value gives an empty string rather than null.
        if (item == null || item.ints == null || item.ints.length < 2) {
            return "";
        }
        String name = BaseCanvas.getStringTable(2).get(item.ints[1]);
        return name == null ? "" : name;
    }

    private static int gradeColor(GameObject item) {
        int grade = item.ints != null && item.ints.length > 10 ? item.ints[10] : 0;
        // Grades outside nameTable fall back to -1.
        return grade >= 0 && grade < nameTable.length ? nameTable[grade] : -1;
    }
}
