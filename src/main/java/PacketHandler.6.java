import java.io.UnsupportedEncodingException;

// Decodes the payloads of packets received from the server.
public final class PacketHandler extends Buffers {
    static Unit unit;
    public static String message;
    public static int code;

    /**
     * Reads groups of label records: each group header (three pooled strings, a short, bytes) is
     * followed by its records, and every record creates one entity from the group's fields plus
     * its own.
     */
    private static void decodeLabelRecords(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        // Shared field buffer, refilled for every record before the entity is created from it.
        final int[] fields = new int[10];
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            // Every string on the wire carries a 2-byte length prefix, so the cursor moves by the
            // byte length plus 2; for a 5-byte string that is 7.
            Buffers.offset += Buffers.chunk.length + 2;
            // Strings are stored as their index in pool 2 rather than as text, so the entity
            // fields stay all-int.
            fields[0] = ByteReader.pool(2).indexOf(-1, message);
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            fields[1] = ByteReader.pool(2).indexOf(-1, message);
            fields[2] = ByteReader.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[3] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            fields[4] = ByteReader.pool(2).indexOf(-1, message);
            fields[5] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            fields[6] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            final short recordCount = ByteReader.readCount(payload, Buffers.offset);
            Buffers.offset += 2;
            // Fields 0 to 6 hold the group values and are left unchanged across the inner loop;
            // only fields 7 to 9 are overwritten per record.
            for (int j = 0; j < recordCount; ++j) {
                Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
                message = new String(Buffers.chunk, "UTF-8");
                Buffers.offset += Buffers.chunk.length + 2;
                fields[7] = ByteReader.pool(2).indexOf(-1, message);
                fields[8] = ByteReader.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                fields[9] = ByteReader.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                Entity entity;
                // An entity already registered under the record's name is advanced by -2 along
                // with its parent before the replacement is created, so the old one and its
                // attached effect are not left behind.
                if ((entity = Registry.findEntity(ByteReader.pool(2).valueAt(fields[7]))) != null) {
                    if (entity.parent != null) {
                        entity.parent.advance(-2);
                    }
                    entity.advance(-2);
                }
                (entity = Game.createEntity(6, fields)).register();
                Entity sib = null;
                // An effect is attached only when byte field 5 or 3 of the group is non-zero and
                // the new entity has no parent yet; a null effect leaves the entity without one.
                if ((fields[5] != 0 || fields[3] != 0) && (sib = Game.createEffect(5, Game.pick(Game.effectPool, 100), null, entity.posX, entity.posY + 1)) != null && entity.parent == null) {
                    sib.sprite.play(77, -1);
                    entity.parent = sib;
                }
            }
        }
    }

    /**
     * The first byte selects the layout: mode 0 carries one full entity record, any other mode
     * carries a list of partial updates to entities looked up by name.
     */
    private static void applyModeRecords(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        final int mode = ByteReader.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        final int[] fields = new int[10];
        if (mode == 0) {
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            // The wire order differs from the label-record layout: the name comes first and the
            // two coordinate shorts sit between field 2 and field 3.
            fields[7] = ByteReader.pool(2).indexOf(-1, message);
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            fields[0] = ByteReader.pool(2).indexOf(-1, message);
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            fields[1] = ByteReader.pool(2).indexOf(-1, message);
            fields[2] = ByteReader.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[8] = ByteReader.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[9] = ByteReader.readShort(payload, Buffers.offset);
            Buffers.offset += 2;
            fields[3] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            fields[4] = ByteReader.pool(2).indexOf(-1, message);
            fields[5] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            fields[6] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            final Entity entity = Game.createEntity(6, fields);
            entity.register();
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
            final Entity sib = Game.createEffect(5, Game.pick(Game.effectPool, 100), null, entity.posX, entity.posY + 1);
            if (sib == null) {
                return;
            }
            if (entity.parent == null) {
                sib.sprite.play(77, -1);
                entity.parent = sib;
            }
        } else {
            final short groupCount = ByteReader.readCount(payload, Buffers.offset);
            Buffers.offset += 2;
            for (int i = 0; i < groupCount; ++i) {
                Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
                message = new String(Buffers.chunk, "UTF-8");
                Buffers.offset += Buffers.chunk.length + 2;
                Entity entity;
                if ((entity = Registry.findEntity(message)) != null) {
                    // Each value is read only when the entity exists, but the cursor still
                    // advances past it, so records for unknown names are skipped without breaking
                    // alignment.
                    entity.params[3] = ByteReader.readByte(payload, Buffers.offset);
                }
                ++Buffers.offset;
                Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
                message = new String(Buffers.chunk, "UTF-8");
                Buffers.offset += Buffers.chunk.length + 2;
                if (entity != null) {
                    entity.params[4] = ByteReader.pool(2).indexOf(-1, message);
                }
                if (entity != null) {
                    entity.params[5] = ByteReader.readByte(payload, Buffers.offset);
                }
                ++Buffers.offset;
                if (entity != null) {
                    entity.params[6] = ByteReader.readByte(payload, Buffers.offset);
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
                        Markup.highlightActive = false;
                    } else if (mode == 2) {
                        final Entity sib = Game.createEffect(5, Game.pick(Game.effectPool, 100), null, entity.posX, entity.posY + 1);
                        if (sib == null) {
                            // A failed effect ends the whole packet here, so any later records in
                            // the list are not read.
                            return;
                        }
                        if (entity.parent == null) {
                            sib.sprite.play(77, -1);
                            entity.parent = sib;
                        }
                    } else if (mode == 3) {
                        if (entity.parent != null) {
                            entity.parent.advance(-2);
                            entity.parent = null;
                        }
                        if (Game.selection.target == entity) {
                            Game.selection.select((Entity) null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the GUI entry table with a blank title; each entry is a type byte, a value short
     * and three strings stored at i*3, i*3+1 and i*3+2.
     */
    private static void readStringTable(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        Gui.title = " ";
        Gui.entryTexts = null;
        Gui.entryValues = null;
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        // With a zero count the texts and values stay null while entryTypes keeps its previous
        // array.
        if (groupCount != 0) {
            Gui.entryTypes = new byte[groupCount];
            Gui.entryTexts = new String[groupCount * 3];
            Gui.entryValues = new short[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                Gui.entryTypes[i] = ByteReader.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                Gui.entryValues[i] = ByteReader.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
                Gui.entryTexts[i * 3] = new String(Buffers.chunk, "UTF-8");
                Buffers.offset += Buffers.chunk.length + 2;
                Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
                Gui.entryTexts[i * 3 + 1] = new String(Buffers.chunk, "UTF-8");
                Buffers.offset += Buffers.chunk.length + 2;
                Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
                Gui.entryTexts[i * 3 + 2] = new String(Buffers.chunk, "UTF-8");
                Buffers.offset += Buffers.chunk.length + 2;
            }
        }
        Gui.needsRefresh = true;
    }

    /**
     * Same entry layout as readStringTable, but the packet starts with its own title string.
     */
    private static void readNamedStringTable(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        Gui.title = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        Gui.entryTexts = null;
        Gui.entryValues = null;
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        if (groupCount != 0) {
            Gui.entryTexts = new String[groupCount * 3];
            Gui.entryValues = new short[groupCount];
            Gui.entryTypes = new byte[groupCount];
            for (int i = 0; i < groupCount; ++i) {
                Gui.entryTypes[i] = ByteReader.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                Gui.entryValues[i] = ByteReader.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                for (int j = 0; j < 3; ++j) {
                    Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
                    Gui.entryTexts[i * 3 + j] = new String(Buffers.chunk, "UTF-8");
                    Buffers.offset += Buffers.chunk.length + 2;
                }
            }
        }
        Gui.needsRefresh = true;
    }

    private static void readIntTable(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        Gui.title = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        if (groupCount != 0) {
            // Each row is replaced by whatever readFields returns, so the preset width of 3 is not
            // enforced.
            Gui.rows = new int[groupCount][3];
            for (int i = 0; i < groupCount; ++i) {
                Gui.rows[i] = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[51], 4, -1);
                // readFields reports where it stopped through endOffset, which becomes the cursor
                // for the next field.
                Buffers.offset = ByteReader.endOffset;
            }
        }
        Gui.needsRefresh = true;
    }

    /**
     * The packet holds a header and three counted row lists; each list is flattened into one array
     * with a stride of its layout's length, e.g. 3 rows of a 4-field layout fill 12 slots.
     */
    private static void readIntTables(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        final int[] header = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[52], 2, -1);
        Buffers.offset = ByteReader.endOffset;
        Gui.pageNumber = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] pageRows = new int[Game.fieldLayouts[53].length * Gui.pageNumber];
        for (int i = 0; i < Gui.pageNumber; ++i) {
            final int[] row = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[53], 2, -1);
            Buffers.offset = ByteReader.endOffset;
            System.arraycopy(row, 0, pageRows, Game.fieldLayouts[53].length * i, row.length);
        }
        Gui.pageCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] columnRows = new int[Game.fieldLayouts[30].length * Gui.pageCount];
        // columnGap counts the column rows whose first field is 0.
        Gui.columnGap = 0;
        for (int j = 0; j < Gui.pageCount; ++j) {
            final int[] row = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[30], 2, -1);
            Buffers.offset = ByteReader.endOffset;
            System.arraycopy(row, 0, columnRows, Game.fieldLayouts[30].length * j, row.length);
            if (row[0] == 0) {
                ++Gui.columnGap;
            }
        }
        Gui.hoverIndex = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] hoverRows = new int[Game.fieldLayouts[31].length * Gui.hoverIndex];
        for (int k = 0; k < Gui.hoverIndex; ++k) {
            final int[] row = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[31], 2, -1);
            Buffers.offset = ByteReader.endOffset;
            System.arraycopy(row, 0, hoverRows, Game.fieldLayouts[31].length * k, row.length);
        }
        // The four arrays are published together only after every list is read.
        Gui.cachedTarget = new int[][]{header, pageRows, columnRows, hoverRows};
    }

    private static int readByte(final Packet lo) throws UnsupportedEncodingException {
        return ByteReader.readByte(lo.payload, Buffers.offset);
    }

    private static void readHostAndConnect(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        Session.resultCode = ByteReader.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        Session.notice = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        Game.showMessage(Session.notice, 5000, 0);
    }

    private static void showNotification(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        final int number = ByteReader.readInt(payload, Buffers.offset);
        Buffers.offset += 4;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        final String detail = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        final String sender = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        // Waits 60000 in the popup call; the title joins two registry texts with the sender, the
        // body is the number then the detail.
        Dialogs.showPopup(7, new StringBuffer().append(Registry.text(478)).append(Registry.text(100)).append(":").append(sender).toString(), new StringBuffer().append(number).append(" ").append(detail).append(" ").toString(), 60000);
    }

    private static void readMessageList(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        final int mode = ByteReader.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        message = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        // Mode 0 packets end after the string, which is shown as a message; other modes append one
        // field row per count to the dialog item list.
        if (mode == 0) {
            Game.showMessage(message, 5000, 0);
            return;
        }
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            Dialogs.itemList.add(ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[33], 4, -1));
            Buffers.offset = ByteReader.endOffset;
        }
    }

    /**
     * Clears the group state first, then builds one Group per entry; messageTotal is the sum of
     * every group's message count.
     */
    private static void readGroupList(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        Gui.messageTotal = 0;
        Gui.listDirty = true;
        Group.reset(true);
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            final Group group = new Group();
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            group.name = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            final short messageCount = ByteReader.readCount(payload, Buffers.offset);
            Buffers.offset += 2;
            Gui.messageTotal += messageCount;
            for (int j = 0; j < messageCount; ++j) {
                final int[] row = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[27], 2, -1);
                Buffers.offset = ByteReader.endOffset;
                group.messages.add(row);
            }
            Group.pending.addElement(group);
        }
    }

    /**
     * Same layout as readIntTables, but with a different header and page layout, and a column row
     * counts as a gap when its first field is zero or negative.
     */
    private static void readIntTablesMasked(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        final int[] header = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[28], 2, -1);
        Buffers.offset = ByteReader.endOffset;
        Gui.pageNumber = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] pageRows = new int[Game.fieldLayouts[29].length * Gui.pageNumber];
        for (int i = 0; i < Gui.pageNumber; ++i) {
            final int[] row = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[29], 2, -1);
            // masked is the same array as row, not a copy; both masks apply to the one row.
            final int[] masked = row;
            // Columns 3 and 4 are unsigned 16-bit values.
            row[3] &= 0xFFFF;
            masked[4] &= 0xFFFF;
            Buffers.offset = ByteReader.endOffset;
            System.arraycopy(masked, 0, pageRows, Game.fieldLayouts[29].length * i, masked.length);
        }
        Gui.pageCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] columnRows = new int[Game.fieldLayouts[30].length * Gui.pageCount];
        Gui.columnGap = 0;
        for (int j = 0; j < Gui.pageCount; ++j) {
            final int[] row = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[30], 2, -1);
            Buffers.offset = ByteReader.endOffset;
            System.arraycopy(row, 0, columnRows, Game.fieldLayouts[30].length * j, row.length);
            if (row[0] <= 0) {
                ++Gui.columnGap;
            }
        }
        Gui.hoverIndex = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        final int[] hoverRows = new int[Game.fieldLayouts[31].length * Gui.hoverIndex];
        for (int k = 0; k < Gui.hoverIndex; ++k) {
            final int[] row = ByteReader.readFields(payload, Buffers.offset, Game.fieldLayouts[31], 2, -1);
            Buffers.offset = ByteReader.endOffset;
            System.arraycopy(row, 0, hoverRows, Game.fieldLayouts[31].length * k, row.length);
        }
        Gui.cachedTarget = new int[][]{header, pageRows, columnRows, hoverRows};
    }

    private static void updateFriendStatuses(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        for (int i = 0; i < groupCount; ++i) {
            // Each entry is a 4-byte id mapped to a key and one status byte; the byte is skipped
            // unless the unit is known.
            message = Registry.keyOf(ByteReader.readInt(payload, Buffers.offset));
            Buffers.offset += 4;
            if (Game.units.containsKey(message)) {
                unit = Registry.findUnit(message);
                if (unit != null) {
                    unit.side = ByteReader.readByte(payload, Buffers.offset);
                }
                // Reaching this test means the unit key is in Game.units, but findUnit can still
                // return null, so unit may be null here.
                if (!Dialogs.isOpen(5) && Dialogs.anyMatches(10002, 11002, 10032, 11032, 10062, 11062, Dialogs.focusIndex) && unit.status != 2) {
                    if (unit.side == 2) {
                        Dialogs.open(5, 0);
                    }
                }
            }
            // This single increment covers the status byte whether or not it was read.
            ++Buffers.offset;
        }
    }

    private static void readRecordTable(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        Session.recordTitle = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        final short groupCount = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        // allDone stays false after a zero count only if it was already false; with entries, one
        // record whose fourth value is 1 clears it.
        if (groupCount > 0) {
            Session.allDone = true;
            // Each record takes four ints: byte, byte, short, byte, in that order.
            Session.records = new int[groupCount * 4];
            for (int i = 0; i < groupCount; ++i) {
                Session.records[i * 4 + 0] = ByteReader.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                Session.records[i * 4 + 1] = ByteReader.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                Session.records[i * 4 + 2] = ByteReader.readShort(payload, Buffers.offset);
                Buffers.offset += 2;
                Session.records[i * 4 + 3] = ByteReader.readByte(payload, Buffers.offset);
                ++Buffers.offset;
                if (Session.records[i * 4 + 3] == 1) {
                    Session.allDone = false;
                }
            }
        }
        Session.recordCount = groupCount;
    }

    private static void handleWorldMessage(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        Session.resultCode = ByteReader.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        // Result 0 carries a text to show; any other result shows a fixed registry text. Screens
        // 12 and 47 show neither, but the string is still consumed.
        if (Session.resultCode == 0) {
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            message = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            if (Game.screen == 12 || Game.screen == 47) {
                return;
            }
            Game.showMessage(message, 5000, 0);
        } else if (Game.screen == 12 || Game.screen == 47) {
            return;
        } else {
            Game.showMessage(Registry.text(444), 5000, 0);
        }
    }

    /**
     * Parses a chat line: sender id, name, flags and channel bytes, text, then tagged style
     * triples; the channel is held in the timeout field.
     */
    private static void readChatMessage(final Packet lo) throws UnsupportedEncodingException {
        final byte[] payload = lo.payload;
        final ConnectionInfo chatMessage = new ConnectionInfo();
        chatMessage.host = Registry.keyOf(ByteReader.readInt(payload, Buffers.offset));
        Buffers.offset += 4;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        chatMessage.path = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        chatMessage.flags = ByteReader.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        chatMessage.timeout = ByteReader.readByte(payload, Buffers.offset);
        ++Buffers.offset;
        Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
        message = new String(Buffers.chunk, "UTF-8");
        Buffers.offset += Buffers.chunk.length + 2;
        code = ByteReader.readCount(payload, Buffers.offset);
        Buffers.offset += 2;
        // Three style bytes per tag: 2 tags give a 6-entry array.
        chatMessage.tags = new String[code];
        final int[] styles = new int[code * 3];
        for (int i = 0; i < code; ++i) {
            Buffers.chunk = ByteReader.readStringBytes(payload, Buffers.offset);
            chatMessage.tags[i] = new String(Buffers.chunk, "UTF-8");
            Buffers.offset += Buffers.chunk.length + 2;
            styles[i * 3] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            styles[i * 3 + 1] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
            styles[i * 3 + 2] = ByteReader.readByte(payload, Buffers.offset);
            ++Buffers.offset;
        }
        chatMessage.port = 0;
        Object colored = null;
        // Sender ids -1 and -2 use palette A with fixed channels 0 and 1; any other sender is
        // styled by its channel through palette B, where text colors sit 10 slots after prefix
        // colors.
        if (chatMessage.host.equals(String.valueOf(-1))) {
            message = Gui.formatMessage(message, styles, 0, true);
            if (chatMessage.path.length() > 0) {
                colored = Markup.colorize(chatMessage.path, Gui.colorPaletteA[0]);
                final String head = new StringBuffer().append(colored).append(":").toString();
                message = new StringBuffer().append(head).append(Markup.colorize(message, Gui.colorPaletteA[2])).toString();
            }
        } else if (chatMessage.host.equals(String.valueOf(-2))) {
            message = Gui.formatMessage(message, styles, 1, true);
            if (chatMessage.path.length() > 0) {
                colored = Markup.colorize(chatMessage.path, Gui.colorPaletteA[1]);
                final String head = new StringBuffer().append(colored).append(":").toString();
                message = new StringBuffer().append(head).append(Markup.colorize(message, Gui.colorPaletteA[3])).toString();
            }
        } else {
            message = Gui.formatMessage(message, styles, chatMessage.timeout, false);
            String prefix;
            if (chatMessage.timeout == 1) {
                prefix = Markup.colorize(new StringBuffer().append(chatMessage.path).append(Registry.text(440)).append(Registry.text(439)).append(Registry.text(441)).append(":").toString(), Gui.colorPaletteB[chatMessage.timeout]);
            } else {
                // Flags 2 and 3 pick a different name color from all other flags.
                if (chatMessage.flags == 2 || chatMessage.flags == 3) {
                    colored = Markup.colorize(chatMessage.path, -13720310);
                } else {
                    colored = Markup.colorize(chatMessage.path, -12748289);
                }
                prefix = new StringBuffer().append(colored).append(Markup.colorize(":", Gui.colorPaletteB[chatMessage.timeout])).toString();
            }
            message = new StringBuffer().append(prefix).append(Markup.colorize(message, Gui.colorPaletteB[chatMessage.timeout + 10])).toString();
        }
        // Channels 8 and 9 go to announcements; channel 8 never reaches the chat log, and other
        // lines do only while option bit 16 is clear.
        if (chatMessage.timeout == 8 || chatMessage.timeout == 9) {
            Gui.addAnnouncement(message);
        }
        if (chatMessage.timeout != 8 && (Dialogs.flagAt(Config.options, 16) == 0)) {
            Gui.addChatLine(chatMessage, message);
        }
    }

}
