import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class PacketHandler extends Buffers {
	// ── Session / connection state ────────────────────────────────────────────
	/**
	 * Actor resolved for the record currently being decoded; shared across handlers and
	 * overwritten by each one, so it holds no value between packets.
	 */
    static CombatUnit currentUnit;
    public static String message;
    public static int code;
    static String host = "gw.game.example";
    /** Hint line of the character-creation screens; GameController sets it, wraps it and clears it at logout. */
    static String hintText;
    /** Cleared at logout; nothing else reads or sets it. */
    static Packet activePacket;
    /** Cleared by GameController when a scene resets the connection; nothing sets it. */
    boolean reconnecting;

    /** Main entry: parse the packet and dispatch by opcode (-opcode). */
    final void parseMessage(Packet packet) throws UnsupportedEncodingException {
        offset = 0;
        currentUnit = null;
        message = null;
        if (BaseCanvas.connection != null && BaseCanvas.connection.connected && BaseCanvas.idleTimeout == 60000) {
            BaseCanvas.lastActiveTime = System.currentTimeMillis();
        }
        switch (-packet.opcode) {
            case 2: {
                showTimedMessage(packet);
                return;
            }
            case 3: {
                showMessage2(packet);
                return;
            }
            case 5: {
                showPrompt(packet);
                return;
            }
            case 6: {
                showWaitMessage(packet);
                return;
            }
            case 103:
            case 106: {
                this.applyUpdate(packet);
                return;
            }
            case 104: {
                this.handleModuleLoad(packet);
                return;
            }
            case 105: {
                return;
            }
            case 107: {
                handleTableUpdate(packet);
                return;
            }
            case 108: {
                showServerMessage(packet);
                return;
            }
            case 110: {
                handleRetry(packet);
                return;
            }
            case 200: {
                handleSelectTarget(packet);
                return;
            }
            case 201: {
                handleLevelPacket(packet);
                return;
            }
            case 202: {
                applyRecords(packet);
                return;
            }
            case 203: {
                readStartState(packet);
                return;
            }
            case 204: {
                readCreateMessage(packet);
                return;
            }
            case 205: {
                readTitle(packet);
                return;
            }
            case 206: {
                removeObject(packet);
                return;
            }
            case 207: {
                readEntries(packet);
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = false;
                return;
            }
            case 208: {
                readNotice(packet);
                return;
            }
            case 209: {
                readStringPairs(packet);
                return;
            }
            case 210: {
                readAlert(packet);
                return;
            }
            case 211: {
                handleSelectUnit(packet);
                return;
            }
            case 213: {
                handleMoveUnit(packet);
                return;
            }
            case 214: {
                handleNpcList(packet);
                break;
            }
            case 222: {
                readLayout(packet);
                return;
            }
            case 300: {
                readUrl(packet);
                return;
            }
            case 301: {
                attachObject(packet);
                return;
            }
            case 302: {
                applyOperation(packet);
                return;
            }
            case 303: {
                readOperation(packet);
                return;
            }
            case 304: {
                readFrame(packet);
                return;
            }
            case 306: {
                readObjectTable(packet);
                return;
            }
            case 309: {
                handleServerTable(packet);
                MenuScreen.readOnly = true;
                GameState3.queueState(54);
                return;
            }
            case 310: {
                readRecordArrays(packet);
                return;
            }
            case 311: {
                readItemInfo(packet);
                return;
            }
            case 312: {
                readPointArrays(packet);
                return;
            }
            case 313: {
                handleDialogMessage(packet);
                return;
            }
            case 400: {
                applyStatUpdates(packet);
                return;
            }
            case 401: {
                readItemSlot(packet);
                return;
            }
            case 500: {
                readCharacterStats(packet);
                return;
            }
            case 501: {
                readItemMove(packet);
                return;
            }
            case 502: {
                readEquipment(packet);
                return;
            }
            case 503: {
                readPlayerUpdates(packet);
                return;
            }
            case 504: {
                queueRawPacket(packet);
                return;
            }
            case 505: {
                applyItemUpdate(packet);
                return;
            }
            case 507: {
                setServerTitle(packet);
                return;
            }
            case 508: {
                return;
            }
            case 509: {
                handleSlotUpdate(packet);
                return;
            }
            case 511: {
                handleBuffGroup(packet);
                return;
            }
            case 512: {
                queueRawPacketAlt(packet);
                return;
            }
            case 513: {
                handleTradeNotice(packet);
                return;
            }
            case 515: {
                readStringField(packet);
                return;
            }
            case 516: {
                handleChatLog(packet);
                return;
            }
            case 518: {
                handleLoadRoom(packet);
                return;
            }
            case 519: {
                readSlotTable(packet);
                return;
            }
            case 520: {
                handleRawBytes(packet);
                return;
            }
            case 521: {
                readConnectionInfo(packet);
                return;
            }
            case 522: {
                readPlayerSelect(packet);
                return;
            }
            case 530: {
                this.handleLoginResult(packet);
                return;
            }
            case 531: {
                handleSubmitResult(packet);
                return;
            }
            case 532: {
                handleDerivativeRate(packet);
                return;
            }
            case 600: {
                handleItemDetail(packet);
                return;
            }
            case 601: {
                closeObject(packet);
                return;
            }
            case 602: {
                handleListUpdate(packet);
                if (GuiController.dialogShown && GuiController.screenName.equals(GameUiHelper.getText(37))) {
                    GuiController.pendingTransition = 0;
                    GuiController.dialogShown = false;
                    return;
                }
                break;
            }
            case 603: {
                handleListEnd(packet);
                return;
            }
            case 604: {
                decodeLabelRecords(packet);
                return;
            }
            case 606: {
                applyModeRecords(packet);
                return;
            }
            case 607: {
                readNamedStringTable(packet);
                if (GuiController.dialogShown && GuiController.screenName.equals(GameUiHelper.getText(37))) {
                    if (MenuScreen.entryTexts != null || MenuScreen.title != null) {
                        GameState3.queueState(38);
                    } else {
                        GameState3.queueState(12);
                    }
                    GuiController.pendingTransition = 0;
                    GuiController.dialogShown = false;
                    return;
                }
                break;
            }
            case 608: {
                resetSession(packet);
                return;
            }
            case 700: {
                updateFriendStatuses(packet);
                return;
            }
            case 701: {
                readGroupList(packet);
                MenuScreen.resetCursor();
                MenuScreen.syncSelection();
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = false;
                return;
            }
            case 702: {
                readIntTablesMasked(packet);
                if (MenuScreen.lastState == 39 || MenuScreen.lastState == 40) {
                    MenuScreen.lastState = 12;
                }
                if (GuiController.dialogShown && GuiController.screenName.equals(GameUiHelper.getText(37))) {
                    GameState3.queueState(39);
                    GuiController.pendingTransition = 0;
                    GuiController.dialogShown = false;
                    return;
                }
                break;
            }
            case 703: {
                readIntTablesMasked(packet);
                if (MenuScreen.lastState == 40 || MenuScreen.lastState == 39) {
                    MenuScreen.lastState = 12;
                }
                if (GuiController.dialogShown && GuiController.screenName.equals(GameUiHelper.getText(37))) {
                    GameState3.queueState(40);
                    GuiController.pendingTransition = 0;
                    GuiController.dialogShown = false;
                    return;
                }
                break;
            }
            case 704: {
                final int status = readByte(packet);
                switch (status) {
                    case 2: {
                        GameState3.queueState(12);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 708: {
                readHostAndConnect(packet);
                return;
            }
            case 709: {
                showNotification(packet);
                return;
            }
            case 710: {
                readMessageList(packet);
                return;
            }
            case 800: {
                readRecordTable(packet);
                return;
            }
            case 901: {
                readInfoPanel(packet);
                BaseCanvas.resetView();
                if (GameState3.currentState != 42) {
                    GameState3.queueState(42);
                    return;
                }
                break;
            }
            case 902: {
                handleNotice(packet);
                return;
            }
            case 903: {
                readItemList(packet);
                BaseCanvas.resetView();
                GameState3.queueState(43);
                return;
            }
            case 904: {
                handleServerMessage(packet);
                return;
            }
            case 906: {
                if (GameState3.currentState == 45) {
                    break;
                }
                readWorldState(packet);
                if (GameScreenController.detailTier == GameScreenController.tier && GuiController.dialogShown && GuiController.screenName.equals(GameUiHelper.getText(37))) {
                    GameState3.queueState(45);
                    GuiController.pendingTransition = 0;
                    GuiController.dialogShown = false;
                    return;
                }
                break;
            }
            case 907: {
                handleBattleResult(packet);
                return;
            }
            case 908: {
                handleDisconnect(packet);
                return;
            }
            case 909: {
                readTeamData(packet);
                BaseCanvas.resetView();
                if (GameScreenController.tierGroupCount > 0) {
                    GameState3.queueState(44);
                    GameScreenController.resetTierList();
                    return;
                }
                break;
            }
            case 910: {
                handleServerError(packet);
                return;
            }
            case 911: {
                readRankTable(packet);
                if (GameMenus.rankRowCount != 0) {
                    GameState3.queueState(55);
                    return;
                }
                break;
            }
            case 912: {
                readStatusBar(packet);
                if (MenuScreen.entryTexts != null || MenuScreen.title != null) {
                    GameState3.queueState(38);
                    return;
                }
                GameState3.queueState(12);
                return;
            }
            case 1001:
            case 1002:
            case 1005:
            case 1006: {
                handleLogout(packet);
                return;
            }
            case 1003: {
                readItemIds(packet);
                return;
            }
            case 1004: {
                readSkillIds(packet);
                return;
            }
            case 1007: {
                showAlert(packet);
                return;
            }
            case 1101: {
                handleMenuItems(packet);
                if (GuiController.screenType == 2) {
                    GuiController.pendingTransition = 0;
                    GuiController.dialogShown = false;
                    return;
                }
                break;
            }
            case 1102: {
                handleSessionInit(packet);
                return;
            }
            case 1103: {
                handleFailure(packet);
                return;
            }
            case 1201:
            case 1202: {
                handleMatchEnd(packet);
                return;
            }
            case 1203: {
                readQuestList(packet);
                return;
            }
            case 1300: {
                readInventory(packet);
                return;
            }
            case 1302: {
                handleSystemText(packet);
                return;
            }
            case 1303: {
                handleCharacterSelect(packet);
                return;
            }
            case 1304: {
                handleRejectedName(packet);
                return;
            }
            case 1305: {
                resetPlayState();
                return;
            }
            case 1306: {
                showWhisper(packet);
                return;
            }
            case 1311: {
                showChatMessage(packet);
                return;
            }
            case 1312: {
                readTaskList(packet);
                return;
            }
            case 1401: {
                handleServerName(packet);
                GuiController.pendingTransition = 3;
                GuiController.screenDone = true;
                return;
            }
            case 1402: {
                handleRankTable(packet);
                return;
            }
            case 1502: {
                handleNotifyList(packet);
                return;
            }
            case 1601: {
                if (GameState3.currentState == 46) {
                    break;
                }
                loadItemTable(packet);
                GameState3.queueState(46);
                return;
            }
            case 1602:
            case 1603: {
                handleDialog(packet);
                return;
            }
            case 1604: {
                handleResultDialog(packet);
                return;
            }
            case 1605: {
                handleServerTable(packet);
                if (GameState3.currentState == 54) {
                    return;
                }
                MenuScreen.readOnly = false;
                GameState3.queueState(54);
                return;
            }
            case 1607: {
                handleDialog(packet);
                return;
            }
            case 1610: {
                readTextIfFlag(packet);
                if (GuiController.screenType == 2) {
                    GuiController.pendingTransition = 0;
                    GuiController.dialogShown = false;
                    return;
                }
                break;
            }
            case 1611: {
                readBoardTable(packet);
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = false;
                return;
            }
            case 1613: {
                readTitle2(packet);
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = false;
                return;
            }
            case 1614: {
                readIntTable(packet);
                GameState3.queueState(73);
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = false;
                return;
            }
            case 1615: {
                readIntTables(packet);
                GameState3.queueState(74);
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = false;
                return;
            }
            case 1700: {
                handleTextPlain(packet);
                return;
            }
            case 1701: {
                readIntGridA(packet);
                return;
            }
            case 1702: {
                readMatrixA(packet);
                return;
            }
            case 1703: {
                readMatrixB(packet);
                return;
            }
            case 1704: {
                handleSetDetails(packet);
                return;
            }
            case 1705: {
                handleTimedNotice(packet);
                return;
            }
            case 1706: {
                handleMessageAndRefresh(packet);
                return;
            }
            case 1707: {
                handleMessageWithFlag(packet);
                return;
            }
            case 1708: {
                handleTextAlt(packet);
                return;
            }
            case 1709: {
                handleMessageOnly(packet);
                return;
            }
            case 1710: {
                handleInfo(packet);
                return;
            }
            case 1711: {
                handleNotice2(packet);
                return;
            }
            case 1712: {
                handleNameCheck(packet);
                return;
            }
            case 1713: {
                handleCommand2(packet);
                return;
            }
            case 1714: {
                handleServerNotice(packet);
                return;
            }
            case 1715: {
                handleTextFlagged(packet);
                return;
            }
            case 1716: {
                handleAuthResponse(packet);
                return;
            }
            case 1717: {
                handleOpen(packet);
                return;
            }
            case 1718: {
                handleRefresh(packet);
                return;
            }
            case 1719: {
                loadTable(packet);
                return;
            }
            case 1720: {
                handleMessage(packet);
                return;
            }
            case 1721:
            case 1725: {
                this.handleConditional(packet, (byte) 100);
                return;
            }
            case 1722: {
                handleNameMatch(packet);
                return;
            }
            case 1723: {
                loadArrays(packet);
                return;
            }
            case 1724: {
                loadIntArray(packet);
                return;
            }
            case 1726: {
                loadNames(packet);
                return;
            }
            case 1728: {
                handleSetFlag(packet);
                return;
            }
            case 1729: {
                handleStatusPrompt(packet);
                return;
            }
            case 1801: {
                handleWorldMessage(packet);
                return;
            }
            case 1802: {
                readChatMessage(packet);
                return;
            }
            case 1804: {
                handleOpenResult(packet);
                return;
            }
            case 1901: {
                readSpecialTierData(packet);
                GameScreenController.resetTierList();
                GameState3.queueState(44);
                BaseCanvas.resetView();
                return;
            }
            case 2001: {
                handleToggleMessage(packet);
                return;
            }
            case 2101: {
                handleStatusMessage(packet);
                return;
            }
            case 2102: {
                handleSettings(packet);
                return;
            }
            case 2103:
            case 2106:
            case 2107: {
                handleResult(packet);
                return;
            }
            case 2108: {
                showMessage(packet);
                return;
            }
            case 2109: {
                readItemTable(packet);
                return;
            }
            case 2211: {
                handleFail(packet);
                return;
            }
            case 2212: {
                handleRequest(packet);
                return;
            }
            case 2213: {
                handleSetName(packet);
                return;
            }
            case 2214: {
                handleTextMessage(packet);
                return;
            }
            case 2503: {
                readConfigStrings(packet);
                return;
            }
            case 2505: {
                applyEntryUpdates(packet);
                return;
            }
            case 2601: {
                handleAlertMessage(packet);
                return;
            }
            case 2602: {
                handleDialogMessage2(packet);
                return;
            }
            case 2701: {
                handleStatusMessage2(packet);
                return;
            }
            case 2801: {
                readRegionTable(packet);
                return;
            }
            case 2802: {
                handleShowMessage(packet);
                return;
            }
            case 2901: {
                handleQuitMessage(packet);
                return;
            }
            case 3000: {
                showPerformanceStats(packet);
                return;
            }
            case 3041: {
                readAlertWithValue(packet);
                return;
            }
            case 3042: {
                readDialog(packet);
                return;
            }
            case 3100: {
                resetState();
                return;
            }
            case 3200: {
                readNameList(packet);
                return;
            }
            case 3201: {
                handleInfoText(packet);
                return;
            }
            case 3300: {
                checkStartCondition();
                return;
            }
            case 3401: {
                readItemList3(packet);
                return;
            }
            case 3402: {
                handleDetailText(packet);
                return;
            }
            case 3404: {
                readLinkList(packet);
                return;
            }
            case 3405: {
                handleLongInfo(packet);
                return;
            }
            case 3505: {
                applyEntryUpdatesFixed(packet);
                return;
            }
            case 3601: {
                readSortedList(packet);
                return;
            }
            case 3701: {
                handleRoleResult(packet);
                return;
            }
            case 3702: {
                handleServerInfo(packet);
                return;
            }
            case 3703: {
                handleMessageDialog(packet);
                return;
            }
            case 3704: {
                handleNotification(packet);
                return;
            }
            case 3705: {
                handleChatMessage(packet);
                return;
            }
            case 3706: {
                handleShortMessage(packet);
                return;
            }
            case 3800: {
                readMenuPacket(packet);
                return;
            }
            case 3801: {
                readItemList2(packet);
                return;
            }
            case 3802: {
                skipString(packet);
                return;
            }
            case 3820: {
                readErrorText(packet);
                return;
            }
            case 3841: {
                handleTimer(packet);
                return;
            }
            case 3851: {
                handleNotice4(packet);
                return;
            }
            case 3901: {
                readMessage(packet);
                return;
            }
            case 3902: {
                readTimedMessage(packet);
                return;
            }
            case 3903: {
                readAction(packet);
                return;
            }
            case 3904: {
                readNotice2(packet);
                return;
            }
            case 3905: {
                readMessageAction(packet);
                return;
            }
            case 3906: {
                readLoginInfo(packet);
                return;
            }
            case 3920: {
                readStatusBar(packet);
                return;
            }
            case 3921: {
                readCoordinates(packet);
                return;
            }
            case 3922: {
                readTimedTask(packet);
                return;
            }
            case 3923: {
                readIntArray(packet);
                return;
            }
            case 3924: {
                readCounter(packet);
                return;
            }
            case 3925: {
                readGridTable(packet);
                return;
            }
            case 3930: {
                readCounter(packet);
                return;
            }
            case 3950: {
                readFlagMessage(packet);
                return;
            }
            case 3951: {
                readTitle2(packet);
                return;
            }
            case 3952: {
                readStatusMessage(packet);
                return;
            }
            case 3953: {
                readFlagsAndList(packet);
                return;
            }
            case 3954: {
                readErrorText(packet);
                return;
            }
            case 3955: {
                handleStatusDisplay(packet);
                return;
            }
            case 3956: {
                handleToggle(packet);
                return;
            }
            case 4020: {
                handleTypeStrings(packet);
                return;
            }
            case 4021: {
                handleDetailedList(packet);
                return;
            }
            case 4901: {
                handleOkMessage(packet);
                return;
            }
            case 4902: {
                handleModeChange(packet);
                return;
            }
            case 4904: {
                handleActionResult(packet);
                return;
            }
            case 5000: {
                handleUpdateCheck(packet);
                return;
            }
            case 5020: {
                handleServerList(packet);
                return;
            }
            case 5021: {
                handleLoginResult2(packet);
                return;
            }
            case 5026: {
                handleReply(packet);
                return;
            }
            case 5028: {
                handleRoleResult(packet);
                return;
            }
            case 6023: {
                handleNotice3(packet);
                return;
            }
        }
    }

    private static void showTimedMessage(final Packet packet) throws UnsupportedEncodingException {
        offset += 2;
        final byte type = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        final byte duration = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (type == 1) {
            GameState3.showMessageDefault(message, duration * 1000, 0);
        } else {
            GameState3.showMessageDefault(message, 5000, 0);
        }
    }

    private static void showMessage2(final Packet packet) throws UnsupportedEncodingException {
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        GameState3.showMessageDefault(message, -1, 1);
    }

    private static void showPrompt(final Packet packet) throws UnsupportedEncodingException {
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        GameState3.showInfo(message);
    }

    private static void showWaitMessage(final Packet packet) throws UnsupportedEncodingException {
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        GuiController.showTimedMessage(message, 3000);
        GuiController.screenId = 187;
        GuiController.dialogShown = true;
    }

    private void applyUpdate(final Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (GameController.replyResult == 0) {
            GameState3.showMessageDefault(GameController.configValue, 5000, 0);
            GameController.retryCount = 0;
            if (GameState3.currentState == 3) {
                GuiController.screenId = 178;
            }
            disconnect();
            return;
        }
        if (GameController.replyResult == 1) {
            GameController.slotCount = -1;
            GameController.serverText = GameController.configValue;
            if (GameController.listOpen) {
                GameController.listOpen = false;
                if (GuiController.dialogShown && GuiController.screenId == 195) {
                    GuiController.pendingTransition = 3;
                }
            }
        } else if (GameController.replyResult == 2 && GameController.listOpen) {
            GameController.serverText = MapScreen.getTokenAt(GameController.configValue, ":", 1);
            GameState3.showMessageDefault(new StringBuffer().append(GameUiHelper.getText(195)).append(MapScreen.getTokenAt(GameController.configValue, ":", 0)).append(GameUiHelper.getText(196)).toString(), -1, 0);
            GuiController.screenId = 195;
            return;
        }
        GameController.slotCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        if (GameController.slotCount <= 0 && GameState3.currentState == 16) {
            GameState3.queueState(17);
        }
        // Each slot takes seven entries: id, name and five byte attributes
        GameController.playerSlots = new Object[GameController.slotCount * 7];
        GameUiHelper.rmsUserData = null;
        for (int i = 0; i < GameController.playerSlots.length; i += 7) {
            GameController.playerSlots[i + 0] = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
            offset += 4;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            GameController.playerSlots[i + 1] = new String(buffer, "UTF-8");
            offset += buffer.length + 2;
            GameController.playerSlots[i + 2] = new Byte(BaseCanvas.readByte(packet.payload, offset));
            ++offset;
            GameController.playerSlots[i + 3] = new Byte(BaseCanvas.readByte(packet.payload, offset));
            ++offset;
            GameController.playerSlots[i + 4] = new Byte(BaseCanvas.readByte(packet.payload, offset));
            ++offset;
            GameController.playerSlots[i + 5] = new Byte(BaseCanvas.readByte(packet.payload, offset));
            ++offset;
            GameController.playerSlots[i + 6] = new Byte(BaseCanvas.readByte(packet.payload, offset));
            ++offset;
        }
        if (-packet.opcode == 106) {
            final short interval = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameScreenController.keepAliveInterval = interval * 1000;
            GameScreenController.lastTickTime = BaseCanvas.currentTime();
            GameController.loadStatus = 1;
        }
        if (GameState3.currentState == 16) {
            GameController.loadIndex = 0;
            GameController.showSelectedRole();
        }
        GameState3.reloadNeeded = true;
    }

    private void handleModuleLoad(final Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (code == 1 && GameState3.player == null) {
            buffer = new byte[packet.payload.length - offset];
            System.arraycopy(packet.payload, offset, buffer, 0, buffer.length);
            GameState3.player = (PlayerController) PlayerController.create(0, 1, buffer);
            GameState3.player.resetAction();
            if (GameController.rememberLogin) {
                GameUiHelper.resetView();
            }
            GameState3.resetFlags();
            sendPacket((short) 3100);
        }
        GameController.replyResult = code;
        GameUiHelper.loadRms(1);
        if (MapScreen.hotkeySettings[0] == 0) {
            MapScreen.initSlots();
        }
        GameScreenController.rebuildSlots();
        MapScreen.stopAutoMode();
        GameState3.showMessageDefault(GameController.configValue, 5000, 0);
        if (GameState3.currentState == 3 && GameController.replyResult == 0) {
            GuiController.screenId = 178;
        }
    }

    private static void handleTableUpdate(final Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        if (GameController.replyResult == 1) {
            BaseCanvas.connection.disconnect();
            GameController.replyResult = 0;
            return;
        }
        if (GameController.replyResult == 2) {
            GameController.slotCount = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameController.playerSlots = new Object[GameController.slotCount * 7];
            GameUiHelper.rmsUserData = null;
            for (int j = 0; j < GameController.playerSlots.length; j += 7) {
                GameController.playerSlots[j + 0] = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
                offset += 4;
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                GameController.playerSlots[j + 1] = new String(buffer, "UTF-8");
                offset += buffer.length + 2;
                GameController.playerSlots[j + 2] = new Byte(BaseCanvas.readByte(packet.payload, offset));
                ++offset;
                GameController.playerSlots[j + 3] = new Byte(BaseCanvas.readByte(packet.payload, offset));
                ++offset;
                GameController.playerSlots[j + 4] = new Byte(BaseCanvas.readByte(packet.payload, offset));
                ++offset;
                GameController.playerSlots[j + 5] = new Byte(BaseCanvas.readByte(packet.payload, offset));
                ++offset;
                GameController.playerSlots[j + 6] = new Byte(BaseCanvas.readByte(packet.payload, offset));
                ++offset;
            }
            if (GameController.slotCount > 0) {
                GameController.loadingType = 3;
                GameController.nextScene = 16;
                GameState3.queueState(3);
            }
        } else if (GameController.replyResult == 4) {
            BaseCanvas.connection.disconnect();
            GuiController.showRetryMessage(5, GameUiHelper.getText(7), -1, 3);
            GuiController.dialogShown = true;
        }
    }

    private static void showServerMessage(final Packet packet) throws UnsupportedEncodingException {
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        BaseCanvas.connection.disconnect();
        GuiController.showRetryMessage(5, message, -1, 3);
        GuiController.dialogShown = true;
    }

    private static void handleRetry(final Packet packet) throws UnsupportedEncodingException {
        final byte flag = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        if (flag == 1) {
            GameController.retryCount = 0;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += buffer.length + 2;
            if (GameController.listOpen) {
                GameScreenController.pollTimer -= 5000;
                BaseCanvas.connection.sendPacket((short) 111);
            } else {
                if (GameState3.mapScript != null && GameState3.currentState != 3) {
                    BaseCanvas.connection.sendPacket((short) 203);
                    return;
                }
                if (GameState3.currentState == 3) {
                    GameController.loadStatus = -1;
                    GameController.prepareLoadStep();
                }
            }
        } else {
            GuiController.showRetryMessage(5, GameUiHelper.getText(2), -1, 3);
            GuiController.dialogShown = true;
        }
    }

    private static void handleAlertMessage(Packet packet) throws UnsupportedEncodingException {
        GameMenus.subMode = BaseCanvas.readByte(packet.payload, offset++);
        if (GameMenus.subMode == 1) {
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            GameController.configValue = new String(buffer, "UTF-8");
            offset += (buffer.length + 2);
            GameState3.showMessageDefault(GameController.configValue, 5000, 0);
        }
    }

    private static void handleDialogMessage2(Packet packet) throws UnsupportedEncodingException {
        GameMenus.subMode = BaseCanvas.readByte(packet.payload, offset++);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        GuiController.showPrompt(GameMenus.pendingPromptId, 1, GameController.configValue, true);
        GuiController.dialogShown = true;
    }

    private static void handleStatusMessage2(Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset++);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        GameState3.showMessageDefault(GameController.configValue, 5000, 0);
    }

    private static void readRegionTable(Packet packet) throws UnsupportedEncodingException {
        int subRegionCount;
        short regionCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        if (regionCount > 0) {
            GameMenus.groupRows = new int[regionCount][4];
            GameMenus.groupChildren = new int[regionCount][];
            for (int i = 0; i < regionCount; i++) {
                int[] group = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[47], 4, -1);
                System.arraycopy(group, 0, GameMenus.groupRows[i], 0, 3);
                offset = BaseCanvas.nextOffset;
                subRegionCount = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                GameMenus.groupChildren[i] = new int[subRegionCount * 2];
                for (int j = 0; j < subRegionCount; j++) {
                    int[] region = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[48], 4, -1);
                    System.arraycopy(region, 0, GameMenus.groupChildren[i], j * 2, 2);
                    offset = BaseCanvas.nextOffset;
                }
            }
        }
    }


    private static void handleShowMessage(Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset++);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        if (GameController.replyResult == 1) {
            GuiController.showPrompt(1106, 1, null, true);
            GuiController.dialogShown = true;
        } else {
            GameState3.showMessageDefault(message, 5000, 0);
        }
    }

    private static void handleQuitMessage(Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset++);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        if (GameController.replyResult == 0) {
            GuiController.showMessage(message);
            GuiController.dialogShown = true;
            return;
        }
        GuiController.pendingTransition = 0;
        GuiController.dialogShown = false;
        GameUiHelper.roleSelectMode = true;
        BaseCanvas.clearLines(GameState3.roleLines, 0, 0);
        GameState3.selectDefaultFont();
        BaseCanvas.wrapText(GameState3.roleLines, message, 140, 21, 20);
    }

    private void showPerformanceStats(Packet packet) {
        int latency = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        if (latency == -1) {
            GameController.sendByte(1);
            sendPacket((short) 3000);
        } else if (GameController.statsReportPending) {
            GameController.statsReportPending = false;
            GameController.sendDeviceInfo(latency);
            sendPacket((short) 3300);
        } else {
            GameController.configValue =
                    GameUiHelper.getText(823) + " " + latency + " ms\n" +
                            GameUiHelper.getText(824) + " " + (1000 / BaseCanvas.frameDelta) + " fps\n" +
                            GameUiHelper.getText(825) + " " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >> 10) + " KB";
            GameState3.showMessageDefault(GameController.configValue, -1, 0);
        }
    }

    private void checkStartCondition() {
        if (GameState3.currentState == 12 && GameState3.stateTimer >= 10000 && !GameController.statsReportPending) {
            GameController.statsReportPending = true;
            GameController.sendByte(0);
            sendPacket((short) 3000);
        }
    }

    private static void resetState() {
        Buffers.clearError();
        GameMenus.updateDisabledFlags();
    }

    private static void readNameList(Packet packet) throws UnsupportedEncodingException {
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.listTitle = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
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
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                GameMenus.listLabels[i] = new String(buffer, "UTF-8");
                offset += (buffer.length + 2);
            }
        }
    }

    private static void handleInfoText(Packet packet) throws UnsupportedEncodingException {
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.pendingText = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        GameMenus.pendingText = GameUiHelper.getText(1081) + '\n' + GameMenus.pendingText;
        GameMenus.pendingText = GameState.formatText(GameMenus.pendingText, -1);
        BaseCanvas.clearLines(GameState3.dialogList, 0, 0);
        BaseCanvas.wrapText(GameState3.dialogList, GameMenus.pendingText, 140, 18, 20);
        GameState.lineCount = BaseCanvas.getLineCount(GameState3.dialogList);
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
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset += (buffer.length + 2);
                GameMenus.entryData[i * 3 + 1] = BaseCanvas.getStringTable(4).store(-1, message);
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset += (buffer.length + 2);
                GameMenus.entryData[i * 3 + 2] = BaseCanvas.getStringTable(4).store(-1, message);
            }
        }
    }

    private static void readItemList3(Packet packet) throws UnsupportedEncodingException {
        GuiController.pendingTransition = 0;
        GuiController.dialogShown = false;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.messageText = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        message = message + "\n \n";
        // this field is skipped
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        offset += (buffer.length + 2);
        message = message + GameUiHelper.getText(1091) + " ";
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = message + new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        message = message + '\n';
        message = message + GameUiHelper.getText(1092) + " ";
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = message + new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        message = message + '\n';
        message = message + GameUiHelper.getText(1093) + " ";
        int value = BaseCanvas.readInt(packet.payload, offset);
        message = message + value;
        offset += 4;
        BaseCanvas.clearLines(GameState3.dialogList, 0, 0);
        BaseCanvas.wrapText(GameState3.dialogList, message, 170, 18, 20);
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
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset += (buffer.length + 2);
                GameMenus.entryData[i * 3 + 1] = BaseCanvas.getStringTable(4).store(-1, message);
                int hp = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                int maxHp = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                message = hp + "/" + maxHp;
                GameMenus.entryData[i * 3 + 2] = BaseCanvas.getStringTable(4).store(-1, message);
            }
        }
    }

    private static void handleLongInfo(Packet packet) throws UnsupportedEncodingException {
        GuiController.pendingTransition = 0;
        GuiController.dialogShown = false;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameMenus.messageText = new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = GameUiHelper.getText(1747) + "\n" + new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = message + "\n\n" + GameUiHelper.getText(1748) + "\n" + new String(buffer, "UTF-8");
        offset += (buffer.length + 2);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = message + "\n" + new String(buffer, "UTF-8") + "(";
        offset += (buffer.length + 2);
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
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = message + "\n" + GameUiHelper.getText(1750) + "\n" + new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        BaseCanvas.clearLines(GameState3.dialogList, 0, 0);
        BaseCanvas.wrapText(GameState3.dialogList, message, 170, 18, 20);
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
            int heading = BaseCanvas.toHeading(BaseCanvas.readByte(packet.payload, offset) & 0xFF);
            offset++;
            if (message.equals(GameState3.player.label)) {
                return;
            }
            currentUnit = GameUiHelper.getPlayerByKey(message);
            if (currentUnit != null && currentUnit.type == 0) {
                currentUnit.direction = speed;
                currentUnit.setTarget(BaseCanvas.toFixed(posX), BaseCanvas.toFixed(posY));
                if (currentUnit.type == 0) {
                    currentUnit.speed = speed;
                    currentUnit.heading = heading;
                    currentUnit.advance(1);
                } else if (currentUnit.type == 1) {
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
            int heading = BaseCanvas.toHeading(BaseCanvas.readByte(packet.payload, offset) & 0xFF);
            offset++;
            if (message.equals(GameState3.player.label)) {
                return;
            }
            currentUnit = GameUiHelper.getPlayerByKey(message);
            if (currentUnit != null && currentUnit.type == 0) {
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
                        currentUnit.direction = 17920;
                        currentUnit.speed = 17920;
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
        byte[] inflated = BaseCanvas.readByteBlock(payload, offset);
        offset += (inflated.length + 4);
        // code 1 means the body has to be inflated first
        if (code == 1) {
            inflated = BaseCanvas.inflate(-1, inflated);
        }
        offset = 0;
        GameState3.mapRenderMode = BaseCanvas.readByte(inflated, offset++);
        readLevelData(inflated);
    }

    private static void readLevelData(byte[] data) throws UnsupportedEncodingException {
        GameState3.mapLayers = BaseCanvas.readCount(data, offset);
        offset += 2;
        int[] flagTable = new int[12];
        for (int i = 0; i < flagTable.length; i++) {
            flagTable[i] = -1;
        }
        GameState3.requiredTiles.removeAllElements();
        if (GameState3.mapLayers <= 0) return;
        if (GameState3.mapLayers > flagTable.length / 4
                || GameState3.mapLayers > GameState3.layerSizes.length
                || GameState3.mapLayers > GameState3.layerTiles.length
                || GameState3.mapLayers > GameState3.layerFlips.length) return;
        for (int i = 0; i < GameState3.mapLayers; i++) {
            int fileSize = BaseCanvas.readCount(data, offset);
            offset += 2;
            if (GameState3.mapRenderMode == 1) fileSize >>= 1;
            if (fileSize <= 0 || fileSize > 4) return;
            for (int j = 0; j < fileSize; j++) {
                short fileId = BaseCanvas.readShort(data, offset);
                offset += 2;
                Integer fileIdObj = new Integer(fileId);
                if (GameState3.mapRenderMode == 0) code = 0;
                else {
                    code = BaseCanvas.readShort(data, offset);
                    offset += 2;
                }
                // high half from the extension word, low half from the id
                int value = code << 16 & 0xFFFF0000 | fileId & 65535;
                if (!GameState3.requiredTiles.contains(fileIdObj)) GameState3.requiredTiles.addElement(fileIdObj);
                flagTable[i * 4 + j] = value;
            }
            GameState3.layerSizes[i][0] = BaseCanvas.readByte(data, offset++);
            GameState3.layerSizes[i][1] = BaseCanvas.readByte(data, offset++);
            GameState3.layerTiles[i] = BaseCanvas.readByteBlock(data, offset);
            offset += (GameState3.layerTiles[i].length + 4);
            GameState3.layerFlips[i] = BaseCanvas.readByteBlock(data, offset);
            offset += (GameState3.layerFlips[i].length + 4);
        }
        GameState3.layerTileIds = flagTable;
        readSceneData(data);
        GameController.replyResult = 1;
        GameController.loadStatus = 1;
    }

    private static void readSceneData(byte[] bytes) throws UnsupportedEncodingException {
        GameState3.walkMapSize[0] = BaseCanvas.readByte(bytes, offset++);
        GameState3.walkMapSize[1] = BaseCanvas.readByte(bytes, offset++);
        GameState3.walkMap = BaseCanvas.readByteBlock(bytes, offset);
        offset += (GameState3.walkMap.length + 4);
        GameState3.layoutFlag = BaseCanvas.readByte(bytes, offset++);
        short unitCount = BaseCanvas.readCount(bytes, offset);
        offset += 2;
        GameState3.mapObjects = new int[unitCount][6];
        GameState3.pluginSpriteRequests.removeAllElements();
        GameState3.pluginTypeCount = 0;
        for (int i = 0; i < 40; i++) {
            GameState3.pluginTypeCounts[i] = 0;
        }
        for (int i = 0; i < unitCount; i++) {
            GameState3.mapObjects[i] = BaseCanvas.readIntArray(bytes, offset, GameState3.recordLayouts[5], 2, -1);
            offset = BaseCanvas.nextOffset;
            GameState3.createActorByType(3, GameState3.mapObjects[i]).resetAction();
        }
        GameState3.mapObjects = null;
        short spawnCount = BaseCanvas.readCount(bytes, offset);
        offset += 2;
        int[] spawnParams = new int[4];
        for (int i = 0; i < spawnCount; i++) {
            spawnParams[2] = BaseCanvas.toFixed(BaseCanvas.readShort(bytes, offset));
            offset += 2;
            spawnParams[3] = BaseCanvas.toFixed(BaseCanvas.readShort(bytes, offset));
            offset += 2;
            int posX = spawnParams[2];
            int posY = spawnParams[3];
            int spriteIndex = GameState3.indexOfShort(GameState3.spriteIds, 100);
            Actor spawn;
            if ((spawn = GameState3.spawnEffect(5, spriteIndex, null, posX, posY)) != null) {
                spawn.sprite.setAnimation(75, -1);
                spawn.setFlag(524288);
                spawn.params[0] = -1;
                spawn.params[1] = -1;
                spawn.params[2] = 0;
                spawn.params[3] = 0;
                spawn.params[4] = 0;
                Actor label;
                if ((label = GameState3.spawnEffect(10, spriteIndex, null, posX, posY)) != null) {
                    label.sprite.setAnimation(75, -1);
                    label.setFlag(131072);
                    buffer = BaseCanvas.readBytes(bytes, offset);
                    message = new String(buffer, "UTF-8");
                    offset += (buffer.length + 2);
                    label.params[0] = BaseCanvas.getStringTable(2).store(-1, message);
                    buffer = BaseCanvas.readBytes(bytes, offset);
                    message = new String(buffer, "UTF-8");
                    offset += (buffer.length + 2);
                    label.params[1] = BaseCanvas.getStringTable(2).store(-1, message);
                    label.parent = spawn;
                }
            }
        }
        spawnCount = BaseCanvas.readCount(bytes, offset);
        offset += 2;
        GameState3.actorSpriteRequests.removeAllElements();
        for (int i = 0; i < spawnCount; i++) {
            int tileType = BaseCanvas.readInt(bytes, offset);
            offset += 4;
            Actor.registerCounter(1, tileType);
        }
        GameState3.waypoints = null;
        buffer = BaseCanvas.readByteBlock(bytes, offset);
        offset += (buffer.length + 4);
        if (buffer.length > 0) {
            GameState3.waypoints = (short[][]) BaseCanvas.deserialize(buffer);
        }
        GameState3.tileFlag = BaseCanvas.readByte(bytes, offset++);
    }

    private static void handleLevelPacket(Packet packet) throws UnsupportedEncodingException {
        GameController.storeSlot(1, GameState3.mapName, packet.payload);
        parsePacket(packet.payload);
    }

// Reads server packets and applies their contents to the client's game state.
    // Applies one batch of stored records of a single kind.
    private static void applyRecords(Packet packet) throws UnsupportedEncodingException
    {
        byte kind = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        short count = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        for (int index = 0; index < count; index++) {
            int recordId = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            buffer = BaseCanvas.readByteBlock(packet.payload, offset);
            offset += buffer.length + 4;
            if (GameController.pendingActive) {
                BaseCanvas.storePendingEntry(kind, recordId, 1, buffer, 0);
            } else {
                BaseCanvas.storeEntry(kind, recordId, buffer);
            }
            buffer = BaseCanvas.inflate(-1, buffer);
            if (kind == 0) {
                recordId = GameState3.indexOfShort(GameState3.uiSpriteIds, recordId);
            }
            if (kind == 7) {
                GameState3.setShortArray(recordId, buffer);
            } else if (kind != 5 && kind != 8) {
                GameState3.loadSpriteByType(kind, recordId, buffer);
            }
            if (kind == 6) {
                GameState3.missingTiles.removeElement(new Integer(recordId));
            }
        }
        if (count > 0) {
            if (GameController.pendingActive) {
                BaseCanvas.flushScreen();
            } else {
                BaseCanvas.collectGarbage();
            }
        }
        if ((kind == 4 || kind == 7) && GameController.loadingType != 4) {
            GameController.loadStatus = 1;
        }
        GameController.replyResult = 1;
        if (GameController.pendingActive) {
            GameController.pendingDone++;
        }
    }

    private static void readStartState(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (code == 0) {
            GameState3.pendingMapName = message;
            GameController.loadingType = 2;
            GameController.nextScene = 12;
            GameState3.queueState(3);
            return;
        }
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameState3.subtitleText = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        String mapScript = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        offset += 2;
        GameState3.player.posX = BaseCanvas.toFixed(BaseCanvas.readCount(packet.payload, offset));
        offset += 2;
        GameState3.player.posY = BaseCanvas.toFixed(BaseCanvas.readCount(packet.payload, offset));
        offset += 2;
        short playerCount = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        int[] buffLinks = new int[playerCount << 1];
        int[] unitRecord = null;
        GameState3.pendingObjects.removeAllElements();
        GameState3.player.resetAction();
        GameState3.player.registerPickup(GameState3.player.layoutId);
        for (int index = 0; index < playerCount; index++) {
            byte type;
            switch (type = BaseCanvas.readByte(packet.payload, offset)) {
                case 0:
                    unitRecord = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[7], 2, -1);
                    buffLinks[index * 2] = unitRecord[1];
                    buffLinks[index * 2 + 1] = unitRecord[24];
                    offset = BaseCanvas.nextOffset;
                    break;
                case 1:
                    unitRecord = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[8], 2, -1);
                    buffLinks[index * 2] = unitRecord[1];
                    buffLinks[index * 2 + 1] = unitRecord[16];
                    offset = BaseCanvas.nextOffset;
                    break;
                default:
                    break;
            }
            String recordKey;
            if (!(recordKey = GameUiHelper.intToString(unitRecord[1])).equals(GameController.selectedRoleId)) {
                currentUnit = GameUiHelper.getPlayerByKey(recordKey);
                if (currentUnit != null) {
                    currentUnit.advance(-2);
                }
                currentUnit = (CombatUnit) GameState3.createActorByType(type, unitRecord);
                currentUnit.resetAction();
                if (type == 0) {
                    short buffCount = BaseCanvas.readCount(packet.payload, offset);
                    offset += 2;
                    currentUnit.cancelMoves();
                    if (buffCount > 0) {
                        for (int bIndex = 0; bIndex < buffCount; bIndex++) {
                            byte buffId = BaseCanvas.readByte(packet.payload, offset);
                            offset++;
                            short buffValue = BaseCanvas.readCount(packet.payload, offset);
                            offset += 2;
                            GameState3.triggerEffectById(buffId, buffValue, currentUnit);
                        }
                    }
                    currentUnit.layoutId = BaseCanvas.readCount(packet.payload, offset);
                    offset += 2;
                    currentUnit.registerPickup(currentUnit.layoutId);
                }
            }
        }
        short entryCount = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        for (int index = 0; index < entryCount; index++) {
            int[] entryRecord = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[35], 2, -1);
            offset = BaseCanvas.nextOffset;
            GameScreenController.applyEffect(null, entryRecord);
        }
        for (int i = 0; i < buffLinks.length >> 1; i++) {
            if (buffLinks[i * 2 + 1] != 0) {
                GameUiHelper.getPlayerByKey(GameUiHelper.intToString(buffLinks[i * 2])).target = GameUiHelper.getPlayerByKey(GameUiHelper.intToString(buffLinks[i * 2 + 1]));
            }
        }
        GameState3.mapScript = mapScript;
    }

    private static void readCreateMessage(Packet packet) throws UnsupportedEncodingException {
        String recordKey;
        Actor unit;
        // the type byte is part of the record, so the offset is not advanced here
        byte type = BaseCanvas.readByte(packet.payload, offset);
        int[] record = new int[25];
        switch (type) {
            case 0:
                record = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[7], 2, -1);
                offset = BaseCanvas.nextOffset;
                if ((unit = GameUiHelper.getNpcByKey(recordKey = GameUiHelper.intToString(record[1]))) != null) {
                    if (unit.parent != null) {
                        unit.parent.advance(-2);
                    }
                    unit.advance(-2);
                }
                GameState3.reloadNeeded = true;
                break;
            case 1:
                record = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[8], 2, -1);
                offset = BaseCanvas.nextOffset;
                break;
            default:
                break;
        }
        currentUnit = (CombatUnit) GameState3.createActorByType(type, record);
        currentUnit.resetAction();
        if (type == 0) {
            short buffCount = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            currentUnit.cancelMoves();
            if (buffCount > 0) {
                for (int idx = 0; idx < buffCount; idx++) {
                    byte buffCode = BaseCanvas.readByte(packet.payload, offset);
                    offset++;
                    short buffVal = BaseCanvas.readCount(packet.payload, offset);
                    offset += 2;
                    GameState3.triggerEffectById(buffCode, buffVal, currentUnit);
                }
            }
            currentUnit.layoutId = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            currentUnit.registerPickup(currentUnit.layoutId);
        }
    }

    private static void removeObject(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        currentUnit = GameUiHelper.getPlayerByKey(message);
        if (currentUnit != null) {
            if (currentUnit.parent != null) {
                currentUnit.parent.advance(-2);
            }
            currentUnit.advance(-2);
        }
    }

    private static void closeObject(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        currentUnit = GameUiHelper.getPlayerByKey(message);
        if (currentUnit != null) {
            if (currentUnit.type == 0) {
                currentUnit.handleEvent(null, 12, 0);
            } else {
                currentUnit.advance(-3);
            }
            if (GameState3.player.target == currentUnit) {
                GameState3.reloadNeeded = true;
                MapScreen.cancelSlotCycle();
            }
        }
    }

    private static void resetSession(Packet packet) throws UnsupportedEncodingException {
        short mapCount = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        if (mapCount > 0) {
            // The death box's options (GameState3.drawMenuLines): kind, label.
            GameState3.menuOptions = new int[mapCount][2];
            for (int idx = 0; idx < mapCount; idx++) {
                GameState3.menuOptions[idx] = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[49], 2, -1);
                offset = BaseCanvas.nextOffset;
            }
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += buffer.length + 2;
            GameState3.showInfo((new String(buffer, "UTF-8")).trim());
            // The box shows its own line (text 731); the message went to the info line.
            GameState3.showDialogText("");
        }
        GameState.sessionReady = false;
        MenuScreen.boardShown = false;
        GameState3.player.stopMovement();
        GameState3.player.cancelMoves();
        GameState3.player.buffTimers.reset();
        GameScreenController.cancelEffect();
        if (GameState3.currentState != 12) {
            GameState3.queueState(12);
        }
        GameState3.player.handleEvent(null, 12, 0);
        MapScreen.resetCooldowns();
        MapScreen.cancelSlotCycle();
    }

    private static void readEntries(Packet packet) throws UnsupportedEncodingException {
        byte type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        offset += buffer.length + 2;
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        for (int idx = 0; idx < count; idx++) {
            int[] entryRaw = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[0], 2, -1);
            int[] entry = new int[7];
            System.arraycopy(entryRaw, 0, entry, 0, entryRaw.length);
            entry[6] = type;
            offset = BaseCanvas.nextOffset;
            MapScreen.applyPoints(entry);
        }
    }

    private static void readNotice(Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        GameState3.showMessageDefault(message, -1, 1);
    }

    private static void readStringPairs(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        String[] entries = new String[code];
        for (int idx = 0; idx < code; idx++) {
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            entries[idx] = new StringBuffer().append(new String(buffer, "UTF-8")).append('\n').toString();
            offset += buffer.length + 2;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            entries[idx] = new StringBuffer().append(entries[idx]).append(new String(buffer, "UTF-8")).toString();
            offset += buffer.length + 2;
        }
        MenuScreen.commandLabels = entries;
    }

    // Reads a list of named scores and sorts it by score, highest first.
    private static void readSortedList(Packet packet) throws UnsupportedEncodingException {
        MenuScreen.rankFrom = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        MenuScreen.rankTo = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        short count = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        if (count > 0) {
            MenuScreen.rankEntries = new String[count];
            int[] scores = new int[count];
            for (int idx = 0; idx < count; idx++) {
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                MenuScreen.rankEntries[idx] = new String(buffer, "UTF-8");
                offset += buffer.length + 2;
                MenuScreen.rankEntries[idx] = new StringBuffer().append(MenuScreen.rankEntries[idx]).append(" ").append(GameUiHelper.getText(321)).toString();
                scores[idx] = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
                MenuScreen.rankEntries[idx] = new StringBuffer().append(MenuScreen.rankEntries[idx]).append("").append(scores[idx]).append('\n').toString();
            }
            for (int pass = 0; pass < count - 1; pass++) {
                for (int idx = 0; idx < count - 1; idx++) {
                    if (scores[idx + 1] > scores[idx]) {
                        code = scores[idx];
                        scores[idx] = scores[idx + 1];
                        scores[idx + 1] = code;
                        message = MenuScreen.rankEntries[idx];
                        MenuScreen.rankEntries[idx] = MenuScreen.rankEntries[idx + 1];
                        MenuScreen.rankEntries[idx + 1] = message;
                    }
                }
            }
        }
    }

    private static void readAlert(Packet packet) throws UnsupportedEncodingException {
        byte tag = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (tag == 2) {
            GuiController.showPrompt(475, 1, message, true);
            GuiController.dialogShown = true;
            return;
        }
        if (tag != 1) {
            GameState3.showMessageDefault(message, 5000, 0);
        }
    }

    private static void readTitle(Packet packet) throws UnsupportedEncodingException {
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameState3.pendingMapName = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
    }

    private static void readLayout(Packet packet) throws UnsupportedEncodingException {
        byte code = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (code == 0) {
            GameState3.showMessageDefault(message, 5000, 0);
            return;
        }
        short pairCount = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        if (pairCount > 0) {
            GameState3.player.queuedWaypoints = new int[pairCount][2];
        }
        for (int idx = 0; idx < pairCount; idx++) {
            GameState3.player.queuedWaypoints[idx][0] = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameState3.player.queuedWaypoints[idx][1] = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
        }
        GuiController.pendingTransition = 0;
        GuiController.dialogShown = false;
        GameState3.player.waypointIndex = 0;
        GameState3.queueState(12);
        MapScreen.allowAttack = true;
        GameState3.player.advanceQueuedWaypoint();
    }

    private static void readUrl(Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameScreenController.linkText = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (GameController.replyResult == 0) {
            BaseCanvas.openUrl(GameScreenController.linkText);
        }
    }

    private static void attachObject(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        currentUnit = GameUiHelper.getPlayerByKey(message);
        if (currentUnit != null) {
            message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
            offset += 4;
            if (message.equals(GameState3.player.label)) {
                currentUnit.target = GameState3.player;
                GameState3.player.handleEvent(currentUnit, 0, 0);
                currentUnit.clearFlag(134217728);
            } else {
                currentUnit.target = GameUiHelper.getNpcByKey(message);
                if (currentUnit.target != null) {
                    currentUnit.target.handleEvent(currentUnit, 0, 0);
                }
            }
            short elementType = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            currentUnit.handleEvent(currentUnit, 30, elementType);
            if (currentUnit.target != null) {
                GameState3.triggerEffect(elementType, currentUnit, currentUnit.target);
            }
        }
    }

    // No case of parseMessage reaches it; attachObject (301) less the target id; probably opcode 305.
    private static void relinkObject(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        currentUnit = GameUiHelper.getPlayerByKey(message);
        if (currentUnit != null && currentUnit.target != null) {
            message = currentUnit.target.label;
            if (message.equals(GameState3.player.label)) {
                GameState3.player.handleEvent(currentUnit, 0, 0);
                currentUnit.clearFlag(134217728);
            } else {
                currentUnit.target.handleEvent(currentUnit, 0, 0);
            }
            short elementType = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            currentUnit.handleEvent(currentUnit, 30, elementType);
            GameState3.triggerEffect(elementType, currentUnit, currentUnit.target);
        }
    }

    private static void applyOperation(Packet packet) throws UnsupportedEncodingException {
        currentUnit = null;
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        if (GameState3.player != null && message.equals(GameState3.player.label)) {
            currentUnit = GameState3.player;
        } else {
            currentUnit = GameUiHelper.getPlayerByKey(message);
        }
        if (currentUnit == null) {
            return;
        }
        byte subMode = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        int ruleId = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        int[] params = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[2], 2, -1);
        offset = BaseCanvas.nextOffset;
        int[] paramsWithFacing = new int[params.length + 1];
        System.arraycopy(params, 0, paramsWithFacing, 0, params.length);
        paramsWithFacing[params.length] = GameState3.layoutLook(params[0], 1);
        if (subMode == 0) {
            currentUnit.buffTimers.insert(params);
            GameScreenController.applyEffect(currentUnit, params);
            if (currentUnit == GameState3.player) {
                MapScreen.showTutorialStep(10);
            }
            GameUiHelper.playSoundIfEnabled(1, 15, false);
        } else if (subMode == 1) {
            currentUnit.buffTimers.removeById(params[0]);
            GameScreenController.removeEffect(currentUnit, params);
        } else if (subMode == 2) {
            GameScreenController.restoreBuffState(currentUnit, ruleId, params);
            GameScreenController.applyEffect(currentUnit, params);
        }
    }

    private static void readOperation(Packet packet) throws UnsupportedEncodingException {
        int[] effect = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[35], 2, -1);
        offset = BaseCanvas.nextOffset;
        GameScreenController.applyEffect(null, effect);
    }

    private static void readFrame(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset += buffer.length + 2;
        if (GameController.replyResult == 1) {
            if (GuiController.dialogShown) {
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = false;
            }
            if (GameScreenController.stancePending) {
                GameScreenController.stanceCode = code;
            }
            short tabIndex = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameState3.setShortValue(tabIndex);
            short extra = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameScreenController.currentCount = extra;
            extra = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameScreenController.maxCount = extra;
            extra = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameScreenController.tabRowCount = extra;
            code = 0;
            for (int idx = 0; idx < GameScreenController.tabRowCount; idx++) {
                int[] taskRecord = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[3], 2, -1);
                offset = BaseCanvas.nextOffset;
                // place the row in the next free slot of the current tab
                while (code < GameScreenController.tabLayouts[GameScreenController.tabIndex].length) {
                    if (GameScreenController.tabLayouts[GameScreenController.tabIndex][code][0] == 1) {
                        GameScreenController.loadTaskRow(taskRecord, code);
                        code++;
                        break;
                    }
                    code++;
                }
            }
        } else {
            GuiController.showMessage(message);
            GuiController.dialogShown = true;
        }
        GameState3.reloadNeeded = true;
    }

/**
 * Decodes game-state packets received from the server.
 */
	/**
	 * Reads a counted list of object-table records. The first byte of each record selects the
	 * action: 0 inserts a new row, 1 updates numbers in place, 2 replaces strings and numbers.
	 * Every branch must consume exactly the bytes of its record, because the shared offset carries
	 * into the next one.
	 */
	private static void readObjectTable(Packet packet) throws UnsupportedEncodingException {
		// The count is a two-byte field, so the cursor moves by 2 whatever value is read.
		short count = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		
		for(int index = 0; index < count; ++index) {
			byte kind = BaseCanvas.readByte(packet.payload, offset);
			offset += 1;
			// Row layout used by all branches: [0] id, [1] and [2] string-table handles, [3] and
			// [5] ints from the wire, [4] always set to 0, [6] flag, [7] grade.
			int[] info = new int[8];
			info[0] = BaseCanvas.readShort(packet.payload, offset);
			offset += 2;
			int[] row;
			byte flag;
			byte grade;
			if(kind == 0) {
				buffer = BaseCanvas.readBytes(packet.payload, offset);
				info[1] = BaseCanvas.getStringTable(1).store(-1, new String(buffer, "UTF-8"));
				// Length-prefixed string: the two-byte length comes before the bytes, so the
				// cursor moves by length + 2. For example, a 5-byte name moves it by 7.
				offset += buffer.length + 2;
				buffer = BaseCanvas.readBytes(packet.payload, offset);
				info[2] = BaseCanvas.getStringTable(1).store(-1, new String(buffer, "UTF-8"));
				offset += buffer.length +2;
				info[3] = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				info[4] = 0;
				info[5] = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				flag = BaseCanvas.readByte(packet.payload, offset);
				offset += 1;
				info[6] = flag;
				grade = BaseCanvas.readByte(packet.payload, offset);
				offset += 1;
				info[7] = grade;
				GameScreenController.insertEntry(info);
				MapScreen.showTutorialStep(7);
				ConnectionInfo notice = MenuScreen.createEntry(7);
				message = MenuScreen.formatSpans(new StringBuffer()
						.append(GameUiHelper.getText(256)).append(BaseCanvas.getStringTable(1).get(info[1])).toString(), null, notice.channel, false);
				MenuScreen.addEntry(notice, message);
				
				// Only when no effect of type 5 is found for this id. The scan stops at the first
				// pair that already holds this id, so the same id is never stored twice. Otherwise
				// the id goes into the first empty pair and the mask is saved.
				if(MapScreen.hotkeyBars != null && GameScreenController.skillColumn(GameState3.player.side, info[0], 5) == 0) {
					// hotkeyBars[0] holds pairs of (packed cell, id), so k walks pairs. A length of
					// 10 gives 5 pairs.
					for(int k = 0 ; k < MapScreen.hotkeyBars[0].length / 2 && (MapScreen.unpackCell(MapScreen.hotkeyBars[0][k* 2 + 0], true) != 0 || MapScreen.hotkeyBars[0][k* 2 + 1] != info[0]); ++k) {
						if(MapScreen.unpackCell(MapScreen.hotkeyBars[0][k * 2 + 0], true) <= 0 && MapScreen.hotkeyBars[0][k * 2 + 1] <= 0) {
							MapScreen.hotkeyBars[0][k* 2 + 0] = MapScreen.packCell(0, 0);
							MapScreen.hotkeyBars[0][k* 2 + 1] = info[0];
							GameUiHelper.saveRms(1);
							break;
						}
					}
				}
			} else if(kind == 1) {
				// Kind 1 looks up an existing row, so the id must already be present.
				row = GameScreenController.findEntryById(info[0]);
				// The row is removed from the world and its string handles freed, but the numeric
				// fields below are still written into the detached array. The two strings on the
				// wire are read only to advance past them.
				GameScreenController.removeEntriesById(row[0]);
				BaseCanvas.getStringTable(1).remove(row[1]);
				BaseCanvas.getStringTable(1).remove(row[2]);
				buffer = BaseCanvas.readBytes(packet.payload, offset);
				offset += 2 + buffer.length;
				buffer = BaseCanvas.readBytes(packet.payload, offset);
				offset += 2 + buffer.length;
				row[3] = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				row[4] = 0;
				row[5] = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				flag = BaseCanvas.readByte(packet.payload, offset);
				offset += 1;
				row[6] = flag;
				grade = BaseCanvas.readByte(packet.payload, offset);
				offset += 1;
				row[7] = grade;
			} else if(kind == 2) {
				row = GameScreenController.findEntryById(info[0]);
				// The old grade is kept so a notice appears only when the grade goes up, not when
				// it stays the same or drops.
				int oldMax = row[7];
				// The old handles are freed before the new strings are added, so the string table
				// does not keep stale entries.
				BaseCanvas.getStringTable(1).remove(row[1]);
				BaseCanvas.getStringTable(1).remove(row[2]);
				buffer = BaseCanvas.readBytes(packet.payload, offset);
				row[1] = BaseCanvas.getStringTable(1).store(-1, new String(buffer, "UTF-8"));
				offset += buffer.length + 2;
				buffer = BaseCanvas.readBytes(packet.payload, offset);
				row[2] = BaseCanvas.getStringTable(1).store(-1, new String(buffer, "UTF-8"));
				offset += buffer.length +2;
				row[3] = BaseCanvas.readInt(packet.payload, offset);
				offset += 4;
				row[4] = 0;
				row[5] = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				byte value = BaseCanvas.readByte(packet.payload, offset);
				offset += 1;
				row[6] = value;
				value = BaseCanvas.readByte(packet.payload, offset);
				offset += 1;
				row[7] = value;
				if(oldMax < row[7]) {
					ConnectionInfo notice = MenuScreen.createEntry(7);
					message = MenuScreen.formatSpans(new StringBuffer().append(BaseCanvas.getStringTable(1).get(row[1])).append(GameUiHelper.getText(258)).append(row[7]).append(GameUiHelper.getText(501)).toString(), null, notice.channel, false);
					MenuScreen.addEntry(notice, message);
				}
			}
		}
		
		// Runs once after the whole list, even when the count is 0.
		MapScreen.refreshSlots();
	}
	
	/**
	 * Reads an actor key, then a counted list of (key short, value int, change int). Each entry
	 * takes 10 bytes, whether or not the actor is known.
	 */
	private static void applyStatUpdates(Packet packet) throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload ,offset));
		offset += 4;
		if(message.equals(GameState3.player.label)) {
			currentUnit = GameState3.player;
		} else {
			currentUnit = GameUiHelper.getPlayerByKey(message);
		}
		
		short count = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		
		for(int index = 0; index < count; ++index) {
			short key = BaseCanvas.readShort(packet.payload, offset);
			offset += 2;
			int value = BaseCanvas.readInt(packet.payload ,offset);
			offset += 4;
			int change = BaseCanvas.readInt(packet.payload ,offset);
			offset += 4;
			// The notice field is set before the null check, so it is updated even for actors not
			// loaded locally.
			MenuScreen.setEntryField(message, key, value);
			if(currentUnit != null) {
				switch(key) {
					case 0:
						currentUnit.handleEvent(currentUnit, 31, value);
						currentUnit.handleEvent(currentUnit, 47, change);
						if(currentUnit == GameState3.player) {
						}
						break;
					case 1:
						currentUnit.handleEvent(currentUnit, 32, value);
						currentUnit.handleEvent(currentUnit, 48, change);
						break;
					case 2:
						currentUnit.handleEvent(currentUnit, 33, value);
						break;
					case 3:
						currentUnit.handleEvent(currentUnit, 34, value);
						break;
					case 4:
						currentUnit.handleEvent(currentUnit, 35, value);
						break;
					case 5:
						currentUnit.handleEvent(currentUnit, 38, value);
						message = GameUiHelper.getText(349);
						// Positive changes get an explicit "+". Negative values already carry
						// their own sign, and zero prints without a sign.
						if(change > 0) {
							GameState3.showInfo(new StringBuffer().append("+").append(change).append(message).toString());
						} else {
							GameState3.showInfo(new StringBuffer().append(change).append(message).toString());
						}
						break;
					case 7:
						currentUnit.handleEvent(currentUnit, 37, value);
						message = GameUiHelper.getText(348);
						if(change > 0) {
							GameState3.showInfo(new StringBuffer().append("+").append(change).append(message).toString());
						} else {
							GameState3.showInfo(new StringBuffer().append(change).append(message).toString());
						}
						break;
					case 8:
						currentUnit.handleEvent(currentUnit, 39, value);
						String text = "";
						// change packs two units as major*100 + minor. For example, 250 shows as 2
						// of text 350 and 50 of text 351. If both parts are 0 nothing is printed;
						// for negative values both parts are ≤ 0, so nothing is printed.
						if(change / 100 > 0) {
							text = new StringBuffer().append(text).append(change / 100).append(GameUiHelper.getText(350)).toString();
						}
						if(change % 100 > 0) {
							text = new StringBuffer().append(text).append(change % 100).append(GameUiHelper.getText(351)).toString();
						}
						if(!text.equals("")) {
							if(change > 0) {
								GameState3.showInfo(new StringBuffer().append("+").append(text).toString());
							} else {
								GameState3.showInfo(text);
							}
						}
						break;
					case 9:
						currentUnit.handleEvent(currentUnit, 40, value);
						// Level-up side effects and tutorial steps fire only for the local player.
						if(currentUnit == GameState3.player) {
							GameState3.showMessageDefault(new StringBuffer().append(GameUiHelper.getText(255)).append(value).append(GameUiHelper.getText(501)).append("!").toString(), -1, 1);
							MapScreen.showTutorialStep(3);
							MapScreen.showTutorialStep(8);
							MapScreen.showTutorialStep(9);
							MapScreen.showTutorialStep(13);
							MapScreen.showTutorialStep(14);
							MapScreen.showTutorialStep(17);
							MapScreen.showTutorialStep(18);
							MapScreen.showTutorialStep(19);
							MapScreen.showTutorialStep(20);
							MapScreen.showTutorialStep(21);
							MapScreen.showTutorialStep(22);
							if(GameState3.player.level == 2 && !MapScreen.isGroupStarted(3)) {
								MapScreen.activateGroup(3, 0);
							}
							if(GameState3.player.level == 10 && !MapScreen.isGroupStarted(9)) {
								MapScreen.activateGroup(9, 0);
							}
							if(GameState3.player.level == 13 && !MapScreen.isGroupStarted(17)) {
								MapScreen.activateGroup(17, 0);
							}
						}
						break;
					case 14:
						currentUnit.handleEvent(currentUnit, 41, value);
						break;
					case 15:
						currentUnit.handleEvent(currentUnit, 42, value);
						break;
					case 401:
						currentUnit.handleEvent(currentUnit, 46, change);
						break;
					case 402:
						currentUnit.handleEvent(currentUnit, 46, change);
						break;
					case 403:
						currentUnit.handleEvent(currentUnit, 46, change);
						break;
					case 404:
						currentUnit.handleEvent(currentUnit, 46, change);
						break;
					case 406:
						currentUnit.handleEvent(currentUnit, 46, change);
						break;
					case 800:
						currentUnit.handleEvent(currentUnit, 31, value);
						currentUnit.handleEvent(currentUnit, 43, change);
						break;
					case 801:
						currentUnit.handleEvent(currentUnit, 31, value);
						currentUnit.handleEvent(currentUnit, 43, change);
						break;
					case 802:
						currentUnit.handleEvent(currentUnit, 31, value);
						currentUnit.handleEvent(currentUnit, 43, change);
						break;
					case 803:
						currentUnit.handleEvent(currentUnit, 36, value);
						break;
					case 804:
						currentUnit.handleEvent(currentUnit, 52, value);
						message = GameUiHelper.getText(652);
						if(change > 0) {
							GameState3.showInfo(new StringBuffer().append("+").append(change).append(message).toString());
						} else {
							GameState3.showInfo(new StringBuffer().append(change).append(message).toString());
						}
						break;
					case 805:
						currentUnit.handleEvent(currentUnit, 44, change);
						break;
					case 806:
						currentUnit.handleEvent(currentUnit, 45, change);
						break;
					case 810:
						// Only positive gains for the local player count; the running total grows
						// only while GameState is active.
						if(change > 0 && currentUnit == GameState3.player) {
							currentUnit.handleEvent(currentUnit, 49, change);
							if(MapScreen.active) {
								MapScreen.collectedTotal += change;
							}
							if(GameState3.player.level == 30 && GameState3.player.xp >= GameState3.player.xpMax && !MapScreen.isGroupStarted(14)) {
								if(MapScreen.active) {
									GameState.sendTrigger((byte) 0);
								}
								MapScreen.activateGroup(14, 0);
							}
						}
				}
			}
		}
	}
	
	/**
	 * The slot byte is always consumed, even when the actor is unknown, so the offset stays in
	 * step.
	 */
	private static void readItemSlot(Packet packet) throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload ,offset));
		offset += 4;
		currentUnit = GameUiHelper.getPlayerByKey(message);
		if(currentUnit != null) {
			currentUnit.slot = BaseCanvas.readByte(packet.payload, offset);
		}
		++offset;
	}
	
	/**
	 * Per actor, the stat block is always 22 bytes: five ints, one mode byte and one unused byte.
	 * This size must match the skip path below.
	 */
	private static void readCharacterStats(Packet packet) throws UnsupportedEncodingException {
		short count = BaseCanvas.readShort( packet.payload ,offset);
		offset += 2;
		
		for(int index = 0; index < count; ++index) {
			message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload ,offset));
			offset += 4;
			if(message.equals(GameState3.player.label)) {
				currentUnit = GameState3.player;
			} else {
				currentUnit = GameUiHelper.getPlayerByKey(message);
			}
			
			if(currentUnit == null) {
				// Unknown actor: skip its stat block
				offset += 4;
				offset += 4;
				offset += 4;
				offset += 4;
				offset += 4;
				++offset;
				++offset;
			} else {
				currentUnit.hp = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				currentUnit.hpMax = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				currentUnit.mp = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				currentUnit.mpMax = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				currentUnit.xp = BaseCanvas.readInt(packet.payload ,offset);
				offset += 4;
				currentUnit.level = BaseCanvas.readByte(packet.payload, offset);
				++offset;
				++offset;
			}

			if(currentUnit != null) {
				currentUnit.buffTimers.reset();
			}
			
			// Effect offsets are parsed even for unknown actors, only to advance the cursor;
			// readIntArray reports where it stopped through nextOffset.
			short effectCount = BaseCanvas.readShort( packet.payload ,offset);
			offset += 2;

			for(int k = 0; k < effectCount; ++k) {
				int[] offsets = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[2], 2, -1);
				offset = BaseCanvas.nextOffset;
				if(currentUnit != null) {
					currentUnit.buffTimers.insert(offsets);
					GameScreenController.applyEffect(currentUnit, offsets);
				}
			}
		}
		
	}
	
	/**
	 * Reads a reply with a command byte and a message string. Only command 1 carries move data;
	 * any other value just shows the message as a dialog.
	 */
	private void readItemMove(Packet packet) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
		++offset;
		buffer = BaseCanvas.readBytes(packet.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if(GameController.replyResult == 1) {
			message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
			offset += 4;
			if(message.equals(GameState3.player.label)) {
				currentUnit = GameState3.player;
			} else {
				currentUnit = GameUiHelper.getPlayerByKey(message);
			}

			// An unknown actor ends decoding early, leaving the rest of the record unread.
			if(currentUnit == null) {
				return;
			}

			buffer = BaseCanvas.readBytes(packet.payload, offset);
			String name = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, offset);
			offset += buffer.length + 2;
			byte srcIndex = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			byte dstIndex = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			short spawn = BaseCanvas.readShort( packet.payload ,offset);
			offset += 2;
			byte flag = BaseCanvas.readByte(packet.payload, offset);
			++offset;

			// For other players only the visible spawn ids change: slots 0 and 1 map directly and
			// slot 6 maps to index 2. Other slots are ignored.
			if(!message.equals(GameState3.player.label)) {
				if(srcIndex >= 0 && srcIndex < 2) {
					currentUnit.spawnIds[srcIndex] = spawn;
				} else if(srcIndex == 6) {
					currentUnit.spawnIds[2] = spawn;
				}
				currentUnit.registerSpawns();
				return;
			} else {
				// Indices are checked against both tables before any write; an out-of-range move
				// is dropped.
				if(srcIndex < 0 || srcIndex >= GameScreenController.itemTable.items.length || dstIndex < 0 || dstIndex >= GameState.inventory.items.length) {
					return;
				}
				// A non-empty name means a swap between the world table and the inventory. An
				// empty name moves the world item into the inventory and leaves its source slot
				// empty.
				if(!name.equals("")) {
					GameObject moved = GameScreenController.itemTable.items[srcIndex];
					GameScreenController.itemTable.items[srcIndex] = GameState.inventory.items[dstIndex];
					GameScreenController.itemTable.items[srcIndex].code = srcIndex;
					GameScreenController.itemTable.items[srcIndex].ints[3] = flag;
					GameState.inventory.items[dstIndex] = moved;
					if(moved != null) {
						GameState.inventory.items[dstIndex].code = dstIndex;
					}
					GameState.dirtyInventory = false;
					GameState3.reloadNeeded = true;
				} else {
					GameState.inventory.items[dstIndex] = GameScreenController.itemTable.items[srcIndex];
					GameState.inventory.items[dstIndex].code = dstIndex;
					GameScreenController.itemTable.items[srcIndex] = null;
				}

				if(srcIndex < 2) {
					GameState3.player.spawnIds[srcIndex] = spawn;
				} else if(srcIndex == 6) {
					GameState3.player.spawnIds[2] = spawn;
				}
				GameState3.player.registerSpawns();
				GameScreenController.itemList = GameScreenController.itemTable;
				GameState.refreshTable(GameState.inventory);
			}

			// In scenes 26 and 27 the client asks for a refresh by sending packet 1101. A send
			// failure is logged and not rethrown.
			if(GameState3.currentState == 26 || GameState3.currentState == 27) {
				try {
					Buffers.outSize = Actor.encodeString(GameState3.player.name);
					sendPacket((short) 1101);
				} catch(Exception ex) {
					GameState3.logException("", ex);
				}
				return;
			}
		} else {
			GuiController.showMessage(GameController.configValue);
			GuiController.dialogShown = true;
		}
		
	}
	
	/**
	 * Replaces the whole inventory. It is reset first, so slots absent from the packet end up
	 * empty.
	 */
	private void readEquipment(Packet packet) throws UnsupportedEncodingException {
		GameState.inventory.reset();
		short count = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		
		for(int index = 0; index < count; ++index) {
			buffer = BaseCanvas.readBytes(packet.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			byte kind = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			short slot = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			byte extra = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			GameState.inventory.put(slot, readRecord(packet, message, kind, slot, extra));
		}
		
		GameState.refreshTable(GameState.inventory);
		GameState.dirtyInventory = false;
		GameState3.reloadNeeded = true;
	}
	
	/**
	 * Each update is a (kind, arg, op) header followed by a counted record list. Kind 0 creates or
	 * resets the table picked by op with size arg, and kind 2 grows it by arg. The records and the
	 * final refresh are chosen by op alone, whatever the kind.
	 */
	private void readPlayerUpdates(Packet packet) throws UnsupportedEncodingException {
		short count = BaseCanvas.readCount( packet.payload ,offset);
		offset += 2;
		int index = 0;
		
		while(index < count) {
			byte kind = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			byte arg = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			byte op = BaseCanvas.readByte(packet.payload, offset);
			++offset;
			if(kind == 0) {
				switch(op) {
					case 1:
						if(GameState.inventory == null) {
							GameState.inventory = new SparseArray(arg, 8, 0);
							// Capacity is one more than the size in arg.
							GameState.inventory.maxCapacity = arg + 1;
						} else {
							GameState.inventory.reset();
						}
						break;
					case 2:
						GameState.secondaryTable = new SparseArray(arg, 8, 0);
						GameState.secondaryTable.maxCapacity = GameState.secondaryTable.capacity + 1;
						break;
					case 3:
						GameScreenController.itemTable = new SparseArray(arg, -1);
						if(GameState3.currentState == 27 && GameScreenController.activeUnit == GameState3.player) {
							GameScreenController.itemList = GameScreenController.itemTable;
						}
						break;
					case 5:
						GameState.secondaryTable = new SparseArray(arg, 8, 0);
						GameState.secondaryTable.maxCapacity = GameState.secondaryTable.capacity + 1;
						break;
					case 6:
						GameState.resetStorage();
						break;
					case 7:
						if (GameState.slotListC == null) {
							GameState.slotListC = new SparseArray(arg, 8, 0);
							GameState.slotListC.maxCapacity = arg + 1;
						} else {
							GameState.slotListC.reset();
						}
						break;
				}
			} else if(kind == 2) {
				switch(op) {
					case 1:
						GameState.inventory.grow(arg);
						GameState.refreshTable(GameState.inventory);
						break;
					case 2:
						// The secondary table for op 2 is handled only in scene 61; elsewhere its
						// records are still read, so the offset stays right, but are discarded.
						if(GameState3.currentState == 61 && GameState.secondaryTable != null) {
							GameState.secondaryTable.grow(arg);
							GameState.refreshTable(GameState.secondaryTable);
						}
						break;
					case 5:
						if(GameState.secondaryTable != null) {
							GameState.secondaryTable.grow(arg);
							GameState3.reloadNeeded = true;
							GameState.refreshTable(GameState.secondaryTable);
						}
						break;
					case 7:
						GameState.slotListC.grow(arg);
						break;
				}
			}
			
			short recordCount = BaseCanvas.readCount(packet.payload, offset);
			offset += 2;

			for(int k = 0; k < recordCount; ++k) {
				buffer = BaseCanvas.readBytes(packet.payload, offset);
				message = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				byte recType = BaseCanvas.readByte(packet.payload, offset);
				++offset;
				byte recIndex = BaseCanvas.readByte(packet.payload, offset);
				++offset;
				byte recFlag = BaseCanvas.readByte(packet.payload, offset);
				++offset;
				switch(op) {
					case 1:
						GameObject rec = readRecord(packet, message, recType, recIndex, recFlag);
						GameState.inventory.put(recIndex, rec);
						// Pickup notices and tutorial triggers fire only for kind 1 headers, which
						// have no table action of their own.
						if(kind == 1) {
							GameState3.showColoredText(GameState.inventory.items[recIndex].ints[2], GameState.nameTable[GameState.inventory.items[recIndex].ints[10]], new StringBuffer().append(GameUiHelper.getText(554)).append(BaseCanvas.getStringTable(2).get(GameState.inventory.items[recIndex].ints[1])).append("*").append(GameState.inventory.items[recIndex].label).toString());
							if(!MapScreen.isGroupStarted(6) && rec.ints[0] == MapScreen.pickBySide(17000, 17002, 17001)) {
								MapScreen.activateGroup(6, 0);
							}
							if(!MapScreen.isGroupStarted(15) && rec.kind == 14) {
								MapScreen.activateGroup(15, 0);
							}
							if(recFlag == 1) {
								MapScreen.showTutorialStep(4);
							}
						}
						break;
					case 2:
						if(GameState3.currentState == 61 && GameState.secondaryTable != null) {
							GameState.secondaryTable.put(recIndex, readRecord(packet, message, recType, recIndex, recFlag));
						}
						break;
					case 3:
						GameScreenController.itemTable.put(recIndex, readRecord(packet, message, recType, recIndex, recFlag));
						if(GameState3.currentState == 27 && GameScreenController.activeUnit == GameState3.player) {
							GameScreenController.itemList = GameScreenController.itemTable;
						}
						break;
					case 5:
						if(GameState.secondaryTable != null) {
							GameState.secondaryTable.put(recIndex, readRecordWithExtras(packet, message, recType, recIndex, recFlag));
						}
						break;
					case 6:
						rec = readRecord(packet, message, recType, recIndex, recFlag);
						GameState.storageTable.put(recIndex, rec);
						break;
					case 7:
						rec = readRecord(packet, message, recType, recIndex, recFlag);
						GameState.slotListC.put(recIndex, rec);
						break;
				}
			}
			
			switch(op) {
				case 1:
					GameState.refreshTable(GameState.inventory);
					break;
				case 2:
					if(GameState3.currentState == 61 && GameState.secondaryTable != null) {
						GameState.refreshTable(GameState.secondaryTable);
					}
					break;
				case 5:
					if(GameState.secondaryTable != null) {
						GameState.refreshTable(GameState.secondaryTable);
					}
					break;
				case 6:
					GameState.refreshTable(GameState.storageTable);
					break;
				case 7:
					GameState.refreshTable(GameState.slotListC);
					break;
			}

			++index;
		}
		
	}
	
    private static void applyItemUpdate(Packet packet) throws UnsupportedEncodingException {
        byte op = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        // Strings on the wire carry a 2-byte length prefix, so the cursor advances by 2 plus the
        // byte count. For example, a 5-byte string moves offset by 7.
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        if (op == 1) {
            short groupCount = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            for (int g = 0; g < groupCount; g++) {
                byte table = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                short count = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                // Every entry is consumed in full (label, count, slot) before any bounds check. A
                // skipped slot therefore never desynchronises offset for the entries that follow.
                for (int s = 0; s < count; s++) {
                    buffer = BaseCanvas.readBytes(packet.payload, offset);
                    message = new String(buffer, "UTF-8");
                    offset += 2 + buffer.length;
                    byte stackCount = BaseCanvas.readByte(packet.payload, offset);
                    offset += 1;
                    // readByte returns a signed byte, so wire values 128 to 255 arrive negative.
                    // The bounds checks below then skip them instead of indexing the array.
                    short slotIndex = BaseCanvas.readByte(packet.payload, offset);
                    offset += 1;
                    switch (table) {
                        case 2:
                        case 5:
                            if (slotIndex < 0 || slotIndex >= GameState.secondaryTable.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                GameState.secondaryTable.items[slotIndex].count = stackCount;
                            } else {
                                GameState.secondaryTable.items[slotIndex] = null;
                                GameState.slotsChanged = false;
                            }
                            break;
                        case 7:
                            if (slotIndex < 0 || slotIndex >= GameState.slotListC.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                // A hint appears only when the stack grows, and it shows the
                                // increase. For example, going from 3 to 5 appends "*2". A shrink
                                // updates the count silently.
                                if (stackCount > GameState.slotListC.items[slotIndex].count) {
                                    GameState3.showColoredText(GameState.slotListC.items[slotIndex].ints[2], GameState.nameTable[GameState.slotListC.items[slotIndex].ints[10]], new StringBuffer().append(GameUiHelper.getText(554)).append(BaseCanvas.getStringTable(2).get(GameState.slotListC.items[slotIndex].ints[1])).append("*")
                                            .append(stackCount - GameState.slotListC.items[slotIndex].count).toString());
                                }
                                GameState.slotListC.items[slotIndex].count = stackCount;
                            } else {
                                GameState.slotListC.items[slotIndex] = null;
                            }
                            break;
                        case 1:
                            if (slotIndex < 0 || slotIndex >= GameState.inventory.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                if (stackCount > GameState.inventory.items[slotIndex].count) {
                                    GameState3.showColoredText(GameState.inventory.items[slotIndex].ints[2], GameState.nameTable[GameState.inventory.items[slotIndex].ints[10]], new StringBuffer().append(GameUiHelper.getText(554)).append(BaseCanvas.getStringTable(2).get(GameState.inventory.items[slotIndex].ints[1])).append("*")
                                            .append(stackCount - GameState.inventory.items[slotIndex].count).toString());
                                }
                                GameState.inventory.items[slotIndex].count = stackCount;
                            } else {
                                if (GameState.inventory.items[slotIndex].kind == 14 && MapScreen.waiting && !MapScreen.isStepRunning(16, 0)) {
                                    GuiController.showPrompt(1299, 1, new StringBuffer().append(GameUiHelper.getText(1304)).append(GameState.colorText(BaseCanvas.getStringTable(2).get(GameState.inventory.items[slotIndex].ints[1]), GameState.nameTable[GameState.inventory.items[slotIndex].ints[10]])).append(GameState.colorText(GameUiHelper.getText(1305), -1197471)).toString(), true, 5000, 3);
                                    GuiController.dialogShown = true;
                                }
                                GameState.inventory.items[slotIndex] = null;
                                GameState.slotsChanged = false;
                            }
                            GameState3.reloadNeeded = true;
                            if (MapScreen.waiting) {
                                MapScreen.waiting = false;
                                // Re-checks for null because the branch above may have just
                                // cleared this slot.
                                if (GameState.inventory.items[slotIndex] != null && GameState.inventory.items[slotIndex].kind == 1) {
                                    GameScreenController.assignSlot(GameState.inventory.items[slotIndex].ints[11], GameState.inventory.items[slotIndex].ints[12]);
                                }
                            }
                            break;
                        case 3:
                            if (slotIndex < 0 || slotIndex >= GameScreenController.itemList.items.length) {
                                break;
                            }
                            if (stackCount > 0) {
                                GameScreenController.itemList.items[slotIndex].count = stackCount;
                            } else {
                                GameScreenController.itemList.items[slotIndex] = null;
                                GameState.slotsChanged = false;
                            }
                            break;
                    }
                }
                // Each group refreshes its slot list once, after all of its entries are applied,
                // rather than once per entry.
                switch (table) {
                    case 2:
                    case 5:
                        GameState.refreshTable(GameState.secondaryTable);
                        break;
                    case 7:
                        GameState.refreshTable(GameState.slotListC);
                        break;
                    case 1:
                        GameState.refreshTable(GameState.inventory);
                        break;
                }
            }
        } else if (GameState3.currentState == 12 && MapScreen.waiting) {
            GameState3.showMessageDefault(GameController.configValue, -1, 1);
        }
        // Outside scene 12 the text is always shown for 5000, whatever op was.
        if (GameState3.currentState != 12) {
            GameState3.showMessageDefault(GameController.configValue, 5000, 0);
        }
    }

    private static void queueRawPacket(Packet packet) throws UnsupportedEncodingException {
        // The whole packet payload is handed over as-is, without moving offset. payloadReady is
        // set last, after mode and payload are in place.
        GameState.payloadMode = 0;
        GameState.payload = packet.payload;
        GameState.payloadReady = true;
    }

    private static void setServerTitle(Packet packet) throws UnsupportedEncodingException {
        // The leading byte is skipped without being read.
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameState.textValue = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        GameState3.pendingCommand = GameController.replyResult;
        GameState3.selectedRow = GameController.configValue;
    }

    private static void handleLoginResult(Packet packet) {
        try {
            byte status = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String msg = new String(buffer, "UTF-8");
            // Pending state is reset before the status is examined, so a failed login also clears
            // it.
            GameState.resetPending();
            if (status == 1) {
                byte kind = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                // Field layout depends on the kind byte just read. offset is then taken from
                // BaseCanvas.nextOffset because the record length varies.
                GameState.pendingRecord = parseFields(packet.payload, offset, kind, 4);
                offset = BaseCanvas.nextOffset;
                GameState.listLimit = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                GameState.stageByte = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                GameState.serverTime = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
                byte openFlag = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                GameState.isOpen = openFlag == 1;
                GameState.rate = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                // Flag 0 shows the server text and switches to mode 1. Flag 1 switches to mode 2.
                // Any other value changes no mode.
                if (openFlag == 0) {
                    GuiController.showMessage(msg);
                    GuiController.dialogShown = true;
                    GameState.setMode((byte) 1);
                    return;
                } if (openFlag == 1) {
                    GameState.setMode((byte) 2);
                }
            } else {
                GuiController.showMessage(msg);
                GuiController.dialogShown = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleDerivativeRate(Packet packet) {
        try {
            byte status = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String msg = new String(buffer, "UTF-8");
            if (status == 1) {
                GameState.rate = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                System.out.println("cGameGoods.s_derivativeSuccessRate = " + GameState.rate);
            } else {
                GuiController.showMessage(msg);
                GuiController.dialogShown = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleRawBytes(Packet packet) {
        try {
            byte status = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            GameState.textValue = new String(buffer, "UTF-8");
            if (status == 1) {
                byte mode = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                // Everything after the mode byte is copied verbatim as the payload. An empty
                // remainder yields a zero-length array.
                int size = packet.payload.length - offset;
                byte[] key = new byte[size];
                System.arraycopy(packet.payload, offset, key, 0, key.length);
                GameState.payload = key;
                // Mode byte 2 maps to payloadMode 1. Every other value maps to payloadMode 2.
                GameState.payloadMode = mode == 2 ? 1 : 2;
                GameState.payloadReady = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void readStringField(Packet packet) {
        try {
            // The status byte is skipped unread.
            offset++;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            GameState.textValue = new String(buffer, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleSubmitResult(Packet packet) {
        try {
            byte status = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String msg = new String(buffer, "UTF-8");
            if (status != 1) {
                GameState.setMode((byte) 1);
                GuiController.showMessage(msg);
                GuiController.dialogShown = true;
                return;
            } else {
                GameState.serverTime = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
                byte openFlag = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                GameState.isOpen = openFlag == 1;
                // When the flag is not 1, the mode is left unchanged.
                if (!GameState.isOpen) {
                    return;
                } else {
                    GameState.setMode((byte) 2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return;
    }

    private static void handleSlotUpdate(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        // Code 5 only applies the level when scene 56 is active and list B exists. Otherwise the
        // level byte is left unread.
        if (code == 5) {
            if (GameState3.currentState == 56 && GameState.secondaryTable != null){
                GameState.secondaryTable.setLevel(BaseCanvas.readByte(packet.payload, offset));
                GameState3.reloadNeeded = true;
                GameState.setGridLayout(GameState.secondaryTable, 0);
            }
        } else {
            GameState.inventory.setLevel(BaseCanvas.readByte(packet.payload, offset));
            GameState.refreshTable(GameState.inventory);
        }
    }

    private static void handleBuffGroup(Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        // The previously selected index is captured before pickIndices is cleared, so it can be
        // compared against the freshly read list.
        int key = -1;
        if (GameState.selectedPick >= 0 && GameState.pickIndices != null) {
            key = GameState.pickIndices[GameState.selectedPick];
        }
        GameState.pickIndices = null;
        GameState.pickValues = null;
        if (GameController.replyResult == 1) {
            // A count of zero or less reads no entries, leaves both pick arrays null and clears
            // the selection.
            short pages = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            if (pages > 0) {
                GameState.pickIndices = new int[pages];
                GameState.pickValues = new int[pages];
                for (int s = 0; s < pages; s++) {
                    GameState.pickIndices[s] = BaseCanvas.readByte(packet.payload, offset);
                    offset += 1;
                    GameState.pickValues[s] = BaseCanvas.readInt(packet.payload, offset);
                    offset += 4;
                }
                // The selection survives only if the entry at the same position still carries the
                // same index. If no key was captured (key is -1), the selection is left untouched.
                if (GameState.selectedPick >= 0) {
                    if (key >= 0 && key != GameState.pickIndices[GameState.selectedPick]) {
                        GameState.selectedPick = -1;
                    }
                }
            } else {
                GameState.selectedPick = -1;
            }
            GameState.setGridLayout(GameState.inventory, 6);
        } else {
            GameState.selectedPick = -1;
            GameState.setGridLayout(GameState.inventory, 6);
        }
        GameState3.reloadNeeded = true;
    }

    private static void queueRawPacketAlt(Packet packet) throws UnsupportedEncodingException {
        // Same as queueRawPacket, but with payloadMode 1.
        GameState.payload = packet.payload;
        GameState.payloadMode = 1;
        GameState.payloadReady = true;
    }

    private static void handleTradeNotice(Packet packet) throws UnsupportedEncodingException {
        GameState.modeCode = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameState.roleName = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        // A negative count yields an empty array and the loop below reads nothing.
        GameState.choiceArgs = new int[Math.max(count, 0)];
        for (int c = 0; c < count; c++) {
            GameState.choiceArgs[c] = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
        }
        // Mode 0 shows a timed message. Mode 2 uses the first two arguments to open a choice menu.
        // Any other mode shows a dialog.
        if (GameState.modeCode == 0) {
            GameState3.showMessageDefault(GameController.configValue, 5000, 0);
        } else if (GameState.modeCode == 2) {
            GameScreenController.openChoiceMenu(GameState.choiceArgs[0], GameState.choiceArgs[1]);
        } else {
            GuiController.showPrompt(48, 1, GameController.configValue, true);
            GuiController.dialogShown = true;
        }
    }

    private static void handleChatLog(Packet packet) throws UnsupportedEncodingException {
        GameController.configValue = "";
        short entryCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        // Each entry becomes one line: text 554, the name, "*", the count, and a newline. For
        // example, name "A" with count 3 gives that prefix followed by "A*3". A count of zero or
        // less shows an empty message.
        for (int c = entryCount; c > 0; c--) {
            GameController.configValue = new StringBuffer().append(GameController.configValue).append(GameUiHelper.getText(554)).toString();
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            GameController.configValue = new StringBuffer().append(GameController.configValue).append(new String(buffer, "UTF-8")).toString();
            offset += 2 + buffer.length;
            GameController.configValue = new StringBuffer().append(GameController.configValue).append("*").append(BaseCanvas.readCount(packet.payload, offset)).append('\n').toString();
            offset += 2;
        }
        GameState3.showMessageDefault(GameController.configValue, -1, 0);
    }

    private static void handleLoadRoom(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        // The local unit is matched by name before the general lookup is tried.
        if(message.equals(GameState3.player.label)) {
            currentUnit = GameState3.player;
        } else {
            currentUnit = GameUiHelper.getPlayerByKey(message);
        }
        // An unknown unit ends parsing here, so the buff entries are left unread.
        if (currentUnit == null) {
            return;
        }
        short buffCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        // Moves are cancelled before the buffs in this packet are applied.
        currentUnit.cancelMoves();
        if (buffCount > 0) {
            for (int c = 0; c < buffCount; c++) {
                byte stateId = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                short pathId = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                GameState3.triggerEffectById(stateId, pathId, currentUnit);
            }
        }
    }

    /**
     * Returns null when the kind has no field format. offset is moved to BaseCanvas.nextOffset before
     * that null check, so the caller's cursor follows whatever parseFields consumed.
     */
    private static GameObject readRecord(Packet packet, String name, int type, short index, byte kind) throws UnsupportedEncodingException {
        GameObject info = new GameObject();
        info.ints = parseFields(packet.payload, offset, kind, 2);
        offset = BaseCanvas.nextOffset;
        if (info.ints == null) {
            return null;
        } else {
            info.kind = kind;
            info.code = index;
            info.label = name;
            info.count = type;
            return info;
        }
    }

    /**
     * Reads the same fields as readRecord, followed by two 4-byte ints that are appended after the
     * parsed values. For example, 10 parsed values give info.data a length of 12, with the extras
     * at [10] and [11].
     */
    private static GameObject readRecordWithExtras(Packet packet, String name, int type, short index, byte kind) throws UnsupportedEncodingException {
        GameObject info = new GameObject();
        int[] data = parseFields(packet.payload, offset, kind, 2);
        // Here null is checked before offset moves, so an unknown kind leaves the cursor at the
        // start of the record and the two trailing ints are not consumed.
        if (data == null) {
            return null;
        }
        offset = BaseCanvas.nextOffset;
        int[] itemInfo = new int[2];
        itemInfo[0] = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        itemInfo[1] = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        info.ints = new int[2 + data.length];
        // Copy order does not matter because the two ranges do not overlap: the extras go at
        // offset data.length and the parsed values at 0.
        System.arraycopy(itemInfo, 0, info.ints, data.length, itemInfo.length);
        System.arraycopy(data, 0, info.ints, 0, data.length);
        info.kind = kind;
        info.code = index;
        info.label = name;
        info.count = type;
        return info;
    }

    // Reads a record's values using the field format that belongs to its kind.
    public static int[] parseFields(byte[] dataArray, int offset, byte kind, int len) {
        switch (kind) {
            case 1:
            case 3:
            case 4:
                return BaseCanvas.readIntArray(dataArray, offset, GameState3.recordLayouts[11], len, -1);
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return BaseCanvas.readIntArray(dataArray, offset, GameState3.recordLayouts[14], len, -1);
            case 5:
            case 6:
                return BaseCanvas.readIntArray(dataArray, offset, GameState3.recordLayouts[13], len, -1);
            case 12:
                return BaseCanvas.readIntArray(dataArray, offset, GameState3.recordLayouts[15], len, -1);
            case 13:
                return BaseCanvas.readIntArray(dataArray, offset, GameState3.recordLayouts[16], len, -1);
            case 14:
                return BaseCanvas.readIntArray(dataArray, offset, GameState3.recordLayouts[12], len, -1);
            default:
                return null;
        }
    }

    private static void handleItemDetail(Packet packet) throws UnsupportedEncodingException {
        int[] record = new int[4];
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        // The name is converted to a numeric key, which is converted back to look up the actor
        // below.
        record[2] = BaseCanvas.getStringTable(2).store(-1, new String(buffer, "UTF-8"));
        offset += 2 + buffer.length;
        record[0] = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        record[1] = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        record[3] = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        String objectKey = BaseCanvas.getStringTable(2).get(record[2]);
        Actor actor = GameUiHelper.getNpcByKey(objectKey);
        if (actor != null) {
            actor.advance(-2);
        }
        GameState3.createActorByType(4, record).resetAction();
        MapScreen.showTutorialStep(5);
    }

    private static void handleListUpdate(Packet packet) throws UnsupportedEncodingException {
        GameState.listMode = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        byte option = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        if (GameState.listMode == 2) {
            GameState.listIndex = option;
        }
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameState.pendingName = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        // Every received name is appended, so pendingNames only grows here.
        if (GameState.pendingNames == null) {
            GameState.pendingNames = new Vector<String>();
        }
        GameState.pendingNames.addElement(GameState.pendingName);
        // Mode 0 carries just the name, and no item list follows.
        if (GameState.listMode == 0) {
            GameState3.showMessageDefault(GameState.pendingName, 5000, 0);
            return;
        }
        short itemCount = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        if (itemCount == 0) {
            Actor actor = GameUiHelper.getNpcByKey(GameState.pendingName);
            if (actor != null && actor.type == 4 && GameState.listMode == 1) {
					actor.advance(-2);
					GameState.choiceListOpen = false;
            }
        } else {
            // In mode 1 the choice list is replaced rather than appended to.
            if (GameState.listMode == 1) {
				GameState.choiceList = new SparseArray(itemCount, 1);
            }
            for (int i = 0; i < itemCount; i++) {
                GameObject item = new GameObject();
                int[] data;
                if (GameState.listMode == 1) {
                    data = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[10], 2, -1);
                } else {
                    // Non-choice rows are widened to 8 values. The first 6 come from the record,
                    // [6] is fixed at 60000, and [7] is the position of this row's name in
                    // pendingNames.
                    data = new int[8];
                    System.arraycopy(BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[10], 2, -1), 0, data, 0, 6);
                    data[6] = 60000;
                    data[7] = GameState.pendingNames.size() - 1;
                }
                offset = BaseCanvas.nextOffset;
                item.kind = -1;
                item.ints = data;
                item.code = (byte) i;
                if (GameState.listMode == 1) {
                    GameState.choiceListOpen = true;
                    GameState.choiceList.put(i, item);
                } else if (GameState.listMode == 2) {
                    GameState.rowsDirty = true;
                    GameState.rowQueue.addLast(data);
                }
            }
            GameState.selectedRow = -1;
        }
        GameState3.player.advance(503);
        GuiController.setHints(-1, -1, false);
    }

    private static void handleListEnd(Packet packet) throws UnsupportedEncodingException {
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        GameState3.showMessageDefault(GameController.configValue, 5000, 0);
        // Command 0 ends the list and no name or items follow.
        if (GameController.replyResult == 0) {
			GameState.choiceListOpen = false;
            return;
        }
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameState.pendingName = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        short itemCount = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        if (itemCount == 0) {
            Actor actor = GameUiHelper.getNpcByKey(GameState.pendingName);
            if (actor != null && actor.type == 4) {
                if (actor.type == 6 && actor.parent != null) {
                    actor.parent.advance(-2);
                }
                actor.advance(-2);
            }
			GameState.choiceListOpen = false;
         } else {
			GameState.choiceList = new SparseArray(itemCount, 1);
            for (int i = 0; i < itemCount; i++) {
                GameObject item = new GameObject();
                int[] data = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[10], 2, -1);
                offset = BaseCanvas.nextOffset;
                item.kind = -1;
                item.ints = data;
                item.code = (byte) i;
                GameState.choiceList.put(i, item);
            }
            // Keeps the previous cursor, but limited to the new list's capacity.
            GameState.selectedRow = MapScreen.clampPrevCursor(GameState.selectedRow, GameState.choiceList.maxCapacity);
        }
    }
    
// Decodes the payloads of packets received from the server.
    /**
     * Reads groups of label records: each group header (three pooled strings, a short, bytes) is
     * followed by its records, and every record creates one entity from the group's fields plus
     * its own.
     */
    private static void decodeLabelRecords(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        // Shared field buffer, refilled for every record before the entity is created from it.
        final int[] fields = new int[10];
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            // Every string on the wire carries a 2-byte length prefix, so the cursor moves by the
            // byte length plus 2; for a 5-byte string that is 7.
            Buffers.offset += Buffers.buffer.length + 2;
            // Strings are stored as their index in pool 2 rather than as text, so the entity
            // fields stay all-int.
            fields[0] = BaseCanvas.getStringTable(2).store(-1, message);
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            fields[1] = BaseCanvas.getStringTable(2).store(-1, message);
            fields[2] = BaseCanvas.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[3] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            fields[4] = BaseCanvas.getStringTable(2).store(-1, message);
            fields[5] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            fields[6] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            final short recordCount = BaseCanvas.readCount(payload, Buffers.offset);
            Buffers.offset += 2;
            // Fields 0 to 6 hold the group values and are left unchanged across the inner loop;
            // only fields 7 to 9 are overwritten per record.
            for (int j = 0; j < recordCount; ++j) {
                Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
                message = new String(Buffers.buffer, "UTF-8");
                Buffers.offset += Buffers.buffer.length + 2;
                fields[7] = BaseCanvas.getStringTable(2).store(-1, message);
                fields[8] = BaseCanvas.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                fields[9] = BaseCanvas.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                Actor entity;
                // An entity already registered under the record's name is advanced by -2 along
                // with its parent before the replacement is created, so the old one and its
                // attached effect are not left behind.
                if ((entity = GameUiHelper.getNpcByKey(BaseCanvas.getStringTable(2).get(fields[7]))) != null) {
                    if (entity.parent != null) {
                        entity.parent.advance(-2);
                    }
                    entity.advance(-2);
                }
                (entity = GameState3.createActorByType(6, fields)).resetAction();
                Actor effect = null;
                // An effect is attached only when byte field 5 or 3 of the group is non-zero and
                // the new entity has no parent yet; a null effect leaves the entity without one.
                if ((fields[5] != 0 || fields[3] != 0) && (effect = GameState3.spawnEffect(5, GameState3.indexOfShort(GameState3.spriteIds, 100), null, entity.posX, entity.posY + 1)) != null && entity.parent == null) {
                    effect.sprite.setAnimation(77, -1);
                    entity.parent = effect;
                }
            }
        }
    }

    /**
     * The first byte selects the layout: mode 0 carries one full entity record, any other mode
     * carries a list of partial updates to entities looked up by name.
     */
    private static void applyModeRecords(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        final int mode = BaseCanvas.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        final int[] fields = new int[10];
        if (mode == 0) {
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            // The wire order differs from the label-record layout: the name comes first and the
            // two coordinate shorts sit between field 2 and field 3.
            fields[7] = BaseCanvas.getStringTable(2).store(-1, message);
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            fields[0] = BaseCanvas.getStringTable(2).store(-1, message);
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            fields[1] = BaseCanvas.getStringTable(2).store(-1, message);
            fields[2] = BaseCanvas.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[8] = BaseCanvas.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[9] = BaseCanvas.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[3] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            fields[4] = BaseCanvas.getStringTable(2).store(-1, message);
            fields[5] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            fields[6] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            final Actor entity = GameState3.createActorByType(6, fields);
            entity.resetAction();
            entity.markActive();
            // Only entities with byte field 5 or 3 set get an effect, and only when they have no
            // parent yet.
            if (fields[5] == 0) {
                if (fields[3] == 0) {
                    return;
                }
            }
            if (entity.parent != null) {
                return;
            }
            final Actor effect = GameState3.spawnEffect(5, GameState3.indexOfShort(GameState3.spriteIds, 100), null, entity.posX, entity.posY + 1);
            if (effect == null) {
                return;
            }
            if (entity.parent == null) {
                effect.sprite.setAnimation(77, -1);
                entity.parent = effect;
            }
        } else {
            final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
            Buffers.offset += 2;
            for (int i = 0; i < groupCount; ++i) {
                Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
                message = new String(Buffers.buffer, "UTF-8");
                Buffers.offset += Buffers.buffer.length + 2;
                Actor entity;
                if ((entity = GameUiHelper.getNpcByKey(message)) != null) {
                    // Each value is read only when the entity exists, but the cursor still
                    // advances past it, so records for unknown names are skipped without breaking
                    // alignment.
                    entity.params[3] = BaseCanvas.readByte(payload, Buffers.offset);
                }
                ++Buffers.offset;
                Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
                message = new String(Buffers.buffer, "UTF-8");
                Buffers.offset += Buffers.buffer.length + 2;
                if (entity != null) {
                    entity.params[4] = BaseCanvas.getStringTable(2).store(-1, message);
                }
                if (entity != null) {
                    entity.params[5] = BaseCanvas.readByte(payload, Buffers.offset);
                }
                ++Buffers.offset;
                if (entity != null) {
                    entity.params[6] = BaseCanvas.readByte(payload, Buffers.offset);
                }
                ++Buffers.offset;
                if (entity != null) {
                    // Mode 1 removes the entity and its effect and clears the highlight, mode 2
                    // attaches an effect, mode 3 drops only the effect and clears the selection if
                    // it pointed at this entity; other modes only update params.
                    if (mode == 1) {
                        if (entity.parent != null) {
                            entity.parent.advance(-2);
                        }
                        entity.advance(-2);
                        GameState.choiceListOpen = false;
                    } else if (mode == 2) {
                        final Actor effect = GameState3.spawnEffect(5, GameState3.indexOfShort(GameState3.spriteIds, 100), null, entity.posX, entity.posY + 1);
                        if (effect == null) {
                            // A failed effect ends the whole packet here, so any later records in
                            // the list are not read.
                            return;
                        }
                        if (entity.parent == null) {
                            effect.sprite.setAnimation(77, -1);
                            entity.parent = effect;
                        }
                    } else if (mode == 3) {
                        if (entity.parent != null) {
                            entity.parent.advance(-2);
                            entity.parent = null;
                        }
                        if (GameState3.player.target == entity) {
                            GameState3.player.setTarget(null);
                        }
                    }
                }
            }
        }
    }

    // No case of parseMessage reaches it; readNamedStringTable (607) less the title; probably opcode 605.
    /**
     * Rebuilds the GUI entry table with a blank title; each entry is a type byte, a value short
     * and three strings stored at i*3, i*3+1 and i*3+2.
     */
    private static void readStringTable(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        MenuScreen.title = " ";
        MenuScreen.entryTexts = null;
        MenuScreen.entryValues = null;
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        // With a zero count the texts and values stay null while entryTypes keeps its previous
        // array.
        if (groupCount != 0) {
            MenuScreen.entryTypes = new byte[groupCount];
            MenuScreen.entryTexts = new String[groupCount * 3];
            MenuScreen.entryValues = new short[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                MenuScreen.entryTypes[i] = BaseCanvas.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                MenuScreen.entryValues[i] = BaseCanvas.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
                MenuScreen.entryTexts[i * 3] = new String(Buffers.buffer, "UTF-8");
                Buffers.offset += Buffers.buffer.length + 2;
                Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
                MenuScreen.entryTexts[i * 3 + 1] = new String(Buffers.buffer, "UTF-8");
                Buffers.offset += Buffers.buffer.length + 2;
                Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
                MenuScreen.entryTexts[i * 3 + 2] = new String(Buffers.buffer, "UTF-8");
                Buffers.offset += Buffers.buffer.length + 2;
            }
        }
        MenuScreen.needsRefresh = true;
    }

    /**
     * Same entry layout as readStringTable, but the packet starts with its own title string.
     */
    private static void readNamedStringTable(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        MenuScreen.title = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        MenuScreen.entryTexts = null;
        MenuScreen.entryValues = null;
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        if (groupCount != 0) {
            MenuScreen.entryTexts = new String[groupCount * 3];
            MenuScreen.entryValues = new short[groupCount];
            MenuScreen.entryTypes = new byte[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                MenuScreen.entryTypes[i] = BaseCanvas.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                MenuScreen.entryValues[i] = BaseCanvas.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                for (int j = 0; j < 3; ++j) {
                    Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
                    MenuScreen.entryTexts[i * 3 + j] = new String(Buffers.buffer, "UTF-8");
                    Buffers.offset += Buffers.buffer.length + 2;
                }
            }
        }
        MenuScreen.needsRefresh = true;
    }

    private static void readIntTable(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        MenuScreen.title = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        if (groupCount != 0) {
            // Each row is replaced by whatever readIntArray returns, so the preset width of 3 is not
            // enforced.
            MenuScreen.rows = new int[groupCount][3];
            for (int i = 0; i < groupCount; ++i) {
                MenuScreen.rows[i] = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[51], 4, -1);
                // readIntArray reports where it stopped through nextOffset, which becomes the cursor
                // for the next field.
                Buffers.offset = BaseCanvas.nextOffset;
            }
        }
        MenuScreen.needsRefresh = true;
    }

    /**
     * The packet holds a header and three counted row lists; each list is flattened into one array
     * with a stride of its layout's length, e.g. 3 rows of a 4-field layout fill 12 slots.
     */
    private static void readIntTables(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        final int[] header = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[52], 2, -1);
        Buffers.offset = BaseCanvas.nextOffset;
        MenuScreen.firstListRows = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] pageRows = new int[GameState3.recordLayouts[53].length * MenuScreen.firstListRows];
        for (int i = 0; i < MenuScreen.firstListRows; ++i) {
            final int[] row = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[53], 2, -1);
            Buffers.offset = BaseCanvas.nextOffset;
            System.arraycopy(row, 0, pageRows, GameState3.recordLayouts[53].length * i, row.length);
        }
        MenuScreen.secondListRows = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] columnRows = new int[GameState3.recordLayouts[30].length * MenuScreen.secondListRows];
        // columnGap counts the column rows whose first field is 0.
        MenuScreen.columnGap = 0;
        for (int j = 0; j < MenuScreen.secondListRows; ++j) {
            final int[] row = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[30], 2, -1);
            Buffers.offset = BaseCanvas.nextOffset;
            System.arraycopy(row, 0, columnRows, GameState3.recordLayouts[30].length * j, row.length);
            if (row[0] == 0) {
                ++MenuScreen.columnGap;
            }
        }
        MenuScreen.thirdListRows = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] hoverRows = new int[GameState3.recordLayouts[31].length * MenuScreen.thirdListRows];
        for (int k = 0; k < MenuScreen.thirdListRows; ++k) {
            final int[] row = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[31], 2, -1);
            Buffers.offset = BaseCanvas.nextOffset;
            System.arraycopy(row, 0, hoverRows, GameState3.recordLayouts[31].length * k, row.length);
        }
        // The four arrays are published together only after every list is read.
        MenuScreen.tableLists = new int[][]{header, pageRows, columnRows, hoverRows};
    }

    private static int readByte(final Packet packet) throws UnsupportedEncodingException {
        return BaseCanvas.readByte(packet.payload, Buffers.offset);
    }

    private static void readHostAndConnect(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        GameController.replyResult = BaseCanvas.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        GameController.configValue = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        GameState3.showMessageDefault(GameController.configValue, 5000, 0);
    }

    private static void showNotification(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        final int number = BaseCanvas.readInt(payload, Buffers.offset);
        Buffers.offset += 4;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        final String detail = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        final String sender = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        // Waits 60000 in the popup call; the title joins two registry texts with the sender, the
        // body is the number then the detail.
        MapScreen.showPopup(7, new StringBuffer().append(GameUiHelper.getText(478)).append(GameUiHelper.getText(100)).append(":").append(sender).toString(), new StringBuffer().append(number).append(" ").append(detail).append(" ").toString(), 60000);
    }

    private static void readMessageList(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        final int mode = BaseCanvas.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        message = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        // Mode 0 packets end after the string, which is shown as a message; other modes append one
        // field row per count to the dialog item list.
        if (mode == 0) {
            GameState3.showMessageDefault(message, 5000, 0);
            return;
        }
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            MapScreen.npcList.addLast(BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[33], 2, -1));
            Buffers.offset = BaseCanvas.nextOffset;
        }
    }

    /**
     * Clears the group state first, then builds one Group per entry; messageTotal is the sum of
     * every group's message count.
     */
    private static void readGroupList(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        MenuScreen.messageTotal = 0;
        MenuScreen.listDirty = true;
        ListGroup.reset(true);
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            final ListGroup group = new ListGroup();
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            group.title = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            final short messageCount = BaseCanvas.readCount(payload, Buffers.offset);
            Buffers.offset += 2;
            MenuScreen.messageTotal += messageCount;
            for (int j = 0; j < messageCount; ++j) {
                final int[] row = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[27], 2, -1);
                Buffers.offset = BaseCanvas.nextOffset;
                group.messages.addLast(row);
            }
            ListGroup.groups.addElement(group);
        }
    }

    /**
     * Same layout as readIntTables, but with a different header and page layout, and a column row
     * counts as a gap when its first field is zero or negative.
     */
    private static void readIntTablesMasked(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        final int[] header = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[28], 2, -1);
        Buffers.offset = BaseCanvas.nextOffset;
        MenuScreen.firstListRows = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] pageRows = new int[GameState3.recordLayouts[29].length * MenuScreen.firstListRows];
        for (int i = 0; i < MenuScreen.firstListRows; ++i) {
            final int[] row = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[29], 2, -1);
            // masked is the same array as row, not a copy; both masks apply to the one row.
            final int[] masked = row;
            // Columns 3 and 4 are unsigned 16-bit values.
            row[3] &= 0xFFFF;
            masked[4] &= 0xFFFF;
            Buffers.offset = BaseCanvas.nextOffset;
            System.arraycopy(masked, 0, pageRows, GameState3.recordLayouts[29].length * i, masked.length);
        }
        MenuScreen.secondListRows = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] columnRows = new int[GameState3.recordLayouts[30].length * MenuScreen.secondListRows];
        MenuScreen.columnGap = 0;
        for (int j = 0; j < MenuScreen.secondListRows; ++j) {
            final int[] row = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[30], 2, -1);
            Buffers.offset = BaseCanvas.nextOffset;
            System.arraycopy(row, 0, columnRows, GameState3.recordLayouts[30].length * j, row.length);
            if (row[0] <= 0) {
                ++MenuScreen.columnGap;
            }
        }
        MenuScreen.thirdListRows = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] hoverRows = new int[GameState3.recordLayouts[31].length * MenuScreen.thirdListRows];
        for (int k = 0; k < MenuScreen.thirdListRows; ++k) {
            final int[] row = BaseCanvas.readIntArray(payload, Buffers.offset, GameState3.recordLayouts[31], 2, -1);
            Buffers.offset = BaseCanvas.nextOffset;
            System.arraycopy(row, 0, hoverRows, GameState3.recordLayouts[31].length * k, row.length);
        }
        MenuScreen.tableLists = new int[][]{header, pageRows, columnRows, hoverRows};
    }

    private static void updateFriendStatuses(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            // Each entry is a 4-byte id mapped to a key and one status byte; the byte is skipped
            // unless the unit is known.
            message = GameUiHelper.intToString(BaseCanvas.readInt(payload, Buffers.offset));
            Buffers.offset += 4;
            if (GameState3.labelTable.containsKey(message)) {
                currentUnit = GameUiHelper.getPlayerByKey(message);
                if (currentUnit != null) {
                    currentUnit.side = BaseCanvas.readByte(payload, Buffers.offset);
                }
                // Reaching this test means the unit key is in GameState3.labelTable, but getPlayerByKey can still
                // return null, so unit may be null here.
                if (!MapScreen.isGroupStarted(5) && MapScreen.anyMatches(10002, 11002, 10032, 11032, 10062, 11062, MapScreen.focusIndex) && currentUnit.status != 2) {
                    if (currentUnit.side == 2) {
                        MapScreen.activateGroup(5, 0);
                    }
                }
            }
            // This single increment covers the status byte whether or not it was read.
            ++Buffers.offset;
        }
    }

    private static void readRecordTable(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        GameController.savedAccount = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        final short groupCount = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        // pendingFailed stays false after a zero count only if it was already false; with entries,
        // one record whose fourth value is 1 clears it.
        if (groupCount > 0) {
            GameController.pendingFailed = true;
            // Each record takes four ints: byte, byte, short, byte, in that order.
            GameController.pendingList = new int[groupCount * 4];
            for (int i = 0; i < groupCount; ++i) {
                GameController.pendingList[i * 4 + 0] = BaseCanvas.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                GameController.pendingList[i * 4 + 1] = BaseCanvas.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                GameController.pendingList[i * 4 + 2] = BaseCanvas.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                GameController.pendingList[i * 4 + 3] = BaseCanvas.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                if (GameController.pendingList[i * 4 + 3] == 1) {
                    GameController.pendingFailed = false;
                }
            }
        }
        GameController.pendingTotal = groupCount;
    }

    private static void handleWorldMessage(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        GameController.replyResult = BaseCanvas.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        // Result 0 carries a text to show; any other result shows a fixed registry text. Screens
        // 12 and 47 show neither, but the string is still consumed.
        if (GameController.replyResult == 0) {
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            message = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            if (GameState3.currentState == 12 || GameState3.currentState == 47) {
                return;
            }
            GameState3.showMessageDefault(message, 5000, 0);
        } else if (GameState3.currentState == 12 || GameState3.currentState == 47) {
            return;
        } else {
            GameState3.showMessageDefault(GameUiHelper.getText(444), 5000, 0);
        }
    }

    /**
     * Parses a chat line: sender id, name, flags and channel bytes, text, then tagged style
     * triples; the channel is held in the channel field.
     */
    private static void readChatMessage(final Packet packet) throws UnsupportedEncodingException {
        final byte[] payload = packet.payload;
        final ConnectionInfo chatMessage = new ConnectionInfo();
        chatMessage.sender = GameUiHelper.intToString(BaseCanvas.readInt(payload, Buffers.offset));
        Buffers.offset += 4;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        chatMessage.name = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        chatMessage.flags = BaseCanvas.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        chatMessage.channel = BaseCanvas.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
        message = new String(Buffers.buffer, "UTF-8");
        Buffers.offset += Buffers.buffer.length + 2;
        code = BaseCanvas.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        // Three style bytes per tag: 2 tags give a 6-entry array.
        chatMessage.tags = new String[code];
        final int[] styles = new int[code * 3];
        for (int i = 0; i < code; ++i) {
            Buffers.buffer = BaseCanvas.readBytes(payload, Buffers.offset);
            chatMessage.tags[i] = new String(Buffers.buffer, "UTF-8");
            Buffers.offset += Buffers.buffer.length + 2;
            styles[i * 3] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            styles[i * 3 + 1] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            styles[i * 3 + 2] = BaseCanvas.readByte(payload, Buffers.offset);
            ++Buffers.offset;
        }
        chatMessage.wrapWidth = 0;
        Object colored = null;
        // Sender ids -1 and -2 use palette A with fixed channels 0 and 1; any other sender is
        // styled by its channel through palette B, where text colors sit 10 slots after prefix
        // colors.
        if (chatMessage.sender.equals(String.valueOf(-1))) {
            message = MenuScreen.formatSpans(message, styles, 0, true);
            if (chatMessage.name.length() > 0) {
                colored = GameState.colorText(chatMessage.name, MenuScreen.systemColors[0]);
                final String head = new StringBuffer().append(colored).append(":").toString();
                message = new StringBuffer().append(head).append(GameState.colorText(message, MenuScreen.systemColors[2])).toString();
            }
        } else if (chatMessage.sender.equals(String.valueOf(-2))) {
            message = MenuScreen.formatSpans(message, styles, 1, true);
            if (chatMessage.name.length() > 0) {
                colored = GameState.colorText(chatMessage.name, MenuScreen.systemColors[1]);
                final String head = new StringBuffer().append(colored).append(":").toString();
                message = new StringBuffer().append(head).append(GameState.colorText(message, MenuScreen.systemColors[3])).toString();
            }
        } else {
            message = MenuScreen.formatSpans(message, styles, chatMessage.channel, false);
            String prefix;
            if (chatMessage.channel == 1) {
                prefix = GameState.colorText(new StringBuffer().append(chatMessage.name).append(GameUiHelper.getText(440)).append(GameUiHelper.getText(439)).append(GameUiHelper.getText(441)).append(":").toString(), MenuScreen.channelColors[chatMessage.channel]);
            } else {
                // Flags 2 and 3 pick a different name color from all other flags.
                if (chatMessage.flags == 2 || chatMessage.flags == 3) {
                    colored = GameState.colorText(chatMessage.name, -13720310);
                } else {
                    colored = GameState.colorText(chatMessage.name, -12748289);
                }
                prefix = new StringBuffer().append(colored).append(GameState.colorText(":", MenuScreen.channelColors[chatMessage.channel])).toString();
            }
            message = new StringBuffer().append(prefix).append(GameState.colorText(message, MenuScreen.channelColors[chatMessage.channel + 10])).toString();
        }
        // Channels 8 and 9 go to announcements; channel 8 never reaches the chat log, and other
        // lines do only while option bit 16 is clear.
        if (chatMessage.channel == 8 || chatMessage.channel == 9) {
            MenuScreen.addAnnouncement(message);
        }
        if (chatMessage.channel != 8 && (MapScreen.getBit(GameMenus.settingsWord, 16) == 0)) {
            MenuScreen.addEntry(chatMessage, message);
        }
    }

	/**
	 * Reads a one-byte result code; 1 saves the current mode as the previous one and switches to
	 * option set 48, any other value shows text 459 for 5000 ms.
	 */
	private static void handleOpenResult(Packet data) throws UnsupportedEncodingException {
		code = BaseCanvas.readByte(data.payload, offset);
		offset++;
		if (code == 1) {
			MenuScreen.previousMode = GameState3.currentState;
			GameState3.queueState(48);
			return;
		}
		GameState3.showMessageDefault(GameUiHelper.getText(459), 5000, 0);
	}

	/**
	 * Field order is fixed: type byte, four-byte stage, title string, one-byte badge, four-byte
	 * rate. Reordering these reads shifts every later field.
	 */
	private static void readInfoPanel(Packet data) throws UnsupportedEncodingException {
		GameScreenController.infoType = BaseCanvas.readByte(data.payload, offset);
		offset++;
		GameScreenController.infoStage = BaseCanvas.readInt(data.payload, offset);
		offset += 4;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameScreenController.infoTitle = new String(buffer, "UTF-8");
		// The string is followed by its bytes plus a two-byte length prefix, so the cursor moves
		// by length + 2; every string read in this class follows the same rule.
		offset += buffer.length + 2;
		// The badge byte is turned into text by appending string 501 to its number.
		GameScreenController.infoBody = BaseCanvas.readByte(data.payload, offset) + GameUiHelper.getText(501);
		offset++;
		GameScreenController.infoFooter = MapScreen.formatNumberTag(BaseCanvas.readInt(data.payload, offset));
		offset += 4;
	}

	/**
	 * Status 1 carries the same info-panel fields as readInfoPanel after the notice text; any
	 * other status carries only the text, so those fields must not be read then.
	 */
	private static void handleNotice(Packet data) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameController.replyResult == 1) {
			GuiController.showMessage(GameController.configValue);
			GuiController.dialogShown = true;
			GameScreenController.infoStage = BaseCanvas.readInt(data.payload, offset);
			offset += 4;
			buffer = BaseCanvas.readBytes(data.payload, offset);
			GameScreenController.infoTitle = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			int badgeValue = BaseCanvas.readByte(data.payload, offset);
			GameScreenController.infoBody = badgeValue + GameUiHelper.getText(501);
			offset += 1;
			int rateValue = BaseCanvas.readInt(data.payload, offset);
			GameScreenController.infoFooter = MapScreen.formatNumberTag(rateValue);
			offset += 4;
			ConnectionInfo pendingMessage = MenuScreen.createEntry(7);
			// The dialog text is text 256 followed by the notice; the entry's timeout is passed
			// through as the dialog timeout.
			message = MenuScreen.formatSpans(GameUiHelper.getText(256) + GameController.configValue, null, pendingMessage.channel, false);
			MenuScreen.addEntry(pendingMessage, message);
			return;
		}
		GuiController.showMessage(GameController.configValue);
		GuiController.dialogShown = true;
	}

	/**
	 * Records with no messages are read and then dropped, so the pending list can end up shorter
	 * than count.
	 */
	private static void readItemList(Packet data) throws UnsupportedEncodingException {
		short count = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		int i = 0;
		// Clear the pending record list
		ListGroup.reset(false);
		while (i < count) {
			ListGroup record = new ListGroup();
			record.status = 0;
			buffer = BaseCanvas.readBytes(data.payload, offset);
			record.title = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			short msgCount = BaseCanvas.readShort(data.payload, offset);
			offset += 2;
			if (msgCount > 0) {
				int m = 0;
				while (m < msgCount) {
					int[] msg = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[25], 2, -1);
					// Advances to the position readIntArray stopped at, so each entry may take a
					// different number of bytes.
					offset = BaseCanvas.nextOffset;
					record.messages.addLast(msg);
					m++;
				}
				ListGroup.groups.addElement(record);
			}
			i++;
		}
	}

	/**
	 * The partner byte is read before the text and only used when status is nonzero, in which case
	 * the looked-up item is queued and packet 903 is sent.
	 */
	private void handleServerMessage(Packet data) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		byte partnerByte = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showMessage(GameController.configValue);
		GuiController.dialogShown = true;
		if (GameController.replyResult == 0) {
			return;
		} else {
			outSize = GameState.buildPartnerRequest(partnerByte);
			sendPacket((short)903);
		}
	}

	/**
	 * Layout: int, byte, int, byte, one unused byte, two bytes, then three counted sections (tier
	 * rows, tier progress, tier records). The skipped byte must stay or every later field is
	 * misread.
	 */
	private void readWorldState(Packet data) throws UnsupportedEncodingException {
		GameScreenController.detailId = BaseCanvas.readInt(data.payload, offset);
		offset += 4;
		GameScreenController.detailTier = BaseCanvas.readByte(data.payload, offset);
		offset++;
		GameScreenController.slot4Index = BaseCanvas.readInt(data.payload, offset);
		offset += 4;
		GameScreenController.colorIndex = BaseCanvas.readByte(data.payload, offset);
		offset++;
		// Skipped byte
		offset++;
		GameScreenController.slot1Index = BaseCanvas.readByte(data.payload, offset);
		offset++;
		GameScreenController.baseOffset = BaseCanvas.readByte(data.payload, offset);
		offset++;
		code = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		// With a zero count the previous tierRows array is kept rather than replaced, while the
		// loop below reads nothing.
		if (code > 0) {
			GameScreenController.tierRows = new int[code][];
		}
		int i = 0;
		while (i < code) {
			// Each row holds five values read as int, byte, byte, two-byte count, two-byte count,
			// 10 bytes in all.
			GameScreenController.tierRows[i] = new int[5];
			GameScreenController.tierRows[i][0] = BaseCanvas.readInt(data.payload, offset);
			offset += 4;
			GameScreenController.tierRows[i][1] = BaseCanvas.readByte(data.payload, offset);
			offset++;
			GameScreenController.tierRows[i][2] = BaseCanvas.readByte(data.payload, offset);
			offset++;
			GameScreenController.tierRows[i][3] = BaseCanvas.readCount(data.payload, offset);
			offset += 2;
			GameScreenController.tierRows[i][4] = BaseCanvas.readCount(data.payload, offset);
			offset += 2;
			i++;
		}
		code = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		if (code > 0) {
			GameScreenController.tierProgress = new int[code][];
		}
		int j = 0;
		while (j < code) {
			GameScreenController.tierProgress[j] = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[37], 4, -1);
			offset = BaseCanvas.nextOffset;
			j++;
		}
		code = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		// The table is always rebuilt, even for a count of 0, unlike the two arrays above.
		GameScreenController.tierData = new SparseArray(code, 1);
		int k = 0;
		while (k < code) {
			byte kind = BaseCanvas.readByte(data.payload, offset);
			offset++;
			// Each record is preceded by its own flag byte; its index k serves as both its name
			// and its id.
			GameObject entity = readRecord(data, "" + k, 1, (short)k, kind);
			GameScreenController.tierData.put(entity.code, entity);
			k++;
		}
	}

	/**
	 * Event types 2, 3 and 5 and up only carry a goal count. Types 0, 1 and 4 carry the detailed
	 * result when status is 1 and then apply the progress decay below when the flag byte is 0.
	 */
	private static void handleBattleResult(Packet data) throws UnsupportedEncodingException {
		byte eventType = BaseCanvas.readByte(data.payload, offset);
		offset++;
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		byte flagByte = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// Type 2 uses string 612 in the notice, every other type here uses 613; no notice is shown
		// for a goal of 0 or less.
		if (eventType >= 2 && eventType != 4) {
			GameScreenController.pendingGoal = BaseCanvas.readCount(data.payload, offset);
			offset += 2;
			if (GameScreenController.pendingGoal > 0) {
				GameState3.showMessageDefault((eventType == 2 ? GameUiHelper.getText(612) : GameUiHelper.getText(613)) + GameUiHelper.getText(623) + GameScreenController.pendingGoal, -1, 1);
			}
		} else {
			if (GameController.replyResult == 1) {
				GameScreenController.pendingGoal = BaseCanvas.readCount(data.payload, offset);
				offset += 2;
				GameScreenController.resultGrade = BaseCanvas.readByte(data.payload, offset);
				offset++;
				GameScreenController.resultCount = BaseCanvas.readByte(data.payload, offset);
				offset++;
				buffer = BaseCanvas.readBytes(data.payload, offset);
				message = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				message = GameUiHelper.getText(645) + GameState.colorText(message, GameState.nameTable[GameScreenController.resultGrade]);
				message = message + GameState.colorText("*" + GameScreenController.resultCount, -1);
				// Type 4 gets no choice text, so choiceIds is only indexed with types 0 and 1
				// here.
				if (eventType != 4) {
					message = message + " " + GameUiHelper.getText(GameScreenController.choiceIds[eventType]) + GameUiHelper.getText(623) + GameScreenController.pendingGoal;
				}
				GuiController.showTimedMessage(message, 300000);
				GameScreenController.pendingRefresh = true;
			} else {
				GuiController.showTimedMessage(GameController.configValue, 300000);
				GuiController.dialogShown = true;
			}
			if (flagByte == 0) {
				// Decrement progress on the active tier row
				if (GameScreenController.tierProgress != null && GameScreenController.selectedTierRow != -1 && GameScreenController.selectedTierRow < GameScreenController.tierProgress.length) {
					// Index 3 of a progress entry counts uses left; once it reaches zero or below,
					// the selection is cleared.
					GameScreenController.tierProgress[GameScreenController.selectedTierRow][3]--;
					if (GameScreenController.tierProgress[GameScreenController.selectedTierRow][3] <= 0) {
						GameScreenController.selectedTierRow = -1;
					}
				}
				// Lower each tier row's value by its step, not below zero
				int i = 0;
				// Example: a row with value 7 and step 3 goes to 4, then 1, then 0, and stays at
				// 0.
				while (i < GameScreenController.tierRows.length) {
					GameScreenController.tierRows[i][3] -= GameScreenController.tierRows[i][4];
					if (GameScreenController.tierRows[i][3] < 0) {
						GameScreenController.tierRows[i][3] = 0;
					}
					i++;
				}
			}
		}
	}

	/**
	 * Status 0 only shows the notice; otherwise the current unit's target label is encoded and
	 * packet 602 is sent.
	 */
	private static void handleDisconnect(Packet data) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameController.replyResult == 0) {
			GameState3.showMessageDefault(GameController.configValue, 5000, 0);
		} else {
			outSize = Actor.encodeString(GameState3.player.target.label);
			Actor.sendMessage((short)602);
		}
	}

	/**
	 * Rebuilds both queues before reading. Index 1 takes groups of type 1 and index 0 groups of
	 * type 0; records from other types or with no entries are read but dropped.
	 */
	private static void readTeamData(Packet data) throws UnsupportedEncodingException {
		GameScreenController.tierQueues = null;
		GameScreenController.tierQueues = new Vector[2];
		GameScreenController.tierQueues[0] = new Vector<>();
		GameScreenController.tierQueues[1] = new Vector<>();
		if (ListGroup.groups != null) {
			ListGroup.groups.removeAllElements();
		}
		GameScreenController.isSpecialTier = false;
		short groupCount = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		// The group count is kept in tierGroupCount; a count of 0 shows text 628 as an empty-list
		// message.
		GameScreenController.tierGroupCount = groupCount;
		ListGroup.reset(false);
		int g = 0;
		while (g < groupCount) {
			byte groupType = BaseCanvas.readByte(data.payload, offset);
			offset++;
			short msgCount = BaseCanvas.readShort(data.payload, offset);
			offset += 2;
			int m = 0;
			while (m < msgCount) {
				ListGroup record = new ListGroup();
				record.status = 0;
				buffer = BaseCanvas.readBytes(data.payload, offset);
				record.title = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				short entryCount = BaseCanvas.readShort(data.payload, offset);
				offset += 2;
				if (entryCount > 0) {
					int e = 0;
					while (e < entryCount) {
						int[] entry = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[26], 2, -1);
						offset = BaseCanvas.nextOffset;
						record.messages.addLast(entry);
						e++;
					}
					if (groupType == 1) {
						GameScreenController.tierQueues[1].addElement(record);
					} else if (groupType == 0) {
						GameScreenController.tierQueues[0].addElement(record);
					}
				}
				m++;
			}
			g++;
		}
		if (GameScreenController.tierGroupCount == 0) {
			GuiController.showMessage(GameUiHelper.getText(628));
			GuiController.dialogShown = true;
			GameState3.reloadNeeded = true;
		}
	}

	private static void handleServerError(Packet data) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameController.replyResult == 1) {
			GameController.configValue = GameUiHelper.getText(636);
		}
		GuiController.showMessage(GameController.configValue);
		GuiController.dialogShown = true;
		GameState3.reloadNeeded = true;
	}

	/**
	 * The table is always replaced, so a rank count of 0 leaves an empty array and shows text 629.
	 */
	private static void readRankTable(Packet data) throws UnsupportedEncodingException {
		short rankCount = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		GameMenus.rankRowCount = rankCount;
		GameScreenController.rankRows = new int[rankCount][4];
		int i = 0;
		while (i < rankCount) {
			// Each row is replaced by the array readIntArray returns, so the preallocated length 4
			// does not bind it.
			GameScreenController.rankRows[i] = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[36], 4, -1);
			offset = BaseCanvas.nextOffset;
			i++;
		}
		if (GameMenus.rankRowCount == 0) {
			GuiController.showMessage(GameUiHelper.getText(629));
			GuiController.dialogShown = true;
			GameState3.reloadNeeded = true;
		}
	}

	/**
	 * Marks the special tier and uses a single queue, in place of the two built by readTeamData.
	 */
	private static void readSpecialTierData(Packet data) throws UnsupportedEncodingException {
		GameScreenController.isSpecialTier = true;
		GameScreenController.tierQueues = null;
		GameScreenController.tierQueues = new Vector[1];
		GameScreenController.tierQueues[0] = new Vector<>();
		short groupCount = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		int g = 0;
		while (g < groupCount) {
			// The pending list is reset once per group, not once per packet.
			ListGroup.reset(false);
			ListGroup record = new ListGroup();
			record.status = 0;
			buffer = BaseCanvas.readBytes(data.payload, offset);
			record.title = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			short msgCount = BaseCanvas.readShort(data.payload, offset);
			offset += 2;
			if (msgCount > 0) {
				int m = 0;
				while (m < msgCount) {
					int[] entry = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[38], 2, -1);
					offset = BaseCanvas.nextOffset;
					record.messages.addLast(entry);
					m++;
				}
				GameScreenController.tierQueues[0].addElement(record);
			}
			g++;
		}
	}

	private static void handleLogout(Packet data) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameController.replyResult == 1) {
			MenuScreen.refreshGroupList();
		}
		GameState3.showMessageDefault(GameController.configValue, 5000, 0);
	}

	private static void readItemIds(Packet data) throws UnsupportedEncodingException {
		// The first byte is skipped before the count; the same one-byte skip appears in
		// readQuestList.
		offset++;
		short itemCount = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		MenuScreen.entryList.clear();
		int i = 0;
		while (i < itemCount) {
			int[] entry = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[21], 4, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.entryList.addLast(entry);
			i++;
		}
		// An empty list turns the list display off.
		if (MenuScreen.entryList.size == 0) {
			GameState.listActive = false;
		}
		GameState3.reloadNeeded = true;
	}

	private static void readSkillIds(Packet data) throws UnsupportedEncodingException {
		// Reads one array at the current offset; the cursor is not advanced afterwards.
		MenuScreen.profileFields = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[22], 4, -1);
		GameState3.reloadNeeded = true;
	}

	private static void showAlert(Packet data) throws UnsupportedEncodingException {
		byte mode = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// The mode byte is passed as text with a trailing space; group 11 is activated only if not
		// already flagged.
		MapScreen.addHint(1, GameController.configValue, mode + " ", 300000);
		if (!MapScreen.isGroupStarted(11)) {
			MapScreen.activateGroup(11, 0);
		}
	}

	private static void handleMatchEnd(Packet data) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameController.replyResult == 1) {
			MenuScreen.removeSelected();
		}
		GuiController.showMessage(GameController.configValue);
		GuiController.dialogShown = true;
	}

	private static void readQuestList(Packet data) throws UnsupportedEncodingException {
		offset++;
		short itemCount = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		if (MenuScreen.requestList == null) {
			MenuScreen.requestList = new MessageQueue();
		}
		MenuScreen.requestList.clear();
		int i = 0;
		while (i < itemCount) {
			int[] entry = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[23], 4, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.requestList.addLast(entry);
			i++;
		}
		// In mode 31 with no items left, show a notice and close the menu
		if (GameState3.currentState == 31 && MenuScreen.requestList.size == 0) {
			GameState3.showMessageDefault(GameUiHelper.getText(322), 5000, 0);
			MenuScreen.requestsOpen = false;
		}
		GameState3.reloadNeeded = true;
	}

	private static void showChatMessage(Packet data) throws UnsupportedEncodingException {
		// The sender is sent as an int and shown through intToString.
		MenuScreen.cachedName = GameUiHelper.intToString(BaseCanvas.readInt(data.payload, offset));
		offset += 4;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		MenuScreen.lastMessage = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		MapScreen.startAction(0, MenuScreen.lastMessage + GameUiHelper.getText(421), MenuScreen.cachedName + " ");
	}

	private static void handleSystemText(Packet data) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameState3.showMessageDefault(message, -1, 1);
	}

	private static void readTaskList(Packet data) throws UnsupportedEncodingException {
		short count = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		int i = 0;
		while (i < count) {
			int[] entry = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[24], 3, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.teamMembers.addLast(entry);
			i++;
		}
		GameMenus.updateDisabledFlags();
		GameState3.reloadNeeded = true;
	}

	private static void readInventory(Packet data) throws UnsupportedEncodingException {
		short count = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		MenuScreen.clearTeam();
		int i = 0;
		while (i < count) {
			int[] entry = BaseCanvas.readIntArray(data.payload, offset, GameState3.recordLayouts[24], 3, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.teamMembers.addLast(entry);
			i++;
		}
		GameMenus.updateDisabledFlags();
		if (MenuScreen.teamMembers.size == 0) {
			// An empty inventory switches to option set 12.
			GameState3.queueState(12);
		}
		GameState3.reloadNeeded = true;
	}

	/**
	 * If the named sender is the current unit, entries are cleared and option set 12 is applied
	 * unless in mode 65; otherwise status 0 or 1 picks text 414 or 413. Other statuses leave the
	 * notice empty.
	 */
	private static void handleCharacterSelect(Packet data) throws UnsupportedEncodingException {
		byte statusByte = BaseCanvas.readByte(data.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		String senderName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameController.configValue = "";
		if (GameState3.player.name.equals(senderName)) {
			if (statusByte == 0) {
				// Reads the id at index 1 of the first entry, so the entry list must not be empty
				// here.
				String firstEntryName = BaseCanvas.getStringTable(3).get(((int[])MenuScreen.teamMembers.head.value)[1]);
				if (!firstEntryName.equals(senderName)) {
					GameController.configValue = GameUiHelper.getText(416) + GameUiHelper.getText(414);
				}
			}
			MenuScreen.clearTeam();
			GameMenus.updateDisabledFlags();
			if (GameState3.currentState != 65) {
				GameState3.queueState(12);
			}
		} else if (statusByte == 0) {
			GameController.configValue = senderName + GameUiHelper.getText(414);
		} else if (statusByte == 1) {
			GameController.configValue = senderName + GameUiHelper.getText(413);
		}
		MenuScreen.count = 0;
		GameState3.showMessageDefault(GameController.configValue, 5000, 0);
	}

	/**
	 * Always sends packet 1300 after showing the notice.
	 */
	private void handleRejectedName(Packet data) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(data.payload, offset);
		String senderName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameState3.player.name.equals(senderName)) {
			GameController.configValue = GameUiHelper.getText(416) + GameUiHelper.getText(415);
		} else {
			GameController.configValue = senderName + GameUiHelper.getText(415);
		}
		MenuScreen.count = 0;
		GameState3.showMessageDefault(GameController.configValue, 5000, 0);
		sendPacket((short)1300);
	}

	/**
	 * Takes no payload, so the offset is untouched.
	 */
	private static void resetPlayState() throws UnsupportedEncodingException {
		MenuScreen.clearTeam();
		GameMenus.updateDisabledFlags();
		if (GameState3.currentState != 65) {
			GameState3.queueState(12);
		}
		GameState3.showMessageDefault(GameUiHelper.getText(417), 5000, 0);
	}

	private static void showWhisper(Packet data) throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(data.payload, offset));
		offset += 4;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		String chatText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		MapScreen.startAction(6, chatText + GameUiHelper.getText(422), message + " ");
	}

	/**
	 * Each list item is type byte, name string, count byte; type 1 shows the count with text 61,
	 * other types use text 102.
	 */
	private static void handleNotifyList(Packet data) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(data.payload, offset);
		String mapName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(data.payload, offset);
		String stats = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		short listCount = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		GameController.configValue = "";
		int i = 0;
		while (i < listCount) {
			byte monsterType = BaseCanvas.readByte(data.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(data.payload, offset);
			String monsterName = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			byte monsterCount = BaseCanvas.readByte(data.payload, offset);
			offset++;
			if (monsterType == 1) {
				GameController.configValue = GameController.configValue + monsterName + GameUiHelper.getText(61) + monsterCount + "\n";
			} else {
				GameController.configValue = GameController.configValue + monsterName + GameUiHelper.getText(102) + "\n";
			}
			i++;
		}
		// The map line is only added when a map name was sent.
		if (!mapName.equals("")) {
			GameController.configValue = GameController.configValue + mapName + GameUiHelper.getText(554) + stats;
		}
		GuiController.showMessage(GameController.configValue);
		GuiController.dialogShown = true;
		Actor currentTarget = GameUiHelper.getNpcByKey(GameState.pendingName);
		// Packet 602 is sent only while a target is set and that name still resolves to an NPC.
		if (GameState.choiceListOpen && currentTarget != null) {
			outSize = Actor.encodeString(GameState.pendingName);
			Actor.sendMessage((short)602);
		}
	}

	private void handleUpdateCheck(Packet packet) throws UnsupportedEncodingException {
		// Every handler reads fields in wire order and advances the shared static offset by hand.
		// A string costs its byte length + 2, a short costs 2, an int costs 4 and a byte costs 1.
		// Reading a field out of order shifts every read after it.
		GameController.mode = BaseCanvas.readByte(packet.payload, Buffers.offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// Mode 0 ends the handler before the version string is read, so the rest of the payload
		// stays unconsumed.
		if (GameController.mode == 0) {
			GameState3.showMessageDefault(GameController.configValue, -1, 0);
			GuiController.screenId = 26;
			return;
		}
		String localVersion = GameState3.versionString;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		String newVersion = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		BaseCanvas.log(new StringBuffer().append("UpdateType:").append(GameController.mode)
				.append("\nUpdateNet:").append(GameController.configValue).append("\nClientVersion:")
				.append(localVersion).append("\nNewVersion:").append(newVersion).toString());
		// Modes 2 and 3 show the same version dialog and differ only in the last text line, 24
		// versus 25. Any other non-zero mode saves local data and continues straight on to
		// sendPacket.
		if (GameController.mode == 2) {
			GameController.latestVersion = GameController.configValue;
			GuiController.showPrompt(26, 1, new StringBuffer().append(GameUiHelper.getText(21)).append(localVersion)
					.append("\n").append(GameUiHelper.getText(22)).append(newVersion).append("\n")
					.append(GameUiHelper.getText(23)).append("\n").append(GameUiHelper.getText(24)).toString(), false);
			GuiController.dialogShown = true;
			return;
		}
		if (GameController.mode == 3) {
			GameController.latestVersion = GameController.configValue;
			GuiController.showPrompt(26, 1, new StringBuffer().append(GameUiHelper.getText(21)).append(localVersion)
					.append("\n").append(GameUiHelper.getText(22)).append(newVersion).append("\n")
					.append(GameUiHelper.getText(23)).append("\n").append(GameUiHelper.getText(25)).toString(), false);
			GuiController.dialogShown = true;
			return;
		}
		GameController.retryPending = true;
		GameUiHelper.saveRms(0);
		sendPacket(GameController.pendingCode);
	}

	private void handleServerList(Packet packet) throws UnsupportedEncodingException {
		// The packet is ignored only when the last result was 1 and the state is not 4. In that
		// case nothing is read and the offset does not move.
		if (GameController.registerKind == 1 && GameState3.currentState != 4) {
			return;
		}
		// The field is cleared before parsing and only filled in again after all five text fields
		// have been read.
		GameController.loginTicket = null;
		GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.userName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameController.lastRole = BaseCanvas.readShort(packet.payload, Buffers.offset);
		offset += 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.password = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameController.loginTicket = message;
		GameController.menuType = BaseCanvas.readByte(packet.payload, Buffers.offset);
		offset++;
		if (GameController.replyResult == 1) {
			// A role count of 2 changes the state only from state 13. Counts above 2 read neither
			// the role list nor the menu.
			if (GameController.menuType == 2) {
				readServerRoles(packet);
				if (GameState3.currentState == 13) {
					GameState3.queueState(15);
					return;
				}
			} else if (GameController.menuType == 0 || GameController.menuType == 1) {
				readServerRoles(packet);
				GameController.setSubMode(0);
				GameController.menuStep = 1;
				if (GameController.panelItems == null) {
					GameController.panelItems = new Vector<>();
				}
				BaseCanvas.clearLines(GameController.panelItems, 0, 0);
				if (GameController.menuType == 0) {
					BaseCanvas.wrapText(GameController.panelItems, GameUiHelper.getText(1253), 200,
							21, 20);
					GameController.setScreenMode(0);
				} else if (GameController.menuType == 1) {
					BaseCanvas.wrapText(GameController.panelItems, GameUiHelper.getText(1254), 200,
							21, 20);
					GameController.setScreenMode(1);
				}
				GameController.scrollLimit = (byte) BaseCanvas.getLineCount(GameController.panelItems);
				// At most 9 rows are visible at once. For example, a menu of 12 items gives
				// scrollLimit 12 and scrollRow 9.
				GameController.scrollRow = GameController.scrollLimit > 9 ? (byte) 9 : GameController.scrollLimit;
				return;
			}
		} else {
			GuiController.showMessage(GameController.configValue);
			GuiController.dialogShown = true;
			GameController.retryCount = 0;
		}
	}

	/**
	 * Reads a role list at the shared offset: a 2-byte count, then, for each role, a name and its
	 * assets. This replaces serverData, groupNames and sessionBytes outright. Callers must have already
	 * consumed every field before this point.
	 */
	private static void readServerRoles(Packet packet) throws UnsupportedEncodingException {
		short roleTotal = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		GameController.serverData = new Object[roleTotal][];
		GameController.groupNames = new String[roleTotal];
		// groupExpanded is only allocated once. If a later packet reports more roles than the first
		// one did, this array keeps its old, shorter length.
		if (GameController.groupExpanded == null) {
			GameController.groupExpanded = new int[roleTotal];
		}
		GameController.sessionBytes = new byte[roleTotal][][];
		// Local user data is loaded before the loop because the match count below reads
		// rmsUserData for every asset.
		GameUiHelper.loadRms(1);
		for (int roleIdx = 0; roleIdx < roleTotal; roleIdx++) {
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			GameController.groupNames[roleIdx] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			short assetTotal = BaseCanvas.readCount(packet.payload, offset);
			offset += 2;
			// Each asset takes seven consecutive slots: three strings, a Byte, a string, an int
			// stored as a String, and the local match count. For example, 3 assets give 21 slots,
			// with asset 2 at slots 14 to 20.
			GameController.serverData[roleIdx] = new Object[assetTotal * 7];
			GameController.sessionBytes[roleIdx] = new byte[assetTotal][];
			for (int slot = 0; slot < GameController.serverData[roleIdx].length; slot += 7) {
				int matches = 0;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.serverData[roleIdx][slot + 0] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.serverData[roleIdx][slot + 1] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.serverData[roleIdx][slot + 2] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				GameController.serverData[roleIdx][slot + 3] = new Byte(BaseCanvas.readByte(packet.payload, offset));
				offset++;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.serverData[roleIdx][slot + 4] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				GameController.serverData[roleIdx][slot + 5] = String.valueOf(BaseCanvas.readInt(packet.payload, Buffers.offset));
				offset += 4;
				// Byte blocks have a 4-byte length prefix, unlike strings, which have a 2-byte
				// one. That is why the offset moves by length + 4 here and by length + 2 after
				// each string.
				GameController.sessionBytes[roleIdx][slot / 7] = BaseCanvas.readByteBlock(packet.payload, Buffers.offset);
				offset += GameController.sessionBytes[roleIdx][slot / 7].length + 4;
				try {
					// count the locally stored records (231 bytes each) that belong to this server
					if (GameUiHelper.rmsUserData.length >= 232) {
						// Each stored record is 231 bytes and the first record starts at byte 1,
						// so the loop steps 1, 232, 463 and so on. The name string is read 30
						// bytes into each record. The length check above means at least one full
						// record plus the leading byte must be present before scanning.
						for (int serverIdx = 1; serverIdx < GameUiHelper.rmsUserData.length; serverIdx += 231) {
							buffer = BaseCanvas.readBytes(GameUiHelper.rmsUserData, serverIdx + 30);
							String serverRole;
							if ((serverRole = new String(buffer, "UTF-8")).equals((String) GameController.serverData[roleIdx][slot + 0])) {
								matches++;
							}
						}
					}
				} catch (Exception e) {
					GameState3.logException("ERROR: Counting Servers Roles Number!!!!!!!!!!!!!!", e);
				}
				// Slot 6 always gets the match count, even when the scan throws, so a failed count
				// leaves 0 (or the partial count) instead of a null slot.
				GameController.serverData[roleIdx][slot + 6] = new Integer(matches);
			}
		}
	}

	private static void handleRoleResult(Packet packet) throws UnsupportedEncodingException {
		GameController.pageStep = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		offset += buffer.length + 2;
		String text = new String(buffer, "UTF-8");
		GameController.menuType = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		if (GameController.pageStep == 1) {
			GameController.setSubMode(0);
			if (GameController.panelItems == null) {
				GameController.panelItems = new Vector<>();
			}
			BaseCanvas.clearLines(GameController.panelItems, 0, 0);
			if (GameController.menuType == 1) {
				GameController.menuStep = 1;
				BaseCanvas.wrapText(GameController.panelItems, GameUiHelper.getText(1254), 200, 21, 20);
				GameController.setScreenMode(1);
			} else if (GameController.menuType == 2) {
				GameController.menuStep = 0;
				BaseCanvas.wrapText(GameController.panelItems, GameUiHelper.getText(1255), 200, 21, 20);
				GameController.setScreenMode(2);
			}
			GameController.scrollLimit = (byte) BaseCanvas.getLineCount(GameController.panelItems);
			GameController.scrollRow = GameController.scrollLimit > 9 ? (byte) 9 : GameController.scrollLimit;
			return;
		}
		if (GameController.pageStep == 0) {
			GuiController.showMessage(text);
			GuiController.dialogShown = true;
		}
	}

	private void handleLoginResult2(Packet packet) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.loginTicket = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameController.menuType = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		if (GameController.replyResult == 1) {
			// The menu path runs only for a manual login with no forced retry and a role count
			// other than 2. Otherwise the role list is still read, and the forced retry flag is
			// cleared once.
			if (!GameController.autoLogin && !GameController.forceRetry && GameController.menuType != 2) {
				if (GameController.menuType == 0 || GameController.menuType == 1) {
					readServerRoles(packet);
					GameController.setSubMode(0);
					GameController.menuStep = 1;
					if (GameController.panelItems == null) {
						GameController.panelItems = new Vector<>();
					}
					BaseCanvas.clearLines(GameController.panelItems, 0, 0);
					if (GameController.menuType == 0) {
						BaseCanvas.wrapText(GameController.panelItems, GameUiHelper.getText(1253), 200,
								21, 20);
						GameController.setScreenMode(0);
					} else if (GameController.menuType == 1) {
						BaseCanvas.wrapText(GameController.panelItems, GameUiHelper.getText(1254), 200,
								21, 20);
						GameController.setScreenMode(1);
					}
					GameController.scrollLimit = (byte) BaseCanvas.getLineCount(GameController.panelItems);
					GameController.scrollRow = GameController.scrollLimit > 9 ? (byte) 9 : GameController.scrollLimit;
				}
			} else {
				readServerRoles(packet);
				if (GameController.forceRetry) {
					GameController.forceRetry = false;
				}
				if (GameState3.currentState == 69) {
					GameState3.queueState(15);
				}
			}
		} else if (GameState3.currentState == 3) {
			GameController.configValue = new StringBuffer().append(GameController.configValue)
					.append(GameUiHelper.getText(178)).toString();
			GameState3.showMessageDefault(GameController.configValue, 5000, 0);
			GuiController.screenId = 178;
		} else {
			GameState3.showMessageDefault(GameController.configValue, 5000, 0);
		}
		// The load status is set on every path, including failures.
		GameController.loadStatus = 1;
	}

	private void handleReply(Packet packet) throws UnsupportedEncodingException {
		byte type = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (type == 1) {
			GameController.selectedGroup = 0;
			GameController.selectedServer = -1;
			readServerRoles(packet);
		} else {
			GameState3.showMessageDefault(GameController.configValue, 5000, 0);
		}
		GuiController.dialogShown = false;
	}

	private static void handleNotice3(Packet packet) throws UnsupportedEncodingException {
		code = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showMessage(PacketHandler.message);
		GuiController.dialogShown = true;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// The confirmed password is promoted only when code is 1, and the pending value is then
		// cleared before saving. The second message string is always read, even though it is not
		// shown.
		if (code == 1) {
			GameController.password = GameController.confirmPassword;
			GameController.newPassword = GameController.password;
			GameController.confirmPassword = "";
			GameUiHelper.saveRms(0);
		}
	}

	private static void handleMenuItems(Packet packet) throws UnsupportedEncodingException {
		short itemCount = BaseCanvas.readShort(packet.payload, offset);
		offset += 2;
		for (int i = 0; i < itemCount; i++) {
			byte op = BaseCanvas.readByte(packet.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			String first = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			String second = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			switch (op) {
			case 0:
				message = first;
				// The second item (i == 1) of type 0 is shown as text 244 when its value is "0",
				// and as text 245 otherwise.
				if (i == 1) {
					if (first.equals(String.valueOf(0))) {
						message = GameUiHelper.getText(244);
					} else {
						message = GameUiHelper.getText(245);
					}
				}
				code = BaseCanvas.getStringTable(4).store(-1, message);
				// attributePairs holds two entries per item: a flag at 2*i and the writer result at
				// 2*i+1. For an op outside 0 to 3 the flag is left alone, but 2*i+1 still receives
				// the previous code.
				GameScreenController.attributePairs[2 * i] = 1;
				break;
			case 1:
				message = new StringBuffer().append(first).append("/").append(second).toString();
				code = BaseCanvas.getStringTable(4).store(-1, message);
				GameScreenController.attributePairs[2 * i] = 1;
				break;
			case 2:
				message = new StringBuffer().append(first).append("-").append(second).toString();
				code = BaseCanvas.getStringTable(4).store(-1, message);
				GameScreenController.attributePairs[2 * i] = 1;
				break;
			case 3:
				message = new StringBuffer().append(first).append("%").toString();
				code = BaseCanvas.getStringTable(4).store(-1, message);
				GameScreenController.attributePairs[2 * i] = 1;
				break;
			}
			GameScreenController.attributePairs[2 * i + 1] = code;
		}
		GameScreenController.setAttributeRows(GameScreenController.attributePairs);
		GuiController.boundValues = GameScreenController.attributePairs;
		GameState3.reloadNeeded = true;
		GameController.replyResult = 1;
	}

	private void handleSessionInit(Packet packet) throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, Buffers.offset));
		offset += 4;
		// The first int is turned into a key. When it names the local session, that object is used
		// directly instead of being looked up.
		if (message.equals(GameState3.player.label)) {
			GameScreenController.activeUnit = GameState3.player;
		} else {
			GameScreenController.activeUnit = GameUiHelper.getPlayerByKey(message);
		}
		GameScreenController.rankIndex = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		GameScreenController.itemList = new SparseArray(10, 8);
		short itemCount = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		for (int i = 0; i < itemCount; i++) {
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			byte index = BaseCanvas.readByte(packet.payload, offset);
			offset++;
			byte kind = BaseCanvas.readByte(packet.payload, offset);
			offset++;
			GameObject record = readRecord(packet, message, 1, index, kind);
			GameScreenController.itemList.put(record.code, record);
		}
		if (GameState3.currentState != 27) {
			GameState3.queueState(27);
		}
	}

	private static void handleServerInfo(Packet packet) {
		try {
			byte side = BaseCanvas.readByte(packet.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			GameState3.player.altLabel = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			GameState.serverTime = BaseCanvas.readInt(packet.payload, Buffers.offset);
			offset += 4;
			short entryCount = BaseCanvas.readCount(packet.payload, offset);
			offset += 2;
			// When there are no entry names yet, the state is changed first, presumably so the
			// name tables exist before they are indexed below. Any exception in this handler is
			// printed and then swallowed, so the offset may be left in the middle of the packet.
			if (GameState.entryNames == null) {
				GameState3.queueState(70);
			}
			// Slot 0 gets a null item before the real entries are added.
			GameState.initSide(side,  entryCount);
			GameState.addSideEntry(side,  (ListGroup) null);
			for (int i = 0; i < entryCount; i++) {
				ListGroup entry = new ListGroup();
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameState.entryNames[side][i] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				short detailCount = BaseCanvas.readCount(packet.payload, offset);
				offset += 2;
				if (side == 0) {
					GameState.firstSideLines += detailCount;
				} else if (side == 1) {
					GameState.secondSideLines += detailCount;
				}
				GameState.entryInfo[side][i] = new String[detailCount];
				GameState.descs[side][i] = new String[detailCount];
				GameState.details[side][i] = new String[detailCount];
				for (int j = 0; j < detailCount; j++) {
					buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
					GameState.descs[side][i][j] = new String(buffer, "UTF-8");
					offset += buffer.length + 2;
					buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
					GameState.entryInfo[side][i][j] = new String(buffer, "UTF-8");
					offset += buffer.length + 2;
					short statCount = BaseCanvas.readCount(packet.payload, offset);
					offset += 2;
					message = "";
					for (int k = 0; k < statCount; k++) {
						short itemId = BaseCanvas.readShort(packet.payload, offset);
						offset += 2;
						int value = BaseCanvas.readInt(packet.payload, Buffers.offset);
						offset += 4;
						message = new StringBuffer().append(message).append(GameUiHelper.getText(GameState.getLabel(itemId)))
								.append("+").append(GameState.getValue(itemId, value)).append(".\n")
								.toString();
					}
					// An entry with no stat lines stores null instead of an empty string.
					GameState.details[side][i][j] = GameUiHelper.isNotBlank(message) ? message : null;
					entry.messages.addLast(GameState.entryInfo[side][i][j]);
				}
				entry.status = 0;
				entry.title = GameState.entryNames[side][i];
				GameState.addSideEntry(side,  entry);
			}
			GameState.finishLoad();
			return;
		} catch (Exception e) {
			Exception err = e;
			e.printStackTrace();
			return;
		}
	}

	private static void handleMessageDialog(Packet packet) throws UnsupportedEncodingException {
		byte type = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		if (type == 1) {
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			GuiController.showMessage(PacketHandler.message);
			GuiController.dialogShown = true;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			String text = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			String detail = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// The final int is read without moving the offset. The same holds in
			// handleNotification.
			GameState.addEvent(text, detail, BaseCanvas.readInt(packet.payload, Buffers.offset));
			return;
		}
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showMessage(PacketHandler.message);
		GuiController.dialogShown = true;
	}

	private static void handleNotification(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		String text = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		String detail = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameState.addEvent(text, detail, BaseCanvas.readInt(packet.payload, Buffers.offset));
	}

	private static void handleShortMessage(Packet packet) throws UnsupportedEncodingException {
		// The leading byte is skipped without being read.
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showMessage(PacketHandler.message);
		GuiController.dialogShown = true;
	}

	private static void handleFailure(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showInfoMessage(PacketHandler.message, -1, -1442840576, 3);
		GuiController.dialogShown = true;
	}

	private static void handleRankTable(Packet packet) throws UnsupportedEncodingException {
		short rowCount = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		GameScreenController.messageRows = new int[rowCount][6];
		for (int i = 0; i < rowCount; i++) {
			// readIntArray sets nextOffset to the end of what it read, and the offset is taken
			// from there.
			GameScreenController.messageRows[i] = BaseCanvas.readIntArray(packet.payload, Buffers.offset,
					GameState3.recordLayouts[4], 4, -1);
			offset = BaseCanvas.nextOffset;
		}
		if (rowCount > 0) {
			GameScreenController.openedRow = -1;
		}
		GameState3.reloadNeeded = true;
		GameController.replyResult = 1;
	}

	private static void handleServerName(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameScreenController.pendingText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showTimedMessage(GameScreenController.pendingText, 300000);
		GuiController.dialogShown = true;
		GameState3.reloadNeeded = true;
	}

	private static void handleServerTable(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		MenuScreen.footerText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		short rowCount = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		// Old tables are dropped and the cache is cleared only when a previous table exists.
		if (MenuScreen.rowLabels != null || MenuScreen.rowValues != null) {
			MenuScreen.rowTypes = null;
			MenuScreen.rowLabels = null;
			MenuScreen.rowValues = null;
			BaseCanvas.collectGarbage();
		}
		// When the count is 0 the arrays stay null, and the loop below does not run.
		if (rowCount > 0) {
			MenuScreen.rowTypes = new byte[rowCount];
			// Each row has three labels, so row i uses rowLabels[3i] to rowLabels[3i+2].
			MenuScreen.rowLabels = new String[rowCount * 3];
			MenuScreen.rowValues = new short[rowCount];
		}
		int pos = 0;
		for (int i = 0; i < rowCount; i++) {
			MenuScreen.rowTypes[i] = BaseCanvas.readByte(packet.payload, Buffers.offset);
			offset++;
			MenuScreen.rowValues[i] = BaseCanvas.readShort(packet.payload, Buffers.offset);
			offset += 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			MenuScreen.rowLabels[pos] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			MenuScreen.rowLabels[pos + 1] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			MenuScreen.rowLabels[pos + 2] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			pos += 3;
		}
		MenuScreen.tableChanged = true;
	}

/**
 * Every handler reads from the shared offset cursor and leaves it just past the fields it
 * consumed, so the next read starts at the right byte. Strings are length-prefixed: readBytes
 * returns the body, and the cursor moves by its length plus 2 for the prefix (a 5-byte string
 * moves it by 7).
 */
    /**
     * 读取状态码与消息，状态码为0时弹出提示
     */
    private static void handleStatusMessage(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        if (code == 0) {
            GuiController.showMessage(message);
            GuiController.dialogShown = true;
            return;
        }

        // The opcode is stored negated here, so this branch runs only for opcode -2103 with a
        // nonzero code. It puts slots 0 and 5 back to their defaults.
        if (-packet.opcode == 2103) {
            GameState.slots[0] = GameState.defaultSlotIds[0];
            GameState.slots[5] = GameState.defaultSlotIds[5];
        }
    }
    /**
     * 读取消息并弹出提示
     */
    private static void showMessage(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        GuiController.showMessage(message);
        GuiController.dialogShown = true;
    }
    /**
     * 读取开关状态与消息，关闭时切回界面12
     */
    private static void handleToggleMessage(Packet packet) throws UnsupportedEncodingException {
        // The flag is inverted: a status byte of 0 means online. readConfigStrings uses the
        // opposite rule, where 1 means online.
        GameState.stallOpen = 0 == BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        GuiController.showMessage(message);
        GuiController.dialogShown = true;
        // The message is shown before the screen switch, so going offline still shows the text on
        // screen 12.
        if (!GameState.stallOpen) {
            GameState3.queueState(12);
        }
    }
    /**
     * 读取条目表，每条占五个值
     */
    private static void readItemTable(Packet packet) throws UnsupportedEncodingException {
        // Wire order per entry: a byte, then strings for slots 2 and 4, then an int for slot 1,
        // then a string for slot 3. The reads must keep this order even though the slots are
        // filled out of sequence.
        GameState.mainIndex = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        short count = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        // A count of zero or less keeps the previous stallLog and leaves messagePos unchanged.
        if (count > 0) {
            // Five ints per entry: entry i starts at i * 5, so entry 2 fills indexes 10 to 14.
            GameState.stallLog = new int[count * 5];
            for (int i = 0; i < count; i++) {
                GameState.stallLog[i * 5 + 0] = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset = offset + buffer.length + 2;
                // A nonzero slot holds a pool id. It is released before the new string is interned
                // so the pool does not keep the old one.
                if (GameState.stallLog[i * 5 + 2] != 0) {
                    BaseCanvas.getStringTable(4).remove(GameState.stallLog[i * 5 + 2]);
                }
                GameState.stallLog[i * 5 + 2] = BaseCanvas.getStringTable(4).store(-1, message);
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset += buffer.length + 2;
                if (GameState.stallLog[i * 5 + 4] != 0) {
                    BaseCanvas.getStringTable(4).remove(GameState.stallLog[i * 5 + 4]);
                }
                GameState.stallLog[i * 5 + 4] = BaseCanvas.getStringTable(4).store(-1, message);
                GameState.stallLog[i * 5 + 1] = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                message = new String(buffer, "UTF-8");
                offset = offset + buffer.length + 2;
                if (GameState.stallLog[i * 5 + 3] != 0) {
                    BaseCanvas.getStringTable(4).remove(GameState.stallLog[i * 5 + 3]);
                }
                GameState.stallLog[i * 5 + 3] = BaseCanvas.getStringTable(4).store(-1, message);
            }

            GameScreenController.messagePos = 0;
            // The table is compacted only after every entry has been read and interned.
            GameState.stallLog = GameState.compactTable(GameState.stallLog);
        }

    }
    /**
     * 读取三个文本并存入槽位
     */
    private static void readConfigStrings(Packet packet) throws UnsupportedEncodingException {
        GameState.stallOpen = 1 == BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        // A fresh six-slot array replaces the old one. Slots not written below stay 0.
        GameState.slots = new int[6];
        // Wire order is slot 0, then slot 5, then slot 4. Reordering these reads would put the
        // strings in the wrong slots.
        GameState.slots[0] = BaseCanvas.getStringTable(4).store(-1, message);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        GameState.slots[5] = BaseCanvas.getStringTable(4).store(-1, message);
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        GameState.slots[4] = BaseCanvas.getStringTable(4).store(-1, message);
        // Offline replaces the slot 0 string with text 1149. The string read from the wire for
        // slot 0 is still interned first.
        if (!GameState.stallOpen) {
            GameState.slots[0] = BaseCanvas.getStringTable(4).store(-1, GameUiHelper.getText(1149));
        }

        // The screen is set only if it is not already active, so repeat packets do not switch to
        // it again.
        if (GameState3.currentState != 56) {
            GameState3.queueState(56);
        }
    }
    /**
     * 更新或移除表中条目
     */
    private void applyEntryUpdates(Packet packet) throws UnsupportedEncodingException {
        // Each record has a kind byte, a string, a value byte and an index byte. Kind 1 adds one
        // more byte after these, so the cursor moves differently per kind.
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        for (int i = 0; i < count; i++) {
            byte kind = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset = offset + buffer.length + 2;
            byte value = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            short index = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            switch (kind) {
                case 0:
                    // For kind 0, a positive value updates the level in place. Zero or a negative
                    // value clears the slot.
                    if (value > 0) {
                        GameState.secondaryTable.items[index].count = value;
                    } else {
                        GameState.secondaryTable.items[index] = null;
                    }
                    break;
                case 1:
                    // The extra byte is read only for kind 1. Reading it for other kinds would
                    // shift every later record.
                    byte extra = BaseCanvas.readByte(packet.payload, offset);
                    offset += 1;
                    GameState.secondaryTable.put(index, readRecordWithExtras(packet, message, value, index, extra));
                    break;
            }
        }

        GameState.setGridLayout(GameState.secondaryTable, 0);
        // The limit follows the table size plus one, unlike applyEntryUpdatesFixed, which pins it
        // at 100.
        GameState.secondaryTable.maxCapacity = GameState.secondaryTable.capacity + 1;
        GameState3.reloadNeeded = true;
    }
    /**
     * 更新或移除表中条目，上限固定为100
     */
    private void applyEntryUpdatesFixed(Packet packet) throws UnsupportedEncodingException {
        // Same record layout as applyEntryUpdates, but the rows are built with readRecord instead
        // of readRecordWithExtras.
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        for (int i = 0; i < count; i++) {
            byte kind = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset = offset + buffer.length + 2;
            byte value = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            short index = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            switch (kind) {
                case 0:
                    if (value > 0) {
                        GameState.secondaryTable.items[index].count = value;
                    } else {
                        GameState.secondaryTable.items[index] = null;
                    }
                    break;
                // Unknown kinds are skipped without reading the extra byte. This keeps the cursor
                // aligned only if such records have no extra byte.
                default:
                    break;
                case 1:
                    byte extra = BaseCanvas.readByte(packet.payload, offset);
                    offset++;
                    GameState.secondaryTable.put(index, readRecord(packet, message, value, index, extra));
                    break;
            }
        }

        GameState.setGridLayout(GameState.secondaryTable, 0);
        // The limit is fixed at 100 whatever the table size.
        GameState.secondaryTable.maxCapacity = 100;
        GameState3.reloadNeeded = true;
    }
    /**
     * 状态码为0时弹出提示
     */
    private static void handleOkMessage(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        if (code == 0) {
            GuiController.showMessage(message);
            GuiController.dialogShown = true;
        }

    }
    /**
     * 根据状态码设置模式
     */
    private static void handleModeChange(Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        message = new String(buffer, "UTF-8");
        offset = offset + buffer.length + 2;
        // Code 0 shows the message and returns to screen 12. All other codes go to screen 61
        // below.
        if (code == 0) {
            GuiController.showMessage(message);
            GuiController.dialogShown = true;
            GameState3.queueState(12);
        } else if (code == 1) {
            GameState.mode = 1;
        } else if (code == 2) {
            GameState.mode = 2;
        } else if (code == 4) {
            GameState.mode = 4;
        } else if (code == 5) {
            GameState.mode = 3;
        } else if (code == 6) {
            GameState.mode = 0;
        }
        GameState.modeTitle = message;

        // Codes 3 and 7 and above leave the mode unchanged but still switch to screen 61.
        if (code != 0) {
            GameState3.queueState(61);
        }
    }
    /**
     * 处理功能结果
     */
    private void handleActionResult(Packet packet) throws UnsupportedEncodingException {
        // Cleared first so a stale ready flag is not seen while this packet is handled. It is set
        // again only on paths that show the message.
        GuiController.dialogShown = false;
        byte kind = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        code = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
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
                    if (GameState3.prevState == 38) {
                        GameState3.queueState(38);
                    } else {
                        GameState3.queueState(12);
                    }
                    // Caches are cleared after the screen switch and before the message is shown.
                    BaseCanvas.collectGarbage();

                    GuiController.showMessage(message);
                    GuiController.dialogShown = true;
                    return;
                case 3:
                    GameState.mode = 0;
                    sendPacket((short) 4903);
                    break;
            }
            return;
        }

        // Any code other than 1 shows the message, whatever the kind.
        GuiController.showMessage(message);
        GuiController.dialogShown = true;
    }
    // No case of parseMessage reaches it; fills MenuScreen.choiceBuffer (read by EditForm); opcode unknown.
    /**
     * 读取三元组表
     */
    private static void readTripleTable(Packet packet) {
        GameState.mainIndex = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        GameState.subIndex = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        // Three ints per record, 12 bytes on the wire. Record i starts at i * 3.
        int[] values = new int[count * 3];
        for (int i = 0; i < count; i++) {
            values[i * 3 + 0] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            values[i * 3 + 1] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            values[i * 3 + 2] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
        }

        MenuScreen.choiceBuffer = values;
        // The detail view is reset to the start so it does not keep a position from the previous
        // buffer.
        GameScreenController.messagePos = 0;
    }
    // No case of parseMessage reaches it; opcode unknown.
    /**
     * 读取一个短整数
     */
    private static void readStatusValue(Packet packet) {
        MenuScreen.statusValue = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
    }
    /**
     * 处理文字消息
     */
    private static void handleTextMessage(Packet packet) {
        // Skips a one-byte field that this handler does not use.
        offset += 1;
        try {
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset = offset + buffer.length + 2;
        } catch (Exception e) {
        }

        GuiController.showMessage(message);
        GuiController.dialogShown = true;
    }
    /**
     * 读取整数行表
     */
    private static void readRecordArrays(Packet packet) {
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        GameState.cellRows = new int[count][2];
        for (int i = 0; i < count; i++) {
            // readIntArray reports where it stopped through nextOffset, so each row can have a
            // different width. The cursor must be reloaded from it after every row.
            GameState.cellRows[i] = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[44], 4, -1);
            offset = BaseCanvas.nextOffset;
        }
        GameState.refreshSlots();
    }
    // No case of parseMessage reaches it; rows of layout 45; opcode unknown.
    /**
     * 读取整数行表，并按需选中首值为73089的行
     */
    private static void readIndexedTable(Packet packet) {
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        GameState.itemRows = new int[count][8];
        for (int i = 0; i < count; i++) {
            // Each assigned row replaces the preallocated eight-int row, so row width comes from
            // the data.
            GameState.itemRows[i] = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[45], 4, -1);
            offset = BaseCanvas.nextOffset;
        }
        // The selection resets to the first row before any search.
        GameState.selectedRow = 0;
        GameState.refreshTimers();
        GameState.needsRefresh = true;
        // Only when that cell value is set does the search move the selection, to the first row
        // whose first value is 73089. If there is no match, row 0 stays selected.
        if (MapScreen.isStepRunning(10, 2)) {
            for (int i = 0; i < count; i++) {
                if (GameState.itemRows[i][0] == 73089) {
                    GameState.selectedRow = i;
                    return;
                }
            }
        }
    }
    // No case of parseMessage reaches it; rows of layout 46; opcode unknown.
    /**
     * 读取整数行表
     */
    private static void readArrayTable(Packet packet) {
        short count = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        // Rows are left unallocated; readIntArray supplies each one at its own width.
        GameState.itemRows = new int[count][];
        for (int i = 0; i < count; i++) {
            GameState.itemRows[i] = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[46], 4, -1);
            offset = BaseCanvas.nextOffset;
        }
        GameState.selectedRow = 0;
        GameState.needsRefresh = true;
    }
    /**
     * 处理功能类型
     */
    private static void handleTypeStrings(Packet packet) {
        try {
            byte kind = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset = offset + buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            // Kind 0 only shows the text. Kind 1 also carries a level list, and other kinds are
            // read but ignored.
            if (kind == 0) {
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            } else if (kind == 1) {
                short count = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;

                GameState.pageCount = count;
                GameState.levelBytes = new byte[count];
                GameState.levelNames = new String[count];
                for (int i = 0; i < count; i++) {
                    byte value = BaseCanvas.readByte(packet.payload, offset);
                    offset += 1;
                    GameState.levelBytes[i] = value;
                    // Labels take the form "value.name" with names from levelIds, so levelIds must
                    // hold at least count entries.
                    GameState.levelNames[i] = new StringBuffer().append(String.valueOf(GameState.levelBytes[i])).append(".").append(GameUiHelper.getText(GameState.levelIds[i])).toString();
                }
                GameState.stage = 0;
                GameState3.queueState(72);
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
            byte kind = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset = offset + buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            if (kind == 0) {
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            } else if (kind == 1) {
                GameState.resetPage();
                // Kind 1 carries a header of status-line kind, choice kind, page and timer, in
                // that order, before the list.
                GameState.statusLineKind = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                GameState.choiceKind = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                GameState.currentPage = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                GameState.timerValue = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
                // A timer of -1 is shown as "--" instead of a number.
                if (GameState.timerValue == -1) {
                    GameState.statusLine = new StringBuffer().append(GameUiHelper.getText(1448)).append("--").toString();
                } else {
                    GameState.statusLine = new StringBuffer().append(GameUiHelper.getText(1448)).append(GameState.timerValue).toString();
                }
                // Status-line kind 9 uses nameList and descList with a byte per item. Every other
                // kind uses the "2" lists with an int per item.
                if (GameState.statusLineKind == 9) {
                    short count = BaseCanvas.readCount(packet.payload, offset);
                    offset += 2;
                    GameState.itemCount = count;
                    GameState.nameList = new String[count];
                    GameState.descList = new String[count];
                    GameState.flagList = new byte[count];
                    GameState.idList = new int[count];
                    GameState.labelList = new String[count];
                    GameState.byteList = new byte[count];
                    for (int i = 0; i < count; i++) {
                        GameState.flagList[i] = BaseCanvas.readByte(packet.payload, offset);
                        offset += 1;
                        buffer = BaseCanvas.readBytes(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameState.nameList[i] = new String(buffer, "UTF-8");
                        buffer = BaseCanvas.readBytes(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameState.descList[i] = new String(buffer, "UTF-8");
                        GameState.byteList[i] = BaseCanvas.readByte(packet.payload, offset);
                        offset += 1;
                        // Numbers continue across pages: with page 3 and pageSize 10, item 0 gets
                        // number 21.
                        GameState.idList[i] = (GameState.currentPage - 1) * GameState.pageSize + i + 1;
                        GameState.labelList[i] = new StringBuffer().append(String.valueOf(GameState.idList[i])).append(".").append(GameState.descList[i]).toString();
                    }

                    GameState.headerText = GameUiHelper.getText(832);
                    GameState.footerText = GameUiHelper.getText(853);
                } else {

                    GameState.headerText = GameUiHelper.getText(460);
                    short count = BaseCanvas.readCount(packet.payload, offset);
                    offset += 2;
                    GameState.itemCount = count;
                    GameState.valuedNameList = new String[count];
                    GameState.valuedDescList = new String[count];
                    GameState.flagList = new byte[count];
                    GameState.idList = new int[count];
                    GameState.labelList = new String[count];
                    GameState.valueList = new int[count];
                    for (int i = 0; i < count; i++) {
                        GameState.flagList[i] = BaseCanvas.readByte(packet.payload, offset);
                        offset += 1;
                        buffer = BaseCanvas.readBytes(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameState.valuedNameList[i] = new String(buffer, "UTF-8");
                        buffer = BaseCanvas.readBytes(packet.payload, offset);
                        offset = offset + buffer.length + 2;
                        GameState.valuedDescList[i] = new String(buffer, "UTF-8");
                        GameState.valueList[i] = BaseCanvas.readInt(packet.payload, offset);
                        offset += 4;
                        GameState.idList[i] = (GameState.currentPage - 1) * GameState.pageSize + i + 1;
                        GameState.labelList[i] = new StringBuffer().append(String.valueOf(GameState.idList[i])).append(".").append(GameState.valuedDescList[i]).toString();
                    }

                    // Only kind 2 builds rank names from the values. Kinds with no case here keep
                    // the old footer text.
                    switch (GameState.statusLineKind) {

                        case 2:
                            GameState.nameLabels = new String[count];
                            for (int i = 0; i < count; i++) {
                                GameState.nameLabels[i] = GameUiHelper.getRankName(GameState.valueList[i]);
                            }
                            GameState.footerText = GameUiHelper.getText(212);
                            break;
                        case 3:
                            GameState.footerText = GameUiHelper.getText(65);
                            break;
                        case 4:
                            GameState.footerText = GameUiHelper.getText(1290);
                            break;

                        case 5:
                            GameState.footerText = GameUiHelper.getText(1445);
                            break;
                        case 1:
                            GameState.footerText = GameUiHelper.getText(1444);
                            break;
                        case 6:
                            GameState.footerText = GameUiHelper.getText(652);
                            break;
                        case 7:
                            GameState.footerText = GameUiHelper.getText(1446);
                            break;
                        case 8:
                            GameState.footerText = GameUiHelper.getText(1447);
                            break;
                        case 10:
                            GameState.footerText = GameUiHelper.getText(1462);
                            break;
                    }
                }
                // Stage 1 is set for both list layouts, but not when kind is 0.
                GameState.stage = 1;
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
            short count = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameState.kindList = new byte[count];
            GameState.titles = new String[count];
            GameState.levelList = new short[count];
            GameState.costList = new short[count];
            GameState.subtitles = new String[count];
            GameState.hints = new String[count];
            // The count is stored as a byte, so counts above 127 wrap to negative values there
            // while the arrays keep the full size.
            GameState.countByte = (byte) count;
            for (int i = 0; i < count; i++) {
                byte kind = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                GameState.kindList[i] = kind;
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset = offset + buffer.length + 2;
                GameState.titles[i] = new String(buffer, "UTF-8");
                short level = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                GameState.levelList[i] = level;
                short cost = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                GameState.costList[i] = cost;
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset = offset + buffer.length + 2;
                GameState.subtitles[i] = new String(buffer, "UTF-8");
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset = offset + buffer.length + 2;
                GameState.hints[i] = new String(buffer, "UTF-8");

                // The queues are created lazily inside the loop, so a count of 0 leaves them null
                // if they were null before.
                if (GameState.waitQueue == null) {
                    GameState.waitQueue = new Vector();
                }

                if (GameState.pendingQueue == null) {
                    GameState.pendingQueue = new Vector();
                }
            }

            // The screen is set only if screen 67 is not already active.
            if (GameState3.currentState != 67) {
                GameState3.queueState(67);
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
            byte kind = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset = offset + buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            if (kind == 0) {
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            } else if (kind == 1) {
                GuiController.showPrompt(text, 1, null, false, -1, 3);
                GuiController.dialogShown = true;
            } else if (kind == 2) {
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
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
        short count = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        // A count of zero or less keeps the previous rowData and does not redraw.
        if (count > 0) {
            GameScreenController.rowData = new int[count][];
            for (int i = 0; i < count; i++) {
                GameScreenController.rowData[i] = BaseCanvas.readIntArray(packet.payload, offset, GameState3.recordLayouts[20], 4, -1);
                offset = BaseCanvas.nextOffset;
            }

            // The redraw runs only after all rows are read, so it never sees a half-filled array.
            GameScreenController.refreshDetails();
        }

    }

/**
 * Reads server packets from the shared buffer and updates the UI and game
 * state from them: menus, lists, text dialogs and messages.
 */
    private static void readMenuPacket(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String title = new String(buffer, "UTF-8");
            if (type == 0) {
                GuiController.showMessage(title);
                GuiController.dialogShown = true;
                return;
            }
            if (type != 1) {
                return;
            }
            
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            GameState.title = new String(buffer, "UTF-8");
            GameState.sendState = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            offset++;
            GameState.sortMode = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.timeout = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String message = new String(buffer, "UTF-8");
            if (GameState.mainList == null) {
                GameState.mainList = new Vector<>();
                GameState3.queueState(64);
                GameState.setListMode(1);
            }
            BaseCanvas.clearLines(GameState.mainList, 0, 0);
            GameState3.selectDefaultFont();
            BaseCanvas.wrapText(GameState.mainList, message, 200, 21);
            GameState.turnLimit = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            
            short menuCount = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameState.menuLabels = new String[menuCount];
            GameState.menuKinds = new byte[menuCount];
            for (int i = 0; i < menuCount; i++) {
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + buffer.length;
                GameState.menuLabels[i] = "(" + (i + 1) + ")\t\t" + new String(buffer, "UTF-8");
                GameState.menuKinds[i] = BaseCanvas.readByte(packet.payload, offset);
                offset++;
            }
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            if (buffer != null) {
                message = new String(buffer, "UTF-8");
                if (GameState.secondList == null) {
                    GameState.secondList = new Vector<>();
                }
                BaseCanvas.clearLines(GameState.secondList, 0, 0);
                GameState3.selectDefaultFont();
                BaseCanvas.wrapText(GameState.secondList, message, 200, 21);
                GameState.setDialogLines(BaseCanvas.getLineCount(GameState.mainList) + menuCount + BaseCanvas.getLineCount(GameState.secondList));
                return;
            }
            GameState.setDialogLines(BaseCanvas.getLineCount(GameState.mainList) + menuCount);
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readItemList2(Packet packet) {
        try {
            GuiController.setHints(798, 8, false);
            GameState.setListMode(2);
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String title = new String(buffer, "UTF-8");
            if (GameState.secondList == null) {
                GameState.secondList = new Vector<>();
                GameState3.queueState(64);
                GameState.setListMode(2);
            }
            BaseCanvas.clearLines(GameState.secondList, 0, 0);
            GameState3.selectDefaultFont();
            BaseCanvas.wrapText(GameState.secondList, title, 200, 21);
            short count = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            GameState.rowKinds = new byte[count];
            GameState.rowNames = new String[count];
            GameState.rowValues = new int[count];
            for (int i = 0; i < count; i++) {
                GameState.rowKinds[i] = BaseCanvas.readByte(packet.payload, offset);
                offset++;
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + buffer.length;
                GameState.rowNames[i] = new String(buffer, "UTF-8");
                GameState.rowValues[i] = BaseCanvas.readInt(packet.payload, offset);
                offset += 4;
            }
            GameState.sendState = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.setDialogLines(BaseCanvas.getLineCount(GameState.secondList) + count);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void skipString(Packet packet) {
        try {
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readMessage(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            if (type == 0) {
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + buffer.length;
                String text = new String(buffer, "UTF-8");
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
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
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            GameState.promptText = new String(buffer, "UTF-8");
            String template = GameUiHelper.getText(1198);
            GuiController.showPrompt(1183, 1, GameUiHelper.replaceText(template, "x", GameState.promptText), false);
            GuiController.dialogShown = true;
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
            if (GameState3.currentState == 65) {
                GameState.closeDialog();
                GameState3.queueState(12);
                GuiController.dialogShown = false;
            }
        } else if (phase == 2) {
            GameState.setMode((byte)3);
        }
    }

    private static void readNotice2(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            if (type == 0) {
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + buffer.length;
                String text = new String(buffer, "UTF-8");
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            } else if (type == 1) {
                GameState.setPhase((byte)2);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readMessageAction(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String text = new String(buffer, "UTF-8");
            GuiController.showMessage(text);
            GuiController.dialogShown = true;
            if (type == 0) {
                return;
            }
            if (type == 1) {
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
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            GameState.promptText = new String(buffer, "UTF-8");
            GameState3.resetFlags();
            GameState3.queueState(65);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readSlotTable(Packet packet) {
        try {
            GameState.newEntryMap();
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.setMode(type == 1 ? (byte)2 : 0);
            GameState.serverTime = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            short groupCount = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            for (int i = 0; i < groupCount; i++) {
                // three header bytes of each group are skipped
                offset++;
                offset++;
                offset++;
                short gradeCount = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                for (int j = 0; j < gradeCount; j++) {
                    buffer = BaseCanvas.readBytes(packet.payload, offset);
                    message = new String(buffer, "UTF-8");
                    offset += 2 + buffer.length;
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
        GameController.replyResult = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        GameController.configValue = new String(buffer, "UTF-8");
        offset += 2 + buffer.length;
        if (GameController.replyResult == 1) {
            GameState3.player.layoutId = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameState3.player.registerPickup(GameState3.player.layoutId);
            GameState3.player.handleEvent(GameState3.player, 41, BaseCanvas.readByte(packet.payload, offset));
            offset++;
        } else {
            GameState3.showMessageDefault(GameController.configValue, 5000, 0);
        }
    }

    private static void readPlayerSelect(Packet packet) throws UnsupportedEncodingException {
        message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
        offset += 4;
        if (message.equals(GameState3.player.label)) {
            currentUnit = GameState3.player;
        } else {
            currentUnit = GameUiHelper.getPlayerByKey(message);
        }
        currentUnit.layoutId = BaseCanvas.readShort(packet.payload, offset);
        offset += 2;
        currentUnit.registerPickup(currentUnit.layoutId);
        currentUnit.handleEvent(GameState3.player, 41, BaseCanvas.readByte(packet.payload, offset));
        offset++;
    }

    private static void readStatusBar(Packet packet) {
        byte type = BaseCanvas.readByte(packet.payload, offset);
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
        if (type != 1) {
            GuiController.setGuiValue(50, 4, 1, -1);
            GuiController.setGuiValue(50, 4, 2, -65536);
        } else {
            GuiController.setGuiValue(50, 4, 1, -256);
            GuiController.setGuiValue(50, 4, 2, -16776961);
        }
        String text = GameUiHelper.getText(type == 1 ? 1353 : 1354);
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
        int i;
        GuiController.pendingTransition = 0;
        GuiController.dialogShown = false;
        byte type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        int duration = BaseCanvas.readInt(packet.payload, offset);
        offset += 4;
        buffer = BaseCanvas.readBytes(packet.payload, offset);
        String text = "";
        try {
            text = new String(buffer, "UTF-8");
            offset += 2 + buffer.length;
        }
        catch (Exception e) {
        }
        short pairCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        int[] values = new int[pairCount * 2];
        for (i = 0; i < pairCount; i++) {
            values[i * 2 + 0] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            values[i * 2 + 1] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
        }
        if (type == 1) {
            MapScreen.startAutoMode();
            MapScreen.autoGoals = values;
            message = GameUiHelper.getText(1353);
        } else {
            message = GameUiHelper.getText(1354);
            text = text.concat(GameUiHelper.getText(554)).concat(String.valueOf(MapScreen.targetCount)).concat(GameUiHelper.getText(651));
            MapScreen.stopAutoMode();
        }
        GameState.refreshView();
        GuiController.setGuiText(60, 5, 1, message);
        MapScreen.timeLeft = duration * 60 * 1000;
        GuiController.showTimedMessage(text, 3000);
        GuiController.dialogShown = true;
    }

    private static void readIntArray(Packet packet) {
        short idCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        int[] ids = new int[idCount];
        for (int i = 0; i < idCount; i++) {
            ids[i] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
        }
        GameState.pendingIds = ids;
    }

    private static void readCounter(Packet packet) {
        byte type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        if (type == 1) {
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
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset += 2 + buffer.length;
        }
        catch (UnsupportedEncodingException e) {
            // ignore
        }
        GuiController.showMessage(message);
        GuiController.dialogShown = true;
    }

    private static void readTextIfFlag(Packet packet) {
        byte type = BaseCanvas.readByte(packet.payload, offset);
        offset++;
        try {
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            message = new String(buffer, "UTF-8");
            offset += 2 + buffer.length;
        }
        catch (UnsupportedEncodingException e) {
            // ignore
        }
        if (type == 0) {
            GuiController.showMessage(message);
            GuiController.dialogShown = true;
        }
    }

    private static void readBoardTable(Packet packet) {
        GameState.selectMode = 10;
        short entryCount = BaseCanvas.readCount(packet.payload, offset);
        offset += 2;
        GameState.entryData = new int[entryCount * 4];
        for (int i = 0; i < entryCount; i++) {
            GameState.entryData[i * 4 + 0] = BaseCanvas.readInt(packet.payload, offset);
            offset += 4;
            GameState.entryData[i * 4 + 1] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            GameState.entryData[i * 4 + 2] = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.entryData[i * 4 + 3] = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
        }
        if (entryCount > 0) {
            GameState.loadState = 1;
            GameScreenController.messagePos = 0;
        }
    }

    private static void readErrorText(Packet packet) {
        try {
            offset++;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String errorText = new String(buffer, "UTF-8");
            GuiController.showMessage(errorText);
            GuiController.dialogShown = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readAlertWithValue(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String text = new String(buffer, "UTF-8");
            GuiController.showMessage(text);
            GuiController.dialogShown = true;
            if (type == 1) {
                short val = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                GameState3.setShortValue(val);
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
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String text = new String(buffer, "UTF-8");
            if (type == 0) {
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            } else if (type == 1) {
                GameScreenController.linkText = text;
                GuiController.showPrompt(text, 1, null, false, -1, 3);
                GuiController.dialogShown = true;
            } else if (type == 2) {
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readFlagsAndList(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            byte hintsFlag = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.hintsEnabled = hintsFlag != 0;
            GameState.refreshView();
            if (type == 0) {
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + buffer.length;
                String text = new String(buffer, "UTF-8");
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            } else {
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += 2 + buffer.length;
                short commandCount = BaseCanvas.readCount(packet.payload, offset);
                offset += 2;
                for (int i = 0; i < commandCount; i++) {
                    byte command = BaseCanvas.readByte(packet.payload, offset);
                    offset++;
                    if (command == 7) {
                        GameState.originX = BaseCanvas.readInt(packet.payload, offset);
                        offset += 4;
                        GameState.originY = BaseCanvas.readInt(packet.payload, offset);
                        offset += 4;
                        continue;
                    }
                    if (command != 8) continue;
                    GameState.scrollX = BaseCanvas.readInt(packet.payload, offset);
                    offset += 4;
                    GameState.scrollY = BaseCanvas.readInt(packet.payload, offset);
                    offset += 4;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readStatusMessage(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += 2 + buffer.length;
            String text = new String(buffer, "UTF-8");
            if (type == 1) {
                GameState.hintsEnabled = true;
                GameState.refreshView();
                GuiController.showMessage(GameUiHelper.getText(1472));
                GuiController.dialogShown = true;
            } else {
                GuiController.showMessage(text);
                GuiController.dialogShown = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readFlagMessage(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset++;
            GameState.hintsEnabled = type == 1;
            GameState.refreshView();
            if (type == 0) {
                GuiController.showMessage(GameUiHelper.getText(1471));
                GuiController.dialogShown = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleTimer(Packet packet) {
        try {
            // Every field read must advance offset by exactly its width, or every later field in
            // this payload is read from the wrong offset.
            byte subtype = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            // One byte after the subtype is skipped without being read.
            offset++;
            // Strings are length-prefixed: readBytes returns the body and the cursor moves past
            // the body plus its 2-byte length.
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            switch (subtype) {
                case 0:
                    // The value arrives in seconds and is stored in milliseconds, e.g. 45 becomes
                    // 45000.
                    GameMenus.serverTimer = BaseCanvas.readInt(packet.payload, offset) * 1000;
                    offset += 4;
                    break;
                case 1:
                    // This subtype carries 4 bytes that are skipped so the cursor stays aligned.
                    offset += 4;
                    GuiController.showMessage(text);
                    GuiController.dialogShown = true;
                    break;
                // Subtypes 2 and 3 read nothing after the string, and any other value leaves
                // serverTimer unchanged.
                case 2:
                    GameMenus.serverTimer = 0;
                    MapScreen.showOverlay(GameUiHelper.getText(1453), 5000, 64);
                    break;
                case 3:
                    GameMenus.serverTimer = -1;
                    break;
            }
        } catch (Exception e) {
            // A short or malformed payload is only logged, so the fields assigned before the
            // failure keep their new values.
            e.printStackTrace();
        }
    }

    private static void handleNotice4(Packet packet) {
        try {
            byte type = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            short seconds = BaseCanvas.readShort(packet.payload, offset);
            offset += 2;
            if (type == 0) {
                GuiController.showPrompt(1449, 1, GameUiHelper.getText(1450), false,
                        seconds * 1000, 3);
                GuiController.dialogShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleChatMessage(Packet packet) {
        try {
            byte mode = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            // kind is always stored in statusIndex, but it is copied to the current unit's kind only
            // when mode is 1.
            byte kind = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            GuiController.showMessage(text);
            GuiController.dialogShown = true;
            if (mode == 1) {
                GameState3.player.kind = kind;
            }
            GameScreenController.statusIndex = kind;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleSetFlag(Packet packet) {
        GameState3.player.kind = BaseCanvas.readByte(packet.payload, offset);
        offset += 1;
    }

    private static void handleStatusDisplay(Packet packet) {
        try {
            // Only the value 1 sets the flag; every other byte value clears it.
            GameState.panelSwitch = BaseCanvas.readByte(packet.payload, offset) == 1;
            offset += 1;
            // Flags are refreshed before the GUI values below are chosen from panelSwitch.
            GameState.refreshFlags();
            if (!GameState.panelSwitch) {
                // The second setting is -65536 (0xFFFF0000).
                GuiController.setGuiValue(50, 4, 1, -1);
                GuiController.setGuiValue(50, 4, 2, -65536);
            } else {
                // -256 is 0xFFFFFF00 and -16776961 is 0xFF0000FF.
                GuiController.setGuiValue(50, 4, 1, -256);
                GuiController.setGuiValue(50, 4, 2, -16776961);
            }
            GuiController.setGuiText(50, 5, 1, "(" + GameUiHelper.getText(GameState.panelSwitch ? 1353 : 1354) + ")");
            GameState.roleSub = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            // two bytes that are not used here
            offset += 2;
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += buffer.length + 2;
            String text = new String(buffer, "UTF-8");
            GuiController.showMessage(text);
            GuiController.dialogShown = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleToggle(Packet packet) {
        try {
            byte flagId = BaseCanvas.readByte(packet.payload, offset);
            offset += 1;
            // Values other than 0 and 1 change neither flag.
            if (flagId == 0) {
                GameState.panelSwitch = false;
            } else if (flagId == 1) {
                GameState.secondSwitch = false;
            }
            // The string is read only to move the cursor past it.
            buffer = BaseCanvas.readBytes(packet.payload, offset);
            offset += buffer.length + 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleNpcList(Packet packet) {
        try {
            // The list is replaced before parsing, so a failure partway leaves only the entries
            // parsed so far.
            MapScreen.npcList = new MessageQueue();
            short npcCount = BaseCanvas.readCount(packet.payload, offset);
            offset += 2;
            // Each entry is 8 ints: two encoded strings, four single bytes, then two shorts. That
            // is 2+len+2+len+4+4 bytes on the wire.
            for (int i = 0; i < npcCount; i++) {
                int[] info = new int[8];
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += buffer.length + 2;
                String npcid = new String(buffer, "UTF-8");
                // Strings are stored as ints of pool 2 (the map's, like the units' names; pool 4
                // is cleared by the screens, the post-login panel 53 first) so the entry fits in
                // one int array.
                info[0] = BaseCanvas.getStringTable(2).store(-1, npcid);
                buffer = BaseCanvas.readBytes(packet.payload, offset);
                offset += buffer.length + 2;
                String npcName = new String(buffer, "UTF-8");
                info[1] = BaseCanvas.getStringTable(2).store(-1, npcName);
                info[2] = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                info[3] = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                info[4] = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                info[5] = BaseCanvas.readByte(packet.payload, offset);
                offset += 1;
                info[6] = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                info[7] = BaseCanvas.readShort(packet.payload, offset);
                offset += 2;
                MapScreen.npcList.addLast(info);
                BaseCanvas.log("npcid = " + npcid + "  npcName = " + npcName + "  npcLevel = " + info[2]
                        + "  npcRelation = " + info[3] + "  npcFunction = " + info[4] + "  npcTaskState = " + info[5]
                        + "  npcX = " + info[6] + "  npcY = " + info[7]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void sendPacket(short pktID) {
        // The id is made non-negative for the packet header, while the switch still uses the
        // signed value.
        Packet packet = new Packet((short) Math.abs(pktID));
        int len = 0;
        try {
            // Each writer fills requestBuffer from offset 0 and returns the byte count that becomes the
            // payload length.
            switch (pktID) {
                case 104:
                    len = writeAccount();
                    break;
                case 1:
                case 203:
                case 208:
                case 209:
                case 212:
                case 503:
                case 911:
                case 1804:
                case 1901:
                case 3601:
                    // These ids are sent with an empty payload.
                    len = 0;
                    break;
                case 103:
                    len = writeSettings();
                    break;
                case 201:
                    len = writeClientName();
                    break;
                case 304:
                    len = writeKeyData();
                    break;
                case 111:
                    len = writeVersionInfo();
                    break;
                case 500:
                    len = writeSocialList();
                    break;
                case 701:
                    len = writeFlag();
                    break;
                case 5000:
                    len = writeLoginDetails();
                    break;
                case 5020:
                    len = writeDeviceInfo(GameController.registerKind);
                    break;
                case 5021:
                    len = writeBootInfo();
                    break;
                case 5023:
                    len = writeRegistration();
                    break;
                case 5026:
                    len = writeProtocolVersion();
                    break;
                case 5028:
                    len = writeSessionState();
                    break;
                case 706:
                case 707:
                case 708:
                    len = writeScore();
                    break;
                case 607:
                    len = writeRoleName();
                    break;
                default:
                    // Other ids rely on the caller having filled requestBuffer and set outSize
                    // beforehand.
                    len = Buffers.outSize;
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // If a writer throws, len keeps its initial 0 and the packet goes out with an empty
            // payload.
            BaseCanvas.log(e.toString());
        }
        packet.payload = new byte[len];
        // The payload is a copy, so requestBuffer can be reused for the next packet.
        System.arraycopy(requestBuffer, 0, packet.payload, 0, len);
        queueMessage(packet);
        // replyResult is cleared only after the packet has been handed to queueMessage.
        GameController.replyResult = 0;
    }

    final void notifyUser(String s, boolean closeConnection) {
        if (closeConnection) {
            // The message depends on the connection that failed: the gateway's HTTP one gets
            // dialog 4, whose retry switches the gateway; the game server's socket (useHttp) gets
            // the reconnect screen 198 once a ticket is held, whose reconnect sends 110.
            if (BaseCanvas.connection != null && !BaseCanvas.connection.useHttp) {
                String msg = GameUiHelper.getText(5);
                // On an even errorCode a second line of text is appended.
                if (Constants.errorCode % 2 == 0) {
                    msg += "\n" + GameUiHelper.getText(6);
                }
                GuiController.showPrompt(4, 1, msg, false);
                GuiController.dialogShown = true;
                // The count advances once per armed flag. The flag is then cleared, so repeated
                // errors do not keep incrementing it. A count of -1 is never advanced.
                if (Constants.errorCode != -1 && Constants.timeoutActive == 1) {
                    Constants.timeoutActive = 0;
                    Constants.errorCode++;
                }
            } else if (GameController.serverText != null && !GameController.serverText.equals("")
                    && GuiController.screenType != 5) {
                GuiController.showLoadingMessage(GameUiHelper.getText(198), 160);
            } else {
                GuiController.showRetryMessage(5, GameUiHelper.getText(2), -1, 3);
            }
            GuiController.dialogShown = true;
        }
        // The string is always logged, whether or not the connection is reported.
        BaseCanvas.log(s);
    }

    private static int writeVersionInfo() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.loginTicket.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.appVersion.getBytes("UTF-8"));
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) BaseCanvas.clientFlags);
        // The advertised version is the larger of the manifest value and versionString. compareTo
        // is lexicographic, so "1.10" sorts below "1.9".
        BaseCanvas.clientVersion = BaseCanvas.midlet.getAppProperty("MIDlet-Version");
        if (BaseCanvas.clientVersion == null || GameState3.versionString.compareTo(BaseCanvas.clientVersion) > 0) {
            BaseCanvas.clientVersion = GameState3.versionString;
        }
        try {
            BaseCanvas.loadVersion();
        } catch (Exception e) {
            // If loading the stored version fails, it is cleared rather than kept partly loaded.
            BaseCanvas.clearVersion();
        }
        // A loaded version older than versionString is discarded and replaced.
        if (BaseCanvas.clientVersion.compareTo(GameState3.versionString) < 0) {
            BaseCanvas.clearVersion();
            BaseCanvas.clientVersion = GameState3.versionString;
        }
        l = BaseCanvas.writeBytes(requestBuffer, l, BaseCanvas.clientVersion.getBytes("UTF-8"));
        return l;
    }

    private static int writeSettings() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.newRoleName.getBytes("UTF-8"));
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) GameController.selectedRace);
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) GameController.selectedCareer);
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) GameController.selectedRoleSub);
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) GameScreenController.stanceCode);
        return l;
    }

    private static int writeAccount() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeShort(requestBuffer, l, GameUiHelper.parseInt(GameController.selectedRoleId));
        l = BaseCanvas.writeShort(requestBuffer, l, (short) GameState3.valueA);
        l = BaseCanvas.writeShort(requestBuffer, l, (short) GameState3.valueB);
        return l;
    }

    private static int writeClientName() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(requestBuffer, l, GameState3.mapName.getBytes("UTF-8"));
        return l;
    }

    private static int writeKeyData() throws UnsupportedEncodingException {
        // The dirty mark is cleared before the data is sent.
        GameScreenController.stancePending = false;
        int l = 0;
        l = BaseCanvas.writeByte(requestBuffer, l, Tables.SHAPES[GameScreenController.findPlayerSlot()][1 + GameScreenController.tabIndex]);
        return l;
    }

    private static int writeSocialList() throws UnsupportedEncodingException {
        // the count is written into the first two bytes once the list is done
        int l = 2;
        int i = 0;
        for (Actor t = Actor.layerHeads[GameScreenController.unitLayer]; t != null;
             t = t.nextInLayer[GameScreenController.unitLayer]) {
            // Only actors of type 0 or 1 are counted and written.
            if (t.type == 0 || t.type == 1) {
                i++;
                l = BaseCanvas.writeShort(requestBuffer, l, GameUiHelper.parseInt(t.label));
            }
        }
        // The count is backfilled at offset 0. Its return value is ignored so l keeps the end
        // offset, e.g. 3 entries give count 3 and l = 2 + 3*2 = 8.
        BaseCanvas.writeShort(requestBuffer, 0, (short) i);
        return l;
    }

    private static int writeRoleName() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(requestBuffer, l, GameState3.player.target.label.getBytes("UTF-8"));
        // Sending this packet also turns sound off.
        GameMenus.soundEnabled = false;
        return l;
    }

    private static int writeScore() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeShort(requestBuffer, l, (((int[]) ListGroup.selectedEntry.value)[0]));
        return l;
    }

    private static int writeFlag() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) ListGroup.listKind);
        return l;
    }

    private static int writeLoginDetails() throws UnsupportedEncodingException {
        int l = 0;
        // A constant short 2 leads the login payload.
        l = BaseCanvas.writeShort(requestBuffer, l, 2);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameState3.versionString.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.platformId.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.mobileIdText.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.appVersion.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(requestBuffer, l, GameController.channelId);
        l = BaseCanvas.writeShort(requestBuffer, l, GameController.promoterId);
        return l;
    }

    private static int writeDeviceInfo(int kind) throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) kind);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.registerName.getBytes("UTF-8"));
        l = BaseCanvas.writeInt(requestBuffer, l, GameController.lastRole);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.registerPassword.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(requestBuffer, l, 2);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameState3.versionString.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.platformId.getBytes("UTF-8"));
        // A missing or blank platform property is sent as "0", so the field is never empty.
        String p = System.getProperty("microedition.platform");
        l = BaseCanvas.writeBytes(requestBuffer, l, (GameUiHelper.isNotBlank(p) ? p : "0").getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.appVersion.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(requestBuffer, l, GameController.channelId);
        l = BaseCanvas.writeShort(requestBuffer, l, GameController.promoterId);
        l = BaseCanvas.writeInt(requestBuffer, l, GameController.firstReport);
        // firstReport is sent once and then reset, so the next device packet carries 0 unless it is
        // set again.
        GameController.firstReport = 0;
        return l;
    }

    private static int writeSessionState() throws UnsupportedEncodingException {
        int l = 0;
        // In mode 0 the profile fields are cleared before writing, so they go out empty with role
        // "1". Mode 1 clears the player name and the name text, which no form sets and which
        // leaving state 69 nulls, and uses role "2".
        if (GameController.screenMode == 0) {
            GameController.roleText = "1";
            GameController.nameText = "";
            GameController.classCode = 0;
            GameController.phoneText = "";
            GameController.idText = "";
            GameController.gradeCode = 0;
            GameController.guildText = "";
        } else if (GameController.screenMode == 1) {
            GameUiHelper.playerName = "";
            GameController.nameText = "";
            GameController.roleText = "2";
        }
        l = BaseCanvas.writeInt(requestBuffer, l, GameController.lastRole);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.userName.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.password.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameUiHelper.playerName.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.nameText.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(requestBuffer, l, GameController.classCode);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.phoneText.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.idText.getBytes("UTF-8"));
        // The grade is sent as decimal text, not as a number.
        l = BaseCanvas.writeBytes(requestBuffer, l, String.valueOf(GameController.gradeCode).getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.roleText.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.guildText.getBytes("UTF-8"));
        return l;
    }

    private static int writeBootInfo() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.userName.getBytes("UTF-8"));
        l = BaseCanvas.writeInt(requestBuffer, l, GameController.lastRole);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.password.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(requestBuffer, l, 2);
        l = BaseCanvas.writeByte(requestBuffer, l, (byte) BaseCanvas.clientFlags);
        l = BaseCanvas.writeInt(requestBuffer, l, GameController.firstReport);
        String p = System.getProperty("microedition.platform");
        l = BaseCanvas.writeBytes(requestBuffer, l, (GameUiHelper.isNotBlank(p) ? p : "0").getBytes("UTF-8"));
        // As in writeDeviceInfo, firstReport is reset after being written.
        GameController.firstReport = 0;
        return l;
    }

    private static int writeProtocolVersion() {
        int l = 0;
        l = BaseCanvas.writeShort(requestBuffer, l, 2);
        return l;
    }

    private static int writeRegistration() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.userName.getBytes("UTF-8"));
        l = BaseCanvas.writeInt(requestBuffer, l, GameController.lastRole);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.confirmPassword.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(requestBuffer, l, 2);
        l = BaseCanvas.writeBytes(requestBuffer, l, GameController.newPassword.getBytes("UTF-8"));
        return l;
    }

/**
 * Handlers for server response packets. Each handler reads its fields from the
 * packet payload at the shared read offset and advances that offset.
 */
	/**
	 * Payload layout: one error-code byte, then two length-prefixed UTF-8 strings. Each block is
	 * followed by buffer.length + 2, which assumes a two-byte length prefix before the data. Code
	 * 0 shows a plain message, and any other code opens dialog 706.
	 */
	private static void handleFail(Packet packet) throws UnsupportedEncodingException {
		byte errCode = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, offset);
		// The first string goes to GameData.errorText. Only the second string is shown to the
		// user.
		GameState.errorText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(packet.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (errCode == 0) {
			GuiController.showMessage(message);
			GuiController.dialogShown = true;
		} else {
			GuiController.showPrompt(706, 1, message, true);
			GuiController.dialogShown = true;
		}
		GameState3.reloadNeeded = true;
	}

	/**
	 * Code 0 carries only a message. Any other code also carries three strings, which are stored
	 * in store 4 under GameState.slots 0, 5 and 4, in that order.
	 */
	private static void handleSettings(Packet p) throws UnsupportedEncodingException {
		code = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		String text = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (code == 0) {
			GuiController.showMessage(text);
			GuiController.dialogShown = true;
		} else {
			GameState.hasConfig = true;
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// An id of 0 means nothing has been stored for this slot yet. Any earlier record is
			// removed first, so each slot holds at most one entry in store 4.
			if (GameState.slots[0] != 0)
				BaseCanvas.getStringTable(4).remove(GameState.slots[0]);
			// store(-1, ...) returns the new record's id. That id is kept so the next settings
			// packet can replace the record.
			GameState.slots[0] = BaseCanvas.getStringTable(4).store(-1, message);
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			if (GameState.slots[5] != 0)
				BaseCanvas.getStringTable(4).remove(GameState.slots[5]);
			GameState.slots[5] = BaseCanvas.getStringTable(4).store(-1, message);
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			if (GameState.slots[4] != 0)
				BaseCanvas.getStringTable(4).remove(GameState.slots[4]);
			GameState.slots[4] = BaseCanvas.getStringTable(4).store(-1, message);
			GuiController.showMessage(text);
			GuiController.dialogShown = true;
		}
		GameState3.reloadNeeded = true;
	}

	private static void handleResult(Packet p) throws UnsupportedEncodingException {
		byte type = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// Types -2, -1, 0 and 1 are handled. Any other type only consumes its fields.
		switch (type) {
		case -2:
			GameState3.showMessageDefault(message, -1, 0);
			GameState3.reloadNeeded = true;
			break;
		case -1:
		case 0:
			GuiController.showMessage(message);
			GuiController.dialogShown = true;
			GameState3.reloadNeeded = true;
			break;
		case 1:
			GameState3.player.clearFlag(0x808);
			if (GameState3.player.parent != null)
				GameState3.player.parent.advance(-2);
			// The null check must come first, because menuOptions may be unset when no tutorial is
			// running.
			if (GameState3.menuOptions != null && GameState3.menuOptions[GameState3.menuIndex][0] == 2)
				MapScreen.showTutorialStep(12);
			GameState3.player.advance(0);
			// Result type 1 has no message dialog. It clears flag 0x808, advances the parent and
			// the actor, and resets the level, and it leaves GameState3.reloadNeeded unchanged.
			GameState3.clearMenuLines();
			break;
		default:
			break;
		}
		// This runs for every result type, including unknown ones that fall to default.
		GameState3.isProcessNetworkRequested = false;
	}

	private static void loadArrays(Packet p) {
		try {
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			short count = BaseCanvas.readShort(p.payload, offset);
			offset += 2;
			// The count is a signed short. A value above 32767 reads as negative, and the
			// allocation then throws. The catch below prints the stack trace, so the entries are
			// left unchanged.
			int[][] data = new int[count][];
			for (int i = 0; i < count; i++) {
				data[i] = BaseCanvas.readIntArray(p.payload, offset,
						GameState3.recordLayouts[43], 4, -1);
				// readIntArray reports where it stopped through BaseCanvas.nextOffset. The offset has to
				// be taken from there because the array length is variable.
				offset = BaseCanvas.nextOffset;
			}
			MenuScreen.setEntries(data, (byte) 0, (byte) 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleOpen(Packet p) {
		try {
			byte type = BaseCanvas.readByte(p.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			GuiController.showMessage(message);
			GuiController.dialogShown = true;
			// Type 1 follows the message by sending packet 1720.
			if (type == 1)
				sendPacket((short) 1720);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleCommand2(Packet p) {
		try {
			byte type = BaseCanvas.readByte(p.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			GuiController.showMessage(message);
			GuiController.dialogShown = true;
			if (type == 1)
				MenuScreen.clearEntries((byte) 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleRefresh(Packet p) {
		try {
			byte type = BaseCanvas.readByte(p.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			GuiController.showMessage(message);
			GuiController.dialogShown = true;
			if (type == 1)
				MenuScreen.refreshServicePage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleTextPlain(Packet p) {
		MenuScreen.showReport(MenuScreen.parseSummary(p.payload, false));
	}

	private static void handleTextFlagged(Packet p) {
		MenuScreen.showReport(MenuScreen.parseSummary(p.payload, true));
	}

	private static void handleTextAlt(Packet p) {
		MenuScreen.showReport(MenuScreen.parseDetails(p.payload));
	}

	/**
	 * Only cmd 1 carries the list. Each entry is one byte, then a hint string, then a label
	 * string, in that order. Any other cmd just shows the message.
	 */
	private static void loadNames(Packet p) {
		try {
			byte cmd = BaseCanvas.readByte(p.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(p.payload, offset);
			offset += buffer.length + 2;
			message = new String(buffer, "UTF-8");

			if (cmd == 1) {
				short count = BaseCanvas.readShort(p.payload, offset);
				offset += 2;
				// The three arrays are replaced with fresh ones of equal length, so index i refers
				// to the same entry in all of them.
				MenuScreen.choiceIds = new byte[count];
				MenuScreen.labels = new String[count];
				MenuScreen.hints = new String[count];

				for (int i = 0; i < count; i++) {
					MenuScreen.choiceIds[i] = BaseCanvas.readByte(p.payload, offset);
					offset++;

					buffer = BaseCanvas.readBytes(p.payload, offset);
					offset += buffer.length + 2;
					MenuScreen.hints[i] = new String(buffer, "UTF-8");

					buffer = BaseCanvas.readBytes(p.payload, offset);
					offset += buffer.length + 2;
					MenuScreen.labels[i] = new String(buffer, "UTF-8");
				}
				GameUiHelper.showAlert(GameUiHelper.getText(1433), 30);
			} else {
				GuiController.showMessage(message);
				GuiController.dialogShown = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadItemTable(Packet p) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(p.payload, offset);
		offset += buffer.length + 2;
		GameState.ownerName = new String(buffer, "UTF-8");

		GameState.rowCount = BaseCanvas.readByte(p.payload, offset);
		offset++;

		short count = BaseCanvas.readShort(p.payload, offset);
		offset += 2;
		// The records table is rebuilt on every packet, so entries from an earlier table are
		// dropped.
		GameState.records = new SparseArray(0x18, 8);
		// Slot count is set before the loop because names[i] and titles[i] are filled by index
		// below.
		GameState.setGoodsCount(count);

		for (int i = 0; i < count; i++) {
			byte levelByte = BaseCanvas.readByte(p.payload, offset);
			offset++;

			buffer = BaseCanvas.readBytes(p.payload, offset);
			offset += buffer.length + 2;
			GameState.names[i] = new String(buffer, "UTF-8");

			buffer = BaseCanvas.readBytes(p.payload, offset);
			offset += buffer.length + 2;
			GameState.titles[i] = new String(buffer, "UTF-8");

			short entryCount = BaseCanvas.readCount(p.payload, offset);
			offset += 2;

			byte bCount = BaseCanvas.readByte(p.payload, offset);
			offset++;

			GameObject entry = new GameObject();
			// Record length is variable, driven by bCount. The new offset is taken from
			// BaseCanvas.nextOffset.
			entry.ints = parseFields(p.payload, offset, bCount, 2);
			offset = BaseCanvas.nextOffset;

			entry.kind = bCount;
			entry.code = (short) i;
			entry.label = "";
			// The stored level is the wire byte plus 2. For example, a byte of 3 is stored as
			// level 5.
			entry.flags = (byte) (levelByte + 2);
			entry.count = entryCount;
			GameState.records.put(entry.code, entry);
		}
	}

	private static void readIntGridA(Packet p) {
		// skip one leading byte
		offset++;

		byte page = BaseCanvas.readByte(p.payload, offset);
		offset++;

		byte pages = BaseCanvas.readByte(p.payload, offset);
		offset++;

		short count = BaseCanvas.readShort(p.payload, offset);
		offset += 2;

		int[][] grid = new int[count][];
		for (int i = 0; i < count; i++) {
			grid[i] = BaseCanvas.readIntArray(p.payload, offset, GameState3.recordLayouts[39], 4, -1);
			offset = BaseCanvas.nextOffset;
		}

		MenuScreen.setEntries(grid, page, pages);
	}

	private static void readMatrixA(Packet p) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = BaseCanvas.readBytes(p.payload, offset);
		MenuScreen.pendingName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		byte page = BaseCanvas.readByte(p.payload, offset);
		offset++;

		byte pages = BaseCanvas.readByte(p.payload, offset);
		offset++;

		short count = BaseCanvas.readShort(p.payload, offset);
		offset += 2;

		int[][] grid = new int[count][];
		for (int i = 0; i < count; i++) {
			grid[i] = BaseCanvas.readIntArray(p.payload, offset, GameState3.recordLayouts[40], 4, -1);
			offset = BaseCanvas.nextOffset;
		}

		MenuScreen.setEntries(grid, page, pages);
	}

	private static void readMatrixB(Packet p) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = BaseCanvas.readBytes(p.payload, offset);
		MenuScreen.pendingName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		byte page = BaseCanvas.readByte(p.payload, offset);
		offset++;

		byte pages = BaseCanvas.readByte(p.payload, offset);
		offset++;

		short count = BaseCanvas.readShort(p.payload, offset);
		offset += 2;

		int[][] grid = new int[count][];
		for (int i = 0; i < count; i++) {
			grid[i] = BaseCanvas.readIntArray(p.payload, offset, GameState3.recordLayouts[41], 4, -1);
			offset = BaseCanvas.nextOffset;
		}

		MenuScreen.setEntries(grid, page, pages);
	}

	private static void loadIntArray(Packet p) throws UnsupportedEncodingException {
		// Only an int array is read here. dialogShown is cleared afterwards, so this packet shows
		// no dialog.
		MenuScreen.labelIds = BaseCanvas.readIntArray(p.payload, offset, GameState3.recordLayouts[42], 4, -1);
		offset = BaseCanvas.nextOffset;
		MenuScreen.buildHeader();
		GuiController.dialogShown = false;
	}

	private static void loadTable(Packet p) {
		try {
			byte val = BaseCanvas.readByte(p.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// Only value 1 carries the table. Each entry is a byte, a label and an enabled byte,
			// where exactly 1 means true.
			if (val == 1) {
				short count = BaseCanvas.readShort(p.payload, offset);
				offset += 2;
				MenuScreen.choiceIds = new byte[count];
				MenuScreen.labels = new String[count];
				MenuScreen.enabledFlags = new boolean[count];
				for (int i = 0; i < count; i++) {
					MenuScreen.choiceIds[i] = BaseCanvas.readByte(p.payload, offset);
					offset++;
					buffer = BaseCanvas.readBytes(p.payload, offset);
					MenuScreen.labels[i] = new String(buffer, "UTF-8");
					offset += buffer.length + 2;
					MenuScreen.enabledFlags[i] = BaseCanvas.readByte(p.payload, offset) == 1;
					offset++;
				}
				GameUiHelper.showAlert(GameUiHelper.getText(1425), 28);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleMessage(Packet p) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// Scene 12 gets a notice with a duration of -1 and mode 1. All other scenes get a 5000
		// timeout and mode 0.
		if (GameState3.currentState == 12)
			GameState3.showMessageDefault(message, -1, 1);
		else
			GameState3.showMessageDefault(message, 5000, 0);
	}

	private static void handleConditional(Packet p, byte ifType) {
		try {
			byte type = BaseCanvas.readByte(p.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// An ifType of 100 shows the message for any type. Otherwise it is shown only when the
			// packet's type matches.
			if (ifType == 100 || type == ifType) {
				GuiController.showMessage(message);
				GuiController.dialogShown = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleMessageAndRefresh(Packet p)
			throws UnsupportedEncodingException {
		handleMessage(p);
		// replyResult is set by handleMessage just above, so this check sees this packet's
		// command byte.
		if (GameController.replyResult == 1)
			MenuScreen.clearEntriesAll();
	}

	private void handleMessageWithFlag(Packet p) throws UnsupportedEncodingException {
		// The flag byte comes before the fields that handleMessage reads. It must be consumed
		// first so that handleMessage starts at the command byte.
		byte flag = BaseCanvas.readByte(p.payload, offset);
		offset++;
		handleMessage(p);
		if (GameController.replyResult == 1) {
			if (flag == 0)
				GameState3.queueState(12);
			else
				MenuScreen.refreshLayout();
		}
	}

	private void handleMessageOnly(Packet p) throws UnsupportedEncodingException {
		handleMessage(p);
	}

	private static void handleTimedNotice(Packet p)
			throws UnsupportedEncodingException {
		// The int is converted to text with GameUiHelper.intToString before use. The offset moves by 4
		// only after the read.
		MenuScreen.cachedName = GameUiHelper.intToString(BaseCanvas.readInt(p.payload, offset));
		offset += 4;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		MenuScreen.lastMessage = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameState3.currentState == 12)
			GameState3.showMessageDefault(MenuScreen.lastMessage + GameUiHelper.getText(859) + GameUiHelper.getText(385), -1,
					1);
		else
			GameState3.showMessageDefault(MenuScreen.lastMessage + GameUiHelper.getText(859) + GameUiHelper.getText(385),
					5000, 0);
	}

	private static void handleInfo(Packet p) throws UnsupportedEncodingException {
		MenuScreen.cachedName = GameUiHelper.intToString(BaseCanvas.readInt(p.payload, offset));
		offset += 4;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		MenuScreen.lastMessage = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		MenuScreen.pendingName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		MapScreen.startAction(3, MenuScreen.lastMessage + GameUiHelper.getText(425), message + " "
				+ MenuScreen.cachedName + " ");
	}

	private void handleNotice2(Packet p) throws UnsupportedEncodingException {
		handleMessage(p);
	}

	private static void handleNameCheck(Packet p)
			throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(p.payload, offset));
		offset += 4;
		// The int is compared to the active actor's label as text. On a match, this shows notice
		// 870 and switches to scene 12.
		if (message.equals(GameState3.player.label)) {
			GameState3.showMessageDefault(GameUiHelper.getText(870), 5000, 0);
			GameState3.queueState(12);
		}
	}

	private void handleNameMatch(Packet p) throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(p.payload, offset));
		offset += 4;
		if (message.equals(GameState3.player.label)) {
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			// This advances by one byte, not by buffer.length + 2 as the other string reads do.
			// Any field read after this string would start inside the string.
			offset++;
			GameState3.showMessageDefault(message, 5000, 0);
			if (GameState3.currentState == 34 && MenuScreen.actionCodes[MenuScreen.buttonIndex] == 835)
				sendPacket((short) 1702);
		}
	}

	private static void handleSetName(Packet p) throws UnsupportedEncodingException {
		// The first byte of this packet is skipped without being read.
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		GameState3.player.subLabel = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameState3.player.subColor = BaseCanvas.readInt(p.payload, offset);
		// The int read here is four bytes wide, but the offset moves by only one.
		offset++;
	}

	/**
	 * The first two strings both go into message, so only the second is kept.
	 */
	private static void handleSetDetails(Packet p)
			throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = BaseCanvas.readBytes(p.payload, offset);
		MenuScreen.currentLabel = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameState.dataReady = true;
	}

	private void handleRequest(Packet p) throws UnsupportedEncodingException {
		handleMessage(p);
	}

	private static void handleServerNotice(Packet p)
			throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameState3.showMessageDefault(GameController.configValue, 5000, 0);
	}

	private static void handleStatusPrompt(Packet p)
			throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (GameController.replyResult == 1)
			GameState3.queueState(12);
		GameState3.showMessageDefault(message, 5000, 0);
	}

	private static void handleDialog(Packet p) throws UnsupportedEncodingException {
		GameController.replyResult = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		if (GameController.replyResult == 2) {
			// Messages longer than 126 by textWidth use the dialog overload with an extra
			// argument of 20.
			if (BaseCanvas.textWidth(message) > 126) {
				GuiController.showPrompt(1095, 1, message, true, 20);
			} else {
				GuiController.showPrompt(1095, 1, message, true);
			}
			GuiController.dialogShown = true;
		} else {
			GameState3.showMessageDefault(message, 5000, 0);
		}
		GameState.flagReady = true;
	}

	private static void handleResultDialog(Packet p)
			throws UnsupportedEncodingException {
		byte type = BaseCanvas.readByte(p.payload, offset);
		offset++;
		byte success = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// A success byte of 0 opens a dialog only for types 1 and 2. Any other type shows nothing,
		// but flagReady is still set.
		if (success == 0) {
			if (type == 1) {
				GuiController.showPrompt(708, 1, message, true, 20);
				GuiController.dialogShown = true;
			} else if (type == 2) {
				GuiController.showPrompt(701, 1, message, true, 20);
				GuiController.dialogShown = true;
			}
		} else {
			GameState3.showMessageDefault(message, 5000, 0);
		}
		GameState.flagReady = true;
	}

	private static void handleAuthResponse(Packet p)
			throws UnsupportedEncodingException {
		byte result = BaseCanvas.readByte(p.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		// Only result 1 carries the extra strings and two position bytes. On failure, pendingName
		// is cleared to null.
		if (result == 1) {
			buffer = BaseCanvas.readBytes(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;

			buffer = BaseCanvas.readBytes(p.payload, offset);
			MenuScreen.pendingName = new String(buffer, "UTF-8");
			offset += buffer.length + 2;

			MenuScreen.sentButton = BaseCanvas.readByte(p.payload, offset);
			offset++;

			MenuScreen.sentRow = BaseCanvas.readByte(p.payload, offset);
			offset++;

			// From scene 38, this goes to scene 35. Otherwise it clears the selection and moves to
			// scene 34, unless already there.
			if (GameState3.currentState == 38) {
				GameState3.queueState(35);
			} else {
				MenuScreen.clearSelection();
				if (GameState3.currentState != 34) {
					GameState3.queueState(34);
				}
			}
		} else {
			MenuScreen.pendingName = null;

			if (GameState3.currentState == 38) {
				GuiController.showMessage(message);
				GuiController.dialogShown = true;
			} else {
				MenuScreen.clearSelection();
				GameState3.queueState(34);
			}
		}
	}
}
