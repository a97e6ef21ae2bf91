import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Reads server packets from the shared buffer and updates the UI and game
 * state from them: menus, lists, text dialogs and messages.
 */
public final class PacketHandler extends Buffers {

    static String host = "gw.game.example";

    public static String message;
    static CombatUnit session;

    private static void readMenuPacket(Packet packet) {
        try {
            byte m_type;
            m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String title = new String(tempBytes, "UTF-8");
            if (m_type == 0) {
                GuiController.showMessage(title);
                GuiController.messageReady = true;
                return;
            }
            if (m_type != 1) {
                return;
            }
            
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            GameState.title = new String(tempBytes, "UTF-8");
            GameState.sendState = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            offset++;
            GameState.sortMode = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.timeout = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String message = new String(tempBytes, "UTF-8");
            if (GameState.mainList == null) {
                GameState.mainList = new Vector<>();
                GameState3.changeMode(64);
                GameState.setListMode(1);
            }
            BaseCanvas.initList(GameState.mainList, 0, 0);
            GameState3.refreshList();
            BaseCanvas.addTextItem(GameState.mainList, message, 200, 21);
            GameState.turnLimit = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            
            short mCount = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameState.menuLabels = new String[mCount];
            GameState.menuKinds = new byte[mCount];
            for (int i = 0; i < mCount; i++) {
                tempBytes = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + tempBytes.length;
                GameState.menuLabels[i] = "(" + (i + 1) + ")\t\t" + new String(tempBytes, "UTF-8");
                GameState.menuKinds[i] = BaseCanvas.readByte(packet.payload, offset);
                offset++;
            }
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            if (tempBytes != null) {
                message = new String(tempBytes, "UTF-8");
                if (GameState.secondList == null) {
                    GameState.secondList = new Vector<>();
                }
                BaseCanvas.initList(GameState.secondList, 0, 0);
                GameState3.refreshList();
                BaseCanvas.addTextItem(GameState.secondList, message, 200, 21);
                GameState.updateCounts(BaseCanvas.countItems(GameState.mainList) + mCount + BaseCanvas.countItems(GameState.secondList));
                return;
            }
            GameState.updateCounts(BaseCanvas.countItems(GameState.mainList) + mCount);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readItemList2(Packet packet) {
        try {
            GuiController.setGuiFlag(798, 8, false);
            GameState.setListMode(2);
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String title = new String(tempBytes, "UTF-8");
            if (GameState.secondList == null) {
                GameState.secondList = new Vector<>();
                GameState3.changeMode(64);
                GameState.setListMode(2);
            }
            BaseCanvas.initList(GameState.secondList, 0, 0);
            GameState3.refreshList();
            BaseCanvas.addTextItem(GameState.secondList, title, 200, 21);
            short count = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameState.rowKinds = new byte[count];
            GameState.rowNames = new String[count];
            GameState.rowValues = new int[count];
            for (int i = 0; i < count; i++) {
                GameState.rowKinds[i] = BaseCanvas.readByte(packet.payload, offset);
                offset++;
                tempBytes = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + tempBytes.length;
                GameState.rowNames[i] = new String(tempBytes, "UTF-8");
                GameState.rowValues[i] = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
            }
            GameState.sendState = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.updateCounts(BaseCanvas.countItems(GameState.secondList) + count);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void skipString(Packet packet) {
        try {
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readMessage(Packet packet) {
        try {
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            if (m_type == 0) {
                tempBytes = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + tempBytes.length;
                String text = new String(tempBytes, "UTF-8");
                GuiController.showMessage(text);
                GuiController.messageReady = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readTimedMessage(Packet packet) {
        try {
            GameState.promptId = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            GameState.promptText = new String(tempBytes, "UTF-8");
            String template = GameUiHelper.getText(1198);
            GuiController.showGuiText(1183, 1, GameUiHelper.replaceText(template, "x", GameState.promptText), false);
            GuiController.messageReady = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readAction(Packet packet) {
        byte phase = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        if (phase == 0) {
            GameState.setPhase((byte)5);
        } else if (phase == 1) {
            if (GameState3.pressedKey == 65) {
                GameState.clearSelection();
                GameState3.changeMode(12);
                GuiController.messageReady = false;
            }
        } else if (phase == 2) {
            GameState.setMode((byte)3);
        }
    }

    private static void readNotice2(Packet packet) {
        try {
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            if (m_type == 0) {
                tempBytes = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + tempBytes.length;
                String text = new String(tempBytes, "UTF-8");
                GuiController.showMessage(text);
                GuiController.messageReady = true;
            } else if (m_type == 1) {
                GameState.setPhase((byte)2);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readMessageAction(Packet packet) {
        try {
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String text = new String(tempBytes, "UTF-8");
            GuiController.showMessage(text);
            GuiController.messageReady = true;
            if (m_type == 0) {
                return;
            }
            if (m_type == 1) {
                GameState.setPhase((byte)3);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readLoginInfo(Packet packet) {
        try {
            GameState.sessionId = BaseCanvas.readLong(packet.payload, offset);
            offset += 8;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            GameState.promptText = new String(tempBytes, "UTF-8");
            GameState3.resetSelection();
            GameState3.changeMode(65);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readSlotTable(Packet packet) {
        try {
            GameState.clearState();
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.setMode(m_type == 1 ? (byte)2 : 0);
            int serverTime = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            GameState.serverTime = serverTime;
            short mCount2 = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            for (int i = 0; i < mCount2; i++) {
                // three header bytes of each group are skipped
                offset++;
                offset++;
                offset++;
                short gradeCount = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                for (int j = 0; j < gradeCount; j++) {
                    tempBytes = BaseCanvas.readBytes(packet.payload, offset);
                    message = new String(tempBytes, "UTF-8");
                    offset += 2 + tempBytes.length;
                    byte typeId = BaseCanvas.readByte(packet.payload, offset);
                    offset++;
                    byte row = BaseCanvas.readByte(packet.payload, offset);
                    offset++;
                    byte col = BaseCanvas.readByte(packet.payload, offset);
                    offset++;
                    GameObject record = readRecord(packet, message, typeId, (short)row, col);
                    GameState.entryMap.put(row, record);
                }
                GameState.applyEntries(GameState.entryMap);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readConnectionInfo(Packet packet) throws UnsupportedEncodingException {
        byte m_type = BaseCanvas.readByte(packet.payload, offset);
        NetworkController.pendingCommand = m_type;
        offset++;
        tempBytes = BaseCanvas.readBytes(packet.payload, offset);
        NetworkController.configValue = new String(tempBytes, "UTF-8");
        offset += 2 + tempBytes.length;
        if (NetworkController.pendingCommand == 1) {
            GameState3.localUnit.slotIndex = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameState3.localUnit.registerPickup(GameState3.localUnit.slotIndex);
            byte rawVal = BaseCanvas.readByte(packet.payload, offset);
            GameState3.localUnit.handleEvent(GameState3.localUnit, 41, rawVal);
            offset++;
        } else {
            GameState3.showNotice(NetworkController.configValue, 5000, 0);
        }
    }

    private static void readPlayerSelect(Packet packet) throws UnsupportedEncodingException {
        int pid = BaseCanvas.readInt(packet.payload, offset);
        message = GameUiHelper.intToString(pid);
        offset += 4;
        if (message.equals(GameState3.localUnit.name)) {
            session = GameState3.localUnit;
        } else {
            session = GameUiHelper.getPlayerByKey(message);
        }
        session.slotIndex = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        session.registerPickup(session.slotIndex);
        byte rawVal = BaseCanvas.readByte(packet.payload, offset);
        session.handleEvent(GameState3.localUnit, 41, rawVal);
        offset++;
    }

    private static void readStatusBar(Packet packet) {
        byte m_type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        byte slot = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        if (slot >= 0 && GameState.gradeCodes != null && slot < GameState.gradeCodes.length
                && GameState.slotLimits != null && slot < GameState.slotLimits.length) {
            GameState.selectedSlot = slot;
            GuiController.setGuiValue(50, 15, 1, GameState.gradeCodes[GameState.selectedSlot] >> 16);
            GuiController.setGuiValue(50, 15, 2, GameState.gradeCodes[GameState.selectedSlot]);
            GuiController.setGuiText(50, 16, 1, GameUiHelper.getText(GameState.slotLimits[GameState.selectedSlot]));
        }
        if (m_type != 1) {
            GuiController.setGuiValue(50, 4, 1, -1);
            GuiController.setGuiValue(50, 4, 2, -65536);
        } else {
            GuiController.setGuiValue(50, 4, 1, -256);
            GuiController.setGuiValue(50, 4, 2, -16776961);
        }
        String text = GameUiHelper.getText(m_type == 1 ? 1353 : 1354);
        text = "(" + text + ")";
        GuiController.setGuiText(50, 5, 1, text);
        short progress = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        GuiController.setGuiText(50, 10, 1, "" + progress);
    }

    private static void readCoordinates(Packet packet) {
        int hours = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        int minutes = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        int seconds = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        message = GameUiHelper.formatTime(hours, 0);
        GuiController.setGuiText(60, 16, 1, message);
        message = GameUiHelper.formatTime(minutes, 0);
        GuiController.setGuiText(60, 17, 1, message);
        message = GameUiHelper.formatTime(seconds, 0);
        GuiController.setGuiText(60, 15, 1, message);
    }

    private static void readTimedTask(Packet packet) {
        int compId;
        GuiController.pageStep = 0;
        GuiController.messageReady = false;
        byte m_type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        int duration = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        tempBytes = BaseCanvas.readBytes(packet.payload, offset);
        String text = "";
        try {
            text = new String(tempBytes, "UTF-8");
            offset += 2 + tempBytes.length;
        }
        catch (Exception e) {
        }
        short pairCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        int[] values = new int[pairCount * 2];
        for (compId = 0; compId < pairCount; compId++) {
            values[compId * 2 + 0] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            values[compId * 2 + 1] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
        }
        if (m_type == 1) {
            MapScreen.startAutoMode();
            MapScreen.pathNodes = values;
            message = GameUiHelper.getText(1353);
        } else {
            message = GameUiHelper.getText(1354);
            text = text.concat(GameUiHelper.getText(554)).concat(String.valueOf(MapScreen.resetCounter)).concat(GameUiHelper.getText(651));
            MapScreen.stopAutoMode();
        }
        GameState.refreshView();
        GuiController.setGuiText(60, 5, 1, message);
        MapScreen.timeLeft = duration * 60 * 1000;
        GuiController.showTimedMessage(text, 3000);
        GuiController.messageReady = true;
    }

    private static void readIntArray(Packet packet) {
        short sCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        int[] ids = new int[sCount];
        for (int i = 0; i < sCount; i++) {
            ids[i] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
        }
        GameState.pendingIds = ids;
    }

    private static void readCounter(Packet packet) {
        byte m_type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        if (m_type == 1) {
            int seconds = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            message = GameUiHelper.formatTime(seconds, 0);
            GuiController.setGuiText(60, 15, 1, message);
        }
    }

    private static void readGridTable(Packet packet) {
        GameState.selectMode = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        GameState.entryData = new int[count * 4];
        for (int i = 0; i < count; i++) {
            GameState.entryData[i * 4 + 0] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameState.entryData[i * 4 + 1] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameState.entryData[i * 4 + 2] = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.entryData[i * 4 + 3] = 0xffff & BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
        }
    }

    private static void readTitle2(Packet packet) {
        offset++;
        try {
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            String title = new String(tempBytes, "UTF-8");
            message = title;
            offset += 2 + tempBytes.length;
        }
        catch (UnsupportedEncodingException e) {
            // ignore
        }
        GuiController.showMessage(message);
        GuiController.messageReady = true;
    }

    private static void readTextIfFlag(Packet packet) {
        byte m_type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        try {
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            String text = new String(tempBytes, "UTF-8");
            message = text;
            offset += 2 + tempBytes.length;
        }
        catch (UnsupportedEncodingException e) {
            // ignore
        }
        if (m_type == 0) {
            GuiController.showMessage(message);
            GuiController.messageReady = true;
        }
    }

    private static void readBoardTable(Packet packet) {
        GameState.selectMode = 10;
        short sCount3 = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        GameState.entryData = new int[sCount3 * 4];
        for (int i = 0; i < sCount3; i++) {
            GameState.entryData[i * 4 + 0] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            GameState.entryData[i * 4 + 1] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameState.entryData[i * 4 + 2] = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.entryData[i * 4 + 3] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
        }
        if (sCount3 > 0) {
            GameState.loadState = 1;
            GameScreenController.messagePos = 0;
        }
    }

    private static void readErrorText(Packet packet) {
        try {
            offset++;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String errorText = new String(tempBytes, "UTF-8");
            GuiController.showMessage(errorText);
            GuiController.messageReady = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readAlertWithValue(Packet packet) {
        try {
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String text = new String(tempBytes, "UTF-8");
            GuiController.showMessage(text);
            GuiController.messageReady = true;
            if (m_type == 1) {
                short val = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                GameState3.selectItem(val);
                offset += 2;
                offset += 2;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readDialog(Packet packet) {
        try {
            short sValue = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameScreenController.currentCount = sValue;
            sValue = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameScreenController.maxCount = sValue;
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String text = new String(tempBytes, "UTF-8");
            if (m_type == 0) {
                GuiController.showMessage(text);
                GuiController.messageReady = true;
            } else if (m_type == 1) {
                GameScreenController.playerName = text;
                GuiController.showTextDialog(text, 1, null, false, -1, 3);
                GuiController.messageReady = true;
            } else if (m_type == 2) {
                GuiController.showMessage(text);
                GuiController.messageReady = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readFlagsAndList(Packet packet) {
        try {
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            byte hintsFlag = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            boolean hintsEnabled = hintsFlag != 0;
            GameState.hintsEnabled = hintsEnabled;
            GameState.refreshView();
            if (m_type == 0) {
                tempBytes = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + tempBytes.length;
                String text = new String(tempBytes, "UTF-8");
                GuiController.showMessage(text);
                GuiController.messageReady = true;
            } else {
                tempBytes = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + tempBytes.length;
                short mCount3 = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                for (int i = 0; i < mCount3; i++) {
                    byte command = BaseCanvas.readByte(packet.payload, offset);
                    offset++;
                    if (command == 7) {
                        int sx = BaseCanvas.readInt(packet.payload, offset);
                        offset += 4;
                        int sy = BaseCanvas.readInt(packet.payload, offset);
                        offset += 4;
                        GameState.originX = sx;
                        GameState.originY = sy;
                        continue;
                    }
                    if (command != 8) continue;
                    int ox = BaseCanvas.readInt(packet.payload, offset);
                    offset += 4;
                    int oy = BaseCanvas.readInt(packet.payload, offset);
                    offset += 4;
                    GameState.scrollX = ox;
                    GameState.scrollY = oy;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readStatusMessage(Packet packet) {
        try {
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            tempBytes = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + tempBytes.length;
            String keyName = new String(tempBytes, "UTF-8");
            if (m_type == 1) {
                GameState.hintsEnabled = true;
                GameState.refreshView();
                GuiController.showMessage(GameUiHelper.getText(1472));
                GuiController.messageReady = true;
            } else {
                GuiController.showMessage(keyName);
                GuiController.messageReady = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readFlagMessage(Packet packet) {
        try {
            byte m_type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.hintsEnabled = m_type == 1;
            GameState.refreshView();
            if (m_type == 0) {
                GuiController.showMessage(GameUiHelper.getText(1471));
                GuiController.messageReady = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
