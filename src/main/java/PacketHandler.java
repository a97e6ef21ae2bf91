import java.io.UnsupportedEncodingException;

public final class PacketHandler extends Buffers {
    static CombatUnit session;
    public static String message;
    public static int code;
    static String gatewayHost = "gateway.example";

    /** Main entry: parse the packet and dispatch by opcode (-opcode). */
    final void dispatch(Packet packet) throws UnsupportedEncodingException {
        offset = 0;
        session = null;
        message = null;
        if (BaseCanvas.connection != null && ((Buffers) BaseCanvas.connection).connected && BaseCanvas.idleTimeout == 60000) {
            BaseCanvas.lastActivityTime = System.currentTimeMillis();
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
                handleCommand(packet);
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
                GuiController.guiStep = 0;
                GuiController.pendingShow = false;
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
                MenuScreen.cancelled = true;
                GameState3.setState(54);
                return;
            }
            case 310: {
                readRecordBlock(packet);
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
                if (GuiController.pendingShow && GuiController.inputText.equals(GameUiHelper.getText(37))) {
                    GuiController.guiStep = 0;
                    GuiController.pendingShow = false;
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
                if (GuiController.pendingShow && GuiController.inputText.equals(GameUiHelper.getText(37))) {
                    if (MenuScreen.itemData != null || MenuScreen.currentSubtitle != null) {
                        GameState3.setState(38);
                    } else {
                        GameState3.setState(12);
                    }
                    GuiController.guiStep = 0;
                    GuiController.pendingShow = false;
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
                GuiController.guiStep = 0;
                GuiController.pendingShow = false;
                return;
            }
            case 702: {
                readIntTablesMasked(packet);
                if (MenuScreen.lastState == 39 || MenuScreen.lastState == 40) {
                    MenuScreen.lastState = 12;
                }
                if (GuiController.pendingShow && GuiController.inputText.equals(GameUiHelper.getText(37))) {
                    GameState3.setState(39);
                    GuiController.guiStep = 0;
                    GuiController.pendingShow = false;
                    return;
                }
                break;
            }
            case 703: {
                readIntTablesMasked(packet);
                if (MenuScreen.lastState == 40 || MenuScreen.lastState == 39) {
                    MenuScreen.lastState = 12;
                }
                if (GuiController.pendingShow && GuiController.inputText.equals(GameUiHelper.getText(37))) {
                    GameState3.setState(40);
                    GuiController.guiStep = 0;
                    GuiController.pendingShow = false;
                    return;
                }
                break;
            }
            case 704: {
                final int someData = readByte(packet);
                switch (someData) {
                    case 2: {
                        GameState3.setState(12);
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
                readPlayerInfo(packet);
                BaseCanvas.resetView();
                if (GameState3.state != 42) {
                    GameState3.setState(42);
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
                GameState3.setState(43);
                return;
            }
            case 904: {
                handleServerMessage(packet);
                return;
            }
            case 906: {
                if (GameState3.state == 45) {
                    break;
                }
                readWorldState(packet);
                if (GameScreenController.slot3Index == GameScreenController.tier && GuiController.pendingShow && GuiController.inputText.equals(GameUiHelper.getText(37))) {
                    GameState3.setState(45);
                    GuiController.guiStep = 0;
                    GuiController.pendingShow = false;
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
                if (GameScreenController.pageOffset > 0) {
                    GameState3.setState(44);
                    GameScreenController.clearEntries();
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
                if (ConnectionInfo.frameCounter != 0) {
                    GameState3.setState(55);
                    return;
                }
                break;
            }
            case 912: {
                readStatusBar(packet);
                if (MenuScreen.itemData != null || MenuScreen.currentSubtitle != null) {
                    GameState3.setState(38);
                    return;
                }
                GameState3.setState(12);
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
                readPlayerInfo2(packet);
                if (GuiController.phase == 2) {
                    GuiController.guiStep = 0;
                    GuiController.pendingShow = false;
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
                readRankTable2(packet);
                GuiController.guiStep = 3;
                GuiController.resultPending = true;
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
                if (GameState3.state == 46) {
                    break;
                }
                loadItemTable(packet);
                GameState3.setState(46);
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
                if (GameState3.state == 54) {
                    return;
                }
                MenuScreen.cancelled = false;
                GameState3.setState(54);
                return;
            }
            case 1607: {
                handleNotify(packet);
                return;
            }
            case 1610: {
                readTextIfFlag(packet);
                if (GuiController.phase == 2) {
                    GuiController.guiStep = 0;
                    GuiController.pendingShow = false;
                    return;
                }
                break;
            }
            case 1611: {
                readBoardTable(packet);
                GuiController.guiStep = 0;
                GuiController.pendingShow = false;
                return;
            }
            case 1613: {
                readTitle2(packet);
                GuiController.guiStep = 0;
                GuiController.pendingShow = false;
                return;
            }
            case 1614: {
                readIntTable(packet);
                GameState3.setState(73);
                GuiController.guiStep = 0;
                GuiController.pendingShow = false;
                return;
            }
            case 1615: {
                readIntTables(packet);
                GameState3.setState(74);
                GuiController.guiStep = 0;
                GuiController.pendingShow = false;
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
                handleSetDetailsAlt(packet);
                return;
            }
            case 1713: {
                handleCommand2(packet);
                return;
            }
            case 1714: {
                handlePlainNotice(packet);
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
                handleTimedNoticeAlt(packet);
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
                handleFlaggedText(packet);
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
                readLoginResult(packet);
                return;
            }
            case 1901: {
                readGroupList2(packet);
                GameScreenController.clearEntries();
                GameState3.setState(44);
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
                handleFlagUpdate(packet);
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
                readStatusBar2(packet);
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
                readCounterValue(packet);
                return;
            }
            case 3950: {
                readStatusPanel(packet);
                return;
            }
            case 3951: {
                readTitleText(packet);
                return;
            }
            case 3952: {
                readFlaggedText(packet);
                return;
            }
            case 3953: {
                readBoardData(packet);
                return;
            }
            case 3954: {
                readErrorMessage(packet);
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
                handleRoleReply(packet);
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
        scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
        message = new String(scratchBytes, "UTF-8");
        offset += scratchBytes.length + 2;
        if (type == 1) {
            GameState3.showMessage(message, duration * 1000, 0);
        } else {
            GameState3.showMessage(message, 5000, 0);
        }
    }

    private static void showMessage2(final Packet packet) throws UnsupportedEncodingException {
        scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
        message = new String(scratchBytes, "UTF-8");
        offset += scratchBytes.length + 2;
        GameState3.showMessage(message, -1, 1);
    }

    private static void showPrompt(final Packet packet) throws UnsupportedEncodingException {
        scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
        message = new String(scratchBytes, "UTF-8");
        offset += scratchBytes.length + 2;
        GameState3.showNotice(message);
    }

    private static void showWaitMessage(final Packet packet) throws UnsupportedEncodingException {
        scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
        message = new String(scratchBytes, "UTF-8");
        offset += scratchBytes.length + 2;
        GuiController.showTimedMessage(message, 3000);
        GuiController.screenType = 187;
        GuiController.pendingShow = true;
    }

    private void applyUpdate(final Packet packet) throws UnsupportedEncodingException {
        GameController.pendingCommand = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
        GameController.configValue = new String(scratchBytes, "UTF-8");
        offset += scratchBytes.length + 2;
        if (GameController.pendingCommand == 0) {
            GameState3.showMessage(GameController.configValue, 5000, 0);
            GameController.retryCount = 0;
            if (GameState3.state == 3) {
                GuiController.screenType = 178;
            }
            close();
            return;
        }
        if (GameController.pendingCommand == 1) {
            GameController.slotCount = -1;
            GameController.serverText = GameController.configValue;
            if (GameController.listOpen) {
                GameController.listOpen = false;
                if (GuiController.pendingShow && GuiController.screenType == 195) {
                    GuiController.guiStep = 3;
                }
            }
        } else if (GameController.pendingCommand == 2 && GameController.listOpen) {
            GameController.serverText = MapScreen.getTokenAt(GameController.configValue, ":", 1);
            GameState3.showMessage(new StringBuffer().append(GameUiHelper.getText(195)).append(MapScreen.getTokenAt(GameController.configValue, ":", 0)).append(GameUiHelper.getText(196)).toString(), -1, 0);
            GuiController.screenType = 195;
            return;
        }
        GameController.slotCount = BaseCanvas.readUnsignedShort(packet.payload, offset);
        offset += 2;
        if (GameController.slotCount <= 0 && GameState3.state == 16) {
            GameState3.setState(17);
        }
        // Each slot takes seven entries: id, name and five byte attributes
        GameController.playerSlots = new Object[GameController.slotCount * 7];
        GameUiHelper.rmsUserData = null;
        for (int i = 0; i < GameController.playerSlots.length; i += 7) {
            GameController.playerSlots[i + 0] = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
            offset += 4;
            scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
            GameController.playerSlots[i + 1] = new String(scratchBytes, "UTF-8");
            offset += scratchBytes.length + 2;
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
            GameScreenController.autoSaveInterval = interval * 1000;
            GameScreenController.lastTickTime = BaseCanvas.currentTime();
            GameController.loadStatus = 1;
        }
        if (GameState3.state == 16) {
            GameController.loadIndex = 0;
            GameController.showSelectedRole();
        }
        GameState3.refreshRequested = true;
    }

    private void handleModuleLoad(final Packet packet) throws UnsupportedEncodingException {
        code = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
        GameController.configValue = new String(scratchBytes, "UTF-8");
        offset += scratchBytes.length + 2;
        if (code == 1 && GameState3.controller == null) {
            scratchBytes = new byte[packet.payload.length - offset];
            System.arraycopy(packet.payload, offset, scratchBytes, 0, scratchBytes.length);
            GameState3.controller = (PlayerController) PlayerController.create(0, 1, scratchBytes);
            GameState3.controller.start();
            if (GameController.showMenu) {
                GameUiHelper.resetView();
            }
            ConnectionInfo.clearFlags();
            send((short) 3100);
        }
        GameController.pendingCommand = code;
        GameUiHelper.setTextField(1);
        if (MapScreen.itemSlots2[0] == 0) {
            MapScreen.initSlots();
        }
        GameScreenController.rebuildSlots();
        MapScreen.stopAutoMode();
        GameState3.showMessage(GameController.configValue, 5000, 0);
        if (GameState3.state == 3 && GameController.pendingCommand == 0) {
            GuiController.screenType = 178;
        }
    }

    private static void handleTableUpdate(final Packet packet) throws UnsupportedEncodingException {
        GameController.pendingCommand = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        if (GameController.pendingCommand == 1) {
            BaseCanvas.connection.close();
            GameController.pendingCommand = 0;
            return;
        }
        if (GameController.pendingCommand == 2) {
            GameController.slotCount = BaseCanvas.readUnsignedShort(packet.payload, offset);
            offset += 2;
            GameController.playerSlots = new Object[GameController.slotCount * 7];
            GameUiHelper.rmsUserData = null;
            for (int j = 0; j < GameController.playerSlots.length; j += 7) {
                GameController.playerSlots[j + 0] = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, offset));
                offset += 4;
                scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
                GameController.playerSlots[j + 1] = new String(scratchBytes, "UTF-8");
                offset += scratchBytes.length + 2;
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
                GameState3.setState(3);
            }
        } else if (GameController.pendingCommand == 4) {
            BaseCanvas.connection.close();
            GuiController.showDialog(5, GameUiHelper.getText(7), -1, 3);
            GuiController.pendingShow = true;
        }
    }

    private static void showServerMessage(final Packet packet) throws UnsupportedEncodingException {
        scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
        message = new String(scratchBytes, "UTF-8");
        offset += scratchBytes.length + 2;
        BaseCanvas.connection.close();
        GuiController.showDialog(5, message, -1, 3);
        GuiController.pendingShow = true;
    }

    private static void handleRetry(final Packet packet) throws UnsupportedEncodingException {
        final byte flag = BaseCanvas.readByte(packet.payload, offset);
        ++offset;
        if (flag == 1) {
            GameController.retryCount = 0;
            scratchBytes = BaseCanvas.readByteArray(packet.payload, offset);
            offset += scratchBytes.length + 2;
            if (GameController.listOpen) {
                GameScreenController.turnCounter -= 5000;
                BaseCanvas.connection.send((short) 111);
            } else {
                if (GameState3.roleCache != null && GameState3.state != 3) {
                    BaseCanvas.connection.send((short) 203);
                    return;
                }
                if (GameState3.state == 3) {
                    GameController.loadStatus = -1;
                    GameController.prepareLoadStep();
                }
            }
        } else {
            GuiController.showDialog(5, GameUiHelper.getText(2), -1, 3);
            GuiController.pendingShow = true;
        }
    }

}
