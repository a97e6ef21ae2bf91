import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Every handler reads from the shared offset cursor and leaves it just past the fields it
 * consumed, so the next read starts at the right byte. Strings are length-prefixed: readByteArray
 * returns the body, and the cursor moves by its length plus 2 for the prefix (a 5-byte string
 * moves it by 7).
 */
public final class PacketHandler extends Buffers {
    static Session session;
    public static String message;

    public static int code = 0;

    static String host = "gw.example";
    /**
     * 读取状态码与消息，状态码为0时弹出提示
     */
    private static void handleStatusMessage(Packet packet) throws UnsupportedEncodingException {
        code = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        if (code == 0) {
            MessageBox.showMessage(message);
            MessageBox.messageReady = true;
            return;
        }

        // The opcode is stored negated here, so this branch runs only for opcode -2103 with a
        // nonzero code. It puts slots 0 and 5 back to their defaults.
        if (-packet.opcode == 2103) {
            GameData.slotIds[0] = GameData.defaultSlotIds[0];
            GameData.slotIds[5] = GameData.defaultSlotIds[5];
        }
    }
    /**
     * 读取消息并弹出提示
     */
    private static void showMessage(Packet packet) throws UnsupportedEncodingException {
        code = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        MessageBox.showMessage(message);
        MessageBox.messageReady = true;
    }
    /**
     * 读取开关状态与消息，关闭时切回界面12
     */
    private static void handleToggleMessage(Packet packet) throws UnsupportedEncodingException {
        // The flag is inverted: a status byte of 0 means online. readConfigStrings uses the
        // opposite rule, where 1 means online.
        GameData.isOnline = 0 == DataUtil.readByte(packet.payload, offset);
        offset += 1;
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        MessageBox.showMessage(message);
        MessageBox.messageReady = true;
        // The message is shown before the screen switch, so going offline still shows the text on
        // screen 12.
        if (!GameData.isOnline) {
            Screens.setScreen(12);
        }
    }
    /**
     * 读取条目表，每条占五个值
     */
    private static void readItemTable(Packet packet) throws UnsupportedEncodingException {
        // Wire order per entry: a byte, then strings for slots 2 and 4, then an int for slot 1,
        // then a string for slot 3. The reads must keep this order even though the slots are
        // filled out of sequence.
        GameData.mainIndex = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        short count = DataUtil.readShort(packet.payload, offset);
        offset += 2;
        // A count of zero or less keeps the previous entryTable and leaves messagePos unchanged.
        if (count > 0) {
            // Five ints per entry: entry i starts at i * 5, so entry 2 fills indexes 10 to 14.
            GameData.entryTable = new int[count * 5];
            for (int i = 0; i < count; i++) {
                GameData.entryTable[i * 5 + 0] = DataUtil.readByte(packet.payload, offset);
                offset += 1;
                buffer = DataUtil.readByteArray(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset = offset + buffer.length + 2;
                // A nonzero slot holds a pool id. It is released before the new string is interned
                // so the pool does not keep the old one.
                if (GameData.entryTable[i * 5 + 2] != 0) {
                    DataUtil.getStringPool(4).release(GameData.entryTable[i * 5 + 2]);
                }
                GameData.entryTable[i * 5 + 2] = DataUtil.getStringPool(4).intern(-1, message);
                buffer = DataUtil.readByteArray(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset += buffer.length + 2;
                if (GameData.entryTable[i * 5 + 4] != 0) {
                    DataUtil.getStringPool(4).release(GameData.entryTable[i * 5 + 4]);
                }
                GameData.entryTable[i * 5 + 4] = DataUtil.getStringPool(4).intern(-1, message);
                GameData.entryTable[i * 5 + 1] = DataUtil.readInt(packet.payload, offset);
                offset += 4;
                buffer = DataUtil.readByteArray(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset = offset + buffer.length + 2;
                if (GameData.entryTable[i * 5 + 3] != 0) {
                    DataUtil.getStringPool(4).release(GameData.entryTable[i * 5 + 3]);
                }
                GameData.entryTable[i * 5 + 3] = DataUtil.getStringPool(4).intern(-1, message);
            }

            DetailView.messagePos = 0;
            // The table is compacted only after every entry has been read and interned.
            GameData.entryTable = GameData.compactTable(GameData.entryTable);
        }

    }
    /**
     * 读取三个文本并存入槽位
     */
    private static void readConfigStrings(Packet packet) throws UnsupportedEncodingException {
        GameData.isOnline = 1 == DataUtil.readByte(packet.payload, offset);
        offset += 1;
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        // A fresh six-slot array replaces the old one. Slots not written below stay 0.
        GameData.slotIds = new int[6];
        // Wire order is slot 0, then slot 5, then slot 4. Reordering these reads would put the
        // strings in the wrong slots.
        GameData.slotIds[0] = DataUtil.getStringPool(4).intern(-1, message);
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        GameData.slotIds[5] = DataUtil.getStringPool(4).intern(-1, message);
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        GameData.slotIds[4] = DataUtil.getStringPool(4).intern(-1, message);
        // Offline replaces the slot 0 string with text 1149. The string read from the wire for
        // slot 0 is still interned first.
        if (!GameData.isOnline) {
            GameData.slotIds[0] = DataUtil.getStringPool(4).intern(-1, Texts.getText(1149));
        }

        // The screen is set only if it is not already active, so repeat packets do not switch to
        // it again.
        if (Screens.activeScreen != 56) {
            Screens.setScreen(56);
        }
    }
    /**
     * 更新或移除表中条目
     */
    private void applyEntryUpdates(Packet packet) throws UnsupportedEncodingException {
        // Each record has a kind byte, a string, a value byte and an index byte. Kind 1 adds one
        // more byte after these, so the cursor moves differently per kind.
        short count = DataUtil.readUnsignedShort(packet.payload, offset);
        offset += 2;
        for (int i = 0; i < count; i++) {
            byte kind = DataUtil.readByte(packet.payload, offset);
            offset += 1;
            buffer = DataUtil.readByteArray(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset = offset + buffer.length + 2;
            byte value = DataUtil.readByte(packet.payload, offset);
            offset += 1;
            short index = (short) DataUtil.readByte(packet.payload, offset);
            offset += 1;
            switch (kind) {
                case 0:
                    // For kind 0, a positive value updates the level in place. Zero or a negative
                    // value clears the slot.
                    if (value > 0) {
                        GameData.actorTable.items[index].levelValue = value;
                    } else {
                        GameData.actorTable.items[index] = null;
                    }
                    break;
                case 1:
                    // The extra byte is read only for kind 1. Reading it for other kinds would
                    // shift every later record.
                    byte extra = DataUtil.readByte(packet.payload, offset);
                    offset += 1;
                    GameData.actorTable.put(index, readRecordWithPos(packet, message, value, index, extra));
                    break;
            }
        }

        GameData.refreshTable(GameData.actorTable, 0);
        // The limit follows the table size plus one, unlike applyEntryUpdatesFixed, which pins it
        // at 100.
        GameData.actorTable.limit = GameData.actorTable.size + 1;
        Screens.dirty = true;
    }
    /**
     * 更新或移除表中条目，上限固定为100
     */
    private void applyEntryUpdatesFixed(Packet packet) throws UnsupportedEncodingException {
        // Same record layout as applyEntryUpdates, but the rows are built with readRecord instead
        // of readRecordWithPos.
        short count = DataUtil.readUnsignedShort(packet.payload, offset);
        offset += 2;
        for (int i = 0; i < count; i++) {
            byte kind = DataUtil.readByte(packet.payload, offset);
            offset += 1;
            buffer = DataUtil.readByteArray(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset = offset + buffer.length + 2;
            byte value = DataUtil.readByte(packet.payload, offset);
            offset += 1;
            short index = (short) DataUtil.readByte(packet.payload, offset);
            offset += 1;
            switch (kind) {
                case 0:
                    if (value > 0) {
                        GameData.actorTable.items[index].levelValue = value;
                    } else {
                        GameData.actorTable.items[index] = null;
                    }
                    break;
                // Unknown kinds are skipped without reading the extra byte. This keeps the cursor
                // aligned only if such records have no extra byte.
                default:
                    break;
                case 1:
                    byte extra = DataUtil.readByte(packet.payload, offset);
                    offset++;
                    GameData.actorTable.put(index, readRecord(packet, message, value, index, extra));
                    break;
            }
        }

        GameData.refreshTable(GameData.actorTable, 0);
        // The limit is fixed at 100 whatever the table size.
        GameData.actorTable.limit = 100;
        Screens.dirty = true;
    }
    /**
     * 状态码为0时弹出提示
     */
    private static void handleOkMessage(Packet packet) throws UnsupportedEncodingException {
        code = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        if (code == 0) {
            MessageBox.showMessage(message);
            MessageBox.messageReady = true;
        }

    }
    /**
     * 根据状态码设置模式
     */
    private static void handleModeChange(Packet packet) throws UnsupportedEncodingException {
        code = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        // Code 0 shows the message and returns to screen 12. All other codes go to screen 61
        // below.
        if (code == 0) {
            MessageBox.showMessage(message);
            MessageBox.messageReady = true;
            Screens.setScreen(12);
        } else if (code == 1) {
            GameData.mode = 1;
        } else if (code == 2) {
            GameData.mode = 2;
        } else if (code == 4) {
            GameData.mode = 4;
        } else if (code == 5) {
            GameData.mode = 3;
        } else if (code == 6) {
            GameData.mode = 0;
        }

        // Codes 3 and 7 and above leave the mode unchanged but still switch to screen 61.
        if (code != 0) {
            Screens.setScreen(61);
        }
    }
    /**
     * 处理功能结果
     */
    private void handleActionResult(Packet packet) throws UnsupportedEncodingException {
        // Cleared first so a stale ready flag is not seen while this packet is handled. It is set
        // again only on paths that show the message.
        MessageBox.messageReady = false;
        byte kind = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        code = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        buffer = DataUtil.readByteArray(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        // On success, kinds 1, 2 and 4 change screens and show the message. Kind 3 sends request
        // 4903 without showing anything, and other kinds show nothing.
        if (code == 1) {
            switch (kind) {
                case 1:
                case 2:
                case 4:

                    // Goes back to screen 38 only if that was the last screen; otherwise goes to
                    // 12.
                    if (Screens.lastScreen == 38) {
                        Screens.setScreen(38);
                    } else {
                        Screens.setScreen(12);
                    }
                    // Caches are cleared after the screen switch and before the message is shown.
                    DataUtil.clearCaches();

                    MessageBox.showMessage(message);
                    MessageBox.messageReady = true;
                    return;
                case 3:
                    GameData.mode = 0;
                    sendPacket((short) 4903);
                    break;
            }
            return;
        }

        // Any code other than 1 shows the message, whatever the kind.
        MessageBox.showMessage(message);
        MessageBox.messageReady = true;
    }
    /**
     * 读取三元组表
     */
    private static void readTripleTable(Packet packet) {
        GameData.mainIndex = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        GameData.subIndex = DataUtil.readByte(packet.payload, offset);
        offset += 1;
        short count = DataUtil.readUnsignedShort(packet.payload, offset);
        offset += 2;
        // Three ints per record, 12 bytes on the wire. Record i starts at i * 3.
        int[] values = new int[count * 3];
        for (int i = 0; i < count; i++) {
            values[i * 3 + 0] = DataUtil.readInt(packet.payload, offset);
            offset += 4;
            values[i * 3 + 1] = DataUtil.readInt(packet.payload, offset);
            offset += 4;
            values[i * 3 + 2] = DataUtil.readInt(packet.payload, offset);
            offset += 4;
        }

        Choices.choiceBuffer = values;
        // The detail view is reset to the start so it does not keep a position from the previous
        // buffer.
        DetailView.messagePos = 0;
    }
    /**
     * 读取一个短整数
     */
    private static void readStatusValue(Packet packet) {
        Choices.statusValue = DataUtil.readShort(packet.payload, offset);
        offset += 2;
    }
    /**
     * 处理文字消息
     */
    private static void handleTextMessage(Packet packet) {
        // Skips a one-byte field that this handler does not use.
        offset += 1;
        try {
            buffer = DataUtil.readByteArray(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset = offset + buffer.length + 2;
        } catch (Exception e) {
        }

        MessageBox.showMessage(message);
        MessageBox.messageReady = true;
    }
    /**
     * 读取整数行表
     */
    private static void readRecordArrays(Packet packet) {
        short count = DataUtil.readUnsignedShort(packet.payload, offset);
        offset += 2;
        GameData.cellRows = new int[count][2];
        for (int i = 0; i < count; i++) {
            // readIntRow reports where it stopped through nextOffset, so each row can have a
            // different width. The cursor must be reloaded from it after every row.
            GameData.cellRows[i] = DataUtil.readIntRow(packet.payload, offset, Screens.fieldCodes[44], 4, -1);
            offset = DataUtil.nextOffset;
        }
        GameData.refreshSlots();
    }
    /**
     * 读取整数行表，并按需选中首值为73089的行
     */
    private static void readIndexedTable(Packet packet) {
        short count = DataUtil.readUnsignedShort(packet.payload, offset);
        offset += 2;
        GameData.itemRows = new int[count][8];
        for (int i = 0; i < count; i++) {
            // Each assigned row replaces the preallocated eight-int row, so row width comes from
            // the data.
            GameData.itemRows[i] = DataUtil.readIntRow(packet.payload, offset, Screens.fieldCodes[45], 4, -1);
            offset = DataUtil.nextOffset;
        }
        // The selection resets to the first row before any search.
        GameData.selectedRow = 0;
        GameData.refreshTimers();
        GameData.needsRefresh = true;
        // Only when that cell value is set does the search move the selection, to the first row
        // whose first value is 73089. If there is no match, row 0 stays selected.
        if (CellData.hasCellValue(10, 2)) {
            for (int i = 0; i < count; i++) {
                if (GameData.itemRows[i][0] == 73089) {
                    GameData.selectedRow = i;
                    return;
                }
            }
        }
    }
    /**
     * 读取整数行表
     */
    private static void readArrayTable(Packet packet) {
        short count = DataUtil.readUnsignedShort(packet.payload, offset);
        offset += 2;
        // Rows are left unallocated; readIntRow supplies each one at its own width.
        GameData.itemRows = new int[count][];
        for (int i = 0; i < count; i++) {
            GameData.itemRows[i] = DataUtil.readIntRow(packet.payload, offset, Screens.fieldCodes[46], 4, -1);
            offset = DataUtil.nextOffset;
        }
        GameData.selectedRow = 0;
        GameData.needsRefresh = true;
    }
    /**
     * 处理功能类型
     */
    private static void handleTypeStrings(Packet packet) {
        try {
            byte kind = DataUtil.readByte(packet.payload, offset);
            offset += 1;
            buffer = DataUtil.readByteArray(packet.payload, offset);
            offset = offset + buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            // Kind 0 only shows the text. Kind 1 also carries a level list, and other kinds are
            // read but ignored.
            if (kind == 0) {
                MessageBox.showMessage(text);
                MessageBox.messageReady = true;
            } else if (kind == 1) {
                short count = DataUtil.readUnsignedShort(packet.payload, offset);
                offset += 2;

                GameData.pageCount = count;
                GameData.levelBytes = new byte[count];
                GameData.levelNames = new String[count];
                for (int i = 0; i < count; i++) {
                    byte value = DataUtil.readByte(packet.payload, offset);
                    offset += 1;
                    GameData.levelBytes[i] = value;
                    // Labels take the form "value.name" with names from levelIds, so levelIds must
                    // hold at least count entries.
                    GameData.levelNames[i] = new StringBuffer().append(String.valueOf(GameData.levelBytes[i])).append(".").append(Texts.getText(GameData.levelIds[i])).toString();
                }
                GameData.stage = 0;
                Screens.setScreen(72);
            }
            return;
        } catch (Exception e) {

            Exception err = e;

            e.printStackTrace();
            return;
        }
    }
    /**
     * 处理详细信息列表
     */
    private static void handleDetailedList(Packet packet) {
        try {
            byte kind = DataUtil.readByte(packet.payload, offset);
            offset += 1;
            buffer = DataUtil.readByteArray(packet.payload, offset);
            offset = offset + buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            if (kind == 0) {
                MessageBox.showMessage(text);
                MessageBox.messageReady = true;
            } else if (kind == 1) {
                GameData.resetDialog();
                // Kind 1 carries a header of status-line kind, choice kind, page and timer, in
                // that order, before the list.
                GameData.statusLineKind = DataUtil.readByte(packet.payload, offset);
                offset += 1;
                GameData.choiceKind = DataUtil.readByte(packet.payload, offset);
                offset += 1;
                GameData.currentPage = DataUtil.readByte(packet.payload, offset);
                offset += 1;
                GameData.timerValue = DataUtil.readInt(packet.payload, offset);
                offset += 4;
                // A timer of -1 is shown as "--" instead of a number.
                if (GameData.timerValue == -1) {
                    GameData.statusLine = new StringBuffer().append(Texts.getText(1448)).append("--").toString();
                } else {
                    GameData.statusLine = new StringBuffer().append(Texts.getText(1448)).append(GameData.timerValue).toString();
                }
                // Status-line kind 9 uses nameList and descList with a byte per item. Every other
                // kind uses the "2" lists with an int per item.
                if (GameData.statusLineKind == 9) {
                    short count = DataUtil.readUnsignedShort(packet.payload, offset);
                    offset += 2;
                    GameData.itemCount = count;
                    GameData.nameList = new String[count];
                    GameData.descList = new String[count];
                    GameData.flagList = new byte[count];
                    GameData.idList = new int[count];
                    GameData.labelList = new String[count];
                    GameData.byteList = new byte[count];
                    for (int i = 0; i < count; i++) {
                        GameData.flagList[i] = DataUtil.readByte(packet.payload, offset);
                        offset += 1;
                        buffer = DataUtil.readByteArray(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameData.nameList[i] = new String(buffer, "UTF-8");
                        buffer = DataUtil.readByteArray(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameData.descList[i] = new String(buffer, "UTF-8");
                        GameData.byteList[i] = DataUtil.readByte(packet.payload, offset);
                        offset += 1;
                        // Numbers continue across pages: with page 3 and pageSize 10, item 0 gets
                        // number 21.
                        GameData.idList[i] = (GameData.currentPage - 1) * GameData.pageSize + i + 1;
                        GameData.labelList[i] = new StringBuffer().append(String.valueOf(GameData.idList[i])).append(".").append(GameData.descList[i]).toString();
                    }

                    GameData.headerText = Texts.getText(832);
                    GameData.footerText = Texts.getText(853);
                } else {

                    GameData.headerText = Texts.getText(460);
                    short count = DataUtil.readUnsignedShort(packet.payload, offset);
                    offset += 2;
                    GameData.itemCount = count;
                    GameData.nameList2 = new String[count];
                    GameData.descList2 = new String[count];
                    GameData.flagList = new byte[count];
                    GameData.idList = new int[count];
                    GameData.labelList = new String[count];
                    GameData.valueList = new int[count];
                    for (int i = 0; i < count; i++) {
                        GameData.flagList[i] = DataUtil.readByte(packet.payload, offset);
                        offset += 1;
                        buffer = DataUtil.readByteArray(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameData.nameList2[i] = new String(buffer, "UTF-8");
                        buffer = DataUtil.readByteArray(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameData.descList2[i] = new String(buffer, "UTF-8");
                        GameData.valueList[i] = DataUtil.readInt(packet.payload, offset);
                        offset += 4;
                        GameData.idList[i] = (GameData.currentPage - 1) * GameData.pageSize + i + 1;
                        GameData.labelList[i] = new StringBuffer().append(String.valueOf(GameData.idList[i])).append(".").append(GameData.descList2[i]).toString();
                    }

                    // Only kind 2 builds rank names from the values. Kinds with no case here keep
                    // the old footer text.
                    switch (GameData.statusLineKind) {

                        case 2:
                            GameData.nameLabels = new String[count];
                            for (int i = 0; i < count; i++) {
                                GameData.nameLabels[i] = Texts.getRankName(GameData.valueList[i]);
                            }
                            GameData.footerText = Texts.getText(212);
                            break;
                        case 3:
                            GameData.footerText = Texts.getText(65);
                            break;
                        case 4:
                            GameData.footerText = Texts.getText(1290);
                            break;

                        case 5:
                            GameData.footerText = Texts.getText(1445);
                            break;
                        case 1:
                            GameData.footerText = Texts.getText(1444);
                            break;
                        case 6:
                            GameData.footerText = Texts.getText(652);
                            break;
                        case 7:
                            GameData.footerText = Texts.getText(1446);
                            break;
                        case 8:
                            GameData.footerText = Texts.getText(1447);
                            break;
                        case 10:
                            GameData.footerText = Texts.getText(1462);
                            break;
                    }
                }
                // Stage 1 is set for both list layouts, but not when kind is 0.
                GameData.stage = 1;
            }
            return;
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
            return;
        }
    }
    /**
     * 读取条目信息
     */
    private static void readItemInfo(Packet packet) {
        try {
            short count = DataUtil.readUnsignedShort(packet.payload, offset);
            offset += 2;
            GameData.kindList = new byte[count];
            GameData.titles = new String[count];
            GameData.levelList = new short[count];
            GameData.costList = new short[count];
            GameData.subtitles = new String[count];
            GameData.hints = new String[count];
            // The count is stored as a byte, so counts above 127 wrap to negative values there
            // while the arrays keep the full size.
            GameData.countByte = (byte) count;
            for (int i = 0; i < count; i++) {
                byte kind = DataUtil.readByte(packet.payload, offset);
                offset += 1;
                GameData.kindList[i] = kind;
                buffer = DataUtil.readByteArray(packet.payload, offset);
                offset = offset + buffer.length + 2;
                GameData.titles[i] = new String(buffer, "UTF-8");
                short level = DataUtil.readShort(packet.payload, offset);
                offset += 2;
                GameData.levelList[i] = level;
                short cost = DataUtil.readShort(packet.payload, offset);
                offset += 2;
                GameData.costList[i] = cost;
                buffer = DataUtil.readByteArray(packet.payload, offset);
                offset = offset + buffer.length + 2;
                GameData.subtitles[i] = new String(buffer, "UTF-8");
                buffer = DataUtil.readByteArray(packet.payload, offset);
                offset = offset + buffer.length + 2;
                GameData.hints[i] = new String(buffer, "UTF-8");

                // The queues are created lazily inside the loop, so a count of 0 leaves them null
                // if they were null before.
                if (GameData.waitQueue == null) {
                    GameData.waitQueue = new Vector();
                }

                if (GameData.pendingQueue == null) {
                    GameData.pendingQueue = new Vector();
                }
            }

            // The screen is set only if screen 67 is not already active.
            if (Screens.activeScreen != 67) {
                Screens.setScreen(67);
            }
            return;
        } catch (Exception e) {

            Exception err = e;

            e.printStackTrace();
            return;
        }
    }
    /**
     * 读取提示框消息
     */
    private static void handleDialogMessage(Packet packet) {
        try {
            byte kind = DataUtil.readByte(packet.payload, offset);
            offset += 1;
            buffer = DataUtil.readByteArray(packet.payload, offset);
            offset = offset + buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            if (kind == 0) {
                MessageBox.showMessage(text);
                MessageBox.messageReady = true;
            } else if (kind == 1) {
                MessageBox.showDialogText(text, 1, null, false, -1, 3);
                MessageBox.messageReady = true;
            } else if (kind == 2) {
                MessageBox.showMessage(text);
                MessageBox.messageReady = true;
            }
            return;
        } catch (Exception e) {

            Exception err = e;

            e.printStackTrace();
            return;
        }
    }
    /**
     * 读取详细信息列表
     */
    private static void readPointArrays(Packet packet) {
        short count = DataUtil.readShort(packet.payload, offset);
        offset += 2;
        // A count of zero or less keeps the previous rowData and does not redraw.
        if (count > 0) {
            DetailView.rowData = new int[count][];
            for (int i = 0; i < count; i++) {
                DetailView.rowData[i] = DataUtil.readIntRow(packet.payload, offset, Screens.fieldCodes[20], 4, -1);
                offset = DataUtil.nextOffset;
            }

            // The redraw runs only after all rows are read, so it never sees a half-filled array.
            DetailView.drawItemDetails();
        }

    }
}
