import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class PacketHandler extends Buffers {
	static CombatUnit combatUnit;
	public static String message;
	public static int code;
	static String gatewayHost = "gateway.game.example";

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
			GameState3.showNotice(GameController.configValue, -1, 0);
			GuiController.screenId = 26;
			return;
		}
		String localVersion = GameState3.clientVersion;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		String newVersion = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		BaseCanvas.debugLog(new StringBuffer().append("UpdateType:").append(GameController.mode)
				.append("\nUpdateNet:").append(GameController.configValue).append("\nClientVersion:")
				.append(localVersion).append("\nNewVersion:").append(newVersion).toString());
		// Modes 2 and 3 show the same version dialog and differ only in the last text line, 24
		// versus 25. Any other non-zero mode saves local data and continues straight on to
		// sendPacket.
		if (GameController.mode == 2) {
			GameController.drawProgress = GameController.configValue;
			GuiController.showDialogText(26, 1, new StringBuffer().append(GameUiHelper.getText(21)).append(localVersion)
					.append("\n").append(GameUiHelper.getText(22)).append(newVersion).append("\n")
					.append(GameUiHelper.getText(23)).append("\n").append(GameUiHelper.getText(24)).toString(), false);
			GuiController.messagePending = true;
			return;
		}
		if (GameController.mode == 3) {
			GameController.drawProgress = GameController.configValue;
			GuiController.showDialogText(26, 1, new StringBuffer().append(GameUiHelper.getText(21)).append(localVersion)
					.append("\n").append(GameUiHelper.getText(22)).append(newVersion).append("\n")
					.append(GameUiHelper.getText(23)).append("\n").append(GameUiHelper.getText(25)).toString(), false);
			GuiController.messagePending = true;
			return;
		}
		GameController.autoRetry = true;
		GameUiHelper.saveRms(0);
		sendPacket(GameController.nextRoleIndex);
	}

	private void handleServerList(Packet packet) throws UnsupportedEncodingException {
		// The packet is ignored only when the last result was 1 and the state is not 4. In that
		// case nothing is read and the offset does not move.
		if (GameController.lastResult == 1 && GameState3.state != 4) {
			return;
		}
		// The field is cleared before parsing and only filled in again after all five text fields
		// have been read.
		GameController.screenWidthText = null;
		GameController.pendingCommand = BaseCanvas.readByte(packet.payload, offset);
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
		GameController.gridFlag = BaseCanvas.readShort(packet.payload, Buffers.offset);
		offset += 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.password = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameController.screenWidthText = message;
		GameController.roleCount = BaseCanvas.readByte(packet.payload, Buffers.offset);
		offset++;
		if (GameController.pendingCommand == 1) {
			// A role count of 2 changes the state only from state 13. Counts above 2 read neither
			// the role list nor the menu.
			if (GameController.roleCount == 2) {
				readServerRoles(packet);
				if (GameState3.state == 13) {
					GameState3.changeState(15);
					return;
				}
			} else if (GameController.roleCount == 0 || GameController.roleCount == 1) {
				readServerRoles(packet);
				GameController.openPanel(0);
				GameController.menuStep = 1;
				if (GameController.panelItems == null) {
					GameController.panelItems = new Vector<>();
				}
				BaseCanvas.clearMenu(GameController.panelItems, 0, 0);
				if (GameController.roleCount == 0) {
					BaseCanvas.addMenuItem(GameController.panelItems, GameUiHelper.getText(1253), 200,
							21, 20);
					GameController.loadEffectPack(0);
				} else if (GameController.roleCount == 1) {
					BaseCanvas.addMenuItem(GameController.panelItems, GameUiHelper.getText(1254), 200,
							21, 20);
					GameController.loadEffectPack(1);
				}
				GameController.scrollLimit = (byte) BaseCanvas.menuSize(GameController.panelItems);
				// At most 9 rows are visible at once. For example, a menu of 12 items gives
				// scrollLimit 12 and scrollRow 9.
				GameController.scrollRow = GameController.scrollLimit > 9 ? (byte) 9 : GameController.scrollLimit;
				return;
			}
		} else {
			GuiController.showMessage(GameController.configValue);
			GuiController.messagePending = true;
			GameController.retryCount = 0;
		}
	}

	/**
	 * Reads a role list at the shared offset: a 2-byte count, then, for each role, a name and its
	 * assets. This replaces roleData, roleNames and roleAssets outright. Callers must have already
	 * consumed every field before this point.
	 */
	private static void readServerRoles(Packet packet) throws UnsupportedEncodingException {
		short roleTotal = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		GameController.roleData = new Object[roleTotal][];
		GameController.roleNames = new String[roleTotal];
		// roleExpanded is only allocated once. If a later packet reports more roles than the first
		// one did, this array keeps its old, shorter length.
		if (GameController.roleExpanded == null) {
			GameController.roleExpanded = new int[roleTotal];
		}
		GameController.roleAssets = new byte[roleTotal][][];
		int pos1 = 0;
		int pos2 = 0;
		// Local user data is loaded before the loop because the match count below reads
		// rmsUserData for every asset.
		GameUiHelper.loadRms(1);
		for (int roleIdx = 0; roleIdx < roleTotal; roleIdx++) {
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			GameController.roleNames[roleIdx] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			short assetTotal = BaseCanvas.readCount(packet.payload, offset);
			offset += 2;
			// Each asset takes seven consecutive slots: three strings, a Byte, a string, an int
			// stored as a String, and the local match count. For example, 3 assets give 21 slots,
			// with asset 2 at slots 14 to 20.
			GameController.roleData[roleIdx] = new Object[assetTotal * 7];
			GameController.roleAssets[roleIdx] = new byte[assetTotal][];
			for (int slot = 0; slot < GameController.roleData[roleIdx].length; slot += 7) {
				int matches = 0;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.roleData[roleIdx][slot + 0] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.roleData[roleIdx][slot + 1] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.roleData[roleIdx][slot + 2] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				GameController.roleData[roleIdx][slot + 3] = new Byte(BaseCanvas.readByte(packet.payload, offset));
				offset++;
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameController.roleData[roleIdx][slot + 4] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				GameController.roleData[roleIdx][slot + 5] = String.valueOf(BaseCanvas.readInt(packet.payload, Buffers.offset));
				offset += 4;
				// Byte blocks have a 4-byte length prefix, unlike strings, which have a 2-byte
				// one. That is why the offset moves by length + 4 here and by length + 2 after
				// each string.
				GameController.roleAssets[roleIdx][slot / 7] = BaseCanvas.readByteBlock(packet.payload, Buffers.offset);
				offset += GameController.roleAssets[roleIdx][slot / 7].length + 4;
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
							if ((serverRole = new String(buffer, "UTF-8")).equals((String) GameController.roleData[roleIdx][slot + 0])) {
								matches++;
							}
						}
					}
				} catch (Exception e) {
					GameState3.logError("ERROR: Counting Servers Roles Number!!!!!!!!!!!!!!", e);
				}
				// Slot 6 always gets the match count, even when the scan throws, so a failed count
				// leaves 0 (or the partial count) instead of a null slot.
				GameController.roleData[roleIdx][slot + 6] = new Integer(matches);
			}
		}
	}

	private static void handleRoleResult(Packet packet) throws UnsupportedEncodingException {
		GameController.pageStep = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		offset += buffer.length + 2;
		String text1 = new String(buffer, "UTF-8");
		GameController.roleCount = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		if (GameController.pageStep == 1) {
			GameController.openPanel(0);
			if (GameController.panelItems == null) {
				GameController.panelItems = new Vector<>();
			}
			BaseCanvas.clearMenu(GameController.panelItems, 0, 0);
			if (GameController.roleCount == 1) {
				GameController.menuStep = 1;
				BaseCanvas.addMenuItem(GameController.panelItems, GameUiHelper.getText(1254), 200, 21, 20);
				GameController.loadEffectPack(1);
			} else if (GameController.roleCount == 2) {
				GameController.menuStep = 0;
				BaseCanvas.addMenuItem(GameController.panelItems, GameUiHelper.getText(1255), 200, 21, 20);
				GameController.loadEffectPack(2);
			}
			GameController.scrollLimit = (byte) BaseCanvas.menuSize(GameController.panelItems);
			GameController.scrollRow = GameController.scrollLimit > 9 ? (byte) 9 : GameController.scrollLimit;
			return;
		}
		if (GameController.pageStep == 0) {
			GuiController.showMessage(text1);
			GuiController.messagePending = true;
		}
	}

	private void handleLoginResult2(Packet packet) throws UnsupportedEncodingException {
		GameController.pendingCommand = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.configValue = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameController.screenWidthText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameController.roleCount = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		if (GameController.pendingCommand == 1) {
			// The menu path runs only for a manual login with no forced retry and a role count
			// other than 2. Otherwise the role list is still read, and the forced retry flag is
			// cleared once.
			if (!GameController.autoLogin && !GameController.forceRetry && GameController.roleCount != 2) {
				if (GameController.roleCount == 0 || GameController.roleCount == 1) {
					readServerRoles(packet);
					GameController.openPanel(0);
					GameController.menuStep = 1;
					if (GameController.panelItems == null) {
						GameController.panelItems = new Vector<>();
					}
					BaseCanvas.clearMenu(GameController.panelItems, 0, 0);
					if (GameController.roleCount == 0) {
						BaseCanvas.addMenuItem(GameController.panelItems, GameUiHelper.getText(1253), 200,
								21, 20);
						GameController.loadEffectPack(0);
					} else if (GameController.roleCount == 1) {
						BaseCanvas.addMenuItem(GameController.panelItems, GameUiHelper.getText(1254), 200,
								21, 20);
						GameController.loadEffectPack(1);
					}
					GameController.scrollLimit = (byte) BaseCanvas.menuSize(GameController.panelItems);
					GameController.scrollRow = GameController.scrollLimit > 9 ? (byte) 9 : GameController.scrollLimit;
				}
			} else {
				readServerRoles(packet);
				if (GameController.forceRetry) {
					GameController.forceRetry = false;
				}
				if (GameState3.state == 69) {
					GameState3.changeState(15);
				}
			}
		} else if (GameState3.state == 3) {
			GameController.configValue = new StringBuffer().append(GameController.configValue)
					.append(GameUiHelper.getText(178)).toString();
			GameState3.showNotice(GameController.configValue, 5000, 0);
			GuiController.screenId = 178;
		} else {
			GameState3.showNotice(GameController.configValue, 5000, 0);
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
			GameController.selectedRole = 0;
			GameController.selectedItem = -1;
			readServerRoles(packet);
		} else {
			GameState3.showNotice(GameController.configValue, 5000, 0);
		}
		GuiController.messagePending = false;
	}

	private static void handleNotice3(Packet packet) throws UnsupportedEncodingException {
		code = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showMessage(PacketHandler.message);
		GuiController.messagePending = true;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		// The confirmed password is promoted only when code is 1, and the pending value is then
		// cleared before saving. The second message string is always read, even though it is not
		// shown.
		if (code == 1) {
			GameController.password = GameController.confirmPassword;
			GameController.altPassword = GameController.password;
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
			String text1 = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			String text2 = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			switch (op) {
			case 0:
				message = text1;
				// The second item (i == 1) of type 0 is shown as text 244 when its value is "0",
				// and as text 245 otherwise.
				if (i == 1) {
					if (text1.equals(String.valueOf(0))) {
						message = GameUiHelper.getText(244);
					} else {
						message = GameUiHelper.getText(245);
					}
				}
				code = BaseCanvas.getTextWriter(4).write(-1, message);
				// menuFlags holds two entries per item: a flag at 2*i and the writer result at
				// 2*i+1. For an op outside 0 to 3 the flag is left alone, but 2*i+1 still receives
				// the previous code.
				GameScreenController.menuFlags[2 * i] = 1;
				break;
			case 1:
				message = new StringBuffer().append(text1).append("/").append(text2).toString();
				code = BaseCanvas.getTextWriter(4).write(-1, message);
				GameScreenController.menuFlags[2 * i] = 1;
				break;
			case 2:
				message = new StringBuffer().append(text1).append("-").append(text2).toString();
				code = BaseCanvas.getTextWriter(4).write(-1, message);
				GameScreenController.menuFlags[2 * i] = 1;
				break;
			case 3:
				message = new StringBuffer().append(text1).append("%").toString();
				code = BaseCanvas.getTextWriter(4).write(-1, message);
				GameScreenController.menuFlags[2 * i] = 1;
				break;
			}
			GameScreenController.menuFlags[2 * i + 1] = code;
		}
		GameScreenController.fillRowStats(GameScreenController.menuFlags);
		GuiController.menuFlags = GameScreenController.menuFlags;
		GameState3.dataReady = true;
		GameController.pendingCommand = 1;
	}

	private void handleSessionInit(Packet packet) throws UnsupportedEncodingException {
		message = GameUiHelper.intToString(BaseCanvas.readInt(packet.payload, Buffers.offset));
		offset += 4;
		// The first int is turned into a key. When it names the local session, that object is used
		// directly instead of being looked up.
		if (message.equals(GameState3.session.name)) {
			GameScreenController.activeUnit = GameState3.session;
		} else {
			GameScreenController.activeUnit = GameUiHelper.getPlayerByKey(message);
		}
		GameScreenController.rankIndex = BaseCanvas.readByte(packet.payload, offset);
		offset++;
		GameScreenController.itemList = new SparseArray(10, 8);
		short count1 = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		for (int i = 0; i < count1; i++) {
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			message = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			byte flag1 = BaseCanvas.readByte(packet.payload, offset);
			offset++;
			byte flag2 = BaseCanvas.readByte(packet.payload, offset);
			offset++;
			GameObject record = readRecord(packet, message, 1, (short) flag1, flag2);
			GameScreenController.itemList.put(record.objectId, record);
		}
		if (GameState3.state != 27) {
			GameState3.changeState(27);
		}
	}

	private static void handleServerInfo(Packet packet) {
		try {
			byte side = BaseCanvas.readByte(packet.payload, offset);
			offset++;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			((CombatUnit) GameState3.session).altLabel = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			GameState.serverTime = BaseCanvas.readInt(packet.payload, Buffers.offset);
			offset += 4;
			short count1 = BaseCanvas.readCount(packet.payload, offset);
			offset += 2;
			// When there are no entry names yet, the state is changed first, presumably so the
			// name tables exist before they are indexed below. Any exception in this handler is
			// printed and then swallowed, so the offset may be left in the middle of the packet.
			if (GameState.entryNames == null) {
				GameState3.changeState(70);
			}
			// Slot 0 gets a null item before the real entries are added.
			GameState.setSlotsort(side,  count1);
			GameState.addItem(side,  (GameState2) null);
			Object placeholder = null;
			for (int i = 0; i < count1; i++) {
				GameState2 entry = new GameState2();
				buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
				GameState.entryNames[side][i] = new String(buffer, "UTF-8");
				offset += buffer.length + 2;
				short count2 = BaseCanvas.readCount(packet.payload, offset);
				offset += 2;
				if (side == 0) {
					GameState.countA += count2;
				} else if (side == 1) {
					GameState.countB += count2;
				}
				GameState.entryInfo[side][i] = new String[count2];
				GameState.descs[side][i] = new String[count2];
				GameState.details[side][i] = new String[count2];
				for (int j = 0; j < count2; j++) {
					buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
					GameState.descs[side][i][j] = new String(buffer, "UTF-8");
					offset += buffer.length + 2;
					buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
					GameState.entryInfo[side][i][j] = new String(buffer, "UTF-8");
					offset += buffer.length + 2;
					short count3 = BaseCanvas.readCount(packet.payload, offset);
					offset += 2;
					message = "";
					for (int k = 0; k < count3; k++) {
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
					entry.messages.add(GameState.entryInfo[side][i][j]);
				}
				entry.level = 0;
				entry.name = GameState.entryNames[side][i];
				GameState.addItem(side,  entry);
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
			GuiController.messagePending = true;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			String text1 = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			String text2 = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			// The final int is read without moving the offset. The same holds in
			// handleNotification.
			GameState.addEvent(text1, text2, BaseCanvas.readInt(packet.payload, Buffers.offset));
			return;
		}
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showMessage(PacketHandler.message);
		GuiController.messagePending = true;
	}

	private static void handleNotification(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		String text1 = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		String text2 = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GameState.addEvent(text1, text2, BaseCanvas.readInt(packet.payload, Buffers.offset));
	}

	private static void handleShortMessage(Packet packet) throws UnsupportedEncodingException {
		// The leading byte is skipped without being read.
		offset++;
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showMessage(PacketHandler.message);
		GuiController.messagePending = true;
	}

	private static void handleFailure(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		message = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showColorMessage(PacketHandler.message, -1, -1442840576, 3);
		GuiController.messagePending = true;
	}

	private static void handleRankTable(Packet packet) throws UnsupportedEncodingException {
		short rowCount = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		GameScreenController.shopItems = new int[rowCount][6];
		for (int i = 0; i < rowCount; i++) {
			// readIntsWithDefault sets nextPos to the end of what it read, and the offset is taken
			// from there.
			GameScreenController.shopItems[i] = BaseCanvas.readIntsWithDefault(packet.payload, Buffers.offset,
					GameState3.tableParams[4], 4, -1);
			offset = BaseCanvas.nextPos;
		}
		if (rowCount > 0) {
			GameScreenController.shopCursor = -1;
		}
		GameState3.dataReady = true;
		GameController.pendingCommand = 1;
	}

	private static void handleServerName(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		GameScreenController.pendingText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		GuiController.showTimedMessage(GameScreenController.pendingText, 300000);
		GuiController.messagePending = true;
		GameState3.dataReady = true;
	}

	private static void handleServerTable(Packet packet) throws UnsupportedEncodingException {
		buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
		MenuScreen.footerText = new String(buffer, "UTF-8");
		offset += buffer.length + 2;
		short count1 = BaseCanvas.readCount(packet.payload, offset);
		offset += 2;
		// Old tables are dropped and the cache is cleared only when a previous table exists.
		if (MenuScreen.labels2 != null || MenuScreen.shortValues != null) {
			MenuScreen.bitmapData = null;
			MenuScreen.labels2 = null;
			MenuScreen.shortValues = null;
			BaseCanvas.clearCache();
		}
		// When the count is 0 the arrays stay null, and the loop below does not run.
		if (count1 > 0) {
			MenuScreen.bitmapData = new byte[count1];
			// Each row has three labels, so row i uses labels2[3i] to labels2[3i+2].
			MenuScreen.labels2 = new String[count1 * 3];
			MenuScreen.shortValues = new short[count1];
		}
		int pos = 0;
		for (int i = 0; i < count1; i++) {
			MenuScreen.bitmapData[i] = BaseCanvas.readByte(packet.payload, Buffers.offset);
			offset++;
			MenuScreen.shortValues[i] = BaseCanvas.readShort(packet.payload, Buffers.offset);
			offset += 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			MenuScreen.labels2[pos] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			MenuScreen.labels2[pos + 1] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			buffer = BaseCanvas.readBytes(packet.payload, Buffers.offset);
			MenuScreen.labels2[pos + 2] = new String(buffer, "UTF-8");
			offset += buffer.length + 2;
			pos += 3;
		}
		MenuScreen.confirmed = true;
	}
}
