import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the HUD and the map: the alternate direction keys, bit-field helpers for the
 * settings word, the tutorial (groups from PresetTable and one-shot hint steps), the hotkey bar
 * with its cooldowns, the auto mode, the HUD notices, the marquee text helpers, the frame
 * helpers and the screens of states 22, 29, 30, 50, 51, 52, 62 and 75.
 *
 * GameState3 calls tick() before message 1 of every update without a GUI window, updateTimers()
 * after every update, processScrollSteps() after every paint and drawHud() after every paint
 * without a GUI window.
 */
public final class MapScreen {
   // ---------------------------------------------------------------------------------------
   // Keys
   // ---------------------------------------------------------------------------------------

   /**
    * Alternate logical codes for up, down, left and right: the digits 2, 8, 4 and 6, which
    * GameState3 registers as 8, 14, 10 and 12.
    */
   public static int[] keyCodes = new int[]{8, 14, 10, 12};

   /** Restores the alternate direction codes; the loader calls it every frame. */
   public static void updateKeys() {
      keyCodes[0] = 8;
      keyCodes[1] = 14;
      keyCodes[2] = 10;
      keyCodes[3] = 12;
   }

   /** True while the logical key code is held down; codes below 1 are never down. */
   public static boolean isKeyHeld(int code) {
      return code > 0 && BaseCanvas.isKeyDown(code);
   }

   static boolean isUp(int key) {
      // Each direction takes its own code (1 up, 2 down, 3 left, 4 right) or its alternate from
      // keyCodes. Changing keyCodes moves only the alternate, and only until updateKeys restores
      // it.
      return key == 1 || key == keyCodes[0];
   }

   static boolean isDown(int key) {
      return key == 2 || key == keyCodes[1];
   }

   static boolean isLeft(int key) {
      return key == 3 || key == keyCodes[2];
   }

   static boolean isRight(int key) {
      return key == 4 || key == keyCodes[3];
   }

   static boolean isSelect(int key) {
      // Three codes count as select here. handleCommand and the tutorial accept only 5 and 11, so
      // 18 selects only where isSelect is asked.
      return key == 5 || key == 11 || key == 18;
   }

   // ---------------------------------------------------------------------------------------
   // Bit fields (the settings word GameMenus.settingsWord)
   // ---------------------------------------------------------------------------------------

   /** Bit pos of word, 0 or 1. */
   public static int getBit(int word, int pos) {
      // Shift binds before &, so this is (word >> pos) & 1. The mask keeps the result 0 or 1 even
      // for pos 31.
      return word >> pos & 1;
   }

   /** word with bit pos set to the low bit of value. */
   public static int setBit(int word, int pos, int value) {
      // Clears bit pos, then ORs in the low bit of value. setBit(0b1010, 1, 0) gives 0b1000, and
      // value 3 counts as 1.
      return (word & ~(1 << pos)) | (value & 1) << pos;
   }

   /** The field under mask, shifted down by pos: getMaskedBits(w, 6, 192) is bits 6..7. */
   public static int getMaskedBits(int word, int pos, int mask) {
      // The unsigned shift keeps a field that touches bit 31 non-negative. Mask 0xC0000000 with
      // pos 30 gives 0..3.
      return (word & mask) >>> pos;
   }

   /** word with the field under mask replaced by value shifted up by pos. */
   public static int replaceBits(int word, int pos, int value, int mask) {
      // Shift binds before &, so bits of value beyond the field are dropped instead of spilling
      // into its neighbours. replaceBits(0xFF, 6, 1, 192) gives 0x7F.
      return (word & ~mask) | (value << pos & mask);
   }

   // ---------------------------------------------------------------------------------------
   // Small helpers used by the packet handlers
   // ---------------------------------------------------------------------------------------

   /** The index-th piece of text split at separator, or "" when there are fewer pieces. */
   public static String getTokenAt(String text, String separator, int index) {
      if (text == null) {
         return "";
      }
      int start = 0;
      // Skips index separators, and a negative index counts as 0. On "a,b,,c" with ",", index 2
      // gives "", index 3 gives "c" and index 4 gives "".
      for (int i = 0; i < index; ++i) {
         int next = text.indexOf(separator, start);
         if (next < 0) {
            return "";
         }
         start = next + separator.length();
      }
      int end = text.indexOf(separator, start);
      return end < 0 ? text.substring(start) : text.substring(start, end);
   }

   /** The number with a comma between each group of three digits, e.g. 1234567 gives 1,234,567. */
   public static String formatNumberTag(int value) {
      // Widened to long before negating, so Integer.MIN_VALUE gives 2147483648 instead of
      // overflowing back to a negative number.
      String digits = String.valueOf(value < 0 ? -(long) value : (long) value);
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < digits.length(); ++i) {
         // A comma goes before digit i when the digits left from i are a multiple of three. For
         // 1234567 (7 digits) that is at i = 1 and i = 4.
         if (i > 0 && (digits.length() - i) % 3 == 0) {
            out.append(',');
         }
         out.append(digits.charAt(i));
      }
      return value < 0 ? "-" + out.toString() : out.toString();
   }

   /** True when value equals one of the six ids. */
   public static boolean anyMatches(int a, int b, int c, int d, int e, int f, int value) {
      return value == a || value == b || value == c || value == d || value == e || value == f;
   }

   /** The first, second or third value for the local player's side 0, 1 or 2. */
   public static int pickBySide(int side0, int side1, int side2) {
      // Without a player the result is side0, as it is for any side other than 1 and 2.
      if (GameState3.player == null) {
         return side0;
      }
      switch (GameState3.player.side) {
         case 1:
            return side1;
         case 2:
            return side2;
         default:
            return side0;
      }
   }

   /** Keeps a previous cursor inside a list of count entries (0 for an empty list). */
   public static int clampPrevCursor(int cursor, int count) {
      // With count 0 this first gives -1, which the last check lifts to 0. (5, 3) gives 2 and (5,
      // 0) gives 0.
      if (cursor >= count) {
         cursor = count - 1;
      }
      return cursor < 0 ? 0 : cursor;
   }

   /** The first visible row after scrolling the least so that cursor lies within visible rows. */
   public static int scrollTop(int top, int cursor, int visible) {
      // Top 0, cursor 12 and visible 11 give 2, so rows 2..12 are shown. With visible 0 or less,
      // top can only move up to the cursor.
      if (cursor < top) {
         top = cursor;
      } else if (visible > 0 && cursor >= top + visible) {
         top = cursor - visible + 1;
      }
      return top < 0 ? 0 : top;
   }

   /** First visible row of the lists that scroll through scrollOffset. */
   public static int scrollOffset;

   /** Scrolls scrollOffset so that row cursor lies within visible rows. */
   public static void scrollToRow(int cursor, int visible) {
      scrollOffset = scrollTop(scrollOffset, cursor, visible);
   }

   /**
    * Writes the payload of a by-name request into the outgoing buffer: byte kind, the name
    * (2-byte length and UTF-8) and byte extra. Each call counts as one request for loadList.
    */
   public static void writeStringPacket(int kind, String name, int extra) {
      byte[] bytes;
      try {
         // Without UTF-8 support the name goes out in the platform's default encoding.
         bytes = name.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         bytes = name.getBytes();
      }
      // The payload always starts at offset 0, so each call replaces the request the buffer held.
      // outSize ends just after the extra byte.
      int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) kind);
      offset = BaseCanvas.writeBytes(Buffers.requestBuffer, offset, bytes);
      Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) extra);
      // Counts every by-name request of any kind, not only marker requests.
      ++requestCount;
   }

   // ---------------------------------------------------------------------------------------
   // Team markers (state 30)
   // ---------------------------------------------------------------------------------------

   /** Set by loadList when requests for marker data went out, so the team map can open. */
   public static boolean markersRequested;
   /** Marker rows from 207 replies: {id, x, y, ..., type}. */
   private static Vector points = new Vector();
   private static int requestCount;
   private static int pointCursor;

   /**
    * Starts the marker list (kind 1, the team, is the only one) after its by-name requests were
    * sent; keep leaves the rows already there. markersRequested tells whether any request went out.
    */
   public static void loadList(int kind, boolean keep) {
      if (!keep) {
         points.removeAllElements();
      }
      // True when any writeStringPacket call came since the last loadList, whatever it asked for.
      markersRequested = requestCount > 0;
      requestCount = 0;
      // -1 so that the first select in state 30 moves to row 0.
      pointCursor = -1;
   }

   /** Stores one marker row from a 207 reply, replacing an earlier row with the same id. */
   public static void applyPoints(int[] entry) {
      // Linear search on the id in entry[0]. An id is kept at most once, and its row stays where
      // it was first added.
      for (int i = 0; i < points.size(); ++i) {
         if (((int[]) points.elementAt(i))[0] == entry[0]) {
            points.setElementAt(entry, i);
            return;
         }
      }
      points.addElement(entry);
   }

   // ---------------------------------------------------------------------------------------
   // Target selection and auto mode
   // ---------------------------------------------------------------------------------------

   /** Set when the player may pick a new target by itself (after a kill or on an empty target). */
   public static boolean allowAttack = true;
   /** Auto mode (server task 3922 type 1) is running; the player then does not walk by keys. */
   public static boolean active;
   /** Sum of the gains (810) received while the auto mode ran. */
   public static int collectedTotal;
   /** Number of targets the auto mode engaged; shown when it stops. */
   public static int targetCount;
   /** Milliseconds left of the auto mode. */
   public static int timeLeft;
   /** Goal pairs of the auto task as sent by the server: {id, count}, ... */
   public static int[] autoGoals;
   /** Labels the auto mode could not reach; PlayerController filter 8 skips them. */
   public static MessageQueue unreachedLabels;
   /**
    * An id that PacketHandler compares with 10002, 11002, 10032, 11032, 10062 and 11062 before
    * starting tutorial group 5. No code writes it, so it stays 0.
    */
   public static int focusIndex;

   public static void startAutoMode() {
      active = true;
      collectedTotal = 0;
      targetCount = 0;
      unreachedLabels = new MessageQueue();
   }

   public static void stopAutoMode() {
      active = false;
      autoGoals = null;
      unreachedLabels = null;
      timeLeft = 0;
      cancelSlotCycle();
   }

   /** Remembers a label the auto mode failed to reach. */
   public static void markUnreached(String label) {
      if (unreachedLabels == null) {
         unreachedLabels = new MessageQueue();
      }
      unreachedLabels.addLast(label);
   }

   /**
    * Whether an actor may be picked as a target: NPCs and monsters (faction 2, the ones that fight
    * back), ground items and map objects, and players other than the local one that the PK
    * setting makes attackable.
    */
   public static boolean isAllowed(Actor actor) {
      // The local player is never a candidate.
      if (actor == null || actor == GameState3.player) {
         return false;
      }
      // Only type 0 actors go through the PK check; every other type passes.
      if (actor.type == 0) {
         return ((CombatUnit) actor).isAttackable();
      }
      return true;
   }

   /**
    * Targets the next candidate by distance (filter 0, or filter 8 in auto mode); clear drops
    * the current target first. allowAttack stays as it is: while it is set, walking keeps
    * picking the nearest (PlayerController.tick); using a skill on the target or being hit
    * clears it.
    */
   public static void selectNearestTarget(boolean clear) {
      if (GameState3.player == null) {
         return;
      }
      Actor next = PlayerController.findNearestTarget(clear, active ? 8 : 0);
      if (next != null) {
         GameState3.player.setTarget(next);
         // Counts each pick in auto mode, so picking the same actor again also counts.
         if (active) {
            ++targetCount;
         }
      }
   }

   // ---------------------------------------------------------------------------------------
   // Hotkey bar and cooldowns
   // ---------------------------------------------------------------------------------------

   /** Logical codes of the hotkeys 1, 3, 7 and 9. */
   private static final int[] HOTKEYS = {7, 9, 13, 15};
   /** Cooldown after a hotkey was used, in milliseconds. */
   private static final int COOLDOWN = 1000;
   /** Reach of a hotkey skill in world units (the distance PlayerController walks up to). */
   private static final int REACH = 7680;

   /**
    * Hotkey bars saved per role: 4 bars of 4 slots, each slot a pair {packed cell, skill id}.
    * A cell whose kind (unpackCell(cell, true)) is 0 and whose id is 0 or less is empty.
    */
   public static int[][] hotkeyBars = new int[4][8];
   /** Saved per role: [0] 1 once the bars were set up, [1] the bar shown; [2..4] unused. */
   public static int[] hotkeySettings = new int[5];
   /** Cooldown left per bar and slot, in milliseconds. */
   public static int[][] cellTimers;
   private static int slotCycle = -1;

   /** A slot cell from a kind (high half) and a value (low half). */
   public static int packCell(int kind, int value) {
      // & binds before |, so value is cut to 16 bits and cannot touch the kind. packCell(2, -1) is
      // 0x2FFFF and unpacks to kind 2 and value -1.
      return kind << 16 | value & 0xffff;
   }

   /** The kind (high true) or the value (high false) of a slot cell. */
   public static int unpackCell(int cell, boolean high) {
      // The arithmetic shift keeps a negative kind negative, and the short cast sign-extends the
      // value.
      return high ? cell >> 16 : (short) cell;
   }

   /** Empties every bar and marks them set up, showing bar 0. */
   public static void initSlots() {
      for (int bar = 0; bar < hotkeyBars.length; ++bar) {
         for (int i = 0; i < hotkeyBars[bar].length; ++i) {
            hotkeyBars[bar][i] = 0;
         }
      }
      hotkeySettings[0] = 1;
      hotkeySettings[1] = 0;
   }

   /** Keeps the shown bar valid after the bars were loaded or changed. */
   public static void refreshSlots() {
      // A saved bar index outside 0..3 falls back to bar 0.
      if (hotkeySettings[1] < 0 || hotkeySettings[1] >= hotkeyBars.length) {
         hotkeySettings[1] = 0;
      }
      GameState3.reloadNeeded = true;
   }

   public static void initCooldowns() {
      // One timer per slot: a bar row of 8 ints holds 4 pairs, which gives 4 timers. The new array
      // drops any running cooldown.
      cellTimers = new int[hotkeyBars.length][hotkeyBars[0].length / 2];
   }

   public static void resetCooldowns() {
      if (cellTimers != null) {
         for (int bar = 0; bar < cellTimers.length; ++bar) {
            for (int i = 0; i < cellTimers[bar].length; ++i) {
               cellTimers[bar][i] = 0;
            }
         }
      }
   }

   /** Stops the automatic stepping through the hotkeys. */
   public static void cancelSlotCycle() {
      slotCycle = -1;
   }

   private static boolean isSlotEmpty(int bar, int slot) {
      // A slot is filled when its kind or its skill id is positive. Only both being 0 or less
      // makes it empty.
      return unpackCell(hotkeyBars[bar][slot * 2], true) <= 0 && hotkeyBars[bar][slot * 2 + 1] <= 0;
   }

   private static boolean isCooling(int bar, int slot) {
      // Before initCooldowns no slot ever counts as cooling.
      return cellTimers != null && cellTimers[bar][slot] > 0;
   }

   /**
    * World keys of PlayerController.tick: hotkeys 1, 3, 7 and 9 queue their slot in
    * GameScreenController.pendingKey, 0 shows the next bar, and 5 picks the nearest target or,
    * with a target, walks up to it and talks to it or fights it.
    */
   public static void handleCommand(int action, int key) {
      // && binds before ||, so this returns outside states 12 and 62, or when no key came this
      // frame (-1).
      if (GameState3.currentState != 12 && GameState3.currentState != 62 || key == -1) {
         return;
      }
      int bar = hotkeySettings[1];
      for (int i = 0; i < HOTKEYS.length; ++i) {
         // A hotkey on an empty slot is still consumed by the return, so it triggers nothing else.
         if (key == HOTKEYS[i]) {
            if (!isSlotEmpty(bar, i)) {
               // The queue holds bar * 4 + slot; bar 2, slot 3 is 11. tryUseSlot splits it back.
               GameScreenController.pendingKey = bar * HOTKEYS.length + i;
               // A manual pick resets the auto cycle, which then starts again at slot 0.
               slotCycle = -1;
            }
            return;
         }
      }
      if (key == 6) {
         // Cycles the shown bar 0, 1, 2, 3 and wraps back to 0.
         hotkeySettings[1] = (bar + 1) % hotkeyBars.length;
      } else if ((key == 5 || key == 11) && action != 503) {
         PlayerController player = GameState3.player;
         // Needs GameState3.player set, which states 12 and 62 are expected to have.
         if (player.target == null) {
            selectNearestTarget(true);
         } else {
            // walk up to the target and talk to it or fight it (PlayerController.tryMove)
            player.setTarget(player.target.posX, player.target.posY);
            player.canMoveTo(BaseCanvas.distance(player.posX - player.target.posX, player.posY - player.target.posY));
         }
      }
   }

   /**
    * Uses the skill of the queued slot on the target when distance (-1 = no target) is within
    * reach; false leaves the slot queued so the player walks closer.
    */
   public static boolean tryUseSlot(int slotKey, int distance) {
      // -1 means nothing is queued.
      if (slotKey < 0 || GameState3.player == null) {
         return false;
      }
      // The inverse of the queue encoding: 11 gives bar 2, slot 3.
      int bar = slotKey / HOTKEYS.length;
      int slot = slotKey % HOTKEYS.length;
      // An out-of-range or emptied slot drops the queue, so it is not retried every frame.
      if (bar >= hotkeyBars.length || isSlotEmpty(bar, slot)) {
         GameScreenController.pendingKey = -1;
         return false;
      }
      // Cooling or out of reach keeps pendingKey, so a later frame tries again. A distance of -1
      // (no target) always passes the reach check.
      if (isCooling(bar, slot) || distance > REACH) {
         return false;
      }
      GameState3.player.handleEvent(GameState3.player, 30, hotkeyBars[bar][slot * 2 + 1]);
      if (cellTimers != null) {
         // The cooldown starts only once the skill was sent. updateTimers counts it down.
         cellTimers[bar][slot] = COOLDOWN;
      }
      GameScreenController.pendingKey = -1;
      return true;
   }

   /**
    * In auto mode with a target and nothing queued, queues the next filled slot of the shown bar
    * that is not cooling down.
    */
   public static void autoUseSlot() {
      // Nothing happens while a slot is queued, so a slot still waiting for reach is not replaced.
      if (!active || GameState3.player == null || GameState3.player.target == null || GameScreenController.pendingKey != -1) {
         return;
      }
      int bar = hotkeySettings[1];
      // At most one pass over the four slots, starting after the last one queued, so filled slots
      // take turns. If none is usable, the next call starts from the same place.
      for (int n = 0; n < HOTKEYS.length; ++n) {
         slotCycle = (slotCycle + 1) % HOTKEYS.length;
         if (!isSlotEmpty(bar, slotCycle) && !isCooling(bar, slotCycle)) {
            GameScreenController.pendingKey = bar * HOTKEYS.length + slotCycle;
            return;
         }
      }
   }

   /** The hotkey bar at the bottom: four slots with their key digit, shaded while cooling. */
   public static void drawHotkeyBar() {
      int bar = hotkeySettings[1];
      int size = 24;
      // Centred on x 120: 4 slots of 26 px make 104 px, so the bar starts at 68.
      int x = 120 - (HOTKEYS.length * (size + 2) >> 1);
      int y = GameState3.screenHeight - 56;
      for (int i = 0; i < HOTKEYS.length; ++i, x += size + 2) {
         GameState3.fillTranslucent(x, y, size, size, -1442840576);
         // The queued slot gets style 3, the blue cursor frame.
         drawStyledFrame(x, y, size, size, GameScreenController.pendingKey == bar * HOTKEYS.length + i ? 3 : 1);
         if (!isSlotEmpty(bar, i) && cellTimers != null && cellTimers[bar][i] > 0) {
            // The shade shrinks from the top as the timer runs down. 500 ms left of 1000 covers
            // the lower 12 of 24 px.
            int h = size * cellTimers[bar][i] / COOLDOWN;
            GameState3.fillTranslucent(x, y + size - h, size, h, -2013265920);
         }
         // HOTKEYS[i] - 6 turns the codes 7, 9, 13 and 15 back into the digits 1, 3, 7 and 9 shown
         // on the slots.
         GameUiHelper.drawColoredText(BaseCanvas.graphics, String.valueOf(HOTKEYS[i] - 6), isSlotEmpty(bar, i) ? -7829368 : -1, x + (size >> 1), y + (size >> 1), 3);
      }
      // By now x has moved past the last slot (172), so the bar number sits just right of the bar.
      GameUiHelper.drawColoredText(BaseCanvas.graphics, String.valueOf(bar + 1), -1197471, x + 4, y + (size >> 1), 6);
   }

   /** The time left of the auto mode, centred under the top bar. */
   public static void drawTimer() {
      if (!active || timeLeft <= 0) {
         return;
      }
      // Whole seconds shown as m:ss; 65400 ms gives 1:05.
      int seconds = timeLeft / 1000;
      String text = new StringBuffer().append(seconds / 60).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60).toString();
      GameUiHelper.drawOutlinedText(BaseCanvas.graphics, text, -1, -16777216, GameState3.screenWidth >> 1, 40, 17);
   }

   // ---------------------------------------------------------------------------------------
   // Chat state
   // ---------------------------------------------------------------------------------------

   /** Time of the last chat line sent; a new one may follow CHAT_INTERVAL later. */
   public static long lastChatTime;
   public static boolean chatOpen;
   /** Set while the chat flood interval runs. */
   public static boolean chatActive;
   public static MessageQueue chatQueue = new MessageQueue();
   public static String chatText;
   public static int chatChannel;
   public static MessageQueue mailQueue = new MessageQueue();
   private static final int CHAT_INTERVAL = 3000;

   public static void resetChat() {
      chatQueue.clear();
      chatText = null;
      chatOpen = false;
      chatActive = false;
      lastChatTime = 0L;
   }

   /** Ends the chat flood interval once CHAT_INTERVAL has passed since the last line. */
   public static void tickChat() {
      // Measured by the clock rather than frameDelta, so the interval ends on time even after slow
      // frames.
      if (chatActive && System.currentTimeMillis() - lastChatTime >= CHAT_INTERVAL) {
         chatActive = false;
      }
   }

   // ---------------------------------------------------------------------------------------
   // HUD notices and overlay text
   // ---------------------------------------------------------------------------------------

   /** Timed HUD notices, each an Object[] {Integer kind, String title, String body, int[] {time}}. */
   private static MessageQueue notices = new MessageQueue();
   /** Default time of an action notice, in milliseconds. */
   private static final int ACTION_TIME = 30000;
   private static String overlayText;
   private static int overlayTime;
   private static int overlayY;

   /** Shows a notice of kind (title and body) for time milliseconds. */
   public static void showPopup(int kind, String title, String body, int time) {
      // The time sits in a one-element array so that updateNotices can count it down in place.
      notices.addLast(new Object[]{new Integer(kind), title, body, new int[]{time}});
   }

   /** Same as showPopup, for the alerts of the server. */
   public static void addHint(int kind, String title, String body, int time) {
      showPopup(kind, title, body, time);
   }

   /** A notice about another player's request (team, whisper, guild) for ACTION_TIME. */
   public static void startAction(int kind, String title, String body) {
      showPopup(kind, title, body, ACTION_TIME);
   }

   /** A centred text at height y for time milliseconds. */
   public static void showOverlay(String text, int time, int y) {
      overlayText = text;
      overlayTime = time;
      overlayY = y;
   }

   /** Counts down the front notice and drops it when its time is up. */
   public static void updateNotices() {
      // Only the front notice counts down. Later notices wait their turn and show one at a time.
      if (notices.size != 0) {
         int[] time = (int[]) ((Object[]) notices.head.value)[3];
         time[0] -= BaseCanvas.frameDelta;
         if (time[0] <= 0) {
            notices.removeFirst();
         }
      }
   }

   /** Counts down the overlay text. */
   public static void updateOverlay() {
      if (overlayText != null) {
         overlayTime -= BaseCanvas.frameDelta;
         if (overlayTime <= 0) {
            overlayText = null;
         }
      }
   }

   /** The front notice under the top bar and the overlay text (world screens). */
   public static void drawOverlay() {
      if (notices.size != 0) {
         Object[] notice = (Object[]) notices.head.value;
         String text = new StringBuffer().append((String) notice[1]).append(' ').append((String) notice[2]).toString();
         int y = 58;
         GameState3.fillTranslucent(0, y, GameState3.screenWidth, 18, -1442840576);
         // Uses marquee slot 1, which it shares with every other drawButtonText caller.
         drawButtonText(text, -1197471, 4, y + 1, GameState3.screenWidth - 8, 20, true);
         // Tells how many notices are waiting behind the one shown.
         if (notices.size > 1) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, "+" + (notices.size - 1), -1, GameState3.screenWidth - 2, y + 1, 24);
         }
      }
      if (overlayText != null) {
         GameUiHelper.drawOutlinedText(BaseCanvas.graphics, overlayText, -256, -16777216, GameState3.screenWidth >> 1, overlayY, 17);
      }
   }

   // ---------------------------------------------------------------------------------------
   // Tutorial: groups (PresetTable rows) and one-shot hint steps
   // ---------------------------------------------------------------------------------------

   /**
    * Tutorial groups, one per PresetTable table. A row is {type, anchor, delay, text id, state,
    * key, ...}: it is shown while currentState is its state and ends when key is pressed (-1 any
    * key) once delay * 10 ms have passed, or when the state of the next row is reached. Type 6
    * adds a frame {x, y, w, h} and a tooltip {x, y, width, side} placed from the anchor (0 a
    * bottom corner, 1 the centre, 2 the top-left corner; negative values count from the far
    * edges); type 7 points the menu grid at the entry in column 6; type 3 waits for an item
    * change (waiting); type 8 is a text.
    */
   public static short[][][] presetTable;
   /** Bits 0..31 mark tutorial groups already started, bits 32..63 hint steps already shown. */
   public static long completedSteps;
   /** The running tutorial row waits for an item change; PacketHandler clears it. */
   public static boolean waiting;
   /** Hint steps waiting for the world screen, one bit each. */
   private static long pendingSteps;
   private static int currentGroup = -1;
   private static int currentStep;
   private static int stepTime;
   private static boolean stepShown;
   /** Text id of hint step n is HINT_TEXT + 2 * n (1011, 1013, ...). */
   private static final int HINT_TEXT = 1011;

   /** Resets the running tutorial; the game data loader calls it. */
   public static void initTables() {
      currentGroup = -1;
      currentStep = 0;
      waiting = false;
      pendingSteps = 0L;
   }

   public static boolean isGroupStarted(int group) {
      // group must be 0..31; 1L << 32 and above would read the hint-step bits.
      return (completedSteps & 1L << group) != 0L;
   }

   /** Starts tutorial group at step and marks it started. */
   public static void activateGroup(int group, int step) {
      if (presetTable == null || group < 0 || group >= presetTable.length || step >= presetTable[group].length) {
         return;
      }
      // Marked before the first row runs, so isGroupStarted stays true even if the player leaves
      // the group at once.
      completedSteps |= 1L << group;
      currentGroup = group;
      startStep(step);
      saveProgress();
   }

   /** True while tutorial group runs its row step. */
   public static boolean isStepRunning(int group, int step) {
      return currentGroup == group && currentStep == step;
   }

   /**
    * The menu entry the running tutorial row points at in the current state, or -1.
    * GuiController.initGrid moves the cursor to it.
    */
   public static int findPendingTarget() {
      short[] row = currentRow();
      // row.length > 6 guards rows too short to hold column 6.
      if (row != null && row[0] == 7 && row.length > 6 && row[4] == GameState3.currentState) {
         return row[6];
      }
      return -1;
   }

   /** Shows hint step n once; outside the world or behind a window it waits for tick. */
   public static void showTutorialStep(int step) {
      // + binds before <<, so this is 1L << (32 + step), a bit in the hint half. step must be
      // 0..31.
      long bit = 1L << 32 + step;
      if ((completedSteps & bit) != 0L) {
         return;
      }
      if (GameState3.currentState == 12 && !GuiController.dialogShown) {
         // Marked and saved before the screen opens, so each hint step shows only once.
         completedSteps |= bit;
         pendingSteps &= ~(1L << step);
         GuiController.startScreen(HINT_TEXT + 2 * step);
         // Keeps a second hint from opening over this one in the same frame.
         GuiController.dialogShown = true;
         saveProgress();
      } else {
         pendingSteps |= 1L << step;
      }
   }

   /** Marks hint step n as waiting for the world screen. */
   public static void setPendingSteps(int step) {
      // A step that was already shown is not queued again.
      if ((completedSteps & 1L << 32 + step) == 0L) {
         pendingSteps |= 1L << step;
      }
   }

   private static short[] currentRow() {
      if (presetTable == null || currentGroup < 0 || currentGroup >= presetTable.length || currentStep >= presetTable[currentGroup].length) {
         return null;
      }
      return presetTable[currentGroup][currentStep];
   }

   private static void startStep(int step) {
      currentStep = step;
      stepTime = 0;
      stepShown = false;
      short[] row = currentRow();
      // Stepping past the last row ends the group. currentGroup -1 stops both the ticking and the
      // drawing.
      if (row == null) {
         currentGroup = -1;
         waiting = false;
      } else {
         // A type 3 row starts out waiting; PacketHandler clears waiting on an item change.
         waiting = row[0] == 3;
      }
   }

   private static void saveProgress() {
      // A failed save only logs, and the progress stays in memory.
      try {
         GameUiHelper.saveRms(1);
      } catch (Exception e) {
         BaseCanvas.log("tutorial progress not saved");
      }
   }

   /** Runs the tutorial on the key of this frame, and shows one waiting hint step in the world. */
   private static void tickTutorial() {
      short[] row = currentRow();
      if (row != null) {
         int state = GameState3.currentState;
         if (state == row[4]) {
            stepShown = true;
            // stepTime grows only on frames spent in the row's own state.
            stepTime += BaseCanvas.frameDelta;
            int key = BaseCanvas.pollKey();
            boolean done;
            // A type 3 row ends as soon as waiting is cleared, without needing a key.
            if (row[0] == 3 && !waiting) {
               done = true;
            } else if (key == -1 || stepTime < row[2] * 10) {
               done = false;
            } else if (row[5] == -1) {
               done = true;
            } else {
               // A row asking for 5 also accepts 11, the other select code.
               done = key == row[5] || row[5] == 5 && key == 11;
            }
            if (done) {
               startStep(currentStep + 1);
            }
         } else {
            // Leaving the row's state has three outcomes. Reaching the next row's state advances
            // the group, returning to the world after the row was seen ends it, and any other
            // state leaves it running.
            short[] next = currentStep + 1 < presetTable[currentGroup].length ? presetTable[currentGroup][currentStep + 1] : null;
            if (next != null && next[4] == state) {
               // the player reached the next row's screen by himself
               startStep(currentStep + 1);
            } else if (stepShown && state == 12) {
               // the player went back to the world: the group ends
               startStep(presetTable[currentGroup].length);
            }
         }
      }
      // At most one waiting hint per frame, lowest step first; showTutorialStep clears its bit.
      if (pendingSteps != 0L && GameState3.currentState == 12 && !GuiController.dialogShown) {
         for (int step = 0; step < 32; ++step) {
            if ((pendingSteps & 1L << step) != 0L) {
               pendingSteps &= ~(1L << step);
               showTutorialStep(step);
               break;
            }
         }
      }
   }

   /** The running tutorial row, when it belongs to the current state. */
   private static void drawTutorial() {
      short[] row = currentRow();
      if (row == null || row[4] != GameState3.currentState) {
         return;
      }
      // Type 6 needs columns 6..13 (frame and tooltip). A shorter row falls back to the plain
      // panel.
      if (row[0] == 6 && row.length >= 14) {
         int x = anchorX(row[1], row[6]);
         int y = anchorY(row[1], row[7]);
         // The focus frame blinks in step with showFocus.
         if (showFocus()) {
            drawStyledFrame(x, y, row[8], row[9], 3);
         }
         if (GameState3.widgetSprite != null && GameState3.uiSprites != null) {
            // Without the widget sprites the tooltip cannot be drawn, so the text goes into a
            // plain panel.
            GameUiHelper.drawTooltip(row[3], anchorX(row[1], row[10]), anchorY(row[1], row[11]), row[12], row[13] < 0 ? 1 : 2);
         } else {
            GameUiHelper.drawTitledPanel(GameUiHelper.getText(row[3]), 20, 230, 200);
         }
      } else {
         GameUiHelper.drawTitledPanel(GameUiHelper.getText(row[3]), 20, 230, 200);
      }
   }

   /**
    * Anchor offsets assume a 240x320 screen; anchor 1 is relative to the centre, 120,160.
    */
   private static int anchorX(int anchor, int x) {
      if (anchor == 1) {
         return 120 + x;
      }
      if (anchor == 0) {
         // Anchor 0 counts from the right edge only below -10. Values -10..-1 stay as given, just
         // left of x 0.
         return x < -10 ? 240 + x : x;
      }
      return x < 0 ? 240 + x : x;
   }

   private static int anchorY(int anchor, int y) {
      if (anchor == 1) {
         return 160 + y;
      }
      if (anchor == 0) {
         // Anchor 0 always counts y from the bottom edge; -40 gives 280.
         return 320 + y;
      }
      return y < 0 ? 320 + y : y;
   }

   // ---------------------------------------------------------------------------------------
   // Per-frame hooks of GameState3
   // ---------------------------------------------------------------------------------------

   /** Update without a GUI window, before message 1: the tutorial. */
   public static void tick() {
      tickTutorial();
   }

   /** After every update: the hotkey cooldowns and the auto mode time. */
   public static void updateTimers() {
      int delta = BaseCanvas.frameDelta;
      if (cellTimers != null) {
         for (int bar = 0; bar < cellTimers.length; ++bar) {
            for (int i = 0; i < cellTimers[bar].length; ++i) {
               if (cellTimers[bar][i] > 0) {
                  // Math.max keeps a long frame from driving a timer below 0.
                  cellTimers[bar][i] = Math.max(0, cellTimers[bar][i] - delta);
               }
            }
         }
      }
      // timeLeft runs only while active, and reaching 0 does not stop the auto mode here.
      if (active && timeLeft > 0) {
         timeLeft = Math.max(0, timeLeft - delta);
      }
   }

   /** Paint without a GUI window, last: the tutorial. */
   public static void drawHud() {
      drawTutorial();
   }

   // ---------------------------------------------------------------------------------------
   // Blink, frames and boxes
   // ---------------------------------------------------------------------------------------

   /** Keeps the target cursor of the world on the target while it moves. */
   public static void updateCursor() {
      Actor cursor = PlayerController.cursorActor;
      if (cursor != null && GameState3.player != null && GameState3.player.target != null) {
         cursor.posX = GameState3.player.target.posX;
         cursor.posY = GameState3.player.target.posY;
      }
   }

   /** True in the lit part (500 of every 800 ms) of the blink of cursors and focus frames. */
   public static boolean showFocus() {
      // Driven by the clock, so every blinking frame and cursor on screen blinks in step.
      return System.currentTimeMillis() % 800L < 500L;
   }

   /**
    * Indexed by style 0..5. Styles 0 and 5 share white, and 5 adds the inner rectangle.
    */
   private static final int[] FRAME_COLORS = {-1, -7829368, -1197471, -16193296, -3169, -1};

   /** A selection bar behind a list row. */
   public static void drawFrame(int x, int y, int width, int height) {
      BaseCanvas.setColor(-16739329);
      BaseCanvas.fillRect(x, y, width, height);
      BaseCanvas.setColor(-5585665);
      // Width - 1 and height - 1 keep the border on the filled area, because drawRect covers one
      // pixel more than its size.
      BaseCanvas.drawRect(x, y, width - 1, height - 1);
   }

   /**
    * A frame in one of six styles: 0 white, 1 grey, 2 gold, 3 blue cursor, 4 pale input border,
    * 5 double white.
    */
   public static void drawStyledFrame(int x, int y, int width, int height, int style) {
      // A style outside 0..5 is drawn as style 0.
      if (style < 0 || style >= FRAME_COLORS.length) {
         style = 0;
      }
      BaseCanvas.setColor(FRAME_COLORS[style]);
      BaseCanvas.drawRect(x, y, width, height);
      if (style == 3 || style == 5) {
         BaseCanvas.drawRect(x + 1, y + 1, width - 2, height - 2);
      }
   }

   /** The outline and row lines of the focused item grid, inside the current clip. */
   public static void drawGridFrame(int visibleRows, int rows) {
      int x = BaseCanvas.getClipX();
      int y = BaseCanvas.getClipY();
      int w = BaseCanvas.getClipWidth();
      int h = BaseCanvas.getClipHeight();
      BaseCanvas.setColor(FRAME_COLORS[3]);
      BaseCanvas.drawRect(x, y, w - 1, h - 1);
      int lines = Math.min(visibleRows, rows);
      for (int i = 1; i < lines; ++i) {
         // Rows are 25 px apart, with lines only between visible rows; 3 rows give 2 lines.
         BaseCanvas.drawLine(x, y + i * 25, x + w - 1, y + i * 25);
      }
   }

   /**
    * A translucent text box centred on x, y, lines rows of lineHeight plus room for a button row.
    * color -1 uses the dark panel. Returns the y of the box's bottom edge.
    */
   public static int drawTextBlock(int x, int y, int lineHeight, int lines, int color) {
      int width = 150;
      // Leaves 30 px for the button row, so 3 lines of 20 px make a 90 px box.
      int height = lines * lineHeight + 30;
      int left = x - (width >> 1);
      int top = y - (height >> 1);
      GameState3.fillTranslucent(left, top, width, height, color == -1 ? -587202560 : -1442840576);
      // Width - 1 makes the frame cover exactly the 150 filled pixels.
      drawStyledFrame(left, top, width - 1, height - 1, 2);
      return top + height;
   }

   /** drawTextBlock with the dark panel. */
   public static void drawText(int x, int y, int lineHeight, int lines) {
      drawTextBlock(x, y, lineHeight, lines, -1);
   }

   /** The current grid's rows with the cursor (drawItemColumn), centred on x, y. */
   public static void drawCursorList(int x, int y) {
      // Half of 19 px per row, the same spacing drawItemColumn uses, centres the column on y.
      drawItemColumn(x - (columnWidth() >> 1), y - (GuiController.groupCount * 19 >> 1), -1);
   }

   private static int columnWidth() {
      int width = 0;
      for (int g = 0; g < GuiController.groupCount; ++g) {
         // & 0xfffffff strips the top four flag bits of a grid cell to leave the text id.
         width = Math.max(width, BaseCanvas.textWidth(GameUiHelper.getText(GuiController.gridCells[g][0] & 0xfffffff)));
      }
      // Adds 8 px on each side of the widest entry.
      return width + 16;
   }

   /**
    * The entries of the current grid (the submenu) as a column at x from y down, 19 pixels
    * apart; the selected row, or row highlight when not -1, gets the selection bar.
    */
   public static void drawItemColumn(int x, int y, int highlight) {
      int selected = highlight != -1 ? highlight : GuiController.cursorGroup;
      int width = columnWidth();
      // The -2 and +4 leave 2 px of panel above and below the rows.
      GameState3.fillTranslucent(x, y - 2, width, GuiController.groupCount * 19 + 4, -1442840576);
      for (int g = 0; g < GuiController.groupCount; ++g) {
         int cell = GuiController.gridCells[g][0];
         if (g == selected) {
            drawFrame(x + 2, y + g * 19, width - 4, 17);
         }
         // A cell with bit 31 set is drawn grey.
         GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(cell & 0xfffffff), (cell & 0x80000000) != 0 ? -7829368 : -1, x + 8, y + g * 19 + 1, 20);
      }
   }

   // ---------------------------------------------------------------------------------------
   // Marquee text
   // ---------------------------------------------------------------------------------------

   /** Left edge of the text of each marquee slot (callers reset it to the text's start x). */
   public static int[] marqueeX = new int[8];
   /** Frames each marquee slot still waits before it moves (callers set 32 to pause it). */
   public static int[] marqueePause = new int[8];
   /** Accumulated time of the scrolling text list of GameUiHelper. */
   public static int animAccum;
   /** Row and x of the number column last drawn beside the main menu (GameMenus). */
   public static int numbersRow;
   public static int numbersX;
   /** Reset to -1 at the start of every world paint. */
   public static int cursorX = -1;
   /** Scratch line list of the GameUiHelper panels. */
   public static Vector panelLines = new Vector();
   private static boolean[] slotDrawn = new boolean[8];
   private static boolean[] slotWrapped = new boolean[8];
   private static int[] slotLeft = new int[8];
   private static String[] slotText = new String[8];
   private static int[] slotTextWidth = new int[8];

   /**
    * Draws text in a box width wide at x, y (placed by anchor). When scroll is set and the text
    * is wider than the box it moves left through marquee slot, clipped to the box when clip is
    * set. Returns true once this text has run through the box (and for a text that fits).
    */
   public static boolean drawTextSlot(String text, int color, int x, int y, int width, int anchor, boolean clip, boolean scroll, int slot) {
      if (text == null) {
         return true;
      }
      BaseCanvas.setColor(color);
      int textW = BaseCanvas.textWidth(text);
      // Drawn still when scroll is off, when the text fits, or when slot is outside 0..7; that
      // counts as already run through.
      if (!scroll || textW <= width || slot < 0 || slot >= marqueeX.length) {
         if (clip) {
            BaseCanvas.setTextEffect(width, BaseCanvas.getFontHeight());
         }
         BaseCanvas.drawString(BaseCanvas.graphics, text, x, y, anchor);
         if (clip) {
            BaseCanvas.resetTextEffect();
         }
         return true;
      }
      // The box's left edge follows the anchor. With HCENTER at x 120 and width 100, the box
      // starts at 70.
      int left = (anchor & Graphics.HCENTER) != 0 ? x - (width >> 1) : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
      // Only the vertical anchor bits are kept, because the text is always drawn LEFT at marqueeX.
      int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER | Graphics.BASELINE);
      // Compared by reference: an equal text built anew counts as new and clears slotWrapped.
      if (text != slotText[slot]) {
         // a new text in this slot: it has not run through yet
         slotText[slot] = text;
         slotWrapped[slot] = false;
      }
      // A marqueeX outside the box, as on first use or after the box moved, restarts at the box's
      // left edge.
      if (marqueeX[slot] > left + width || marqueeX[slot] < left - textW) {
         marqueeX[slot] = left;
      }
      // Tells processScrollSteps to move this slot after the paint. A slot that was not drawn
      // stays still.
      slotDrawn[slot] = true;
      slotLeft[slot] = left;
      slotTextWidth[slot] = textW;
      // The top of the text line, used only for the clip. BASELINE is treated like BOTTOM.
      int top = (vertical & Graphics.VCENTER) != 0 ? y - (BaseCanvas.getFontHeight() >> 1) : (vertical & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - BaseCanvas.getFontHeight() : y;
      int cx = BaseCanvas.getClipX();
      int cy = BaseCanvas.getClipY();
      int cw = BaseCanvas.getClipWidth();
      int ch = BaseCanvas.getClipHeight();
      if (clip) {
         int l = Math.max(cx, left);
         int t = Math.max(cy, top);
         // The clip is the current clip cut to the box and one text line plus 2 px. Negative sizes
         // become 0.
         BaseCanvas.setClip(l, t, Math.max(0, Math.min(cx + cw, left + width) - l), Math.max(0, Math.min(cy + ch, top + BaseCanvas.getFontHeight() + 2) - t));
      }
      BaseCanvas.drawString(BaseCanvas.graphics, text, marqueeX[slot], y, Graphics.LEFT | vertical);
      if (clip) {
         BaseCanvas.setClip(cx, cy, cw, ch);
      }
      return slotWrapped[slot];
   }

   /** drawTextSlot with the new colour of a "[\C]rrggbb[C]" prefix; color stays the fallback. */
   public static void drawTextAligned(String text, int color, int newColor, int x, int y, int width, int anchor, boolean clip, boolean scroll, int slot) {
      // newColor gets full alpha ORed in; -1 means no prefix colour, so color is used.
      drawTextSlot(text, newColor == -1 ? color : newColor | 0xff000000, x, y, width, anchor, clip, scroll, slot);
   }

   /** A list row in marquee slot 0, moving only while selected. */
   public static void drawText(String text, int color, int x, int y, int width, int anchor, boolean clip, boolean selected) {
      drawTextSlot(text, color, x, y, width, anchor, clip, selected, 0);
   }

   /** A text that always runs as a marquee when too wide (slot 1). */
   public static void drawButtonText(String text, int color, int x, int y, int width, int anchor, boolean clip) {
      drawTextSlot(text, color, x, y, width, anchor, clip, true, 1);
   }

   /** A marquee in slot; true once the text has run through the box. */
   public static boolean drawMarqueeSlot(String text, int color, int x, int y, int width, int anchor, boolean clip, int slot) {
      return drawTextSlot(text, color, x, y, width, anchor, clip, true, slot);
   }

   /**
    * Moves every marquee slot drawn since the last call one pixel left, after its pause; a text
    * that has left its box starts again at the box's left edge after a pause.
    */
   public static void processScrollSteps() {
      for (int slot = 0; slot < slotDrawn.length; ++slot) {
         if (slotDrawn[slot]) {
            // Cleared here, so a slot moves only after frames in which it was drawn.
            slotDrawn[slot] = false;
            if (marqueePause[slot] > 0) {
               --marqueePause[slot];
            } else if (--marqueeX[slot] + slotTextWidth[slot] < slotLeft[slot]) {
               marqueeX[slot] = slotLeft[slot];
               // The text waits 32 frames at the start before moving again.
               marqueePause[slot] = 32;
               slotWrapped[slot] = true;
            }
         }
      }
   }

   // ---------------------------------------------------------------------------------------
   // Text pages (states 22, 50, 51, 52 and 75)
   // ---------------------------------------------------------------------------------------

   /** Page texts by page id; page 6 is the help page of the start menu. */
   private static String[] pages = new String[8];
   /** NPC rows of the current map {id, name, level, relation, function, task state, x, y} (214/710). */
   public static MessageQueue npcList = new MessageQueue();
   private static Vector pageLines = new Vector();
   private static int pageId = -1;
   private static final int PAGE_TOP = 40;
   private static final int PAGE_ROWS = 11;

   public static void setPage(int id, String text) {
      pages[id] = text;
   }

   /** Lays out page id for the next page screen, scrolled to the top. */
   public static void openPage(int id) {
      pageId = id;
      BaseCanvas.clearLines(pageLines, 0, 0);
      // Wrapped to 200 px; a page that was never set shows text 254.
      BaseCanvas.wrapText(pageLines, pages[id] == null ? GameUiHelper.getText(254) : pages[id], 200, 21, 20);
      scrollOffset = 0;
   }

   /**
    * A scrolling text page: up and down move a line, left and right a screen, back (19) goes to
    * backState.
    */
   private static void runPage(int message, int title, int backState) {
      if (message == 0) {
         if (pageId < 0) {
            // no page was opened for this screen: page 0, which no caller sets, shows text 254
            openPage(0);
         }
         GuiController.setHints(10, -1, false);
         scrollOffset = 0;
      } else if (message == 1) {
         int key = BaseCanvas.pollKey();
         // The highest top line that still fills the page: 30 lines with 11 shown give 19.
         int last = Math.max(0, BaseCanvas.getLineCount(pageLines) - PAGE_ROWS);
         if (isUp(key)) {
            --scrollOffset;
         } else if (isDown(key)) {
            ++scrollOffset;
         } else if (isLeft(key)) {
            scrollOffset -= PAGE_ROWS;
         } else if (isRight(key)) {
            scrollOffset += PAGE_ROWS;
         } else if (key == 19) {
            GameState3.queueState(backState);
         }
         // Clamped after every key, so paging left and right stops at both ends.
         scrollOffset = Math.max(0, Math.min(scrollOffset, last));
      } else if (message == 2) {
         GameUiHelper.clearScreen();
         drawPanel(title);
         int cx = BaseCanvas.getClipX();
         int cy = BaseCanvas.getClipY();
         int cw = BaseCanvas.getClipWidth();
         int ch = BaseCanvas.getClipHeight();
         // 11 rows of 21 px (231 px) from y 40, so lines scrolled off the page are hidden.
         BaseCanvas.setClip(20, PAGE_TOP, 200, PAGE_ROWS * 21);
         BaseCanvas.setColor(-1);
         BaseCanvas.drawLines(pageLines, 20, PAGE_TOP - scrollOffset * 21);
         BaseCanvas.setClip(cx, cy, cw, ch);
         int count = BaseCanvas.getLineCount(pageLines);
         if (count > PAGE_ROWS) {
            drawScrollMark(scrollOffset, count - PAGE_ROWS);
         }
      } else if (message == 3) {
         // Leaving forgets the page; the next page screen without openPage falls back to page 0.
         pageId = -1;
      }
   }

   /** The frame of a full-screen panel with title text id (or none for -1). */
   private static void drawPanel(int title) {
      drawStyledFrame(8, 8, 223, 283, 2);
      if (title != -1) {
         GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(title), -1197471, 120, 14, 17);
      }
   }

   /** A thin scroll mark at the right edge of the panel for position of range. */
   private static void drawScrollMark(int position, int range) {
      int height = PAGE_ROWS * 21;
      BaseCanvas.setColor(-7829368);
      BaseCanvas.drawLine(226, PAGE_TOP, 226, PAGE_TOP + height);
      BaseCanvas.setColor(-1197471);
      // Math.max avoids dividing by 0. The 10 px mark travels 221 px, so position 19 of 19 puts it
      // at y 261.
      BaseCanvas.fillRect(225, PAGE_TOP + (height - 10) * position / Math.max(1, range), 3, 10);
   }

   /** State 52: the help page (page 6) of the start menu; back returns there. */
   public static void handleStartHelp(int message) throws Exception {
      runPage(message, 140, GameState3.prevState);
   }

   /** State 22: the help page of the system menu (item 776); back returns to that menu. */
   public static void handleSystemHelp(int message) throws Exception {
      if (message == 0) {
         // Page 7 is rewritten on every entry: text 146 when packageType is 1, 145 otherwise.
         setPage(7, GameUiHelper.getText(GameController.packageType == 1 ? 146 : 145));
         openPage(7);
      }
      runPage(message, 776, GameState3.prevState);
   }

   /** State 50: the page opened last (openPage); back returns to the previous screen. */
   public static void handleMapEvent(int message) throws Exception {
      runPage(message, -1, GameState3.prevState);
   }

   /** State 51: the page opened last; back returns to the panel of state 53 on its second tab. */
   public static void updateMenuState(int message) throws Exception {
      runPage(message, -1, 53);
   }

   /** State 75: the page opened last; back returns to the previous screen. */
   public static void updateScene(int message) throws Exception {
      runPage(message, -1, GameState3.prevState);
   }

   // ---------------------------------------------------------------------------------------
   // State 29: NPCs of the map
   // ---------------------------------------------------------------------------------------

   private static int npcIndex;

   /**
    * State 29 (submenu item 380): the NPCs of the map from npcList with level and position. Up
    * and down choose, select walks the player to the NPC and returns to the world, back returns
    * to the submenu.
    */
   public static void handleNpcList(int message) throws Exception {
      if (message == 0) {
         npcIndex = 0;
         scrollOffset = 0;
         // Marquee slot 0 restarts at x 28, where the name starts, whenever the selection changes.
         marqueeX[0] = 28;
         GuiController.setHints(10, 9, false);
      } else if (message == 1) {
         int key = BaseCanvas.pollKey();
         int count = npcList == null ? 0 : npcList.size;
         if (isUp(key) && npcIndex > 0) {
            --npcIndex;
            marqueeX[0] = 28;
         } else if (isDown(key) && npcIndex < count - 1) {
            ++npcIndex;
            marqueeX[0] = 28;
         } else if (isSelect(key) && count > 0) {
            int[] npc = (int[]) npcList.get(npcIndex);
            PlayerController player = GameState3.player;
            player.stopMovement();
            // npc[6] and npc[7] are in the units of posX >> 8; << 8 converts them to position
            // units, so 10 becomes 2560.
            player.setTarget(npc[6] << 8, npc[7] << 8);
            player.findPathTo(player.posX >> 8, player.posY >> 8, npc[6], npc[7]);
            GameState3.queueState(12);
         } else if (key == 19) {
            GameState3.queueState(GameState3.prevState);
         }
         // Runs every frame, so the selection stays within the 11 visible rows.
         scrollToRow(npcIndex, PAGE_ROWS);
      } else if (message == 2) {
         GameUiHelper.clearScreen();
         drawPanel(380);
         int count = npcList == null ? 0 : npcList.size;
         if (count == 0) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(254), -1, 120, 150, 17);
            return;
         }
         for (int row = scrollOffset; row < count && row < scrollOffset + PAGE_ROWS; ++row) {
            int[] npc = (int[]) npcList.get(row);
            int y = PAGE_TOP + (row - scrollOffset) * 21;
            if (row == npcIndex) {
               drawFrame(16, y - 2, 208, 18);
            }
            drawText(BaseCanvas.getStringTable(2).get(npc[1]), row == npcIndex ? -1 : -1197471, 28, y, 120, 20, true, row == npcIndex);
            // Anchor 24 is RIGHT | TOP, so the position column ends at x 220.
            GameUiHelper.drawColoredText(BaseCanvas.graphics, new StringBuffer().append(npc[6]).append(',').append(npc[7]).toString(), -7829368, 220, y, 24);
         }
         if (count > PAGE_ROWS) {
            drawScrollMark(scrollOffset, count - PAGE_ROWS);
         }
      }
   }

   // ---------------------------------------------------------------------------------------
   // State 30: team members on the map
   // ---------------------------------------------------------------------------------------

   /**
    * State 30 (team submenu item 313): the world with a free camera and a marker for every team
    * member of the 207 replies. The arrows move the camera, select centres the next member,
    * back returns to the submenu. The world keeps running.
    */
   public static void handleTeamMap(int message) throws Exception {
      if (message == 0) {
         pointCursor = -1;
         GuiController.setHints(10, 9, false);
      } else if (message == 1) {
         GameState3.updateWorld();
         int step = 8;
         // Held keys are read every frame, so the camera moves 8 px per frame and diagonals
         // combine.
         if (BaseCanvas.isKeyDown(1) || isKeyHeld(keyCodes[0])) {
            GameState3.cameraY -= step;
         }
         if (BaseCanvas.isKeyDown(2) || isKeyHeld(keyCodes[1])) {
            GameState3.cameraY += step;
         }
         if (BaseCanvas.isKeyDown(3) || isKeyHeld(keyCodes[2])) {
            GameState3.cameraX -= step;
         }
         if (BaseCanvas.isKeyDown(4) || isKeyHeld(keyCodes[3])) {
            GameState3.cameraX += step;
         }
         int key = BaseCanvas.pollKey();
         if (isSelect(key) && points.size() != 0) {
            // Select steps through the markers in order and wraps; starting from -1 it lands on 0.
            pointCursor = (pointCursor + 1) % points.size();
            int[] point = (int[]) points.elementAt(pointCursor);
            GameState3.cameraX = point[1] - (GameState3.screenWidth >> 1);
            GameState3.cameraY = point[2] - (GameState3.screenHeight >> 1);
         } else if (key == 19) {
            GameState3.queueState(GameState3.prevState);
         }
         // Kept to the map bounds after both the arrow moves and the marker jump.
         GameState3.cameraX = GameUiHelper.clamp(GameState3.cameraX, GameState3.mapMinX, GameState3.mapMaxX);
         GameState3.cameraY = GameUiHelper.clamp(GameState3.cameraY, GameState3.mapMinY, GameState3.mapMaxY);
      } else if (message == 2) {
         GameState3.renderWorld();
         // Markers are drawn in the world's local coordinates: this translate undoes the world
         // offset and the later one restores it.
         BaseCanvas.translate(-GameState3.offsetX, -GameState3.offsetY);
         for (int i = 0; i < points.size(); ++i) {
            int[] point = (int[]) points.elementAt(i);
            // Marker x and y are shifted << 8 into the position units toLocalPoint takes.
            int[] at = GameUiHelper.toLocalPoint(point[1] << 8, point[2] << 8);
            BaseCanvas.setColor(i == pointCursor ? -256 : -16193296);
            BaseCanvas.fillRect(at[0] - 3, at[1] - 3, 7, 7);
            CombatUnit member = GameUiHelper.getPlayerByKey(GameUiHelper.intToString(point[0]));
            // When no player is known for the id, the id itself is shown.
            String name = member != null ? member.name : GameUiHelper.intToString(point[0]);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, name, -1, -16777216, at[0], at[1] - 5, 33);
         }
         BaseCanvas.translate(GameState3.offsetX, GameState3.offsetY);
         GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(313), -1197471, -16777216, 120, 44, 17);
      }
   }

   // ---------------------------------------------------------------------------------------
   // State 62: the world without its menus
   // ---------------------------------------------------------------------------------------

   /**
    * State 62: the running world in which the player walks (PlayerController lets states 12
    * and 62 move); back or the left soft key returns to the world screen.
    */
   public static void handleMenuAction(int message) throws Exception {
      if (message == 0) {
         GuiController.setHints(10, -1, false);
      } else if (message == 1) {
         GameState3.updateWorld();
         int key = BaseCanvas.pollKey();
         if (key == 19 || key == 18) {
            GameState3.queueState(12);
         }
      } else if (message == 2) {
         GameState3.renderWorld();
      }
   }
}
