import java.io.UnsupportedEncodingException;

// Reads server packets and applies their contents to the client's game state.
public final class PacketHandler extends PacketHandlerBase {

    static Actor session;
    public static String message;
    public static int code;
    static String host = "server.example";

    // Applies one batch of stored records of a single kind.
    private static void applyRecords(Packet packet) throws UnsupportedEncodingException
    {
        byte kind = Util.readByte(packet.payload, offset);
        offset++;
        short count = Util.readShort(packet.payload, offset);
        offset += 2;
        for (int index = 0; index < count; index++) {
            int recordId = Util.readUShort(packet.payload, offset);
            offset += 2;
            buffer = Util.readBytesInt(packet.payload, offset);
            offset += buffer.length + 4;
            if (NetState.pendingActive) {
                Util.storePendingEntry(kind, recordId, 1, buffer, 0);
            } else {
                Util.storeEntry(kind, recordId, buffer);
            }
            buffer = Util.transform(-1, buffer);
            if (kind == 0) {
                recordId = GameState.remapId(GameState.groupKey, recordId);
            }
            if (kind == 7) {
                GameState.storeNameBytes(recordId, buffer);
            } else if (kind != 5 && kind != 8) {
                GameState.applyEntryBytes(kind, recordId, buffer);
            }
            if (kind == 6) {
                GameState.loadingRoles.removeElement(new Integer(recordId));
            }
        }
        if (count > 0) {
            if (NetState.pendingActive) {
                Util.flushScreen();
            } else {
                Util.flushBuffer();
            }
        }
        if ((kind == 4 || kind == 7) && NetState.loadingType != 4) {
            NetState.loadStatus = 1;
        }
        NetState.pendingCommand = 1;
        if (NetState.pendingActive) {
            NetState.pendingDone++;
        }
    }

    private static void readStartState(Packet packet) throws UnsupportedEncodingException {
        code = Util.readByte(packet.payload, offset);
        offset++;
        buffer = Util.readBytesShort(packet.payload, offset);
        NetState.configValue = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        buffer = Util.readBytesShort(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (code == 0) {
            GameState.channelName = message;
            NetState.loadingType = 2;
            NetState.nextScene = 12;
            GameState.changeScreen(3);
            return;
        }
        buffer = Util.readBytesShort(packet.payload, offset);
        GameState.captionText = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        buffer = Util.readBytesShort(packet.payload, offset);
        String packageKind = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        offset += 2;
        GameState.localUnit.posX = Util.toCoordinate(Util.readUShort(packet.payload, offset));
        offset += 2;
        GameState.localUnit.posY = Util.toCoordinate(Util.readUShort(packet.payload, offset));
        offset += 2;
        short playerCount = Util.readShort(packet.payload, offset);
        offset += 2;
        int[] buffLinks = new int[playerCount << 1];
        int[] unitRecord = null;
        GameState.pendingList.removeAllElements();
        GameState.localUnit.resetView();
        GameState.localUnit.registerPickup(GameState.localUnit.layoutId);
        for (int index = 0; index < playerCount; index++) {
            byte type;
            switch (type = Util.readByte(packet.payload, offset)) {
                case 0:
                    unitRecord = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[7], 2, -1);
                    buffLinks[index * 2] = unitRecord[1];
                    buffLinks[index * 2 + 1] = unitRecord[24];
                    offset = Util.nextOffset;
                    break;
                case 1:
                    unitRecord = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[8], 2, -1);
                    buffLinks[index * 2] = unitRecord[1];
                    buffLinks[index * 2 + 1] = unitRecord[16];
                    offset = Util.nextOffset;
                    break;
                default:
                    break;
            }
            String recordKey;
            if (!(recordKey = Registry.intToString(unitRecord[1])).equals(NetState.selectedName)) {
                session = Registry.getPlayerByKey(recordKey);
                if (session != null) {
                    session.advance(-2);
                }
                session = (Actor) GameState.createUnit(type, unitRecord);
                session.resetAction();
                if (type == 0) {
                    short buffCount = Util.readUShort(packet.payload, offset);
                    offset += 2;
                    session.cancelMoves();
                    if (buffCount > 0) {
                        for (int bIndex = 0; bIndex < buffCount; bIndex++) {
                            byte buffId = Util.readByte(packet.payload, offset);
                            offset++;
                            short buffValue = Util.readUShort(packet.payload, offset);
                            offset += 2;
                            GameState.addUnitEffect(buffId, buffValue, session);
                        }
                    }
                    session.layoutId = Util.readUShort(packet.payload, offset);
                    offset += 2;
                    session.registerPickup(session.layoutId);
                }
            }
        }
        short entryCount = Util.readShort(packet.payload, offset);
        offset += 2;
        for (int index = 0; index < entryCount; index++) {
            int[] entryRecord = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[35], 2, -1);
            offset = Util.nextOffset;
            EffectPanel.applyEffect(null, entryRecord);
        }
        for (int i = 0; i < buffLinks.length >> 1; i++) {
            if (buffLinks[i * 2 + 1] != 0) {
                Registry.getPlayerByKey(Registry.intToString(buffLinks[i * 2])).target = Registry.getPlayerByKey(Registry.intToString(buffLinks[i * 2 + 1]));
            }
        }
        GameState.packageKind = packageKind;
    }

    private static void readCreateMessage(Packet packet) throws UnsupportedEncodingException {
        String recordKey;
        Creature unit;
        // the type byte is part of the record, so the offset is not advanced here
        byte type = Util.readByte(packet.payload, offset);
        int[] record = new int[25];
        switch (type) {
            case 0:
                record = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[7], 2, -1);
                offset = Util.nextOffset;
                if ((unit = Registry.getNpcByKey(recordKey = Registry.intToString(record[1]))) != null) {
                    if (unit.parent != null) {
                        unit.parent.advance(-2);
                    }
                    unit.advance(-2);
                }
                GameState.needsRefresh = true;
                break;
            case 1:
                record = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[8], 2, -1);
                offset = Util.nextOffset;
                break;
            default:
                break;
        }
        session = (Actor) GameState.createUnit(type, record);
        session.resetAction();
        if (type == 0) {
            short buffCount = Util.readUShort(packet.payload, offset);
            offset += 2;
            session.cancelMoves();
            if (buffCount > 0) {
                for (int idx = 0; idx < buffCount; idx++) {
                    byte buffCode = Util.readByte(packet.payload, offset);
                    offset++;
                    short buffVal = Util.readUShort(packet.payload, offset);
                    offset += 2;
                    GameState.addUnitEffect(buffCode, buffVal, session);
                }
            }
            session.layoutId = Util.readUShort(packet.payload, offset);
            offset += 2;
            session.registerPickup(session.layoutId);
        }
    }

    private static void removeObject(Packet packet) throws UnsupportedEncodingException {
        message = Registry.intToString(Util.readInt(packet.payload, offset));
        offset += 4;
        session = Registry.getPlayerByKey(message);
        if (session != null) {
            if (session.parent != null) {
                session.parent.advance(-2);
            }
            session.advance(-2);
        }
    }

    private static void closeObject(Packet packet) throws UnsupportedEncodingException {
        message = Registry.intToString(Util.readInt(packet.payload, offset));
        offset += 4;
        session = Registry.getPlayerByKey(message);
        if (session != null) {
            if (((Creature) session).type == 0) {
                session.handleEvent(null, 12, 0);
            } else {
                session.advance(-3);
            }
            if (GameState.localUnit.target == session) {
                GameState.needsRefresh = true;
                Hud.cancelSlotCycle();
            }
        }
    }

    private static void resetSession(Packet packet) throws UnsupportedEncodingException {
        short mapCount = Util.readShort(packet.payload, offset);
        offset += 2;
        if (mapCount > 0) {
            GameState.cellData = new int[mapCount][2];
            for (int idx = 0; idx < mapCount; idx++) {
                GameState.cellData[idx] = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[49], 2, -1);
                offset = Util.nextOffset;
            }
            buffer = Util.readBytesShort(packet.payload, offset);
            offset += buffer.length + 2;
            GameState.addNotice((new String(buffer, "UTF-8")).trim());
        }
        ViewState.sessionReady = false;
        MenuState.dirty = false;
        GameState.localUnit.resetPlayer();
        GameState.localUnit.clearMoves();
        GameState.localUnit.clearCooldowns();
        EffectPanel.tryUnequip();
        if (GameState.currentScreen != 12) {
            GameState.changeScreen(12);
        }
        GameState.localUnit.handleEvent(null, 12, 0);
        Hud.resetCooldowns();
        Hud.cancelSlotCycle();
    }

    private static void readEntries(Packet packet) throws UnsupportedEncodingException {
        byte type = Util.readByte(packet.payload, offset);
        offset++;
        buffer = Util.readBytesShort(packet.payload, offset);
        offset += buffer.length + 2;
        short count = Util.readUShort(packet.payload, offset);
        offset += 2;
        for (int idx = 0; idx < count; idx++) {
            int[] entryRaw = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[0], 2, -1);
            int[] entry = new int[7];
            System.arraycopy(entryRaw, 0, entry, 0, entryRaw.length);
            entry[6] = type;
            offset = Util.nextOffset;
            Hud.applyPoints(entry);
        }
    }

    private static void readNotice(Packet packet) throws UnsupportedEncodingException {
        NetState.pendingCommand = Util.readByte(packet.payload, offset);
        offset++;
        buffer = Util.readBytesShort(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        GameState.showStatus(message, -1, 1);
    }

    private static void readStringPairs(Packet packet) throws UnsupportedEncodingException {
        code = Util.readShort(packet.payload, offset);
        offset += 2;
        String[] entries = new String[code];
        for (int idx = 0; idx < code; idx++) {
            buffer = Util.readBytesShort(packet.payload, offset);
            entries[idx] = new StringBuffer().append(new String(buffer, "UTF-8")).append('\n').toString();
            offset += buffer.length + 2;
            buffer = Util.readBytesShort(packet.payload, offset);
            entries[idx] = new StringBuffer().append(entries[idx]).append(new String(buffer, "UTF-8")).toString();
            offset += buffer.length + 2;
        }
        MenuState.commandLabels = entries;
    }

    // Reads a list of named scores and sorts it by score, highest first.
    private static void readSortedList(Packet packet) throws UnsupportedEncodingException {
        MenuState.rankFrom = Util.readInt(packet.payload, offset);
        offset += 4;
        MenuState.rankTo = Util.readInt(packet.payload, offset);
        offset += 4;
        short count = Util.readShort(packet.payload, offset);
        offset += 2;
        if (count > 0) {
            MenuState.rankEntries = new String[count];
            int[] scores = new int[count];
            for (int idx = 0; idx < count; idx++) {
                buffer = Util.readBytesShort(packet.payload, offset);
                MenuState.rankEntries[idx] = new String(buffer, "UTF-8");
                offset += buffer.length + 2;
                MenuState.rankEntries[idx] = new StringBuffer().append(MenuState.rankEntries[idx]).append(" ").append(Registry.getText(321)).toString();
                scores[idx] = Util.readInt(packet.payload, offset);
                offset += 4;
                MenuState.rankEntries[idx] = new StringBuffer().append(MenuState.rankEntries[idx]).append("").append(scores[idx]).append('\n').toString();
            }
            for (int pass = 0; pass < count - 1; pass++) {
                for (int idx = 0; idx < count - 1; idx++) {
                    if (scores[idx + 1] > scores[idx]) {
                        code = scores[idx];
                        scores[idx] = scores[idx + 1];
                        scores[idx + 1] = code;
                        message = MenuState.rankEntries[idx];
                        MenuState.rankEntries[idx] = MenuState.rankEntries[idx + 1];
                        MenuState.rankEntries[idx + 1] = message;
                    }
                }
            }
        }
    }

    private static void readAlert(Packet packet) throws UnsupportedEncodingException {
        byte tag = Util.readByte(packet.payload, offset);
        offset++;
        buffer = Util.readBytesShort(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (tag == 2) {
            DialogBox.showPromptBox(475, 1, message, true);
            DialogBox.dialogOpen = true;
            return;
        }
        if (tag != 1) {
            GameState.showStatus(message, 5000, 0);
        }
    }

    private static void readTitle(Packet packet) throws UnsupportedEncodingException {
        buffer = Util.readBytesShort(packet.payload, offset);
        GameState.channelName = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
    }

    private static void readLayout(Packet packet) throws UnsupportedEncodingException {
        byte code = Util.readByte(packet.payload, offset);
        offset++;
        buffer = Util.readBytesShort(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (code == 0) {
            GameState.showStatus(message, 5000, 0);
            return;
        }
        short pairCount = Util.readShort(packet.payload, offset);
        offset += 2;
        if (pairCount > 0) {
            GameState.localUnit.entryPairs = new int[pairCount][2];
        }
        for (int idx = 0; idx < pairCount; idx++) {
            GameState.localUnit.entryPairs[idx][0] = Util.readUShort(packet.payload, offset);
            offset += 2;
            GameState.localUnit.entryPairs[idx][1] = Util.readUShort(packet.payload, offset);
            offset += 2;
        }
        DialogBox.scrollPos = 0;
        DialogBox.dialogOpen = false;
        GameState.localUnit.waypointIndex = 0;
        GameState.changeScreen(12);
        Hud.allowAttack = true;
        GameState.localUnit.refreshPanels();
    }

    private static void readUrl(Packet packet) throws UnsupportedEncodingException {
        NetState.pendingCommand = Util.readByte(packet.payload, offset);
        offset++;
        buffer = Util.readBytesShort(packet.payload, offset);
        Profile.playerName = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (NetState.pendingCommand == 0) {
            Util.openUrl(Profile.playerName);
        }
    }

    private static void attachObject(Packet packet) throws UnsupportedEncodingException {
        message = Registry.intToString(Util.readInt(packet.payload, offset));
        offset += 4;
        session = Registry.getPlayerByKey(message);
        if (session != null) {
            message = Registry.intToString(Util.readInt(packet.payload, offset));
            offset += 4;
            if (message.equals(GameState.localUnit.label)) {
                session.target = GameState.localUnit;
                GameState.localUnit.handleEvent(session, 0, 0);
                session.clearFlag(134217728);
            } else {
                session.target = Registry.getNpcByKey(message);
                if (session.target != null) {
                    session.target.handleEvent(session, 0, 0);
                }
            }
            short elementType = Util.readUShort(packet.payload, offset);
            offset += 2;
            session.handleEvent(session, 30, elementType);
            if (session.target != null) {
                GameState.applyLink(elementType, session, session.target);
            }
        }
    }

    private static void relinkObject(Packet packet) throws UnsupportedEncodingException {
        message = Registry.intToString(Util.readInt(packet.payload, offset));
        offset += 4;
        session = Registry.getPlayerByKey(message);
        if (session != null && session.target != null) {
            message = session.target.label;
            if (message.equals(GameState.localUnit.label)) {
                GameState.localUnit.handleEvent(session, 0, 0);
                session.clearFlag(134217728);
            } else {
                session.target.handleEvent(session, 0, 0);
            }
            short elementType = Util.readUShort(packet.payload, offset);
            offset += 2;
            session.handleEvent(session, 30, elementType);
            GameState.applyLink(elementType, session, session.target);
        }
    }

    private static void applyOperation(Packet packet) throws UnsupportedEncodingException {
        session = null;
        message = Registry.intToString(Util.readInt(packet.payload, offset));
        offset += 4;
        if (GameState.localUnit != null && message.equals(GameState.localUnit.label)) {
            session = GameState.localUnit;
        } else {
            session = Registry.getPlayerByKey(message);
        }
        if (session == null) {
            return;
        }
        byte subMode = Util.readByte(packet.payload, offset);
        offset++;
        int ruleId = Util.readInt(packet.payload, offset);
        offset += 4;
        int[] params = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[2], 2, -1);
        offset = Util.nextOffset;
        int[] paramsWithFacing = new int[params.length + 1];
        System.arraycopy(params, 0, paramsWithFacing, 0, params.length);
        paramsWithFacing[params.length] = GameState.computeFacing(params[0], 1);
        if (subMode == 0) {
            session.moveState.apply(params);
            EffectPanel.applyEffect(session, params);
            if (session == GameState.localUnit) {
                Hud.showTutorialStep(10);
            }
            Registry.playSoundIfEnabled(1, 15, false);
        } else if (subMode == 1) {
            session.moveState.removeById(params[0]);
            EffectPanel.removeEffect(session, params);
        } else if (subMode == 2) {
            EffectPanel.restoreBuffState(session, ruleId, params);
            EffectPanel.applyEffect(session, params);
        }
    }

    private static void readOperation(Packet packet) throws UnsupportedEncodingException {
        int[] effect = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[35], 2, -1);
        offset = Util.nextOffset;
        EffectPanel.applyEffect(null, effect);
    }

    private static void readFrame(Packet packet) throws UnsupportedEncodingException {
        code = Util.readByte(packet.payload, offset);
        offset++;
        NetState.pendingCommand = Util.readByte(packet.payload, offset);
        offset++;
        buffer = Util.readBytesShort(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (NetState.pendingCommand == 1) {
            if (DialogBox.dialogOpen) {
                DialogBox.scrollPos = 0;
                DialogBox.dialogOpen = false;
            }
            if (EffectPanel.isDirty) {
                EffectPanel.currentTab = code;
            }
            short tabIndex = Util.readUShort(packet.payload, offset);
            offset += 2;
            GameState.setLayoutId(tabIndex);
            short extra = Util.readUShort(packet.payload, offset);
            offset += 2;
            EffectPanel.currentCount = extra;
            extra = Util.readUShort(packet.payload, offset);
            offset += 2;
            EffectPanel.maxCount = extra;
            extra = Util.readShort(packet.payload, offset);
            offset += 2;
            EffectPanel.reserveCounter = extra;
            code = 0;
            for (int idx = 0; idx < EffectPanel.reserveCounter; idx++) {
                int[] taskRecord = Util.readIntArray(packet.payload, offset, GameState.recordLayouts[3], 2, -1);
                offset = Util.nextOffset;
                // place the row in the next free slot of the current tab
                while (code < EffectPanel.tabLayouts[EffectPanel.tabIndex].length) {
                    if (EffectPanel.tabLayouts[EffectPanel.tabIndex][code][0] == 1) {
                        EffectPanel.loadTaskRow(taskRecord, code);
                        code++;
                        break;
                    }
                    code++;
                }
            }
        } else {
            DialogBox.showMessage(message);
            DialogBox.dialogOpen = true;
        }
        GameState.needsRefresh = true;
    }

}
