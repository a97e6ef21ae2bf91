import java.io.UnsupportedEncodingException;

public final class PacketHandler extends Buffers {
    public static String message;

    public static int code;

    static CombatUnit currentUnit;

    static String serverHost = "server.example";


    private static void handleAlertMessage(Packet packet) throws UnsupportedEncodingException {
        GameMenus.subMode = BaseCanvas.readByte(packet.payload, offset++);
        if (GameMenus.subMode == 1) {
            data = BaseCanvas.readBytes(packet.payload, offset);
            GameController.configValue = new String(data, "UTF-8");
            offset += (data.length + 2);
            GameState3.showNotice(GameController.configValue, 5000, 0);
        }
    }

    private static void handleDialogMessage2(Packet packet) throws UnsupportedEncodingException {
        GameMenus.subMode = BaseCanvas.readByte(packet.payload, offset++);
        data = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(data, "UTF-8");
        offset += (data.length + 2);
        GuiController.showGuiWindow(GameMenus.lastCommand, 1, GameController.configValue, true);
        GuiController.pendingFlag = true;
    }

    private static void handleStatusMessage2(Packet packet) throws UnsupportedEncodingException {
        GameController.pendingCommand = BaseCanvas.readByte(packet.payload, offset++);
        data = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(data, "UTF-8");
        offset += (data.length + 2);
        GameState3.showNotice(GameController.configValue, 5000, 0);
    }

    private static void readRegionTable(Packet packet) throws UnsupportedEncodingException {
        int subRegionCount;
        short regionCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        if (regionCount > 0) {
            GameMenus.groupRows = new int[regionCount][4];
            GameMenus.groupChildren = new int[regionCount][];
            for (int i = 0; i < regionCount; i++) {
                int[] group = BaseCanvas.readArray(packet.payload, offset, GameState3.paramTable[47], 4, -1);
                System.arraycopy(group, 0, GameMenus.groupRows[i], 0, 3);
                offset = BaseCanvas.readEnd;
                subRegionCount = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                GameMenus.groupChildren[i] = new int[subRegionCount * 2];
                for (int j = 0; j < subRegionCount; j++) {
                    int[] region = BaseCanvas.readArray(packet.payload, offset, GameState3.paramTable[48], 4, -1);
                    System.arraycopy(region, 0, GameMenus.groupChildren[i], j * 2, 2);
                    offset = BaseCanvas.readEnd;
                }
            }
        }
    }


    private static void handleShowMessage(Packet packet) throws UnsupportedEncodingException {
        GameController.pendingCommand = BaseCanvas.readByte(packet.payload, offset++);
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(data, "UTF-8");
        offset += (data.length + 2);
        if (GameController.pendingCommand == 1) {
            GuiController.showGuiWindow(1106, 1, null, true);
            GuiController.pendingFlag = true;
        } else {
            GameState3.showNotice(message, 5000, 0);
        }
    }

    private static void handleQuitMessage(Packet packet) throws UnsupportedEncodingException {
        GameController.pendingCommand = BaseCanvas.readByte(packet.payload, offset++);
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(data, "UTF-8");
        offset += (data.length + 2);
        if (GameController.pendingCommand == 0) {
            GuiController.showMessage(message);
            GuiController.pendingFlag = true;
            return;
        }
        GuiController.pageState = 0;
        GuiController.pendingFlag = false;
        GameUiHelper.roleSelectMode = true;
        BaseCanvas.clearTextBuffer(GameState3.bannerBuffer, 0, 0);
        GameState3.refreshLayout();
        BaseCanvas.drawTextBox(GameState3.bannerBuffer, message, 140, 21, 20);
    }

    private void showPerformanceStats(Packet packet) {
        int latency = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        if (latency == -1) {
            GameController.sendByte(1);
            sendPacket((short) 3000);
        } else if (GameController.soundOn) {
            GameController.soundOn = false;
            GameController.sendDeviceInfo(latency);
            sendPacket((short) 3300);
        } else {
            GameController.configValue =
                    GameUiHelper.getText(823) + " " + latency + " ms\n" +
                            GameUiHelper.getText(824) + " " + (1000 / BaseCanvas.frameMillis) + " fps\n" +
                            GameUiHelper.getText(825) + " " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >> 10) + " KB";
            GameState3.showNotice(GameController.configValue, -1, 0);
        }
    }

    private void checkStartCondition() {
        if (GameState3.sceneId == 12 && GameState3.score >= 10000 && !GameController.soundOn) {
            GameController.soundOn = true;
            GameController.sendByte(0);
            sendPacket((short) 3000);
        }
    }

    private static void resetState() {
        resetBuffers();
        GameMenus.updateDisabledFlags();
    }

    private static void readNameList(Packet packet) throws UnsupportedEncodingException {
        data = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.listTitle = new String(data, "UTF-8");
        offset += (data.length + 2);
        short entryCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        if (entryCount > 0) {
            GameMenus.listIndex = 0;
            GameMenus.listIds = new int[entryCount];
            GameMenus.listColors = new int[entryCount];
            GameMenus.listLabels = new String[entryCount];
            for (int i = 0; i < entryCount; i++) {
                GameMenus.listIds[i] = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                GameMenus.listColors[i] = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
                data = BaseCanvas.readBytes(packet.payload, offset);
                GameMenus.listLabels[i] = new String(data, "UTF-8");
                offset += (data.length + 2);
            }
        }
    }

    private static void handleInfoText(Packet packet) throws UnsupportedEncodingException {
        data = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.pendingText = new String(data, "UTF-8");
        offset += (data.length + 2);
        GameMenus.pendingText = GameUiHelper.getText(1081) + '\n' + GameMenus.pendingText;
        GameMenus.pendingText = GameState.wrapText(GameMenus.pendingText, -1);
        BaseCanvas.clearTextBuffer(GameState3.textImage, 0, 0);
        BaseCanvas.drawTextBox(GameState3.textImage, GameMenus.pendingText, 140, 18, 20);
        GameState.lineCount = BaseCanvas.measureText(GameState3.textImage);
        GameState.visibleLines = (GameState.lineCount > 14) ? 14 : GameState.lineCount;
        GameState.textReady = true;
    }

    private static void handleDetailText(Packet packet) throws UnsupportedEncodingException {
        short entryCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        if (entryCount > 0) {
            GameMenus.listIndex = 0;
            GameMenus.entryData = new int[entryCount * 3];
            for (int i = 0; i < entryCount; i++) {
                GameMenus.entryData[i * 3 + 0] = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                data = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(data, "UTF-8");
                offset += (data.length + 2);
                GameMenus.entryData[i * 3 + 1] = BaseCanvas.getTextCodec(4).encode(-1, message);
                data = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(data, "UTF-8");
                offset += (data.length + 2);
                GameMenus.entryData[i * 3 + 2] = BaseCanvas.getTextCodec(4).encode(-1, message);
            }
        }
    }

    private static void readItemList3(Packet packet) throws UnsupportedEncodingException {
        GuiController.pageState = 0;
        GuiController.pendingFlag = false;
        data = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.messageText = new String(data, "UTF-8");
        offset += (data.length + 2);
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(data, "UTF-8");
        offset += (data.length + 2);
        message = message + "\n \n";
        // this field is skipped
        data = BaseCanvas.readBytes(packet.payload, offset);
        offset += (data.length + 2);
        message = message + GameUiHelper.getText(1091) + " ";
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = message + new String(data, "UTF-8");
        offset += (data.length + 2);
        message = message + '\n';
        message = message + GameUiHelper.getText(1092) + " ";
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = message + new String(data, "UTF-8");
        offset += (data.length + 2);
        message = message + '\n';
        message = message + GameUiHelper.getText(1093) + " ";
        int value = BaseCanvas.readInt(packet.payload, offset);
        message = message + value;
        offset += 4;
        BaseCanvas.clearTextBuffer(GameState3.textImage, 0, 0);
        BaseCanvas.drawTextBox(GameState3.textImage, message, 170, 18, 20);
        GameState.textReady = true;
    }

    private static void readLinkList(Packet packet) throws UnsupportedEncodingException {
        short entryCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        if (entryCount > 0) {
            GameMenus.listIndex = 0;
            GameMenus.entryData = new int[entryCount * 3];
            for (int i = 0; i < entryCount; i++) {
                GameMenus.entryData[i * 3 + 0] = BaseCanvas.readByte(packet.payload, offset++);
                data = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(data, "UTF-8");
                offset += (data.length + 2);
                GameMenus.entryData[i * 3 + 1] = BaseCanvas.getTextCodec(4).encode(-1, message);
                int hp = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                int maxHp = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                message = hp + "/" + maxHp;
                GameMenus.entryData[i * 3 + 2] = BaseCanvas.getTextCodec(4).encode(-1, message);
            }
        }
    }

    private static void handleLongInfo(Packet packet) throws UnsupportedEncodingException {
        GuiController.pageState = 0;
        GuiController.pendingFlag = false;
        data = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.messageText = new String(data, "UTF-8");
        offset += (data.length + 2);
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = GameUiHelper.getText(1747) + "\n" + new String(data, "UTF-8");
        offset += (data.length + 2);
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = message + "\n\n" + GameUiHelper.getText(1748) + "\n" + new String(data, "UTF-8");
        offset += (data.length + 2);
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = message + "\n" + new String(data, "UTF-8") + "(";
        offset += (data.length + 2);
        int posX = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        int posY = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        message = message + posX;
        message = message + ",";
        message = message + posY;
        message = message + ")";
        message = message + "\n" + GameUiHelper.getText(1749) + "\n";
        message = message + BaseCanvas.readByte(packet.payload, offset) + " - ";
        message = message + BaseCanvas.readByte(packet.payload, ++offset);
        offset++;
        data = BaseCanvas.readBytes(packet.payload, offset);
        message = message + "\n" + GameUiHelper.getText(1750) + "\n" + new String(data, "UTF-8");
        offset += data.length + 2;
        BaseCanvas.clearTextBuffer(GameState3.textImage, 0, 0);
        BaseCanvas.drawTextBox(GameState3.textImage, message, 170, 18, 20);
        GameState.textReady = true;
    }


    private static void handleSelectUnit(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        if (!message.equals("")) {
            offset += 2;
            offset += 2;
            short posX = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            short posY = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            long duration = BaseCanvas.readLong(packet.payload, offset);
            offset += 8;
            int i = 0;
            offset += 2;
            currentUnit = GameUiHelper.getPlayerByKey(message);
            if (currentUnit != null) {
                if (duration > 0L) {
                    int distance = BaseCanvas.distance(currentUnit.posX - BaseCanvas.toFixed(posX), currentUnit.posY - BaseCanvas.toFixed(posY));
                    int speed = (int) (distance * 1000 / duration);
                    currentUnit.direction = speed;
                    currentUnit.params[2] = -1;
                    currentUnit.params[3] = -1;
                }
                currentUnit.setTarget(BaseCanvas.toFixed(posX), BaseCanvas.toFixed(posY));
                currentUnit.moveToward(currentUnit.targetX, currentUnit.targetY, false);
                currentUnit.advance(2);
            }
        }
    }

    private static void handleSelectTarget(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        if (!message.equals("")) {
            short posX = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            short posY = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            int speed = BaseCanvas.toFixed(BaseCanvas.readByte(packet.payload, offset) & 0xFF);
            offset++;
            int heading = BaseCanvas.unsigned(BaseCanvas.readByte(packet.payload, offset) & 0xFF);
            offset++;
            if (message.equals(GameState3.localActor.label)) {
                return;
            }
            currentUnit = GameUiHelper.getPlayerByKey(message);
            if (currentUnit != null && ((Actor) currentUnit).type == 0) {
                currentUnit.direction = speed;
                currentUnit.setTarget(BaseCanvas.toFixed(posX), BaseCanvas.toFixed(posY));
                if (((Actor) currentUnit).type == 0) {
                    currentUnit.speed = speed;
                    currentUnit.heading = heading;
                    currentUnit.advance(1);
                } else if (((Actor) currentUnit).type == 1) {
                    currentUnit.computeHeading(currentUnit.targetX, currentUnit.targetY);
                    currentUnit.advance(2);
                }
            }
        }
    }

    private static void handleMoveUnit(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        if (!message.equals("")) {
            short posX = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            short posY = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            int speed = BaseCanvas.toFixed(BaseCanvas.readByte(packet.payload, offset) & 0xFF);
            offset++;
            int heading = BaseCanvas.unsigned(BaseCanvas.readByte(packet.payload, offset) & 0xFF);
            offset++;
            if (message.equals(GameState3.localActor.label)) {
                return;
            }
            currentUnit = GameUiHelper.getPlayerByKey(message);
            if (currentUnit != null && ((Actor) currentUnit).type == 0) {
                currentUnit.direction = speed;
                currentUnit.pendingSprite = heading;
                currentUnit.setTarget(BaseCanvas.toFixed(posX), BaseCanvas.toFixed(posY));
                // close enough to the target: no path movement needed
                if (BaseCanvas.abs(currentUnit.targetX - currentUnit.posX) < 1536 && BaseCanvas.abs(currentUnit.targetY - currentUnit.posY) < 1536) {
                    currentUnit.heading = heading;
                    currentUnit.advance(0);
                } else {
                    currentUnit.moveToward(currentUnit.targetX, currentUnit.targetY, false);
                    currentUnit.advance(2);
                    if (currentUnit.direction == 0) {
                        Actor unit = currentUnit;
                        currentUnit.direction = 17920;
                        unit.speed = 17920;
                    } else {
                        currentUnit.speed = currentUnit.direction;
                    }
                }
            }
        }
    }

    public static void parsePacket(byte[] payload) throws UnsupportedEncodingException {
        offset = 0;
        code = BaseCanvas.readByte(payload, offset++);
        byte[] inflated = BaseCanvas.readByteArray(payload, offset);
        offset += (inflated.length + 4);
        // code 1 means the body has to be inflated first
        if (code == 1) {
            inflated = BaseCanvas.inflate(-1, inflated);
        }
        offset = 0;
        GameState3.mapMode = BaseCanvas.readByte(inflated, offset++);
        readLevelData(inflated);
    }

    private static void readLevelData(byte[] data) throws UnsupportedEncodingException {
        GameState3.fileCount = BaseCanvas.readCount(data, offset);
        offset += 2;
        int[] flagTable = new int[12];
        for (int i = 0; i < flagTable.length; i++) {
            flagTable[i] = -1;
        }
        GameState3.uniqueIds.removeAllElements();
        if (GameState3.fileCount <= 0) return;
        if (GameState3.fileCount > flagTable.length / 4
                || GameState3.fileCount > GameState3.cellInfo.length
                || GameState3.fileCount > GameState3.cellData.length
                || GameState3.fileCount > GameState3.cellLabels.length) return;
        for (int i = 0; i < GameState3.fileCount; i++) {
            int fileSize = BaseCanvas.readCount(data, offset);
            offset += 2;
            if (GameState3.mapMode == 1) fileSize >>= 1;
            if (fileSize <= 0 || fileSize > 4) return;
            for (int j = 0; j < fileSize; j++) {
                short fileId = BaseCanvas.readShort(data, offset);
                offset += 2;
                Integer fileIdObj = new Integer(fileId);
                if (GameState3.mapMode == 0) code = 0;
                else {
                    code = BaseCanvas.readShort(data, offset);
                    offset += 2;
                }
                // high half from the extension word, low half from the id
                int value = code << 16 & 0xFFFF0000 | fileId & 65535;
                if (!GameState3.uniqueIds.contains(fileIdObj)) GameState3.uniqueIds.addElement(fileIdObj);
                flagTable[i * 4 + j] = value;
            }
            GameState3.cellInfo[i][0] = BaseCanvas.readByte(data, offset++);
            GameState3.cellInfo[i][1] = BaseCanvas.readByte(data, offset++);
            GameState3.cellData[i] = BaseCanvas.readByteArray(data, offset);
            offset += (GameState3.cellData[i].length + 4);
            GameState3.cellLabels[i] = BaseCanvas.readByteArray(data, offset);
            offset += (GameState3.cellLabels[i].length + 4);
        }
        GameState3.flagTable = flagTable;
        readSceneData(data);
        GameController.pendingCommand = 1;
        GameController.loadStatus = 1;
    }

    private static void readSceneData(byte[] bytes) throws UnsupportedEncodingException {
        GameState3.gridSize[0] = BaseCanvas.readByte(bytes, offset++);
        GameState3.gridSize[1] = BaseCanvas.readByte(bytes, offset++);
        GameState3.layoutData = BaseCanvas.readByteArray(bytes, offset);
        offset += (GameState3.layoutData.length + 4);
        GameState3.layoutFlag = BaseCanvas.readByte(bytes, offset++);
        short unitCount = BaseCanvas.readCount(bytes, offset);
        offset += 2;
        GameState3.unitSpecs = new int[unitCount][6];
        GameState3.unitList.removeAllElements();
        GameState3.unitCount = 0;
        for (int i = 0; i < 40; i++) {
            GameState3.unitCounts[i] = 0;
        }
        for (int i = 0; i < unitCount; i++) {
            GameState3.unitSpecs[i] = BaseCanvas.readArray(bytes, offset, GameState3.paramTable[5], 2, -1);
            offset = BaseCanvas.readEnd;
            GameState3.createEntity(3, GameState3.unitSpecs[i]).activate();
        }
        GameState3.unitSpecs = null;
        short spawnCount = BaseCanvas.readCount(bytes, offset);
        offset += 2;
        int[] spawnParams = new int[4];
        for (int i = 0; i < spawnCount; i++) {
            spawnParams[2] = BaseCanvas.toFixed(BaseCanvas.readShort(bytes, offset));
            offset += 2;
            spawnParams[3] = BaseCanvas.toFixed(BaseCanvas.readShort(bytes, offset));
            offset += 2;
            int heading = spawnParams[2];
            int speed = spawnParams[3];
            int tileType = GameState3.nextRandom(GameState3.classCode, 100);
            Actor spawn;
            if ((spawn = GameState3.spawnActor(5, tileType, null, heading, speed)) != null) {
                spawn.sprite.setFrame(75, -1);
                spawn.setFlag(524288);
                spawn.params[0] = -1;
                spawn.params[1] = -1;
                spawn.params[2] = 0;
                spawn.params[3] = 0;
                spawn.params[4] = 0;
                Actor label;
                if ((label = GameState3.spawnActor(10, tileType, null, heading, speed)) != null) {
                    label.sprite.setFrame(75, -1);
                    label.setFlag(131072);
                    data = BaseCanvas.readBytes(bytes, offset);
                    message = new String(data, "UTF-8");
                    offset += (data.length + 2);
                    label.params[0] = BaseCanvas.getTextCodec(2).encode(-1, message);
                    data = BaseCanvas.readBytes(bytes, offset);
                    message = new String(data, "UTF-8");
                    offset += (data.length + 2);
                    label.params[1] = BaseCanvas.getTextCodec(2).encode(-1, message);
                    label.parent = spawn;
                }
            }
        }
        spawnCount = BaseCanvas.readCount(bytes, offset);
        offset += 2;
        GameState3.spawnList.removeAllElements();
        for (int i = 0; i < spawnCount; i++) {
            int tileType = BaseCanvas.readInt(bytes, offset);
            offset += 4;
            Actor.registerCounter(1, tileType);
        }
        GameState3.tileTable = null;
        data = BaseCanvas.readByteArray(bytes, offset);
        offset += (data.length + 4);
        if (data.length > 0) {
            GameState3.tileTable = (short[][]) BaseCanvas.deserialize(data);
        }
        GameState3.tileFlag = BaseCanvas.readByte(bytes, offset++);
    }

    private static void handleLevelPacket(Packet packet) throws UnsupportedEncodingException {
        GameController.sendRequest(1, GameState3.sendBuffer, packet.payload);
        parsePacket(packet.payload);
    }
}
