import java.io.UnsupportedEncodingException;

/**
 * Decodes game-state packets received from the server.
 */
public final class PacketHandler extends PacketBase {
	/**
	 * Actor resolved for the record currently being decoded; shared across handlers and
	 * overwritten by each one, so it holds no value between packets.
	 */
	static Actor session;
	public static String message;
	public static int code;
	
	static String host = "game.server.example";

	/**
	 * Reads a counted list of object-table records. The first byte of each record selects the
	 * action: 0 inserts a new row, 1 updates numbers in place, 2 replaces strings and numbers.
	 * Every branch must consume exactly the bytes of its record, because the shared offset carries
	 * into the next one.
	 */
	private static void readObjectTable(Packet packet) throws UnsupportedEncodingException {
		// The count is a two-byte field, so the cursor moves by 2 whatever value is read.
		short count = (short)((int)DataUtil.readCount(packet.payload, PacketBase.offset));
		PacketBase.offset += 2;
		
		for(int index = 0; index < (int)count; ++index) {
			byte kind = (byte)((int)DataUtil.readByte(packet.payload, PacketBase.offset));
			PacketBase.offset += 1;
			// Row layout used by all branches: [0] id, [1] and [2] string-table handles, [3] and
			// [5] ints from the wire, [4] always set to 0, [6] flag, [7] grade.
			int[] info = new int[8];
			info[0] = (int)DataUtil.readShort(packet.payload, PacketBase.offset);
			PacketBase.offset += 2;
			int[] row;
			byte flag;
			byte grade;
			if(kind == 0) {
				PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
				info[1] = DataUtil.getStringTable(1).addString(-1, new String(PacketBase.buffer, "UTF-8"));
				// Length-prefixed string: the two-byte length comes before the bytes, so the
				// cursor moves by length + 2. For example, a 5-byte name moves it by 7.
				PacketBase.offset += PacketBase.buffer.length + 2;
				PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
				info[2] = DataUtil.getStringTable(1).addString(-1, new String(PacketBase.buffer, "UTF-8"));
				PacketBase.offset += PacketBase.buffer.length +2;
				info[3] = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				info[4] = 0;
				info[5] = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				flag = DataUtil.readByte(packet.payload, PacketBase.offset);
				PacketBase.offset += 1;
				info[6] = (int)flag;
				grade = DataUtil.readByte(packet.payload, PacketBase.offset);
				PacketBase.offset += 1;
				info[7] = (int)grade;
				World.insertEntry(info);
				GameState.showTutorialStep(7);
				Notice notice = Notices.createEntry(7);
				message = Notices.formatLabel(new StringBuffer()
						.append(GameData.getText(256)).append(DataUtil.getStringTable(1).getString(info[1])).toString(), null, notice.timeout, false);
				Notices.addEntry(notice, message);
				
				// Only when no effect of type 5 is found for this id. The scan stops at the first
				// pair that already holds this id, so the same id is never stored twice. Otherwise
				// the id goes into the first empty pair and the mask is saved.
				if(GameState.colorMask != null && World.lookupEffect(Game.playerUnit.side, info[0], 5) == 0) {
					// colorMask[0] holds pairs of (packed cell, id), so k walks pairs. A length of
					// 10 gives 5 pairs.
					for(int k = 0 ; k < GameState.colorMask[0].length / 2 && (GameState.unpackCell(GameState.colorMask[0][k* 2 + 0], true) != 0 || GameState.colorMask[0][k* 2 + 1] != info[0]); ++k) {
						if(GameState.unpackCell(GameState.colorMask[0][k * 2 + 0], true) <= 0 && GameState.colorMask[0][k * 2 + 1] <= 0) {
							GameState.colorMask[0][k* 2 + 0] = GameState.packCell(0, 0);
							GameState.colorMask[0][k* 2 + 1] = info[0];
							GameData.saveRms(1);
							break;
						}
					}
				}
			} else if(kind == 1) {
				// Kind 1 looks up an existing row, so the id must already be present.
				row = World.findEntryById(info[0]);
				// The row is removed from the world and its string handles freed, but the numeric
				// fields below are still written into the detached array. The two strings on the
				// wire are read only to advance past them.
				World.removeEntriesById(row[0]);
				DataUtil.getStringTable(1).freeString(row[1]);
				DataUtil.getStringTable(1).freeString(row[2]);
				PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
				PacketBase.offset += 2 + PacketBase.buffer.length;
				PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
				PacketBase.offset += 2 + PacketBase.buffer.length;
				row[3] = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				row[4] = 0;
				row[5] = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				flag = DataUtil.readByte(packet.payload, PacketBase.offset);
				PacketBase.offset += 1;
				row[6] = (int)flag;
				grade = DataUtil.readByte(packet.payload, PacketBase.offset);
				PacketBase.offset += 1;
				row[7] = (int)grade;
			} else if(kind == 2) {
				row = World.findEntryById(info[0]);
				// The old grade is kept so a notice appears only when the grade goes up, not when
				// it stays the same or drops.
				int oldMax = row[7];
				// The old handles are freed before the new strings are added, so the string table
				// does not keep stale entries.
				DataUtil.getStringTable(1).freeString(row[1]);
				DataUtil.getStringTable(1).freeString(row[2]);
				PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
				row[1] = DataUtil.getStringTable(1).addString(-1, new String(PacketBase.buffer, "UTF-8"));
				PacketBase.offset += PacketBase.buffer.length + 2;
				PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
				row[2] = DataUtil.getStringTable(1).addString(-1, new String(PacketBase.buffer, "UTF-8"));
				PacketBase.offset += PacketBase.buffer.length +2;
				row[3] = DataUtil.readInt(packet.payload, PacketBase.offset);
				PacketBase.offset += 4;
				row[4] = 0;
				row[5] = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				byte value = DataUtil.readByte(packet.payload, PacketBase.offset);
				PacketBase.offset += 1;
				row[6] = (int)value;
				value = DataUtil.readByte(packet.payload, PacketBase.offset);
				PacketBase.offset += 1;
				row[7] = (int)value;
				if(oldMax < row[7]) {
					Notice notice = Notices.createEntry(7);
					message = Notices.formatLabel(new StringBuffer().append(DataUtil.getStringTable(1).getString(row[1])).append(GameData.getText(258)).append(row[7]).append(GameData.getText(501)).toString(), null, notice.timeout, false);
					Notices.addEntry(notice, message);
				}
			}
		}
		
		// Runs once after the whole list, even when the count is 0.
		GameState.refreshSlots();
	}
	
	/**
	 * Reads an actor key, then a counted list of (key short, valueA int, valueB int). Each entry
	 * takes 10 bytes, whether or not the actor is known.
	 */
	private static void applyStatUpdates(Packet packet) throws UnsupportedEncodingException {
		message = GameData.intToString(DataUtil.readInt(packet.payload ,PacketBase.offset));
		PacketBase.offset += 4;
		if(message.equals(Game.playerUnit.label)) {
			session = Game.playerUnit;
		} else {
			session = GameData.getPlayerByKey(message);
		}
		
		short count = DataUtil.readCount(packet.payload, PacketBase.offset);
		PacketBase.offset += 2;
		
		for(int index = 0; index < (int)count; ++index) {
			short key = DataUtil.readShort(packet.payload, PacketBase.offset);
			PacketBase.offset += 2;
			int valueA = DataUtil.readInt(packet.payload ,PacketBase.offset);
			PacketBase.offset += 4;
			int valueB = DataUtil.readInt(packet.payload ,PacketBase.offset);
			PacketBase.offset += 4;
			// The notice field is set before the null check, so it is updated even for actors not
			// loaded locally.
			Notices.setEntryField(message, key, valueA);
			if(session != null) {
				switch(key) {
					case 0:
						session.handleEvent(session, 31, valueA);
						session.handleEvent(session, 47, valueB);
						if(session == Game.playerUnit) {
						}
						break;
					case 1:
						session.handleEvent(session, 32, valueA);
						session.handleEvent(session, 48, valueB);
						break;
					case 2:
						session.handleEvent(session, 33, valueA);
						break;
					case 3:
						session.handleEvent(session, 34, valueA);
						break;
					case 4:
						session.handleEvent(session, 35, valueA);
						break;
					case 5:
						session.handleEvent(session, 38, valueA);
						message = GameData.getText(349);
						// Positive changes get an explicit "+". Negative values already carry
						// their own sign, and zero prints without a sign.
						if(valueB > 0) {
							Game.addChatMessage(new StringBuffer().append("+").append(valueB).append(message).toString());
						} else {
							Game.addChatMessage(new StringBuffer().append(valueB).append(message).toString());
						}
						break;
					case 7:
						session.handleEvent(session, 37, valueA);
						message = GameData.getText(348);
						if(valueB > 0) {
							Game.addChatMessage(new StringBuffer().append("+").append(valueB).append(message).toString());
						} else {
							Game.addChatMessage(new StringBuffer().append(valueB).append(message).toString());
						}
						break;
					case 8:
						session.handleEvent(session, 39, valueA);
						String text = "";
						// valueB packs two units as major*100 + minor. For example, 250 shows as 2
						// of text 350 and 50 of text 351. If both parts are 0 nothing is printed;
						// for negative values both parts are ≤ 0, so nothing is printed.
						if(valueB / 100 > 0) {
							text = new StringBuffer().append(text).append(valueB / 100).append(GameData.getText(350)).toString();
						}
						if(valueB % 100 > 0) {
							text = new StringBuffer().append(text).append(valueB % 100).append(GameData.getText(351)).toString();
						}
						if(!text.equals("")) {
							if(valueB > 0) {
								Game.addChatMessage(new StringBuffer().append("+").append(text).toString());
							} else {
								Game.addChatMessage(text);
							}
						}
						break;
					case 9:
						session.handleEvent(session, 40, valueA);
						// Level-up side effects and tutorial steps fire only for the local player.
						if(session == Game.playerUnit) {
							Game.showNotice(new StringBuffer().append(GameData.getText(255)).append(valueA).append(GameData.getText(501)).append("!").toString(), -1, 1);
							GameState.showTutorialStep(3);
							GameState.showTutorialStep(8);
							GameState.showTutorialStep(9);
							GameState.showTutorialStep(13);
							GameState.showTutorialStep(14);
							GameState.showTutorialStep(17);
							GameState.showTutorialStep(18);
							GameState.showTutorialStep(19);
							GameState.showTutorialStep(20);
							GameState.showTutorialStep(21);
							GameState.showTutorialStep(22);
							if(Game.playerUnit.mode == 2 && !GameState.isFlagSet(3)) {
								GameState.activateGroup(3, 0);
							}
							if(Game.playerUnit.mode == 10 && !GameState.isFlagSet(9)) {
								GameState.activateGroup(9, 0);
							}
							if(Game.playerUnit.mode == 13 && !GameState.isFlagSet(17)) {
								GameState.activateGroup(17, 0);
							}
						}
						break;
					case 14:
						session.handleEvent(session, 41, valueA);
						break;
					case 15:
						session.handleEvent(session, 42, valueA);
						break;
					case 401:
						session.handleEvent(session, 46, valueB);
						break;
					case 402:
						session.handleEvent(session, 46, valueB);
						break;
					case 403:
						session.handleEvent(session, 46, valueB);
						break;
					case 404:
						session.handleEvent(session, 46, valueB);
						break;
					case 406:
						session.handleEvent(session, 46, valueB);
						break;
					case 800:
						session.handleEvent(session, 31, valueA);
						session.handleEvent(session, 43, valueB);
						break;
					case 801:
						session.handleEvent(session, 31, valueA);
						session.handleEvent(session, 43, valueB);
						break;
					case 802:
						session.handleEvent(session, 31, valueA);
						session.handleEvent(session, 43, valueB);
						break;
					case 803:
						session.handleEvent(session, 36, valueA);
						break;
					case 804:
						session.handleEvent(session, 52, valueA);
						message = GameData.getText(652);
						if(valueB > 0) {
							Game.addChatMessage(new StringBuffer().append("+").append(valueB).append(message).toString());
						} else {
							Game.addChatMessage(new StringBuffer().append(valueB).append(message).toString());
						}
						break;
					case 805:
						session.handleEvent(session, 44, valueB);
						break;
					case 806:
						session.handleEvent(session, 45, valueB);
						break;
					case 810:
						// Only positive gains for the local player count; the running total grows
						// only while GameState is active.
						if(valueB > 0 && session == Game.playerUnit) {
							session.handleEvent(session, 49, valueB);
							if(GameState.active) {
								GameState.collectedTotal += valueB;
							}
							if(Game.playerUnit.mode == 30 && Game.playerUnit.stamina >= Game.playerUnit.maxStamina && !GameState.isFlagSet(14)) {
								if(GameState.active) {
									ItemPanel.sendTrigger((byte) 0);
								}
								GameState.activateGroup(14, 0);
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
		message = GameData.intToString(DataUtil.readInt(packet.payload ,PacketBase.offset));
		PacketBase.offset += 4;
		session = GameData.getPlayerByKey(message);
		if(session != null) {
			session.slot = DataUtil.readByte(packet.payload, PacketBase.offset);
		}
		++PacketBase.offset;
	}
	
	/**
	 * Per actor, the stat block is always 22 bytes: five ints, one mode byte and one unused byte.
	 * This size must match the skip path below.
	 */
	private static void readCharacterStats(Packet packet) throws UnsupportedEncodingException {
		short count = DataUtil.readShort( packet.payload ,PacketBase.offset);
		PacketBase.offset += 2;
		
		for(int index = 0; index < (int)count; ++index) {
			message = GameData.intToString(DataUtil.readInt(packet.payload ,PacketBase.offset));
			PacketBase.offset += 4;
			if(message.equals(Game.playerUnit.label)) {
				session = Game.playerUnit;
			} else {
				session = GameData.getPlayerByKey(message);
			}
			
			if(session == null) {
				// Unknown actor: skip its stat block
				PacketBase.offset += 4;
				PacketBase.offset += 4;
				PacketBase.offset += 4;
				PacketBase.offset += 4;
				PacketBase.offset += 4;
				++PacketBase.offset;
				++PacketBase.offset;
			} else {
				session.spawnDelay = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				session.armor = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				session.power = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				session.range = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				session.stamina = DataUtil.readInt(packet.payload ,PacketBase.offset);
				PacketBase.offset += 4;
				session.mode = DataUtil.readByte(packet.payload, PacketBase.offset);
				++PacketBase.offset;
				++PacketBase.offset;
			}

			if(session != null) {
				session.moveState.reset();
			}
			
			// Effect offsets are parsed even for unknown actors, only to advance the cursor;
			// readIntList reports where it stopped through lastOffset.
			short count2 = DataUtil.readShort( packet.payload ,PacketBase.offset);
			PacketBase.offset += 2;

			for(int k = 0; k < (int)count2; ++k) {
				int[] offsets = DataUtil.readIntList(packet.payload, PacketBase.offset, Game.fieldLayouts[2], 2, -1);
				PacketBase.offset = DataUtil.lastOffset;
				if(session != null) {
					session.moveState.setOffsets(offsets);
					World.applyEffect(session, offsets);
				}
			}
		}
		
	}
	
	/**
	 * Reads a reply with a command byte and a message string. Only command 1 carries move data;
	 * any other value just shows the message as a dialog.
	 */
	private void readItemMove(Packet packet) throws UnsupportedEncodingException {
		ServerReply.pendingCommand = DataUtil.readByte(packet.payload, PacketBase.offset);
		++PacketBase.offset;
		PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
		ServerReply.configValue = new String(PacketBase.buffer, "UTF-8");
		PacketBase.offset += PacketBase.buffer.length + 2;
		if(ServerReply.pendingCommand == 1) {
			message = GameData.intToString(DataUtil.readInt(packet.payload, PacketBase.offset));
			PacketBase.offset += 4;
			if(message.equals(Game.playerUnit.label)) {
				session = Game.playerUnit;
			} else {
				session = GameData.getPlayerByKey(message);
			}

			// An unknown actor ends decoding early, leaving the rest of the record unread.
			if(session == null) {
				return;
			}

			PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
			String name = new String(PacketBase.buffer, "UTF-8");
			PacketBase.offset += PacketBase.buffer.length + 2;
			PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
			PacketBase.offset += PacketBase.buffer.length + 2;
			byte srcIndex = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;
			byte dstIndex = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;
			short spawn = DataUtil.readShort( packet.payload ,PacketBase.offset);
			PacketBase.offset += 2;
			byte flag = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;

			// For other players only the visible spawn ids change: slots 0 and 1 map directly and
			// slot 6 maps to index 2. Other slots are ignored.
			if(!message.equals(Game.playerUnit.label)) {
				if(srcIndex >= 0 && srcIndex < 2) {
					session.spawnIds[srcIndex] = spawn;
				} else if(srcIndex == 6) {
					session.spawnIds[2] = spawn;
				}
				session.registerSpawns();
				return;
			} else {
				// Indices are checked against both tables before any write; an out-of-range move
				// is dropped.
				if(srcIndex < 0 || srcIndex >= World.itemTable.items.length || dstIndex < 0 || dstIndex >= ItemPanel.inventory.items.length) {
					return;
				}
				// A non-empty name means a swap between the world table and the inventory. An
				// empty name moves the world item into the inventory and leaves its source slot
				// empty.
				if(!name.equals("")) {
					Item moved = World.itemTable.items[srcIndex];
					World.itemTable.items[srcIndex] = ItemPanel.inventory.items[dstIndex];
					World.itemTable.items[srcIndex].slotIndex = (short)srcIndex;
					World.itemTable.items[srcIndex].fields[3] = flag;
					ItemPanel.inventory.items[dstIndex] = moved;
					if(moved != null) {
						ItemPanel.inventory.items[dstIndex].slotIndex = (short)dstIndex;
					}
					ItemPanel.dirtyInventory = false;
					Game.inventoryDirty = true;
				} else {
					ItemPanel.inventory.items[dstIndex] = World.itemTable.items[srcIndex];
					ItemPanel.inventory.items[dstIndex].slotIndex = (short)dstIndex;
					World.itemTable.items[srcIndex] = null;
				}

				if(srcIndex < 2) {
					Game.playerUnit.spawnIds[srcIndex] = spawn;
				} else if(srcIndex == 6) {
					Game.playerUnit.spawnIds[2] = spawn;
				}
				Game.playerUnit.registerSpawns();
				World.itemList = World.itemTable;
				ItemPanel.refreshTable(ItemPanel.inventory);
			}

			// In scenes 26 and 27 the client asks for a refresh by sending packet 1101. A send
			// failure is logged and not rethrown.
			if(Game.scene == 26 || Game.scene == 27) {
				try {
					PacketBase.packetOutput = World.encodeUtf8Length(((Actor)Game.playerUnit).label2);
					sendPacket((short) 1101);
				} catch(Exception ex) {
					Game.logException("", ex);
				}
				return;
			}
		} else {
			Dialog.showMessage(ServerReply.configValue);
			Dialog.hasPendingDialog = true;
		}
		
	}
	
	/**
	 * Replaces the whole inventory. It is reset first, so slots absent from the packet end up
	 * empty.
	 */
	private void readEquipment(Packet packet) throws UnsupportedEncodingException {
		ItemPanel.inventory.reset();
		short count = DataUtil.readCount(packet.payload, PacketBase.offset);
		PacketBase.offset += 2;
		
		for(int index = 0; index < (int)count; ++index) {
			PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
			message = new String(PacketBase.buffer, "UTF-8");
			PacketBase.offset += PacketBase.buffer.length + 2;
			byte kind = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;
			short slot = (short)((int)DataUtil.readByte(packet.payload, PacketBase.offset));
			++PacketBase.offset;
			byte extra = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;
			ItemPanel.inventory.put((int)slot, readRecord(packet, message, (int)kind, slot, extra));
		}
		
		ItemPanel.refreshTable(ItemPanel.inventory);
		ItemPanel.dirtyInventory = false;
		Game.inventoryDirty = true;
	}
	
	/**
	 * Each update is a (kind, arg, op) header followed by a counted record list. Kind 0 creates or
	 * resets the table picked by op with size arg, and kind 2 grows it by arg. The records and the
	 * final refresh are chosen by op alone, whatever the kind.
	 */
	private void readPlayerUpdates(Packet packet) throws UnsupportedEncodingException {
		short count = DataUtil.readCount( packet.payload ,PacketBase.offset);
		PacketBase.offset += 2;
		int index = 0;
		
		while(index < (int)count) {
			byte kind = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;
			byte arg = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;
			byte op = DataUtil.readByte(packet.payload, PacketBase.offset);
			++PacketBase.offset;
			if(kind == 0) {
				switch((int)op) {
					case 1:
						if(ItemPanel.inventory == null) {
							ItemPanel.inventory = new ItemTable((int)arg, 8, 0);
							// Capacity is one more than the size in arg.
							ItemPanel.inventory.maxCapacity = (int)arg + 1;
						} else {
							ItemPanel.inventory.reset();
						}
						break;
					case 2:
						ItemPanel.secondaryTable = new ItemTable((int)arg, 8, 0);
						ItemPanel.secondaryTable.maxCapacity = ItemPanel.secondaryTable.capacity + 1;
						break;
					case 3:
						World.itemTable = new ItemTable((int)arg, -1);
						if(Game.scene == 27 && World.activeUnit == Game.playerUnit) {
							World.itemList = World.itemTable;
						}
						break;
					case 5:
						ItemPanel.secondaryTable = new ItemTable((int)arg, 8, 0);
						ItemPanel.secondaryTable.maxCapacity = ItemPanel.secondaryTable.capacity + 1;
						break;
					case 6:
						ItemPanel.clearTable();
						break;
					case 7:
						if (ItemPanel.skillTable == null) {
							ItemPanel.skillTable = new ItemTable((int) arg, 8, 0);
							ItemPanel.skillTable.maxCapacity = (int) arg + 1;
						} else {
							ItemPanel.skillTable.reset();
						}
						break;
				}
			} else if(kind == 2) {
				switch((int)op) {
					case 1:
						ItemPanel.inventory.grow((int)arg);
						ItemPanel.refreshTable(ItemPanel.inventory);
						break;
					case 2:
						// The secondary table for op 2 is handled only in scene 61; elsewhere its
						// records are still read, so the offset stays right, but are discarded.
						if(Game.scene == 61 && ItemPanel.secondaryTable != null) {
							ItemPanel.secondaryTable.grow((int)arg);
							ItemPanel.refreshTable(ItemPanel.secondaryTable);
						}
						break;
					case 5:
						if(ItemPanel.secondaryTable != null) {
							ItemPanel.secondaryTable.grow((int)arg);
							Game.inventoryDirty = true;
							ItemPanel.refreshTable(ItemPanel.secondaryTable);
						}
						break;
					case 7:
						ItemPanel.skillTable.grow((int)arg);
						break;
				}
			}
			
			short count2 = DataUtil.readCount(packet.payload, PacketBase.offset);
			PacketBase.offset += 2;

			for(int k = 0; k < (int)count2; ++k) {
				PacketBase.buffer = DataUtil.readBytes(packet.payload, PacketBase.offset);
				message = new String(PacketBase.buffer, "UTF-8");
				PacketBase.offset += PacketBase.buffer.length + 2;
				byte recType = DataUtil.readByte(packet.payload, PacketBase.offset);
				++PacketBase.offset;
				byte recIndex = DataUtil.readByte(packet.payload, PacketBase.offset);
				++PacketBase.offset;
				byte recFlag = DataUtil.readByte(packet.payload, PacketBase.offset);
				++PacketBase.offset;
				switch((int)op) {
					case 1:
						Item rec = readRecord(packet, message, (int)recType, (short)((int)recIndex), recFlag);
						ItemPanel.inventory.put((int)recIndex, rec);
						// Pickup notices and tutorial triggers fire only for kind 1 headers, which
						// have no table action of their own.
						if(kind == 1) {
							Game.addMessage(ItemPanel.inventory.items[recIndex].fields[2], ItemPanel.typeNames[ItemPanel.inventory.items[recIndex].fields[10]], new StringBuffer().append(GameData.getText(554)).append(DataUtil.getStringTable(2).getString(ItemPanel.inventory.items[recIndex].fields[1])).append("*").append(ItemPanel.inventory.items[recIndex].name).toString());
							if(!GameState.isFlagSet(6) && rec.fields[0] == GameState.pickBySlot(17000, 17002, 17001)) {
								GameState.activateGroup(6, 0);
							}
							if(!GameState.isFlagSet(15) && rec.kind == 14) {
								GameState.activateGroup(15, 0);
							}
							if(recFlag == 1) {
								GameState.showTutorialStep(4);
							}
						}
						break;
					case 2:
						if(Game.scene == 61 && ItemPanel.secondaryTable != null) {
							ItemPanel.secondaryTable.put(recIndex, readRecord(packet, message, (int)recType, (short)((int)recIndex), recFlag));
						}
						break;
					case 3:
						World.itemTable.put(recIndex, readRecord(packet, message, (int)recType, (short)((int)recIndex), recFlag));
						if(Game.scene == 27 && World.activeUnit == Game.playerUnit) {
							World.itemList = World.itemTable;
						}
						break;
					case 5:
						if(ItemPanel.secondaryTable != null) {
							ItemPanel.secondaryTable.put(recIndex, readRecordWithPos(packet, message, (int)recType, (short)((int)recIndex), recFlag));
						}
						break;
					case 6:
						rec = readRecord(packet, message, (int)recType, (short)((int)recIndex), recFlag);
						ItemPanel.passiveTable.put((int)recIndex, rec);
						break;
					case 7:
						rec = readRecord(packet, message, (int)recType, (short)((int)recIndex), recFlag);
						ItemPanel.skillTable.put((int)recIndex, rec);
						break;
				}
			}
			
			switch((int)op) {
				case 1:
					ItemPanel.refreshTable(ItemPanel.inventory);
					break;
				case 2:
					if(Game.scene == 61 && ItemPanel.secondaryTable != null) {
						ItemPanel.refreshTable(ItemPanel.secondaryTable);
					}
					break;
				case 5:
					if(ItemPanel.secondaryTable != null) {
						ItemPanel.refreshTable(ItemPanel.secondaryTable);
					}
					break;
				case 6:
					ItemPanel.refreshTable(ItemPanel.passiveTable);
					break;
				case 7:
					ItemPanel.refreshTable(ItemPanel.skillTable);
					break;
			}

			++index;
		}
		
	}
	
}
