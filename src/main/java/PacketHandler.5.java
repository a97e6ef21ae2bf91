import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class PacketHandler extends PacketReader {
    static Player currentUnit;
    public static String message;
    public static int code;
    
    static String serverHost = "server.example";
    
    private static void applyItemUpdate(Packet lo) throws UnsupportedEncodingException {
        byte op = DataUtil.readByte(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 1;
        // Strings on the wire carry a 2-byte length prefix, so the cursor advances by 2 plus the
        // byte count. For example, a 5-byte string moves readPos by 7.
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        NetState.configValue = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        if (op == 1) {
            short gsize = DataUtil.readShort(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2;
            for (int g = 0; g < gsize; g++) {
                byte m = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                short count = DataUtil.readShort(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 2;
                // Every entry is consumed in full (label, count, slot) before any bounds check. A
                // skipped slot therefore never desynchronises readPos for the entries that follow.
                for (int s = 0; s < count; s++) {
                    PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
                    message = new String(PacketReader.buffer, "UTF-8");
                    PacketReader.readPos += 2 + PacketReader.buffer.length;
                    byte stackCount = DataUtil.readByte(lo.payload, PacketReader.readPos);
                    PacketReader.readPos += 1;
                    // readByte returns a signed byte, so wire values 128 to 255 arrive negative.
                    // The bounds checks below then skip them instead of indexing the array.
                    short slotIndex = (short) DataUtil.readByte(lo.payload, PacketReader.readPos);
                    PacketReader.readPos += 1;
                    switch (m) {
                        case 2:
                        case 5:
                            if (slotIndex < 0 || slotIndex >= GameGoods.slotListB.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                GameGoods.slotListB.items[slotIndex].count = stackCount;
                            } else {
                                GameGoods.slotListB.items[slotIndex] = null;
                                GameGoods.slotsChanged = false;
                            }
                            break;
                        case 7:
                            if (slotIndex < 0 || slotIndex >= GameGoods.slotListC.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                // A hint appears only when the stack grows, and it shows the
                                // increase. For example, going from 3 to 5 appends "*2". A shrink
                                // updates the count silently.
                                if (stackCount > GameGoods.slotListC.items[slotIndex].count) {
                                    Game.addHint(GameGoods.slotListC.items[slotIndex].data[2], GameGoods.nameTable[GameGoods.slotListC.items[slotIndex].data[10]], new StringBuffer().append(GameData.getText(554)).append(DataUtil.formatter(2).formatInt(GameGoods.slotListC.items[slotIndex].data[1])).append("*")
                                            .append(stackCount - GameGoods.slotListC.items[slotIndex].count).toString());
                                }
                                GameGoods.slotListC.items[slotIndex].count = stackCount;
                            } else {
                                GameGoods.slotListC.items[slotIndex] = null;
                            }
                            break;
                        case 1:
                            if (slotIndex < 0 || slotIndex >= GameGoods.slotListA.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                if (stackCount > GameGoods.slotListA.items[slotIndex].count) {
                                    Game.addHint(GameGoods.slotListA.items[slotIndex].data[2], GameGoods.nameTable[GameGoods.slotListA.items[slotIndex].data[10]], new StringBuffer().append(GameData.getText(554)).append(DataUtil.formatter(2).formatInt(GameGoods.slotListA.items[slotIndex].data[1])).append("*")
                                            .append(stackCount - GameGoods.slotListA.items[slotIndex].count).toString());
                                }
                                GameGoods.slotListA.items[slotIndex].count = stackCount;
                            } else {
                                if (GameGoods.slotListA.items[slotIndex].kind == 14 && Guide.waiting && !Guide.hasCellValue(16, 0)) {
                                    Dialog.show(1299, 1, new StringBuffer().append(GameData.getText(1304)).append(GameGoods.buildDeviceId(DataUtil.formatter(2).formatInt(GameGoods.slotListA.items[slotIndex].data[1]), GameGoods.nameTable[GameGoods.slotListA.items[slotIndex].data[10]])).append(GameGoods.buildDeviceId(GameData.getText(1305), -1197471)).toString(), true, 5000, 3);
                                    Dialog.visible = true;
                                }
                                GameGoods.slotListA.items[slotIndex] = null;
                                GameGoods.slotsChanged = false;
                            }
                            Game.needsRepaint = true;
                            if (Guide.waiting) {
                                Guide.waiting = false;
                                // Re-checks for null because the branch above may have just
                                // cleared this slot.
                                if (GameGoods.slotListA.items[slotIndex] != null && GameGoods.slotListA.items[slotIndex].kind == 1) {
                                    GameUi.assignSlot(GameGoods.slotListA.items[slotIndex].data[11], GameGoods.slotListA.items[slotIndex].data[12]);
                                }
                            }
                            break;
                        case 3:
                            if (slotIndex < 0 || slotIndex >= GameUi.itemList.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                GameUi.itemList.items[slotIndex].count = stackCount;
                            } else {
                                GameUi.itemList.items[slotIndex] = null;
                                GameGoods.slotsChanged = false;
                            }
                            break;
                    }
                }
                // Each group refreshes its slot list once, after all of its entries are applied,
                // rather than once per entry.
                switch (m) {
                    case 2:
                    case 5:
                        GameGoods.refreshSlots(GameGoods.slotListB);
                        break;
                    case 7:
                        GameGoods.refreshSlots(GameGoods.slotListC);
                        break;
                    case 1:
                        GameGoods.refreshSlots(GameGoods.slotListA);
                        break;
                }
            }
        } else if (Game.currentScene == 12 && Guide.waiting) {
            Game.showMessage(NetState.configValue, -1, 1);
        }
        // Outside scene 12 the text is always shown for 5000, whatever op was.
        if (Game.currentScene != 12) {
            Game.showMessage(NetState.configValue, 5000, 0);
        }
    }

    private static void queueRawPacket(Packet lo) throws UnsupportedEncodingException {
        // The whole packet payload is handed over as-is, without moving readPos. payloadReady is
        // set last, after mode and payload are in place.
        GameGoods.payloadMode = 0;
        GameGoods.payload = lo.payload;
        GameGoods.payloadReady = true;
    }

    private static void setServerTitle(Packet lo) throws UnsupportedEncodingException {
        // The leading byte is skipped without being read.
        PacketReader.readPos++;
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        GameGoods.textValue = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        Game.pendingCommand = NetState.pendingCommand;
        Game.selectedRow = NetState.configValue;
    }

    private static void handleLoginResult(Packet lo) {
        try {
            byte status = DataUtil.readByte(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 1;
            PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2 + PacketReader.buffer.length;
            String msg = new String(PacketReader.buffer, "UTF-8");
            // Pending state is reset before the status is examined, so a failed login also clears
            // it.
            GameGoods.resetPending();
            if (status == 1) {
                byte palace = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                // Field layout depends on the kind byte just read. readPos is then taken from
                // DataUtil.nextPos because the record length varies.
                GameGoods.pendingRecord = parseFields(lo.payload, PacketReader.readPos, palace, 4);
                PacketReader.readPos = DataUtil.nextPos;
                GameGoods.listLimit = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 2;
                GameGoods.stageByte = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                GameGoods.serverTime = DataUtil.readInt(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 4;
                byte axis = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                GameGoods.isOpen = axis == 1;
                GameGoods.rate = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                // Flag 0 shows the server text and switches to mode 1. Flag 1 switches to mode 2.
                // Any other value changes no mode.
                if (axis == 0) {
                    Dialog.showMessage(msg);
                    Dialog.visible = true;
                    GameGoods.setMode((byte) 1);
                    return;
                } if (axis == 1) {
                    GameGoods.setMode((byte) 2);
                }
            } else {
                Dialog.showMessage(msg);
                Dialog.visible = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleDerivativeRate(Packet lo) {
        try {
            byte status = DataUtil.readByte(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 1;
            PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2 + PacketReader.buffer.length;
            String msg = new String(PacketReader.buffer, "UTF-8");
            if (status == 1) {
                GameGoods.rate = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                System.out.println("cGameGoods.s_derivativeSuccessRate = " + GameGoods.rate);
            } else {
                Dialog.showMessage(msg);
                Dialog.visible = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleRawBytes(Packet lo) {
        try {
            byte status = DataUtil.readByte(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 1;
            PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2 + PacketReader.buffer.length;
            String msg = new String(PacketReader.buffer, "UTF-8");
            GameGoods.textValue = msg;
            if (status == 1) {
                byte palace = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                // Everything after the mode byte is copied verbatim as the payload. An empty
                // remainder yields a zero-length array.
                int size = lo.payload.length - PacketReader.readPos;
                byte[] key = new byte[size];
                System.arraycopy(lo.payload, PacketReader.readPos, key, 0, key.length);
                GameGoods.payload = key;
                // Mode byte 2 maps to payloadMode 1. Every other value maps to payloadMode 2.
                GameGoods.payloadMode = palace == 2 ? 1 : 2;
                GameGoods.payloadReady = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void readStringField(Packet lo) {
        try {
            // The status byte is skipped unread.
            PacketReader.readPos++;
            PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2 + PacketReader.buffer.length;
            String msg = new String(PacketReader.buffer, "UTF-8");
            GameGoods.textValue = msg;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleSubmitResult(Packet lo) {
        try {
            byte status = DataUtil.readByte(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 1;
            PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2 + PacketReader.buffer.length;
            String msg = new String(PacketReader.buffer, "UTF-8");
            if (status != 1) {
                GameGoods.setMode((byte) 1);
                Dialog.showMessage(msg);
                Dialog.visible = true;
                return;
            } else {
                GameGoods.serverTime = DataUtil.readInt(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 4;
                byte palace = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                GameGoods.isOpen = palace == 1;
                // When the flag is not 1, the mode is left unchanged.
                if (!GameGoods.isOpen) {
                    return;
                } else {
                    GameGoods.setMode((byte) 2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleSlotUpdate(Packet lo) throws UnsupportedEncodingException {
        code = DataUtil.readByte(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 1;
        // Code 5 only applies the level when scene 56 is active and list B exists. Otherwise the
        // level byte is left unread.
        if (code == 5) {
            if (Game.currentScene == 56 && GameGoods.slotListB != null){
                GameGoods.slotListB.setLevel(DataUtil.readByte(lo.payload, PacketReader.readPos));
                Game.needsRepaint = true;
                GameGoods.setSlotList(GameGoods.slotListB, 0);
            }
        } else {
            GameGoods.slotListA.setLevel(DataUtil.readByte(lo.payload, PacketReader.readPos));
            GameGoods.refreshSlots(GameGoods.slotListA);
        }
    }

    private static void handleBuffGroup(Packet lo) throws UnsupportedEncodingException {
        NetState.pendingCommand = DataUtil.readByte(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 1;
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        NetState.configValue = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        // The previously selected index is captured before pickIndices is cleared, so it can be
        // compared against the freshly read list.
        int key = -1;
        if (GameGoods.selectedPick >= 0 && GameGoods.pickIndices != null) {
            key = GameGoods.pickIndices[GameGoods.selectedPick];
        }
        GameGoods.pickIndices = null;
        GameGoods.pickValues = null;
        if (NetState.pendingCommand == 1) {
            // A count of zero or less reads no entries, leaves both pick arrays null and clears
            // the selection.
            short pages = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2;
            if (pages > 0) {
                GameGoods.pickIndices = new int[pages];
                GameGoods.pickValues = new int[pages];
                for (int s = 0; s < pages; s++) {
                    GameGoods.pickIndices[s] = DataUtil.readByte(lo.payload, PacketReader.readPos);
                    PacketReader.readPos += 1;
                    GameGoods.pickValues[s] = DataUtil.readInt(lo.payload, PacketReader.readPos);
                    PacketReader.readPos += 4;
                }
                // The selection survives only if the entry at the same position still carries the
                // same index. If no key was captured (key is -1), the selection is left untouched.
                if (GameGoods.selectedPick >= 0) {
                    if (key >= 0 && key != GameGoods.pickIndices[GameGoods.selectedPick]) {
                        GameGoods.selectedPick = -1;
                    }
                }
            } else {
                GameGoods.selectedPick = -1;
            }
            GameGoods.setSlotList(GameGoods.slotListA, 6);
        } else {
            GameGoods.selectedPick = -1;
            GameGoods.setSlotList(GameGoods.slotListA, 6);
        }
        Game.needsRepaint = true;
    }

    private static void queueRawPacketAlt(Packet lo) throws UnsupportedEncodingException {
        // Same as queueRawPacket, but with payloadMode 1.
        GameGoods.payload = lo.payload;
        GameGoods.payloadMode = 1;
        GameGoods.payloadReady = true;
    }

    private static void handleTradeNotice(Packet lo) throws UnsupportedEncodingException {
        GameGoods.modeCode = DataUtil.readByte(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 1;
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        GameGoods.roleName = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        NetState.configValue = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        short count = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 2;
        // A negative count yields an empty array and the loop below reads nothing.
        GameGoods.choiceArgs = new int[Math.max(count, 0)];
        for (int c = 0; c < count; c++) {
            GameGoods.choiceArgs[c] = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
            PacketReader.readPos += 2;
        }
        // Mode 0 shows a timed message. Mode 2 uses the first two arguments to open a choice menu.
        // Any other mode shows a dialog.
        if (GameGoods.modeCode == 0) {
            Game.showMessage(NetState.configValue, 5000, 0);
        } else if (GameGoods.modeCode == 2) {
            GameUi.openChoiceMenu(GameGoods.choiceArgs[0], GameGoods.choiceArgs[1]);
        } else {
            Dialog.show(48, 1, NetState.configValue, true);
            Dialog.visible = true;
        }
    }

    private static void handleChatLog(Packet lo) throws UnsupportedEncodingException {
        NetState.configValue = "";
        short zNum = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 2;
        // Each entry becomes one line: text 554, the name, "*", the count, and a newline. For
        // example, name "A" with count 3 gives that prefix followed by "A*3". A count of zero or
        // less shows an empty message.
        for (int c = zNum; c > 0; c--) {
            NetState.configValue = new StringBuffer().append(NetState.configValue).append(GameData.getText(554)).toString();
            PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
            NetState.configValue = new StringBuffer().append(NetState.configValue).append(new String(PacketReader.buffer, "UTF-8")).toString();
            PacketReader.readPos += 2 + PacketReader.buffer.length;
            NetState.configValue = new StringBuffer().append(NetState.configValue).append("*").append(DataUtil.readShortValue(lo.payload, PacketReader.readPos)).append('\n').toString();
            PacketReader.readPos += 2;
        }
        Game.showMessage(NetState.configValue, -1, 0);
    }

    private static void handleLoadRoom(Packet lo) throws UnsupportedEncodingException {
        message = GameData.keyForId(DataUtil.readInt(lo.payload, PacketReader.readPos));
        PacketReader.readPos += 4;
        // The local unit is matched by name before the general lookup is tried.
        if(message.equals(Game.currentUnit.name)) {
            currentUnit = Game.currentUnit;
        } else {
            currentUnit = GameData.getPlayerByKey(message);
        }
        // An unknown unit ends parsing here, so the buff entries are left unread.
        if (currentUnit == null) {
            return;
        }
        short buffCount = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 2;
        // Moves are cancelled before the buffs in this packet are applied.
        currentUnit.cancelMoves();
        if (buffCount > 0) {
            for (int c = 0; c < buffCount; c++) {
                byte stateId = DataUtil.readByte(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 1;
                short pathId = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
                PacketReader.readPos += 2;
                Game.applyBuffEffect(stateId, pathId, currentUnit);
            }
        }
    }

    /**
     * Returns null when the kind has no field format. readPos is moved to DataUtil.nextPos before
     * that null check, so the caller's cursor follows whatever parseFields consumed.
     */
    private static ItemRecord readRecord(Packet packet, String name, int tileId, short palace, byte axis) throws UnsupportedEncodingException {
        ItemRecord info = new ItemRecord();
        info.data = parseFields(packet.payload, PacketReader.readPos, axis, 2);
        PacketReader.readPos = DataUtil.nextPos;
        if (info.data == null) {
            return null;
        } else {
            info.kind = axis;
            info.index = palace;
            info.label = name;
            info.count = tileId;
            return info;
        }
    }

    /**
     * Reads the same fields as readRecord, followed by two 4-byte ints that are appended after the
     * parsed values. For example, 10 parsed values give info.data a length of 12, with the extras
     * at [10] and [11].
     */
    private static ItemRecord readRecordWithExtras(Packet packet, String name, int tileId, short palace, byte axis) throws UnsupportedEncodingException {
        ItemRecord info = new ItemRecord();
        int[] data = parseFields(packet.payload, PacketReader.readPos, axis, 2);
        // Here null is checked before readPos moves, so an unknown kind leaves the cursor at the
        // start of the record and the two trailing ints are not consumed.
        if (data == null) {
            return null;
        }
        PacketReader.readPos = DataUtil.nextPos;
        int[] itemInfo = new int[2];
        itemInfo[0] = DataUtil.readInt(packet.payload, PacketReader.readPos);
        PacketReader.readPos += 4;
        itemInfo[1] = DataUtil.readInt(packet.payload, PacketReader.readPos);
        PacketReader.readPos += 4;
        info.data = new int[2 + data.length];
        // Copy order does not matter because the two ranges do not overlap: the extras go at
        // offset data.length and the parsed values at 0.
        System.arraycopy(itemInfo, 0, info.data, data.length, itemInfo.length);
        System.arraycopy(data, 0, info.data, 0, data.length);
        info.kind = axis;
        info.index = palace;
        info.label = name;
        info.count = tileId;
        return info;
    }

    // Reads a record's values using the field format that belongs to its kind.
    public static int[] parseFields(byte[] dataArray, int offset, byte key, int len) {
        switch (key) {
            case 1:
            case 3:
            case 4:
                int[] attrs = null;
                attrs = DataUtil.readValues(dataArray, offset, Game.fieldFormats[11], len, -1);
                return attrs;
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                int[] minInfo = null;
                minInfo = DataUtil.readValues(dataArray, offset, Game.fieldFormats[14], len, -1);
                return minInfo;
            case 5:
            case 6:
                int[] maxInfo = null;
                maxInfo = DataUtil.readValues(dataArray, offset, Game.fieldFormats[13], len, -1);
                return maxInfo;
            case 12:
                int[] petSkillInfo = null;
                petSkillInfo = DataUtil.readValues(dataArray, offset, Game.fieldFormats[15], len, -1);
                return petSkillInfo;
            case 13:
                int[] petInfo = null;
                petInfo = DataUtil.readValues(dataArray, offset, Game.fieldFormats[16], len, -1);
                return petInfo;
            case 14:
                int[] npcInfo = null;
                npcInfo = DataUtil.readValues(dataArray, offset, Game.fieldFormats[12], len, -1);
                return npcInfo;
            default:
                return null;
        }
    }

    private static void handleItemDetail(Packet lo) throws UnsupportedEncodingException {
        int[] encData = new int[4];
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        // The name is converted to a numeric key, which is converted back to look up the actor
        // below.
        encData[2] = DataUtil.formatter(2).formatString(-1, new String(PacketReader.buffer, "UTF-8"));
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        encData[0] = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 2;
        encData[1] = DataUtil.readShortValue(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 2;
        encData[3] = DataUtil.readInt(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 4;
        String objectKey = DataUtil.formatter(2).formatInt(encData[2]);
        Actor actor;
        actor = GameData.getNpcByKey(objectKey);
        if (actor != null) {
            actor.advance(-2);
        }
        Game.createPath(4, encData).start();
        Guide.showTutorialStep(5);
    }

    private static void handleListUpdate(Packet lo) throws UnsupportedEncodingException {
        GameGoods.listMode = DataUtil.readByte(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 1;
        byte option = DataUtil.readByte(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 1;
        if (GameGoods.listMode == 2) {
            GameGoods.listIndex = option;
        }
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        GameGoods.pendingName = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        // Every received name is appended, so pendingNames only grows here.
        if (GameGoods.pendingNames == null) {
            GameGoods.pendingNames = new Vector<String>();
        }
        GameGoods.pendingNames.addElement(GameGoods.pendingName);
        // Mode 0 carries just the name, and no item list follows.
        if (GameGoods.listMode == 0) {
            Game.showMessage(GameGoods.pendingName, 5000, 0);
            return;
        }
        short itemCount = DataUtil.readShort(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 2;
        if (itemCount == 0) {
            Actor actor;
            actor = GameData.getNpcByKey(GameGoods.pendingName);
            if (actor != null && actor.type == 4 && GameGoods.listMode == 1) {
					actor.advance(-2);
					GameGoods.tutorialActive = false;
            }
        } else {
            // In mode 1 the choice list is replaced rather than appended to.
            if (GameGoods.listMode == 1) {
				GameGoods.choiceList = new ItemList(itemCount, 1);
            }
            for (int m = 0; m < itemCount; m++) {
                ItemRecord item = new ItemRecord();
                int[] data;
                if (GameGoods.listMode == 1) {
                    data = DataUtil.readValues(lo.payload, PacketReader.readPos, Game.fieldFormats[10], 2, -1);
                } else {
                    // Non-choice rows are widened to 8 values. The first 6 come from the record,
                    // [6] is fixed at 60000, and [7] is the position of this row's name in
                    // pendingNames.
                    data = new int[8];
                    System.arraycopy(DataUtil.readValues(lo.payload, PacketReader.readPos, Game.fieldFormats[10], 2, -1), 0, data, 0, 6);
                    data[6] = 60000;
                    data[7] = GameGoods.pendingNames.size() - 1;
                }
                PacketReader.readPos = DataUtil.nextPos;
                item.kind = -1;
                item.data = data;
                item.index = (byte) m;
                if (GameGoods.listMode == 1) {
                    GameGoods.tutorialActive = true;
                    GameGoods.choiceList.put(m, item);
                } else if (GameGoods.listMode == 2) {
                    GameGoods.rowsDirty = true;
                    GameGoods.rowQueue.addLast(data);
                }
            }
            GameGoods.selectedRow = -1;
        }
        Game.currentUnit.advance(503);
        Dialog.show(-1, -1, false);
    }

    private static void handleListEnd(Packet lo) throws UnsupportedEncodingException {
        NetState.pendingCommand = DataUtil.readByte(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 1;
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        NetState.configValue = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        Game.showMessage(NetState.configValue, 5000, 0);
        // Command 0 ends the list and no name or items follow.
        if (NetState.pendingCommand == 0) {
			GameGoods.tutorialActive = false;
            return;
        }
        PacketReader.buffer = DataUtil.readBytes(lo.payload, PacketReader.readPos);
        GameGoods.pendingName = new String(PacketReader.buffer, "UTF-8");
        PacketReader.readPos += 2 + PacketReader.buffer.length;
        short itemCount = DataUtil.readShort(lo.payload, PacketReader.readPos);
        PacketReader.readPos += 2;
        if (itemCount == 0) {
            Actor actor;
            actor = GameData.getNpcByKey(GameGoods.pendingName);
            if (actor != null && actor.type == 4) {
                if (actor.type == 6 && actor.parent != null) {
                    actor.parent.advance(-2);
                }
                actor.advance(-2);
            }
			GameGoods.tutorialActive = false;
         } else {
			GameGoods.choiceList = new ItemList(itemCount, 1);
            for (int s = 0; s < itemCount; s++) {
                ItemRecord item = new ItemRecord();
                int[] data = DataUtil.readValues(lo.payload, PacketReader.readPos, Game.fieldFormats[10], 2, -1);
                PacketReader.readPos = DataUtil.nextPos;
                item.kind = -1;
                item.data = data;
                item.index = (byte) s;
                GameGoods.choiceList.put(s, item);
            }
            // Keeps the previous cursor, but limited to the new list's capacity.
            GameGoods.selectedRow = Guide.clampPrevCursor(GameGoods.selectedRow, GameGoods.choiceList.maxCapacity);
        }
    }
    
}
