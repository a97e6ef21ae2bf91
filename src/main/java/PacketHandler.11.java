import java.io.UnsupportedEncodingException;

public final class PacketHandler extends Buffers {
    static CombatUnit combatUnit;
    static String serverHost = "server.example";

    private static void handleTimer(Packet d) {
        try {
            // Every field read must advance readPos by exactly its width, or every later field in
            // this payload is read from the wrong offset.
            byte a = BaseCanvas.readByte(d.payload, readPos);
            readPos += 1;
            // One byte after the subtype is skipped without being read.
            readPos++;
            // Strings are length-prefixed: readBytes returns the body and the cursor moves past
            // the body plus its 2-byte length.
            data = BaseCanvas.readBytes(d.payload, readPos);
            readPos += data.length + 2;
            String uName = new String(data, "UTF-8");
            switch (a) {
                case 0:
                    // The value arrives in seconds and is stored in milliseconds, e.g. 45 becomes
                    // 45000.
                    GameFlags.lastIndex = BaseCanvas.readInt(d.payload, readPos) * 1000;
                    readPos += 4;
                    break;
                case 1:
                    // This subtype carries 4 bytes that are skipped so the cursor stays aligned.
                    readPos += 4;
                    GuiController.showMessage(uName);
                    GuiController.needsRedraw = true;
                    break;
                // Subtypes 2 and 3 read nothing after the string, and any other value leaves
                // lastIndex unchanged.
                case 2:
                    GameFlags.lastIndex = 0;
                    MapScreen.showOverlay(GameUiHelper.getText(1453), 5000, 64);
                    break;
                case 3:
                    GameFlags.lastIndex = -1;
                    break;
            }
        } catch (Exception e) {
            // A short or malformed payload is only logged, so the fields assigned before the
            // failure keep their new values.
            e.printStackTrace();
        }
    }

    private static void handleNotice4(Packet d) {
        try {
            byte a = BaseCanvas.readByte(d.payload, readPos);
            readPos += 1;
            short b = BaseCanvas.readShort(d.payload, readPos);
            readPos += 2;
            if (a == 0) {
                GuiController.showPrompt(1449, 1, GameUiHelper.getText(1450), false,
                        b * 1000, 3);
                GuiController.needsRedraw = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleChatMessage(Packet d) {
        try {
            byte a = BaseCanvas.readByte(d.payload, readPos);
            readPos += 1;
            // b is always stored in statusIndex, but it is copied to the current unit's kind only
            // when a is 1.
            byte b = BaseCanvas.readByte(d.payload, readPos);
            readPos += 1;
            data = BaseCanvas.readBytes(d.payload, readPos);
            readPos += data.length + 2;
            String uName = new String(data, "UTF-8");
            GuiController.showMessage(uName);
            GuiController.needsRedraw = true;
            if (a == 1) {
                ((CombatUnit) GameState3.currentUnit).kind = b;
            }
            GameScreenController.statusIndex = b;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleSetFlag(Packet d) {
        ((CombatUnit) GameState3.currentUnit).kind = BaseCanvas.readByte(d.payload, readPos);
        readPos += 1;
    }

    private static void handleStatusDisplay(Packet d) {
        try {
            // Only the value 1 sets the flag; every other byte value clears it.
            GameState.flagA = BaseCanvas.readByte(d.payload, readPos) == 1;
            readPos += 1;
            // Flags are refreshed before the GUI values below are chosen from flagA.
            GameState.refreshFlags();
            if (!GameState.flagA) {
                // The second setting is -65536 (0xFFFF0000).
                GuiController.setGuiValue(50, 4, 1, -1);
                GuiController.setGuiValue(50, 4, 2, -65536);
            } else {
                // -256 is 0xFFFFFF00 and -16776961 is 0xFF0000FF.
                GuiController.setGuiValue(50, 4, 1, -256);
                GuiController.setGuiValue(50, 4, 2, -16776961);
            }
            GuiController.setGuiText(50, 5, 1, "(" + GameUiHelper.getText(GameState.flagA ? 1353 : 1354) + ")");
            GameState.roleSub = BaseCanvas.readByte(d.payload, readPos);
            readPos += 1;
            // two bytes that are not used here
            readPos += 2;
            data = BaseCanvas.readBytes(d.payload, readPos);
            readPos += data.length + 2;
            String uName = new String(data, "UTF-8");
            GuiController.showMessage(uName);
            GuiController.needsRedraw = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleToggle(Packet d) {
        try {
            byte a = BaseCanvas.readByte(d.payload, readPos);
            readPos += 1;
            // Values other than 0 and 1 change neither flag.
            if (a == 0) {
                GameState.flagA = false;
            } else if (a == 1) {
                GameState.flagB = false;
            }
            // The string is read only to move the cursor past it.
            data = BaseCanvas.readBytes(d.payload, readPos);
            readPos += data.length + 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void handleNpcList(Packet d) {
        try {
            // The list is replaced before parsing, so a failure partway leaves only the entries
            // parsed so far.
            MapScreen.itemList = new MessageQueue();
            short b = BaseCanvas.readCount(d.payload, readPos);
            readPos += 2;
            // Each entry is 8 ints: two encoded strings, four single bytes, then two shorts. That
            // is 2+len+2+len+4+4 bytes on the wire.
            for (int i = 0; i < b; i++) {
                int[] info = new int[8];
                data = BaseCanvas.readBytes(d.payload, readPos);
                readPos += data.length + 2;
                String npcid = new String(data, "UTF-8");
                // Strings are stored as ints produced by codec 4 so the entry fits in one int
                // array.
                info[0] = BaseCanvas.getCodec(4).encode(-1, npcid);
                data = BaseCanvas.readBytes(d.payload, readPos);
                readPos += data.length + 2;
                String npcName = new String(data, "UTF-8");
                info[1] = BaseCanvas.getCodec(4).encode(-1, npcName);
                info[2] = BaseCanvas.readByte(d.payload, readPos);
                readPos += 1;
                info[3] = BaseCanvas.readByte(d.payload, readPos);
                readPos += 1;
                info[4] = BaseCanvas.readByte(d.payload, readPos);
                readPos += 1;
                info[5] = BaseCanvas.readByte(d.payload, readPos);
                readPos += 1;
                info[6] = BaseCanvas.readShort(d.payload, readPos);
                readPos += 2;
                info[7] = BaseCanvas.readShort(d.payload, readPos);
                readPos += 2;
                MapScreen.itemList.addLast(info);
                BaseCanvas.logMessage("npcid = " + npcid + "  npcName = " + npcName + "  npcLevel = " + info[2]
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
            // Each writer fills outBuf from offset 0 and returns the byte count that becomes the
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
                    len = writeDeviceInfo(GameController.lastResult);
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
                    // Other ids rely on the caller having filled outBuf and set outSize
                    // beforehand.
                    len = Buffers.outSize;
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            // If a writer throws, len keeps its initial 0 and the packet goes out with an empty
            // payload.
            BaseCanvas.logMessage(e.toString());
        }
        packet.payload = new byte[len];
        // The payload is a copy, so outBuf can be reused for the next packet.
        System.arraycopy(outBuf, 0, packet.payload, 0, len);
        processPacket(packet);
        // pendingCommand is cleared only after the packet has been handed to processPacket.
        GameController.pendingCommand = 0;
    }

    final void reportError(String s, boolean closeConnection) {
        if (closeConnection) {
            // The message depends on whether a connection object exists and is still open.
            if (BaseCanvas.activeBuffers != null && !((Buffers) BaseCanvas.activeBuffers).closed) {
                String msg = GameUiHelper.getText(5);
                // On an even cycleCount a second line of text is appended.
                if (Constants.cycleCount % 2 == 0) {
                    msg += "\n" + GameUiHelper.getText(6);
                }
                GuiController.showDialog(4, 1, msg, false);
                GuiController.needsRedraw = true;
                // The count advances once per armed flag. The flag is then cleared, so repeated
                // errors do not keep incrementing it. A count of -1 is never advanced.
                if (Constants.cycleCount != -1 && Constants.cycleFlag == 1) {
                    Constants.cycleFlag = 0;
                    Constants.cycleCount++;
                }
            } else if (GameController.serverText != null && !GameController.serverText.equals("")
                    && GuiController.screenState != 5) {
                GuiController.showTimedMessage(GameUiHelper.getText(198), 160);
            } else {
                GuiController.showDialog(5, GameUiHelper.getText(2), -1, 3);
            }
            GuiController.needsRedraw = true;
        }
        // The string is always logged, whether or not the connection is reported.
        BaseCanvas.logMessage(s);
    }

    private static int writeVersionInfo() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(outBuf, l, GameController.screenWidthText.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.appVersion.getBytes("UTF-8"));
        l = BaseCanvas.writeByte(outBuf, l, (byte) BaseCanvas.clientFlags);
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
        l = BaseCanvas.writeBytes(outBuf, l, BaseCanvas.clientVersion.getBytes("UTF-8"));
        return l;
    }

    private static int writeSettings() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(outBuf, l, GameController.selectedText.getBytes("UTF-8"));
        l = BaseCanvas.writeByte(outBuf, l, (byte) GameController.selectedColumn);
        l = BaseCanvas.writeByte(outBuf, l, (byte) GameController.selectedSlot);
        l = BaseCanvas.writeByte(outBuf, l, (byte) GameController.selectedRoleSub);
        l = BaseCanvas.writeByte(outBuf, l, (byte) GameScreenController.currentTab);
        return l;
    }

    private static int writeAccount() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeShort(outBuf, l, GameUiHelper.parseInt(GameController.selectedName));
        l = BaseCanvas.writeShortValue(outBuf, l, (short) GameState3.valueA);
        l = BaseCanvas.writeShortValue(outBuf, l, (short) GameState3.valueB);
        return l;
    }

    private static int writeClientName() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(outBuf, l, GameState3.stringValue.getBytes("UTF-8"));
        return l;
    }

    private static int writeKeyData() throws UnsupportedEncodingException {
        // The dirty mark is cleared before the data is sent.
        GameScreenController.isDirty = false;
        int l = 0;
        l = BaseCanvas.writeBytes(outBuf, l, ResourceData.SHAPES[GameScreenController.findPlayerSlot()][1 + GameScreenController.tabIndex]);
        return l;
    }

    private static int writeSocialList() throws UnsupportedEncodingException {
        // the count is written into the first two bytes once the list is done
        int l = 2;
        int i = 0;
        for (Actor t = Actor.layerHeads[GameScreenController.alertType]; t != null;
             t = t.nextInLayer[GameScreenController.alertType]) {
            // Only actors of type 0 or 1 are counted and written.
            if (t.type == 0 || t.type == 1) {
                i++;
                l = BaseCanvas.writeShort(outBuf, l, GameUiHelper.parseInt(t.label));
            }
        }
        // The count is backfilled at offset 0. Its return value is ignored so l keeps the end
        // offset, e.g. 3 entries give count 3 and l = 2 + 3*2 = 8.
        BaseCanvas.writeShort(outBuf, 0, (short) i);
        return l;
    }

    private static int writeRoleName() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(outBuf, l, GameState3.currentUnit.target.label.getBytes("UTF-8"));
        // Sending this packet also turns sound off.
        GameFlags.soundEnabled = false;
        return l;
    }

    private static int writeScore() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeShort(outBuf, l, (((int[]) GameState2.firstEntry.value)[0]));
        return l;
    }

    private static int writeFlag() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeByte(outBuf, l, (byte) GameState2.mode);
        return l;
    }

    private static int writeLoginDetails() throws UnsupportedEncodingException {
        int l = 0;
        // A constant short 2 leads the login payload.
        l = BaseCanvas.writeShort(outBuf, l, 2);
        l = BaseCanvas.writeBytes(outBuf, l, GameState3.versionString.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.runRoleSelect.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.mobileId.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.appVersion.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(outBuf, l, GameController.channelId);
        l = BaseCanvas.writeShort(outBuf, l, GameController.promoterId);
        return l;
    }

    private static int writeDeviceInfo(int kind) throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeByte(outBuf, l, (byte) kind);
        l = BaseCanvas.writeBytes(outBuf, l, GameController.secondName.getBytes("UTF-8"));
        l = BaseCanvas.writeInt(outBuf, l, GameController.gridFlag);
        l = BaseCanvas.writeBytes(outBuf, l, GameController.secondPassword.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(outBuf, l, 2);
        l = BaseCanvas.writeBytes(outBuf, l, GameState3.versionString.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.runRoleSelect.getBytes("UTF-8"));
        // A missing or blank platform property is sent as "0", so the field is never empty.
        String p = System.getProperty("microedition.platform");
        l = BaseCanvas.writeBytes(outBuf, l, (GameUiHelper.isNotBlank(p) ? p : "0").getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.appVersion.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(outBuf, l, GameController.channelId);
        l = BaseCanvas.writeShort(outBuf, l, GameController.promoterId);
        l = BaseCanvas.writeInt(outBuf, l, GameController.bodyFlag);
        // bodyFlag is sent once and then reset, so the next device packet carries 0 unless it is
        // set again.
        GameController.bodyFlag = 0;
        return l;
    }

    private static int writeSessionState() throws UnsupportedEncodingException {
        int l = 0;
        // In mode 0 the profile fields are cleared before writing, so they go out empty with role
        // "1". Mode 1 clears only the player name and uses role "2".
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
            GameController.roleText = "2";
        }
        l = BaseCanvas.writeInt(outBuf, l, GameController.gridFlag);
        l = BaseCanvas.writeBytes(outBuf, l, GameController.userName.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.password.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameUiHelper.playerName.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.nameText.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(outBuf, l, GameController.classCode);
        l = BaseCanvas.writeBytes(outBuf, l, GameController.phoneText.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.idText.getBytes("UTF-8"));
        // The grade is sent as decimal text, not as a number.
        l = BaseCanvas.writeBytes(outBuf, l, String.valueOf(GameController.gradeCode).getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.roleText.getBytes("UTF-8"));
        l = BaseCanvas.writeBytes(outBuf, l, GameController.guildText.getBytes("UTF-8"));
        return l;
    }

    private static int writeBootInfo() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(outBuf, l, GameController.userName.getBytes("UTF-8"));
        l = BaseCanvas.writeInt(outBuf, l, GameController.gridFlag);
        l = BaseCanvas.writeBytes(outBuf, l, GameController.password.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(outBuf, l, 2);
        l = BaseCanvas.writeByte(outBuf, l, (byte) BaseCanvas.clientFlags);
        l = BaseCanvas.writeInt(outBuf, l, GameController.bodyFlag);
        String p = System.getProperty("microedition.platform");
        l = BaseCanvas.writeBytes(outBuf, l, (GameUiHelper.isNotBlank(p) ? p : "0").getBytes("UTF-8"));
        // As in writeDeviceInfo, bodyFlag is reset after being written.
        GameController.bodyFlag = 0;
        return l;
    }

    private static int writeProtocolVersion() {
        int l = 0;
        l = BaseCanvas.writeShort(outBuf, l, 2);
        return l;
    }

    private static int writeRegistration() throws UnsupportedEncodingException {
        int l = 0;
        l = BaseCanvas.writeBytes(outBuf, l, GameController.userName.getBytes("UTF-8"));
        l = BaseCanvas.writeInt(outBuf, l, GameController.gridFlag);
        l = BaseCanvas.writeBytes(outBuf, l, GameController.confirmPassword.getBytes("UTF-8"));
        l = BaseCanvas.writeShort(outBuf, l, 2);
        l = BaseCanvas.writeBytes(outBuf, l, GameController.altPassword.getBytes("UTF-8"));
        return l;
    }
}
