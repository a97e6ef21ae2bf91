import java.io.UnsupportedEncodingException;

/**
 * Handlers for server response packets. Each handler reads its fields from the
 * packet payload at the shared read offset and advances that offset.
 */
public final class ResponseHandler extends PacketBase {

	// ── Session / connection state ────────────────────────────────────────────

	static PlayerActor session;
	public static String message;
	public static int code;

	static String host = "gw.server.example";

	/**
	 * Payload layout: one error-code byte, then two length-prefixed UTF-8 strings. Each block is
	 * followed by buffer.length + 2, which assumes a two-byte length prefix before the data. Code
	 * 0 shows a plain message, and any other code opens dialog 706.
	 */
	private static void handleFail(Packet packet) throws UnsupportedEncodingException {
		byte errCode = Util.readByte(packet.payload, offset);
		offset++;
		buffer = Util.readBlock(packet.payload, offset);
		// The first string goes to GameData.errorText. Only the second string is shown to the
		// user.
		GameData.errorText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = Util.readBlock(packet.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (errCode == 0) {
			Dialogs.showMessage(message);
			Dialogs.messageShown = true;
		} else {
			Dialogs.openDialog(706, 1, message, true);
			Dialogs.messageShown = true;
		}
		Game.flagSet = true;
	}

	/**
	 * Code 0 carries only a message. Any other code also carries three strings, which are stored
	 * in store 4 under configIds slots 0, 5 and 4, in that order.
	 */
	private static void handleSettings(Packet p) throws UnsupportedEncodingException {
		code = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		String s0 = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (code == 0) {
			Dialogs.showMessage(s0);
			Dialogs.messageShown = true;
		} else {
			GameData.hasConfig = true;
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// An id of 0 means nothing has been stored for this slot yet. Any earlier record is
			// removed first, so each slot holds at most one entry in store 4.
			if (GameData.configIds[0] != 0)
				Util.getStore(4).remove(GameData.configIds[0]);
			// add(-1, ...) returns the new record's id. That id is kept so the next settings
			// packet can replace the record.
			GameData.configIds[0] = Util.getStore(4).add(-1, message);
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			if (GameData.configIds[5] != 0)
				Util.getStore(4).remove(GameData.configIds[5]);
			GameData.configIds[5] = Util.getStore(4).add(-1, message);
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			if (GameData.configIds[4] != 0)
				Util.getStore(4).remove(GameData.configIds[4]);
			GameData.configIds[4] = Util.getStore(4).add(-1, message);
			Dialogs.showMessage(s0);
			Dialogs.messageShown = true;
		}
		Game.flagSet = true;
	}

	private static void handleResult(Packet p) throws UnsupportedEncodingException {
		byte type = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// Types -2, -1, 0 and 1 are handled. Any other type only consumes its fields.
		switch (type) {
		case -2:
			Game.showNotice(message, -1, 0);
			Game.flagSet = true;
			break;
		case -1:
		case 0:
			Dialogs.showMessage(message);
			Dialogs.messageShown = true;
			Game.flagSet = true;
			break;
		case 1:
			Game.activeActor.clearFlag(0x808);
			if (Game.activeActor.parent != null)
				Game.activeActor.parent.advance(-2);
			// The null check must come first, because stepGrid may be unset when no tutorial is
			// running.
			if (Game.stepGrid != null && Game.stepGrid[Game.gridRow][0] == 2)
				Actions.showTutorialStep(12);
			Game.activeActor.advance(0);
			// Result type 1 has no message dialog. It clears flag 0x808, advances the parent and
			// the actor, and resets the level, and it leaves Game.flagSet unchanged.
			Game.resetLevel();
			break;
		default:
			break;
		}
		// This runs for every result type, including unknown ones that fall to default.
		Game.pendingRemovals = false;
	}

	private static void loadArrays(Packet p) {
		try {
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			short count = Util.readShort(p.payload, offset);
			offset += 2;
			// The count is a signed short. A value above 32767 reads as negative, and the
			// allocation then throws. The catch below prints the stack trace, so the entries are
			// left unchanged.
			int[][] data = new int[count][];
			for (int i = 0; i < count; i++) {
				data[i] = Util.readIntArray(p.payload, offset,
						Game.fieldTypes[43], 4, -1);
				// readIntArray reports where it stopped through Util.nextOffset. The offset has to
				// be taken from there because the array length is variable.
				offset = Util.nextOffset;
			}
			GameScreen.setEntries(data, (byte) 0, (byte) 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleOpen(Packet p) {
		try {
			byte type = Util.readByte(p.payload, offset);
			offset++;
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			Dialogs.showMessage(message);
			Dialogs.messageShown = true;
			// Type 1 follows the message by sending packet 1720.
			if (type == 1)
				sendPacket((short) 1720);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleCommand2(Packet p) {
		try {
			byte type = Util.readByte(p.payload, offset);
			offset++;
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			Dialogs.showMessage(message);
			Dialogs.messageShown = true;
			if (type == 1)
				GameScreen.clearEntries((byte) 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleRefresh(Packet p) {
		try {
			byte type = Util.readByte(p.payload, offset);
			offset++;
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			Dialogs.showMessage(message);
			Dialogs.messageShown = true;
			if (type == 1)
				GameScreen.updateScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleTextPlain(Packet p) {
		String text = GameScreen.parseSummary(p.payload, false);
		GameScreen.showReport(text);
	}

	private static void handleTextFlagged(Packet p) {
		String text = GameScreen.parseSummary(p.payload, true);
		GameScreen.showReport(text);
	}

	private static void handleTextAlt(Packet p) {
		String text = GameScreen.parseDetails(p.payload);
		GameScreen.showReport(text);
	}

	/**
	 * Only cmd 1 carries the list. Each entry is one byte, then a hint string, then a label
	 * string, in that order. Any other cmd just shows the message.
	 */
	private static void loadNames(Packet p) {
		try {
			byte cmd = Util.readByte(p.payload, offset);
			offset++;
			buffer = Util.readBlock(p.payload, offset);
			offset += buffer.length + 2;
			message = new String(buffer, "UTF-8");

			if (cmd == 1) {
				short count = Util.readShort(p.payload, offset);
				offset += 2;
				// The three arrays are replaced with fresh ones of equal length, so index i refers
				// to the same entry in all of them.
				GameScreen.packedData = new byte[count];
				GameScreen.labels = new String[count];
				GameScreen.hints = new String[count];

				for (int i = 0; i < count; i++) {
					GameScreen.packedData[i] = Util.readByte(p.payload, offset);
					offset++;

					buffer = Util.readBlock(p.payload, offset);
					offset += buffer.length + 2;
					GameScreen.hints[i] = new String(buffer, "UTF-8");

					buffer = Util.readBlock(p.payload, offset);
					offset += buffer.length + 2;
					GameScreen.labels[i] = new String(buffer, "UTF-8");
				}
				Texts.showAlert(Texts.getText(1433), 30);
			} else {
				Dialogs.showMessage(message);
				Dialogs.messageShown = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadItemTable(Packet p) throws UnsupportedEncodingException {
		buffer = Util.readBlock(p.payload, offset);
		offset += buffer.length + 2;
		GameData.ownerName = new String(buffer, "UTF-8");

		GameData.rowCount = Util.readByte(p.payload, offset);
		offset++;

		short count = Util.readShort(p.payload, offset);
		offset += 2;
		// The records table is rebuilt on every packet, so entries from an earlier table are
		// dropped.
		GameData.records = new EntryTable(0x18, 8);
		// Slot count is set before the loop because names[i] and titles[i] are filled by index
		// below.
		GameData.setSlotCount(count);

		for (int i = 0; i < count; i++) {
			byte val2 = Util.readByte(p.payload, offset);
			offset++;

			buffer = Util.readBlock(p.payload, offset);
			offset += buffer.length + 2;
			GameData.names[i] = new String(buffer, "UTF-8");

			buffer = Util.readBlock(p.payload, offset);
			offset += buffer.length + 2;
			GameData.titles[i] = new String(buffer, "UTF-8");

			short val3 = Util.readShortValue(p.payload, offset);
			offset += 2;

			byte bCount = Util.readByte(p.payload, offset);
			offset++;

			ItemEntry entry = new ItemEntry();
			// Record length is variable, driven by bCount. The new offset is taken from
			// Util.nextOffset.
			entry.data = readRecord(p.payload, offset, bCount, 2);
			offset = Util.nextOffset;

			entry.kind = bCount;
			entry.id = (short) i;
			entry.text = "";
			// The stored level is the wire byte plus 2. For example, a byte of 3 is stored as
			// level 5.
			entry.level = (byte) (val2 + 2);
			entry.value = val3;
			GameData.records.put(entry.id, entry);
		}
	}

	private static void readIntGridA(Packet p) {
		// skip one leading byte
		offset++;

		byte val0 = Util.readByte(p.payload, offset);
		offset++;

		byte val1 = Util.readByte(p.payload, offset);
		offset++;

		short count = Util.readShort(p.payload, offset);
		offset += 2;

		int[][] grid = new int[count][];
		for (int i = 0; i < count; i++) {
			grid[i] = Util.readIntArray(p.payload, offset, Game.fieldTypes[39], 4, -1);
			offset = Util.nextOffset;
		}

		GameScreen.setEntries(grid, val0, val1);
	}

	private static void readMatrixA(Packet p) throws UnsupportedEncodingException {
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = Util.readBlock(p.payload, offset);
		GameScreen.pendingName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		byte val0 = Util.readByte(p.payload, offset);
		offset++;

		byte val1 = Util.readByte(p.payload, offset);
		offset++;

		short count = Util.readShort(p.payload, offset);
		offset += 2;

		int[][] grid = new int[count][];
		for (int i = 0; i < count; i++) {
			grid[i] = Util.readIntArray(p.payload, offset, Game.fieldTypes[40], 4, -1);
			offset = Util.nextOffset;
		}

		GameScreen.setEntries(grid, val0, val1);
	}

	private static void readMatrixB(Packet p) throws UnsupportedEncodingException {
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = Util.readBlock(p.payload, offset);
		GameScreen.pendingName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		byte val0 = Util.readByte(p.payload, offset);
		offset++;

		byte val1 = Util.readByte(p.payload, offset);
		offset++;

		short count = Util.readShort(p.payload, offset);
		offset += 2;

		int[][] grid = new int[count][];
		for (int i = 0; i < count; i++) {
			grid[i] = Util.readIntArray(p.payload, offset, Game.fieldTypes[41], 4, -1);
			offset = Util.nextOffset;
		}

		GameScreen.setEntries(grid, val0, val1);
	}

	private static void loadIntArray(Packet p) throws UnsupportedEncodingException {
		// Only an int array is read here. messageShown is cleared afterwards, so this packet shows
		// no dialog.
		GameScreen.labelIds = Util.readIntArray(p.payload, offset, Game.fieldTypes[42], 4, -1);
		offset = Util.nextOffset;
		GameScreen.buildHeader();
		Dialogs.messageShown = false;
	}

	private static void loadTable(Packet p) {
		try {
			byte val = Util.readByte(p.payload, offset);
			offset++;
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// Only value 1 carries the table. Each entry is a byte, a label and an enabled byte,
			// where exactly 1 means true.
			if (val == 1) {
				short count = Util.readShort(p.payload, offset);
				offset += 2;
				GameScreen.packedData = new byte[count];
				GameScreen.labels = new String[count];
				GameScreen.enabledFlags = new boolean[count];
				for (int i = 0; i < count; i++) {
					GameScreen.packedData[i] = Util.readByte(p.payload, offset);
					offset++;
					buffer = Util.readBlock(p.payload, offset);
					GameScreen.labels[i] = new String(buffer, "UTF-8");
					offset += buffer.length + 2;
					GameScreen.enabledFlags[i] = Util.readByte(p.payload, offset) == 1;
					offset++;
				}
				Texts.showAlert(Texts.getText(1425), 28);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void handleMessage(Packet p) throws UnsupportedEncodingException {
		NetState.pendingCommand = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// Scene 12 gets a notice with a duration of -1 and mode 1. All other scenes get a 5000
		// timeout and mode 0.
		if (Game.scene == 12)
			Game.showNotice(message, -1, 1);
		else
			Game.showNotice(message, 5000, 0);
	}

	private static void handleConditional(Packet p, byte ifType) {
		try {
			byte type = Util.readByte(p.payload, offset);
			offset++;
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// An ifType of 100 shows the message for any type. Otherwise it is shown only when the
			// packet's type matches.
			if (ifType == 100 || type == ifType) {
				Dialogs.showMessage(message);
				Dialogs.messageShown = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleMessageAndRefresh(Packet p)
			throws UnsupportedEncodingException {
		handleMessage(p);
		// pendingCommand is set by handleMessage just above, so this check sees this packet's
		// command byte.
		if (NetState.pendingCommand == 1)
			GameScreen.clearEntriesAll();
	}

	private void handleMessageWithFlag(Packet p) throws UnsupportedEncodingException {
		// The flag byte comes before the fields that handleMessage reads. It must be consumed
		// first so that handleMessage starts at the command byte.
		byte flag = Util.readByte(p.payload, offset);
		offset++;
		handleMessage(p);
		if (NetState.pendingCommand == 1) {
			if (flag == 0)
				Game.changeScene(12);
			else
				GameScreen.refreshLayout();
		}
	}

	private void handleMessageOnly(Packet p) throws UnsupportedEncodingException {
		handleMessage(p);
	}

	private static void handleTimedNotice(Packet p)
			throws UnsupportedEncodingException {
		// The int is converted to text with Texts.intToString before use. The offset moves by 4
		// only after the read.
		int val = Util.readInt(p.payload, offset);
		GameScreen.cachedName = Texts.intToString(val);
		offset += 4;
		buffer = Util.readBlock(p.payload, offset);
		GameScreen.lastMessage = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (Game.scene == 12)
			Game.showNotice(GameScreen.lastMessage + Texts.getText(859) + Texts.getText(385), -1,
					1);
		else
			Game.showNotice(GameScreen.lastMessage + Texts.getText(859) + Texts.getText(385),
					5000, 0);
	}

	private static void handleInfo(Packet p) throws UnsupportedEncodingException {
		int val = Util.readInt(p.payload, offset);
		GameScreen.cachedName = Texts.intToString(val);
		offset += 4;
		buffer = Util.readBlock(p.payload, offset);
		GameScreen.lastMessage = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = Util.readBlock(p.payload, offset);
		GameScreen.pendingName = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		Actions.startAction(3, GameScreen.lastMessage + Texts.getText(425), message + " "
				+ GameScreen.cachedName + " ");
	}

	private void handleNotice2(Packet p) throws UnsupportedEncodingException {
		handleMessage(p);
	}

	private static void handleNameCheck(Packet p)
			throws UnsupportedEncodingException {
		message = Texts.intToString(Util.readInt(p.payload, offset));
		offset += 4;
		// The int is compared to the active actor's label as text. On a match, this shows notice
		// 870 and switches to scene 12.
		if (message.equals(Game.activeActor.label)) {
			Game.showNotice(Texts.getText(870), 5000, 0);
			Game.changeScene(12);
		}
	}

	private void handleNameMatch(Packet p) throws UnsupportedEncodingException {
		message = Texts.intToString(Util.readInt(p.payload, offset));
		offset += 4;
		if (message.equals(Game.activeActor.label)) {
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			// This advances by one byte, not by buffer.length + 2 as the other string reads do.
			// Any field read after this string would start inside the string.
			offset++;
			Game.showNotice(message, 5000, 0);
			if (Game.scene == 34 && GameScreen.actionCodes[GameScreen.itemIndex] == 835)
				sendPacket((short) 1702);
		}
	}

	private static void handleSetName(Packet p) throws UnsupportedEncodingException {
		// The first byte of this packet is skipped without being read.
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		((PlayerActor) Game.activeActor).subLabel = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		Game.activeActor.subColor = Util.readInt(p.payload, offset);
		// The int read here is four bytes wide, but the offset moves by only one.
		offset++;
	}

	/**
	 * The first two strings both go into message, so only the second is kept.
	 */
	private static void handleSetDetails(Packet p)
			throws UnsupportedEncodingException {
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		buffer = Util.readBlock(p.payload, offset);
		GameScreen.currentLabel = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameData.dataReady = true;
	}

	private void handleRequest(Packet p) throws UnsupportedEncodingException {
		handleMessage(p);
	}

	private static void handleServerNotice(Packet p)
			throws UnsupportedEncodingException {
		NetState.pendingCommand = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		NetState.noticeText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		Game.showNotice(NetState.noticeText, 5000, 0);
	}

	private static void handleStatusPrompt(Packet p)
			throws UnsupportedEncodingException {
		NetState.pendingCommand = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		if (NetState.pendingCommand == 1)
			Game.changeScene(12);
		Game.showNotice(message, 5000, 0);
	}

	private static void handleDialog(Packet p) throws UnsupportedEncodingException {
		NetState.pendingCommand = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		if (NetState.pendingCommand == 2) {
			// Messages longer than 126 by readLength use the dialog overload with an extra
			// argument of 20.
			if (Util.readLength(message) > 126) {
				Dialogs.openDialog(1095, 1, message, true, 20);
			} else {
				Dialogs.openDialog(1095, 1, message, true);
			}
			Dialogs.messageShown = true;
		} else {
			Game.showNotice(message, 5000, 0);
		}
		GameData.flagReady = true;
	}

	private static void handleResultDialog(Packet p)
			throws UnsupportedEncodingException {
		byte type = Util.readByte(p.payload, offset);
		offset++;
		byte success = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// A success byte of 0 opens a dialog only for types 1 and 2. Any other type shows nothing,
		// but flagReady is still set.
		if (success == 0) {
			if (type == 1) {
				Dialogs.openDialog(708, 1, message, true, 20);
				Dialogs.messageShown = true;
			} else if (type == 2) {
				Dialogs.openDialog(701, 1, message, true, 20);
				Dialogs.messageShown = true;
			}
		} else {
			Game.showNotice(message, 5000, 0);
		}
		GameData.flagReady = true;
	}

	private static void handleAuthResponse(Packet p)
			throws UnsupportedEncodingException {
		byte result = Util.readByte(p.payload, offset);
		offset++;
		buffer = Util.readBlock(p.payload, offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;

		// Only result 1 carries the extra strings and two position bytes. On failure, pendingName
		// is cleared to null.
		if (result == 1) {
			buffer = Util.readBlock(p.payload, offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;

			buffer = Util.readBlock(p.payload, offset);
			GameScreen.pendingName = new String(buffer, "UTF-8");
			offset += buffer.length + 2;

			GameScreen.cursorPos = Util.readByte(p.payload, offset);
			offset++;

			GameScreen.lastClickY = Util.readByte(p.payload, offset);
			offset++;

			// From scene 38, this goes to scene 35. Otherwise it clears the selection and moves to
			// scene 34, unless already there.
			if (Game.scene == 38) {
				Game.changeScene(35);
			} else {
				GameScreen.clearSelection();
				if (Game.scene != 34) {
					Game.changeScene(34);
				}
			}
		} else {
			GameScreen.pendingName = null;

			if (Game.scene == 38) {
				Dialogs.showMessage(message);
				Dialogs.messageShown = true;
			} else {
				GameScreen.clearSelection();
				Game.changeScene(34);
			}
		}
	}
}
