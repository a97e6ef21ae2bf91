import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class PacketHandler extends Buffers {

	static CombatUnit session;
	public static String message;
	public static int code;

	/**
	 * Reads a one-byte result code; 1 saves the current mode as the previous one and switches to
	 * option set 48, any other value shows text 459 for 5000 ms.
	 */
	private static void handleOpenResult(Packet data) throws UnsupportedEncodingException {
		code = BaseCanvas.readByte(data.payload, offset);
		offset++;
		if (code == 1) {
			MenuScreen.previousMode = GameState3.mode;
			GameState3.setOptions(48);
			return;
		}
		GameState3.showNotice(GameUiHelper.getText(459), 5000, 0);
	}

	/**
	 * Field order is fixed: type byte, four-byte stage, title string, one-byte badge, four-byte
	 * rate. Reordering these reads shifts every later field.
	 */
	private static void readInfoPanel(Packet data) throws UnsupportedEncodingException {
		GameScreenController.infoType = BaseCanvas.readByte(data.payload, offset);
		offset++;
		GameScreenController.startupStage = BaseCanvas.readInt(data.payload, offset);
		offset += 4;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		GameScreenController.infoTitle = new String(stringBytes, "UTF-8");
		// The string is followed by its bytes plus a two-byte length prefix, so the cursor moves
		// by length + 2; every string read in this class follows the same rule.
		offset += stringBytes.length + 2;
		// The badge byte is turned into text by appending string 501 to its number.
		GameScreenController.infoBody = BaseCanvas.readByte(data.payload, offset) + BaseCanvas.getString(501);
		offset++;
		GameScreenController.infoFooter = MapScreen.formatNumberTag(BaseCanvas.readInt(data.payload, offset));
		offset += 4;
	}

	/**
	 * Status 1 carries the same info-panel fields as readInfoPanel after the notice text; any
	 * other status carries only the text, so those fields must not be read then.
	 */
	private static void handleNotice(Packet data) throws UnsupportedEncodingException {
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		if (NetStatus.status == 1) {
			GuiController.showMessage(NetStatus.configValue);
			GuiController.messagePending = true;
			GameScreenController.startupStage = BaseCanvas.readInt(data.payload, offset);
			offset += 4;
			stringBytes = BaseCanvas.readBytes(data.payload, offset);
			GameScreenController.infoTitle = new String(stringBytes, "UTF-8");
			offset += stringBytes.length + 2;
			int badgeValue = BaseCanvas.readByte(data.payload, offset);
			GameScreenController.infoBody = badgeValue + BaseCanvas.getString(501);
			offset += 1;
			int rateValue = BaseCanvas.readInt(data.payload, offset);
			GameScreenController.infoFooter = MapScreen.formatNumberTag(rateValue);
			offset += 4;
			ConnectionInfo pendingMessage = MenuScreen.createEntry(7);
			// The dialog text is text 256 followed by the notice; the entry's timeout is passed
			// through as the dialog timeout.
			message = MenuScreen.openDialog(GameUiHelper.getText(256) + NetStatus.configValue, null, pendingMessage.timeout, false);
			MenuScreen.addEntry(pendingMessage, message);
			return;
		}
		GuiController.showMessage(NetStatus.configValue);
		GuiController.messagePending = true;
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
		GameState2.reset(false);
		while (i < count) {
			GameState2 record = new GameState2();
			record.priority = 0;
			stringBytes = BaseCanvas.readBytes(data.payload, offset);
			record.name = new String(stringBytes, "UTF-8");
			offset += stringBytes.length + 2;
			short msgCount = BaseCanvas.readShort(data.payload, offset);
			offset += 2;
			if (msgCount > 0) {
				int m = 0;
				while (m < msgCount) {
					int[] msg = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[25], 2, -1);
					// Advances to the position readArray stopped at, so each entry may take a
					// different number of bytes.
					offset = BaseCanvas.nextOffset;
					record.messages.addLast(msg);
					m++;
				}
				GameState2.pending.addElement(record);
			}
			i++;
		}
	}

	/**
	 * The partner byte is read before the text and only used when status is nonzero, in which case
	 * the looked-up item is queued and packet 903 is sent.
	 */
	private void handleServerMessage(Packet data) throws UnsupportedEncodingException {
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		byte partnerByte = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		GuiController.showMessage(NetStatus.configValue);
		GuiController.messagePending = true;
		if (NetStatus.status == 0) {
			return;
		} else {
			pendingValue = GameState.lookupItem(partnerByte);
			sendPacket((short)903);
		}
	}

	/**
	 * Layout: int, byte, int, byte, one unused byte, two bytes, then three counted sections (tier
	 * rows, tier progress, tier records). The skipped byte must stay or every later field is
	 * misread.
	 */
	private void readWorldState(Packet data) throws UnsupportedEncodingException {
		GameScreenController.slot2Index = BaseCanvas.readInt(data.payload, offset);
		offset += 4;
		GameScreenController.slot3Index = BaseCanvas.readByte(data.payload, offset);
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
			GameScreenController.tierProgress[j] = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[37], 4, -1);
			offset = BaseCanvas.nextOffset;
			j++;
		}
		code = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		// The table is always rebuilt, even for a count of 0, unlike the two arrays above.
		GameScreenController.tierData = new SlotTable(code, 1);
		int k = 0;
		while (k < code) {
			byte localFlag = BaseCanvas.readByte(data.payload, offset);
			offset++;
			// Each record is preceded by its own flag byte; its index k serves as both its name
			// and its id.
			GameObject entity = readRecord(data, "" + k, 1, (short)k, localFlag);
			GameScreenController.tierData.put(entity.slot, entity);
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
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		byte flagByte = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		// Type 2 uses string 612 in the notice, every other type here uses 613; no notice is shown
		// for a goal of 0 or less.
		if (eventType >= 2 && eventType != 4) {
			GameScreenController.pendingGoal = BaseCanvas.readCount(data.payload, offset);
			offset += 2;
			if (GameScreenController.pendingGoal > 0) {
				GameState3.showNotice((eventType == 2 ? BaseCanvas.getString(612) : BaseCanvas.getString(613)) + BaseCanvas.getString(623) + GameScreenController.pendingGoal, -1, 1);
			}
		} else {
			if (NetStatus.status == 1) {
				GameScreenController.pendingGoal = BaseCanvas.readCount(data.payload, offset);
				offset += 2;
				GameScreenController.cachedSlotId = BaseCanvas.readByte(data.payload, offset);
				offset++;
				GameScreenController.cachedTileIndex = BaseCanvas.readByte(data.payload, offset);
				offset++;
				stringBytes = BaseCanvas.readBytes(data.payload, offset);
				message = new String(stringBytes, "UTF-8");
				offset += stringBytes.length + 2;
				message = GameUiHelper.getText(645) + GameState.formatName(message, GameState.gradeNames[GameScreenController.cachedSlotId]);
				message = message + GameState.formatName("*" + GameScreenController.cachedTileIndex, -1);
				// Type 4 gets no choice text, so choiceIds is only indexed with types 0 and 1
				// here.
				if (eventType != 4) {
					message = message + " " + GameUiHelper.getText(GameScreenController.choiceIds[eventType]) + GameUiHelper.getText(623) + GameScreenController.pendingGoal;
				}
				GuiController.showTimedMessage(message, 300000);
				GameScreenController.pendingRefresh = true;
			} else {
				GuiController.showTimedMessage(NetStatus.configValue, 300000);
				GuiController.messagePending = true;
			}
			int haltValue = flagByte;
			if (haltValue == 0) {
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
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		if (NetStatus.status == 0) {
			GameState3.showNotice(NetStatus.configValue, 5000, 0);
		} else {
			pendingValue = Actor.encodeString(GameState3.currentUnit.target.label);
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
		if (GameState2.pending != null) {
			GameState2.pending.removeAllElements();
		}
		GameScreenController.isSpecialTier = false;
		short groupCount = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		// The group count is kept in pageOffset; a count of 0 shows text 628 as an empty-list
		// message.
		GameScreenController.pageOffset = groupCount;
		GameState2.reset(false);
		int g = 0;
		while (g < groupCount) {
			byte groupType = BaseCanvas.readByte(data.payload, offset);
			offset++;
			short msgCount = BaseCanvas.readShort(data.payload, offset);
			offset += 2;
			int m = 0;
			while (m < msgCount) {
				GameState2 record = new GameState2();
				record.priority = 0;
				stringBytes = BaseCanvas.readBytes(data.payload, offset);
				record.name = new String(stringBytes, "UTF-8");
				offset += stringBytes.length + 2;
				short entryCount = BaseCanvas.readShort(data.payload, offset);
				offset += 2;
				if (entryCount > 0) {
					int e = 0;
					while (e < entryCount) {
						int[] entry = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[26], 2, -1);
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
		if (GameScreenController.pageOffset == 0) {
			GuiController.showMessage(GameUiHelper.getText(628));
			GuiController.messagePending = true;
			GameState3.refreshFlag = true;
		}
	}

	private static void handleServerError(Packet data) throws UnsupportedEncodingException {
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		if (NetStatus.status == 1) {
			NetStatus.configValue = GameUiHelper.getText(636);
		}
		GuiController.showMessage(NetStatus.configValue);
		GuiController.messagePending = true;
		GameState3.refreshFlag = true;
	}

	/**
	 * The table is always replaced, so a rank count of 0 leaves an empty array and shows text 629.
	 */
	private static void readRankTable(Packet data) throws UnsupportedEncodingException {
		short rankCount = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		GameMenus.frameCounter = rankCount;
		GameScreenController.skillBars = new int[rankCount][4];
		int i = 0;
		while (i < rankCount) {
			// Each row is replaced by the array readArray returns, so the preallocated length 4
			// does not bind it.
			GameScreenController.skillBars[i] = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[36], 4, -1);
			offset = BaseCanvas.nextOffset;
			i++;
		}
		if (GameMenus.frameCounter == 0) {
			GuiController.showMessage(GameUiHelper.getText(629));
			GuiController.messagePending = true;
			GameState3.refreshFlag = true;
		}
	}

	/**
	 * Marks the special tier and uses a single queue, in place of the two built by readTeamData.
	 */
	private static void readGroupList2(Packet data) throws UnsupportedEncodingException {
		GameScreenController.isSpecialTier = true;
		GameScreenController.tierQueues = null;
		GameScreenController.tierQueues = new Vector[1];
		GameScreenController.tierQueues[0] = new Vector<>();
		short groupCount = BaseCanvas.readShort(data.payload, offset);
		offset += 2;
		int g = 0;
		while (g < groupCount) {
			// The pending list is reset once per group, not once per packet.
			GameState2.reset(false);
			GameState2 record = new GameState2();
			record.priority = 0;
			stringBytes = BaseCanvas.readBytes(data.payload, offset);
			record.name = new String(stringBytes, "UTF-8");
			offset += stringBytes.length + 2;
			short msgCount = BaseCanvas.readShort(data.payload, offset);
			offset += 2;
			if (msgCount > 0) {
				int m = 0;
				while (m < msgCount) {
					int[] entry = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[38], 2, -1);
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
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		if (NetStatus.status == 1) {
			MenuScreen.confirmSelection();
		}
		GameState3.showNotice(NetStatus.configValue, 5000, 0);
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
			int[] entry = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[21], 4, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.entryList.addLast(entry);
			i++;
		}
		// An empty list turns the list display off.
		if (MenuScreen.entryList.size == 0) {
			GameState.listActive = false;
		}
		GameState3.refreshFlag = true;
	}

	private static void readSkillIds(Packet data) throws UnsupportedEncodingException {
		// Reads one array at the current offset; the cursor is not advanced afterwards.
		MenuScreen.fieldValues = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[22], 4, -1);
		GameState3.refreshFlag = true;
	}

	private static void showAlert(Packet data) throws UnsupportedEncodingException {
		byte mode = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		// The mode byte is passed as text with a trailing space; group 11 is activated only if not
		// already flagged.
		MapScreen.addHint(1, NetStatus.configValue, mode + " ", 300000);
		if (!MapScreen.isFlagSet(11)) {
			MapScreen.activateGroup(11, 0);
		}
	}

	private static void handleMatchEnd(Packet data) throws UnsupportedEncodingException {
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		NetStatus.configValue = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		if (NetStatus.status == 1) {
			MenuScreen.removeSelected();
		}
		GuiController.showMessage(NetStatus.configValue);
		GuiController.messagePending = true;
	}

	private static void readQuestList(Packet data) throws UnsupportedEncodingException {
		offset++;
		short itemCount = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		if (MenuScreen.itemList == null) {
			MenuScreen.itemList = new MessageQueue();
		}
		MenuScreen.itemList.clear();
		int i = 0;
		while (i < itemCount) {
			int[] entry = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[23], 4, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.itemList.addLast(entry);
			i++;
		}
		// In mode 31 with no items left, show a notice and close the menu
		if (GameState3.mode == 31 && MenuScreen.itemList.size == 0) {
			GameState3.showNotice(GameUiHelper.getText(322), 5000, 0);
			MenuScreen.active = false;
		}
		GameState3.refreshFlag = true;
	}

	private static void showChatMessage(Packet data) throws UnsupportedEncodingException {
		// The sender is sent as an int and shown through intToString.
		MenuScreen.cachedName = GameUiHelper.intToString(BaseCanvas.readInt(data.payload, offset));
		offset += 4;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		MenuScreen.lastMessage = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		MapScreen.startAction(0, MenuScreen.lastMessage + GameUiHelper.getText(421), MenuScreen.cachedName + " ");
	}

	private static void handleSystemText(Packet data) throws UnsupportedEncodingException {
		NetStatus.status = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		message = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		GameState3.showNotice(message, -1, 1);
	}

	private static void readTaskList(Packet data) throws UnsupportedEncodingException {
		short count = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		int i = 0;
		while (i < count) {
			int[] entry = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[24], 3, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.entries.addLast(entry);
			i++;
		}
		GameMenus.updateDisabledFlags();
		GameState3.refreshFlag = true;
	}

	private static void readInventory(Packet data) throws UnsupportedEncodingException {
		short count = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		MenuScreen.clearEntries2();
		int i = 0;
		while (i < count) {
			int[] entry = BaseCanvas.readArray(data.payload, offset, GameState3.fieldSizes[24], 3, -1);
			offset = BaseCanvas.nextOffset;
			MenuScreen.entries.addLast(entry);
			i++;
		}
		GameMenus.updateDisabledFlags();
		if (MenuScreen.entries.size == 0) {
			// An empty inventory switches to option set 12.
			GameState3.setOptions(12);
		}
		GameState3.refreshFlag = true;
	}

	/**
	 * If the named sender is the current unit, entries are cleared and option set 12 is applied
	 * unless in mode 65; otherwise status 0 or 1 picks text 414 or 413. Other statuses leave the
	 * notice empty.
	 */
	private static void handleCharacterSelect(Packet data) throws UnsupportedEncodingException {
		byte statusByte = BaseCanvas.readByte(data.payload, offset);
		offset++;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		String senderName = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		NetStatus.configValue = "";
		if (((CombatUnit) GameState3.currentUnit).label2.equals(senderName)) {
			if (statusByte == 0) {
				// Reads the id at index 1 of the first entry, so the entry list must not be empty
				// here.
				String firstEntryName = BaseCanvas.getTable(3).lookupName(((int[])MenuScreen.entries.head.value)[1]);
				if (!firstEntryName.equals(senderName)) {
					NetStatus.configValue = GameUiHelper.getText(416) + GameUiHelper.getText(414);
				}
			}
			MenuScreen.clearEntries2();
			GameMenus.updateDisabledFlags();
			if (GameState3.mode != 65) {
				GameState3.setOptions(12);
			}
		} else if (statusByte == 0) {
			NetStatus.configValue = senderName + GameUiHelper.getText(414);
		} else if (statusByte == 1) {
			NetStatus.configValue = senderName + GameUiHelper.getText(413);
		}
		MenuScreen.count = 0;
		GameState3.showNotice(NetStatus.configValue, 5000, 0);
	}

	/**
	 * Always sends packet 1300 after showing the notice.
	 */
	private void handleRejectedName(Packet data) throws UnsupportedEncodingException {
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		String senderName = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		if (((CombatUnit) GameState3.currentUnit).label2.equals(senderName)) {
			NetStatus.configValue = GameUiHelper.getText(416) + GameUiHelper.getText(415);
		} else {
			NetStatus.configValue = senderName + GameUiHelper.getText(415);
		}
		MenuScreen.count = 0;
		GameState3.showNotice(NetStatus.configValue, 5000, 0);
		sendPacket((short)1300);
	}

	/**
	 * Takes no payload, so the offset is untouched.
	 */
	private static void resetPlayState() throws UnsupportedEncodingException {
		MenuScreen.clearEntries2();
		GameMenus.updateDisabledFlags();
		if (GameState3.mode != 65) {
			GameState3.setOptions(12);
		}
		GameState3.showNotice(GameUiHelper.getText(417), 5000, 0);
	}

	private static void showWhisper(Packet data) throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(data.payload, offset));
		offset += 4;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		String chatText = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		MapScreen.startAction(6, chatText + GameUiHelper.getText(422), message + " ");
	}

	/**
	 * Each list item is type byte, name string, count byte; type 1 shows the count with text 61,
	 * other types use text 102.
	 */
	private static void handleNotifyList(Packet data) throws UnsupportedEncodingException {
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		String mapName = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		stringBytes = BaseCanvas.readBytes(data.payload, offset);
		String stats = new String(stringBytes, "UTF-8");
		offset += stringBytes.length + 2;
		short listCount = BaseCanvas.readCount(data.payload, offset);
		offset += 2;
		NetStatus.configValue = "";
		int i = 0;
		while (i < listCount) {
			byte monsterType = BaseCanvas.readByte(data.payload, offset);
			offset++;
			stringBytes = BaseCanvas.readBytes(data.payload, offset);
			String monsterName = new String(stringBytes, "UTF-8");
			offset += stringBytes.length + 2;
			byte monsterCount = BaseCanvas.readByte(data.payload, offset);
			offset++;
			if (monsterType == 1) {
				NetStatus.configValue = NetStatus.configValue + monsterName + GameUiHelper.getText(61) + monsterCount + "\n";
			} else {
				NetStatus.configValue = NetStatus.configValue + monsterName + GameUiHelper.getText(102) + "\n";
			}
			i++;
		}
		// The map line is only added when a map name was sent.
		if (!mapName.equals("")) {
			NetStatus.configValue = NetStatus.configValue + mapName + GameUiHelper.getText(554) + stats;
		}
		GuiController.showMessage(NetStatus.configValue);
		GuiController.messagePending = true;
		Actor currentTarget = GameUiHelper.getNpcByKey(GameState.targetName);
		// Packet 602 is sent only while a target is set and that name still resolves to an NPC.
		if (GameState.hasTarget && currentTarget != null) {
			pendingValue = Actor.encodeString(GameState.targetName);
			Actor.sendMessage((short)602);
		}
	}
}
