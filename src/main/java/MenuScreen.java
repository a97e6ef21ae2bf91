import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static holder for the chat log, notices and announcements, the chat and page composers, the team
 * and social lists, the NPC service pages (17xx), the server tables and the profile fields; it runs
 * the screens of states 31-34, 37-41, 47-49, 54, 71, 73 and 74. Every screen takes the message ids of
 * GameState3.dispatchMessage: 0 enter, 1 update, 2 paint, 3 leave.
 */
public final class MenuScreen {

   // ---------------------------------------------------------------------------------------
   // Chat log, notices and announcements
   // ---------------------------------------------------------------------------------------

   // chat log, oldest first; each value is a ConnectionInfo whose items hold its wrapped lines
   public static MessageQueue messages = new MessageQueue();
   // entry picked in the chat screen (47); its sender is offered as the whisper recipient
   public static ConnectionInfo selectedItem;
   // lines the chat log is scrolled up from its newest line
   public static int logScroll;
   // prefix colours for the system senders -1 and -2 ([0], [1]) and their text ([2], [3])
   public static int[] systemColors = new int[]{-256, -16711681, -3355444, -3355444};
   // per chat channel 0..9: [channel] prefix colour, [channel + 10] text colour, [channel + 20] code colour
   // (white is -2: GameState.colorText leaves text in colour -1 unmarked)
   public static int[] channelColors = new int[]{
      -2, -39322, -13369549, -26368, -16724788, -6737050, -3355648, -256, -65536, -26215,
      -2, -26215, -6684775, -13159, -6684673, -3368449, -103, -205, -52429, -13108,
      -16711936, -16711936, -16711936, -16711936, -16711936, -16711936, -16711936, -16711936, -16711936, -16711936};
   // the world shows a target cursor over a selected player while this is set
   public static boolean showTargetCursor;
   // a board (ranking or command list) is up in the world and owns the keys
   public static boolean boardShown;
   // ranking board: "name score" lines (3601), best first, and the range they cover
   public static String[] rankEntries;
   public static int rankFrom;
   public static int rankTo;
   // command list board: "title\ntext" entries (209)
   public static String[] commandLabels;
   // three title strings kept for the session; cleared at logout
   public static String[] titles = new String[3];

   private static final int MAX_MESSAGES = 30;
   private static final int LINE_HEIGHT = 18;
   // announcements waiting for the ticker, the one running and its x
   private static Vector tickerQueue = new Vector();
   private static String tickerText;
   private static int tickerX;
   // first board line shown and the board's slide-in offset
   private static int boardScroll;
   private static int boardSlide;

   // ---------------------------------------------------------------------------------------
   // Chat and page composer (EditForm modes 7 and 8)
   // ---------------------------------------------------------------------------------------

   private static final int PAGES = 3;

   // recipient of a private message, the one of the last message sent, and the one used while the
   // recipient field was left untouched
   public static String recipientName;
   public static String lastRecipient;
   public static String defaultRecipient = "";
   // chat channel 1..6 of the composer (1 = private), and the one of the last message sent
   public static int chatChannel;
   public static int lastChannel;
   // 1 once the recipient field was edited or preset
   public static int recipientEdited;
   // codes inserted into the message and how many slots are used
   public static String[] pendingCodes = new String[3];
   public static int codeCount;
   // the last message sent: text, code spans and codes, for the restore command
   public static String lastMessageText;
   public static int[] lastMessageSpans = new int[9];
   public static String[] lastMessageCodes = new String[3];
   // number of the picture code ("#NN") picked in the composer's grid
   public static int hashNumber;
   // page composer (48): text, codes and code count of each page, the page edited, and the state
   // to return to
   public static String[] pageTexts = new String[PAGES];
   public static String[][] pageCodes = new String[PAGES][3];
   public static int[] pageCounts = new int[PAGES];
   public static int pageIndex;
   public static int previousMode;

   // code spans of each page, and whether the composer's codes and spans are those of page pageIndex
   private static int[][] pageSpans = new int[PAGES][9];
   private static boolean editing;

   // ---------------------------------------------------------------------------------------
   // Team, social and request lists
   // ---------------------------------------------------------------------------------------

   // team members (1300/1312), int rows of layout 24: [0] id, [1] name in pool 3; the leader first
   public static MessageQueue teamMembers = new MessageQueue();
   // team requests waiting for an answer; the team packets reset it
   public static int count;
   // list 1003, int rows of layout 21
   public static MessageQueue entryList = new MessageQueue();
   // request list of screen 31 (1203), int rows of layout 23; the screen closes when requestsOpen drops
   public static MessageQueue requestList;
   public static boolean requestsOpen;
   // list kind of screen 32 (0 from item 375, 1 from item 387), the unit it was opened for, the
   // rows in all its groups and whether new groups arrived
   public static int listKind;
   public static int listUnit;
   public static int messageTotal;
   public static boolean listDirty;

   // ---------------------------------------------------------------------------------------
   // Forms: profile fields and amounts
   // ---------------------------------------------------------------------------------------

   // own profile (1004), ints of layout 22: [2] and [4] texts in pool 4, [11] a number, [13] month*100+day
   public static int[] profileFields;
   public static int goldAmount;
   public static int goldReserve;
   public static int lastItem;
   public static int quantity;
   public static int created;
   public static String priceText;
   // (id, ?, price) triples of the priced choices
   public static int[] choiceBuffer;
   public static short statusValue;
   // requests of the one-text form (mode 6), and the one it sends
   public static short[] packetIds;
   public static int requestIndex;

   // ---------------------------------------------------------------------------------------
   // NPC service menu (38), service detail (35) and service page (34)
   // ---------------------------------------------------------------------------------------

   // service menu from 607: title and rows of type, request code and three texts
   // ([i*3] label, [i*3+1] "status=N", [i*3+2] parameter)
   public static String title;
   public static byte[] entryTypes;
   public static short[] entryValues;
   public static String[] entryTexts;
   public static boolean needsRefresh;
   // row picked in the service menu; screen 35 shows it
   public static int selectedSlot;
   public static int scrollOffset;
   // 1 while the detail of a 1701 service takes the keys of its button bar
   public static int buttonLabels;
   // service page: its title, rows, the label row (1724), the action buttons built from it, the
   // row and the button under the cursor and the cursor sent with 1716
   public static String pendingName;
   public static int[][] cellGrid;
   public static int[] labelIds;
   public static int[] actionCodes;
   public static int currentEntry;
   public static int buttonIndex;
   public static int sentButton;
   public static int sentRow;
   // text of the two-text form (mode 9) and of the detail's text field
   public static String currentLabel;
   // choice and text forms sent by the server (1719, 1726): a byte per row, label and hint
   public static byte[] choiceIds;
   public static String[] labels = new String[3];
   public static String[] hints;
   public static boolean[] enabledFlags;
   // sender and text of the last invitation notice
   public static String cachedName;
   public static String lastMessage;

   private static String headerText;
   private static int gridPage;
   private static int gridPages;
   private static Vector reportLines = new Vector();

   // ---------------------------------------------------------------------------------------
   // Server tables (39, 40, 74; 54; 73)
   // ---------------------------------------------------------------------------------------

   // {header, list A rows, list B rows, list C rows}, each list flattened with its layout's stride
   public static int[][] tableLists;
   public static int firstListRows;
   public static int secondListRows;
   public static int columnGap;
   public static int thirdListRows;
   // list shown (0..2) and the state the table returns to
   public static int shownList;
   public static int lastState;
   // table of screen 54: per row a type, a value and three labels, then a footer
   public static String footerText;
   public static byte[] rowTypes;
   public static short[] rowValues;
   public static String[] rowLabels;
   public static boolean tableChanged;
   public static boolean readOnly;
   // rows of screen 73 (1614), layout 51
   public static int[][] rows;

   // cursor of the list screens, the option popup, and where a screen returns
   private static int cursor;
   private static int[] options;
   private static int optionIndex;
   private static int returnState = 12;

   private static final int LIST_Y = 55;
   private static final int ROW_H = 21;
   private static final int VISIBLE = 12;

   // ---------------------------------------------------------------------------------------
   // Screens
   // ---------------------------------------------------------------------------------------

   /** State 31: the request list from 1203; a row is accepted (1201) or declined (1202). */
   public static void handleRequestList(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, 9, false);
         enterList();
         // requestsOpen is set before the 1203 goes out, and the old rows are emptied but the list
         // object kept.
         requestsOpen = true;
         if (requestList != null) {
            requestList.clear();
         }
         Buffers.outSize = 0;
         BaseCanvas.connection.sendPacket((short) 1203);
      }

      if (msg == 3) {
         // the rows keep their texts in pool 4, a pool the screens clear when they close
         BaseCanvas.getStringTable(4).clear();
      }

      if (msg == 1) {
         GameState3.updateWorld();
         int size = requestList == null ? 0 : requestList.size;
         if (dialogDone()) {
            if (GuiController.screenId == 323 && size > 0 && GuiController.messageMode != 2) {
               // Accept or decline carries the row's first field; messageMode 2 sends nothing.
               writeField((int[]) requestList.get(cursor), GameState3.recordLayouts[23], 4);
               BaseCanvas.connection.sendPacket((short) (GuiController.messageMode == 1 ? 1201 : 1202));
            }
         } else {
            int key = BaseCanvas.pollKey();
            // removeSelected clears requestsOpen when the last row goes, which closes the screen
            // here.
            if (!requestsOpen || key == 19) {
               GameState3.queueState(returnState);
            } else if (size > 0 && (key == 5 || key == 11 || key == 18)) {
               GuiController.showPrompt(323, 1, rowText((int[]) requestList.get(cursor), GameState3.recordLayouts[23], 4), true);
               GuiController.dialogShown = true;
            } else {
               cursor = moveCursor(key, cursor, size);
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(GameUiHelper.getText(323));
         int size = requestList == null ? 0 : requestList.size;
         beginRows(cursor, size);
         int i = 0;
         for (ListNode node = requestList == null ? null : requestList.head; node != null; node = node.next) {
            drawRow(i, rowText((int[]) node.value, GameState3.recordLayouts[23], 4), -1);
            ++i;
         }
         endRows(cursor, size);
      }
   }

   /**
    * State 32: the grouped list of kind listKind (701): group headers open and close, a member row
    * offers the requests 706-708 on it and a private message, the left soft key adds a name.
    */
   public static void handleGroupList(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, 9, false);
         enterList();
         options = null;
         ListGroup.groups.removeAllElements();
         requestGroupList((byte) listKind);
      }

      if (msg == 3) {
         options = null;
         ListGroup.selectedEntry = null;
      }

      if (msg == 1) {
         GameState3.updateWorld();
         // A new group list shifts the row indices, so the selection is taken again before any key
         // is read.
         if (listDirty) {
            listDirty = false;
            syncSelection();
         }
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            // While the option popup is up it takes every key.
            if (options != null) {
               int choice = pollOptions(key);
               // The list changed under the popup and its member row is gone, so the popup closes
               // without sending.
               if (ListGroup.selectedEntry == null) {
                  options = null;
               } else if (choice == 390) {
                  composeTo(firstText((int[]) ListGroup.selectedEntry.value, GameState3.recordLayouts[27], 2));
               } else if (choice > 0) {
                  // 706-708 carry the row's first field (PacketHandler.writeScore)
                  BaseCanvas.connection.sendPacket((short) choice);
               }
            } else if (key == 19) {
               GameState3.queueState(returnState);
            } else if (key == 18) {
               // the left soft key: the one-text form (EditForm mode 6) sends a role's name to be
               // put on the list shown, 1001 (list 0) or 1002 (list 1); their replies ask again
               packetIds = new short[]{1001, 1002};
               requestIndex = listKind;
               GameUiHelper.showAlert(GameUiHelper.getText(listKind == 0 ? 375 : 387), 6);
            } else if (key == 5 || key == 11) {
               Object row = groupRow(cursor);
               if (row instanceof ListGroup) {
                  ((ListGroup) row).status = ((ListGroup) row).status == 1 ? 0 : 1;
               } else if (row != null) {
                  syncSelection();
                  openOptions(new int[]{706, 707, 708, 390});
               }
            } else {
               cursor = moveCursor(key, cursor, groupRowCount());
               syncSelection();
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(GameUiHelper.getText(listKind == 0 ? 375 : 387));
         int size = groupRowCount();
         beginRows(cursor, size);
         int i = 0;
         for (int g = 0; ListGroup.isGroupList && g < ListGroup.groups.size(); ++g) {
            ListGroup group = (ListGroup) ListGroup.groups.elementAt(g);
            drawRow(i++, new StringBuffer().append(group.status == 1 ? "-" : "+").append(group.title).append(" (").append(group.messages.size).append(")").toString(), -1);
            if (group.status == 1) {
               for (ListNode node = group.messages.head; node != null; node = node.next) {
                  drawRowAt(i++, 32, rowText((int[]) node.value, GameState3.recordLayouts[27], 2), -1);
               }
            }
         }
         endRows(cursor, size);
         drawOptions();
      }
   }

   /** State 33: the team members, leader first; a member other than the player gets a private message. */
   public static void handleTeamList(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, 9, false);
         enterList();
      }

      if (msg == 1) {
         GameState3.updateWorld();
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            // An empty team closes the screen at once.
            if (key == 19 || teamMembers.size == 0) {
               GameState3.queueState(returnState);
            } else if (key == 5 || key == 11 || key == 18) {
               int[] member = (int[]) teamMembers.get(cursor);
               // Member ids are compared as strings with the player's label; the player's own row
               // does nothing.
               if (member != null && !GameUiHelper.intToString(member[0]).equals(GameState3.player.label)) {
                  composeTo(BaseCanvas.getStringTable(3).get(member[1]));
               }
            } else {
               cursor = moveCursor(key, cursor, teamMembers.size);
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(GameUiHelper.getText(383));
         beginRows(cursor, teamMembers.size);
         int i = 0;
         for (ListNode node = teamMembers.head; node != null; node = node.next) {
            int[] member = (int[]) node.value;
            // the leader is drawn in the colour the team panel gives it
            drawRow(i++, BaseCanvas.getStringTable(3).get(member[1]), node == teamMembers.head ? -8188028 : -1);
         }
         endRows(cursor, teamMembers.size);
      }
   }

   /**
    * State 34: a service page: title, label row, rows of cellGrid and the action buttons; up and
    * down pick a row, left and right a button, fire sends the button.
    */
   public static void handleServicePage(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, 9, false);
         scrollOffset = 0;
         currentEntry = clampIndex(sentRow, cellGrid == null ? 0 : cellGrid.length);
         buttonIndex = clampIndex(sentButton, actionCodes == null ? 0 : actionCodes.length);
         // a page opened from a service's detail (35, itself opened from 38) goes back to the
         // service list, as 35 would go back to the page
         if (GameState3.prevState == 35) {
            returnState = 38;
         } else {
            rememberReturn();
         }
      }

      // The pool 4 texts of the rows stay while going to 25, 37 or 48, because those screens
      // return to this page and it draws the same rows again.
      if (msg == 3 && GameState3.nextState != 25 && GameState3.nextState != 37 && GameState3.nextState != 48) {
         // the rows keep their texts in pool 4; the chat pickers and the page composer come back
         // to the page
         BaseCanvas.getStringTable(4).clear();
      }

      if (msg == 1) {
         GameState3.updateWorld();
         if (!dialogDone()) {
            if (BaseCanvas.pollKey() == 19) {
               clearEntriesAll();
               GameState3.queueState(returnState);
            } else {
               handleKey();
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(pendingName == null ? "" : pendingName);
         if (cellGrid == null) {
            drawReport();
         } else {
            drawServicePage();
         }
      }
   }

   /** State 37: main-menu item 478; an empty page that returns to the menu or to the open composer. */
   public static void handlePickerPage(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, -1, false);
      }

      if (msg == 1) {
         GameState3.updateWorld();
         if (!dialogDone() && BaseCanvas.pollKey() == 19) {
            backToComposer();
         }
      }

      if (msg == 2) {
         drawPage(GameUiHelper.getText(478));
      }
   }

   /**
    * State 38: the NPC service menu from 607; fire sends the request code of the row (a wait box
    * stays up until its reply opens the next screen), back returns to the world.
    */
   public static void handleServiceMenu(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, 9, false);
         // a new list (607) starts at its first row; back from a service keeps the row
         selectedSlot = needsRefresh ? 0 : clampIndex(selectedSlot, entryCount());
         scrollOffset = 0;
         needsRefresh = false;
      }

      // This closes only the wait box of text 37 (screen type 2); other boxes stay up.
      if (msg == 3 && GuiController.dialogShown && GuiController.screenType == 2 && GameUiHelper.getText(37).equals(GuiController.screenName)) {
         // a reply that opens another screen without closing the wait box (1716) leaves it here
         GuiController.dialogShown = false;
      }

      if (msg == 1) {
         GameState3.updateWorld();
         // A 607 that arrives while the menu is shown restarts it at its first row.
         if (needsRefresh) {
            needsRefresh = false;
            selectedSlot = 0;
            scrollOffset = 0;
         }
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            if (key == 19) {
               GameState3.queueState(12);
            } else if ((key == 5 || key == 11 || key == 18) && entryCount() > 0) {
               sendEntry(selectedSlot);
            } else {
               selectedSlot = moveCursor(key, selectedSlot, entryCount());
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(title == null ? "" : title);
         int size = entryCount();
         beginRows(selectedSlot, size);
         for (int i = 0; i < size; ++i) {
            drawRowAt(i, 36, entryTexts[i * 3], -1);
            GameUiHelper.drawIconForType(entryTypes[i], 16, rowY(i));
         }
         endRows(selectedSlot, size);
      }
   }

   /**
    * States 39, 40 and 74: the table of tableLists (702, 703, 1615): its header as title and its
    * three row lists, switched with left and right; back returns to lastState.
    */
   public static void handleTable(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, -1, false);
         cursor = 0;
         scrollOffset = 0;
         // Moving between the tables 39, 40 and 74 keeps the state they were first opened from, so
         // back never lands on another table.
         if (GameState3.prevState != 39 && GameState3.prevState != 40 && GameState3.prevState != 74) {
            lastState = GameState3.prevState;
         }
         shownList = firstTableList(shownList);
      }

      if (msg == 1) {
         GameState3.updateWorld();
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            if (key == 19) {
               GameState3.queueState(lastState);
            } else if (key == 3 || key == MapScreen.keyCodes[2] || key == 4 || key == MapScreen.keyCodes[3]) {
               // Left steps 2, which modulo 3 is one list back; right steps 1.
               int step = key == 3 || key == MapScreen.keyCodes[2] ? 2 : 1;
               // At most three steps. If no list has rows, three steps of 1 or of 2 bring
               // shownList back to where it started.
               for (int i = 0; i < 3; ++i) {
                  shownList = (shownList + step) % 3;
                  if (tableRows(shownList) > 0) {
                     break;
                  }
               }
               cursor = 0;
               scrollOffset = 0;
            } else {
               cursor = moveCursor(key, cursor, tableRows(shownList));
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(tableLists == null ? "" : rowText(tableLists[0], tableLayout(0), 2));
         int size = tableRows(shownList);
         beginRows(cursor, size);
         for (int i = 0; i < size; ++i) {
            byte[] layout = tableLayout(shownList + 1);
            int[] row = new int[layout.length];
            // A list is its rows laid end to end with the layout's length as stride. Example: with
            // a stride of 4, row 2 starts at index 8.
            System.arraycopy(tableLists[shownList + 1], i * layout.length, row, 0, layout.length);
            drawRow(i, rowText(row, layout, 2), -1);
         }
         endRows(cursor, size);
         // "n/3" marks which of the three lists is shown.
         GameUiHelper.drawColoredText(BaseCanvas.graphics, new StringBuffer().append(shownList + 1).append("/3").toString(), -1, 120, 30, 17);
      }
   }

   /** State 41: no caller opens it; an empty page that returns to the previous state. */
   public static void handlePageScreen(int msg) throws Exception {
      emptyPage(msg, "");
   }

   /**
    * State 47: the chat log; up and down pick a line, fire writes to the sender of the picked line,
    * the left soft key writes a new message.
    */
   public static void handleChatLog(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, 9, false);
         logScroll = 0;
         selectedItem = messages.tail == null ? null : (ConnectionInfo) messages.tail.value;
         rememberReturn();
      }

      if (msg == 1) {
         GameState3.updateWorld();
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            if (key == 19) {
               GameState3.queueState(returnState);
            } else if (key == 1 || key == MapScreen.keyCodes[0]) {
               selectedItem = neighbour(selectedItem, true);
            } else if (key == 2 || key == MapScreen.keyCodes[1]) {
               selectedItem = neighbour(selectedItem, false);
            } else if ((key == 5 || key == 11) && selectedItem != null && isPlayerLine(selectedItem)) {
               composeTo(selectedItem.name);
            } else if (key == 18 || key == 5 || key == 11) {
               compose(GameUiHelper.getText(483), 7);
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(GameUiHelper.getText(483));
         draw(12, 40, 216, 256);
      }
   }

   /**
    * State 48: the page composer, opened by a 1804 reply; fire edits the page under the cursor,
    * the left soft key sends the written pages as chat messages (1801), back drops them.
    */
   public static void handlePageComposer(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, 9, false);
         // Pages are cleared only when entered from previousMode. Coming back from the composer
         // (EditForm mode 8) keeps the pages written so far.
         if (GameState3.prevState == previousMode) {
            editing = false;
            for (int i = 0; i < PAGES; ++i) {
               pageTexts[i] = null;
               pageCounts[i] = 0;
               for (int k = 0; k < 3; ++k) {
                  pageCodes[i][k] = null;
                  pageSpans[i][k * 3] = pageSpans[i][k * 3 + 1] = pageSpans[i][k * 3 + 2] = 0;
               }
            }
            pageIndex = 0;
         }
      }

      if (msg == 1) {
         GameState3.updateWorld();
         // Each update copies the composer's codes into the page being edited, so a code deleted
         // in the composer drops from the page as well.
         if (editing) {
            keepPageCodes();
         }
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            if (key == 19) {
               GameState3.queueState(previousMode);
            } else if (key == 18) {
               // All pages use the channel of the composer; only a private message (channel 1)
               // with a recipient set goes to recipientName.
               String recipient = chatChannel == 1 && recipientName != null ? recipientName : defaultRecipient;
               for (int i = 0; i < PAGES; ++i) {
                  // Each non-blank page goes as its own 1801 message; blank pages are skipped.
                  if (GameUiHelper.isNotBlank(pageTexts[i])) {
                     Buffers.outSize = writeChat(recipient, pageTexts[i], pageCodes[i], pageSpans[i]);
                     BaseCanvas.connection.sendPacket((short) 1801);
                  }
               }
               GameState3.queueState(previousMode);
            } else if (key == 5 || key == 11) {
               editPage(pageIndex);
            } else if (moveCursor(key, pageIndex, PAGES) != pageIndex) {
               editing = false;
               pageIndex = moveCursor(key, pageIndex, PAGES);
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 3) {
         editing = false;
      }

      if (msg == 2) {
         drawPage(new StringBuffer().append(pageIndex + 1).append("/").append(PAGES).toString());
         beginRows(pageIndex, PAGES);
         for (int i = 0; i < PAGES; ++i) {
            drawRow(i, new StringBuffer().append(i + 1).append(".").append(pageTexts[i] == null ? "" : pageTexts[i]).toString(), -1);
         }
         endRows(pageIndex, PAGES);
      }
   }

   /** State 49: team submenu item 320; an empty page that returns to the submenu. */
   public static void handleListMenu(int msg) throws Exception {
      emptyPage(msg, GameUiHelper.getText(320));
   }

   // A titled empty page over the world; back returns to the state before.
   private static void emptyPage(int msg, String title) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, -1, false);
      }

      if (msg == 1) {
         GameState3.updateWorld();
         if (!dialogDone() && BaseCanvas.pollKey() == 19) {
            GameState3.queueState(GameState3.prevState);
         }
      }

      if (msg == 2) {
         drawPage(title);
      }
   }

   /**
    * State 54: the table of 309 or 1605: a row per type, value and three labels, the footer below;
    * on a 1605 table fire sends the row back with 1605, which answers with the new table.
    */
   public static void handleTypedTable(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, readOnly ? -1 : 9, false);
         enterList();
      }

      if (msg == 1) {
         GameState3.updateWorld();
         int size = rowValues == null ? 0 : rowValues.length;
         if (tableChanged) {
            tableChanged = false;
            cursor = clampIndex(cursor, size);
         }
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            if (key == 19) {
               GameState3.queueState(returnState);
            } else if ((key == 5 || key == 11 || key == 18) && !readOnly && size > 0) {
               // The payload is the row's type byte, then its value as a short.
               int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, rowTypes[cursor]);
               Buffers.outSize = BaseCanvas.writeShort(Buffers.requestBuffer, offset, rowValues[cursor]);
               BaseCanvas.connection.sendPacket((short) 1605);
            } else {
               cursor = moveCursor(key, cursor, size);
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage("");
         int size = rowValues == null ? 0 : rowValues.length;
         beginRows(cursor, size);
         for (int i = 0; i < size; ++i) {
            GameUiHelper.drawIconForType(rowTypes[i], 16, rowY(i));
            drawRowAt(i, 36, rowLabels[i * 3], -1);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, rowLabels[i * 3 + 1], -1, 136, rowY(i), 20);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, rowLabels[i * 3 + 2], -1, 222, rowY(i), 24);
         }
         endRows(cursor, size);
         if (footerText != null) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, footerText, -1, 120, 30, 17);
         }
      }
   }

   /**
    * State 71: the own profile (profileFields, 1004): fire edits the row under the cursor with form
    * 3, 4 or 5, the left soft key sends the profile back with 1004. Opening asks for the profile
    * with an empty 1004, as its texts' pool 4 may have been cleared since the last -1004. Until the
    * server has sent the profile the page is empty and only back works.
    */
   public static void handleProfile(int msg) throws Exception {
      if (msg == 0) {
         // With no profile yet the soft key hint is left off (-1).
         GuiController.setHints(10, profileFields == null ? -1 : 9, false);
         enterList();
         Buffers.outSize = 0;
         BaseCanvas.connection.sendPacket((short) 1004);
      }

      if (msg == 1) {
         GameState3.updateWorld();
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            if (key == 19) {
               GameState3.queueState(returnState);
            } else if (profileFields == null) {
               // no profile to edit or send
            } else if (key == 18) {
               Buffers.outSize = writeRow(0, profileFields, GameState3.recordLayouts[22], 4);
               BaseCanvas.connection.sendPacket((short) 1004);
            } else if (key == 5 || key == 11) {
               // Rows 0, 1 and 2 open forms 3, 4 and 5.
               GameUiHelper.showAlert(GameUiHelper.getText(1362), 3 + cursor);
            } else {
               cursor = moveCursor(key, cursor, 3);
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(GameUiHelper.getText(1362));
         if (profileFields == null) {
            return;
         }
         beginRows(cursor, 3);
         drawRow(0, "1." + textOf(profileFields[2]), -1);
         drawRow(1, "2." + textOf(profileFields[4]), -1);
         // Field 13 holds month*100+day. Example: 1225 prints "12-25".
         drawRow(2, new StringBuffer().append("3.").append(profileFields[11]).append(" ").append(profileFields[13] / 100).append("-").append(profileFields[13] % 100).toString(), -1);
         endRows(cursor, 3);
      }
   }

   /** State 73: the titled row table of 1614; it only shows the rows. */
   public static void handleTitledTable(int msg) throws Exception {
      if (msg == 0) {
         GuiController.setHints(10, -1, false);
         enterList();
      }

      if (msg == 3) {
         BaseCanvas.getStringTable(4).clear();
      }

      if (msg == 1) {
         GameState3.updateWorld();
         int size = rows == null ? 0 : rows.length;
         if (needsRefresh) {
            needsRefresh = false;
            cursor = clampIndex(cursor, size);
         }
         if (!dialogDone()) {
            int key = BaseCanvas.pollKey();
            if (key == 19) {
               GameState3.queueState(returnState);
            } else {
               cursor = moveCursor(key, cursor, size);
            }
            GuiController.advanceWhenReady();
         }
      }

      if (msg == 2) {
         drawPage(title == null ? "" : title);
         int size = rows == null ? 0 : rows.length;
         beginRows(cursor, size);
         for (int i = 0; i < size; ++i) {
            drawRow(i, rowText(rows[i], GameState3.recordLayouts[51], 4), -1);
         }
         endRows(cursor, size);
      }
   }

   // ---------------------------------------------------------------------------------------
   // Service detail (state 35, GameState3.handleLobbyState) and service page helpers
   // ---------------------------------------------------------------------------------------

   /** Detail of a 1700 service: up and down scroll its text. */
   public static void scrollReport() {
      int key = BaseCanvas.pollKey();
      if (key == 1 || key == MapScreen.keyCodes[0]) {
         scrollOffset = GameUiHelper.maxInt(0, scrollOffset - 1);
      } else if (key == 2 || key == MapScreen.keyCodes[1]) {
         // The offset stops once the last line is in view, and stays 0 when the text fits in
         // VISIBLE lines.
         scrollOffset = GameUiHelper.minInt(GameUiHelper.maxInt(0, BaseCanvas.getLineCount(reportLines) - VISIBLE), scrollOffset + 1);
      }
   }

   /** Keys of a service page: up and down pick a row, left and right a button, fire sends the button. */
   public static void handleKey() {
      int key = BaseCanvas.pollKey();
      int size = cellGrid == null ? 0 : cellGrid.length;
      int buttons = actionCodes == null ? 0 : actionCodes.length;
      if (key == 1 || key == MapScreen.keyCodes[0] || key == 2 || key == MapScreen.keyCodes[1]) {
         currentEntry = moveCursor(key, currentEntry, size);
      } else if (key == 3 || key == MapScreen.keyCodes[2]) {
         // Left and right wrap around the buttons; with no buttons the cursor stays 0.
         buttonIndex = buttons == 0 ? 0 : (buttonIndex + buttons - 1) % buttons;
      } else if (key == 4 || key == MapScreen.keyCodes[3]) {
         buttonIndex = buttons == 0 ? 0 : (buttonIndex + 1) % buttons;
      } else if ((key == 5 || key == 11) && buttons > 0) {
         int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) buttonIndex);
         // The payload is the button index byte, then the first field of the row under the cursor,
         // or -1 on a page with no rows.
         Buffers.outSize = BaseCanvas.writeInt(Buffers.requestBuffer, offset, size == 0 ? -1 : cellGrid[currentEntry][0]);
         BaseCanvas.connection.sendPacket((short) 1713);
      }
   }

   /** Resets the cursors of a service page when the detail of a 1701 service opens. */
   public static void resetPageCursors() {
      currentEntry = 0;
      buttonIndex = 0;
      scrollOffset = 0;
   }

   /** Paints the detail of the picked service: its label, then its text (1700) or its text field. */
   public static void drawServiceDetail() {
      drawPage(entryTexts == null ? "" : entryTexts[selectedSlot * 3]);
      if (entryTexts != null && entryValues[selectedSlot] != 1700) {
         GameUiHelper.drawColoredText(BaseCanvas.graphics, currentLabel, -1, 16, LIST_Y, 20);
         // entryValues[selectedSlot] is read without a null check; entryTexts and entryValues come
         // together from 607.
         GameUiHelper.drawColoredText(BaseCanvas.graphics, entryTexts[selectedSlot * 3 + 2], -1, 16, LIST_Y + ROW_H, 20);
         return;
      }
      drawReport();
   }

   // the last service text, scrolled by scrollOffset lines
   private static void drawReport() {
      BaseCanvas.setClip(0, LIST_Y - 2, 226, VISIBLE * ROW_H);
      BaseCanvas.setColor(-1);
      BaseCanvas.drawLines(reportLines, 16, LIST_Y - scrollOffset * ROW_H);
      BaseCanvas.setClip(0, 0, 240, 320);
      if (BaseCanvas.getLineCount(reportLines) > VISIBLE) {
         // There are lineCount - VISIBLE + 1 scroll positions. Example: 20 lines allow offsets
         // 0..8, the same limit scrollReport keeps.
         GameScreenController.drawScrollBar(42, false, 239, 44, 263, scrollOffset, BaseCanvas.getLineCount(reportLines) - VISIBLE + 1);
      }
   }

   /** Writes a command byte and a text as the payload of the caller's next request. */
   public static void writeCommand(byte command, String text) throws UnsupportedEncodingException {
      int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, command);
      // A null text is sent as an empty one.
      Buffers.outSize = BaseCanvas.writeBytes(Buffers.requestBuffer, offset, (text == null ? "" : text).getBytes("UTF-8"));
   }

   /** Sends a command byte and a text with 1713 (the text forms 10, 11 and 29). */
   public static void sendCommand(byte command, String text) throws UnsupportedEncodingException {
      writeCommand(command, text);
      BaseCanvas.connection.sendPacket((short) 1713);
   }

   /** Command byte of the picked service: 1 for a "status=3" row, 0 for a "status=4" row. */
   public static byte filterCommand() {
      // Only a "status=4" row gives 0. Any other text, no menu, or a row out of range gives 1.
      if (entryTexts != null && selectedSlot >= 0 && selectedSlot * 3 + 1 < entryTexts.length && entryTexts[selectedSlot * 3 + 1].equals("status=4")) {
         return (byte) 0;
      }
      return (byte) 1;
   }

   /** Command byte that goes with the answer of a choice form (28): the one of the picked service. */
   public static byte selectionCommand() {
      return filterCommand();
   }

   /** Sends a command byte and the value of the chosen row with 1713 (choice form 28). */
   public static void sendSelection(byte command, byte value) {
      int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, command);
      Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, value);
      BaseCanvas.connection.sendPacket((short) 1713);
   }

   /** Sends the filled rows of the text form 30 as (row byte, text) pairs with 1713. */
   public static void sendEntryPairs(byte[] fields, String[] values) throws UnsupportedEncodingException {
      int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, selectionCommand());
      // The pair count goes out as one byte. fields and values must be the same length.
      offset = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) fields.length);
      for (int i = 0; i < fields.length; ++i) {
         offset = BaseCanvas.writeByte(Buffers.requestBuffer, offset, fields[i]);
         offset = BaseCanvas.writeBytes(Buffers.requestBuffer, offset, values[i].getBytes("UTF-8"));
      }
      Buffers.outSize = offset;
      BaseCanvas.connection.sendPacket((short) 1713);
   }

   /**
    * Sends the text of forms 31 and 32 for a row of the service page: the row's first field
    * (the field given, or field 0 for -1) and the text, with 1713.
    */
   public static void sendRowText(int row, int field, String text, int key) throws UnsupportedEncodingException {
      // A negative field reads field 0. With no page, or a row outside it, key is sent as the id
      // instead.
      int id = cellGrid != null && row >= 0 && row < cellGrid.length ? cellGrid[row][field < 0 ? 0 : field] : key;
      int offset = BaseCanvas.writeByte(Buffers.requestBuffer, 0, selectionCommand());
      offset = BaseCanvas.writeInt(Buffers.requestBuffer, offset, id);
      Buffers.outSize = BaseCanvas.writeBytes(Buffers.requestBuffer, offset, text.getBytes("UTF-8"));
      BaseCanvas.connection.sendPacket((short) 1713);
   }

   /** Takes the rows of a service page (1701-1703, 1723) and the page number and count they came with. */
   public static void setEntries(int[][] grid, byte page, byte pages) {
      cellGrid = grid;
      gridPage = page;
      gridPages = pages;
      currentEntry = clampIndex(currentEntry, grid == null ? 0 : grid.length);
   }

   /** Drops the rows of the service page (1713 result 1); kind 0 is the only list. */
   public static void clearEntries(byte kind) {
      cellGrid = null;
      currentEntry = 0;
   }

   /** Drops the whole service page (1706 result 1). */
   public static void clearEntriesAll() {
      cellGrid = null;
      labelIds = null;
      actionCodes = null;
      headerText = null;
      currentEntry = 0;
      buttonIndex = 0;
      reportLines.removeAllElements();
   }

   /** Rebuilds the label row and buttons and keeps the cursors inside the page (1707). */
   public static void refreshLayout() {
      buildHeader();
      currentEntry = clampIndex(currentEntry, cellGrid == null ? 0 : cellGrid.length);
   }

   /**
    * Builds the page's label row from labelIds: text fields (pool 4) form the header, numeric
    * fields are text ids of the action buttons.
    */
   public static void buildHeader() {
      headerText = null;
      actionCodes = null;
      if (labelIds == null) {
         return;
      }
      byte[] layout = GameState3.recordLayouts[42];
      StringBuffer header = new StringBuffer();
      int buttons = 0;
      for (int i = 0; i < labelIds.length; ++i) {
         // layout 42 is indexed by labelIds, so labelIds must be no longer than that layout.
         if (layout[i] == 0) {
            header.append(textOf(labelIds[i])).append(' ');
         } else if (labelIds[i] > 0) {
            ++buttons;
         }
      }
      // The first pass counts the buttons so the array can be sized; the second fills it in the
      // same order.
      actionCodes = new int[buttons];
      buttons = 0;
      for (int i = 0; i < labelIds.length; ++i) {
         if (layout[i] != 0 && labelIds[i] > 0) {
            actionCodes[buttons++] = labelIds[i];
         }
      }
      headerText = header.toString().trim();
      // The button cursor is clamped to the new button count, and to 0 when no buttons are left.
      buttonIndex = clampIndex(buttonIndex, buttons);
   }

   /** Puts the row and button cursors of the service page back to the start (1716). */
   public static void clearSelection() {
      currentEntry = 0;
      buttonIndex = 0;
      scrollOffset = 0;
   }

   /** Text of a 1700 (flagged false) or 1715 (flagged true, led by a flag byte) packet. */
   public static String parseSummary(byte[] payload, boolean flagged) {
      if (flagged) {
         // The flag byte of a 1715 is skipped unread.
         ++Buffers.offset;
      }
      return readText(payload);
   }

   /** Text of a 1708 packet: a counted list of lines. */
   public static String parseDetails(byte[] payload) {
      // The line count is a 2-byte field; a count of 0 gives "".
      int n = BaseCanvas.readCount(payload, Buffers.offset);
      Buffers.offset += 2;
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < n; ++i) {
         if (i > 0) {
            text.append('\n');
         }
         text.append(readText(payload));
      }
      return text.toString();
   }

   /** Keeps a service text for the detail and page screens; elsewhere it is shown in a message box. */
   public static void showReport(String text) {
      BaseCanvas.clearLines(reportLines, 0, 0);
      // Wrapped to 208 px, the text fits the 226 px clip of drawReport when drawn from x 16.
      BaseCanvas.wrapText(reportLines, text, 208, ROW_H);
      scrollOffset = 0;
      // a report that comes with the -1716 opening its page is shown there, not in a box
      if (GameState3.currentState != 35 && GameState3.currentState != 34 && GameState3.nextState != 35 && GameState3.nextState != 34) {
         GuiController.showMessage(text);
         GuiController.dialogShown = true;
      }
   }

   /** Asks again for the service page shown (1718 result 1). */
   public static void refreshServicePage() {
      if (GameState3.currentState == 34) {
         Buffers.outSize = 0;
         BaseCanvas.connection.sendPacket((short) 1702);
      }
   }

   // ---------------------------------------------------------------------------------------
   // Team, social and request lists
   // ---------------------------------------------------------------------------------------

   /** Whether the unit with this label is in the player's team. */
   public static boolean isPartyMember(String label) {
      for (ListNode node = teamMembers.head; node != null; node = node.next) {
         if (GameUiHelper.intToString(((int[]) node.value)[0]).equals(label)) {
            return true;
         }
      }
      return false;
   }

   /** Empties the team list and frees the names it kept in pool 3. */
   public static void clearTeam() {
      byte[] layout = GameState3.recordLayouts[24];
      for (ListNode node = teamMembers.head; node != null; node = node.next) {
         int[] member = (int[]) node.value;
         // The text fields of each row are freed from pool 3 before the list is emptied; removing
         // the rows first would lose the handles.
         for (int i = 0; i < layout.length && i < member.length; ++i) {
            if (layout[i] == 0) {
               BaseCanvas.getStringTable(3).remove(member[i]);
            }
         }
      }
      teamMembers.clear();
   }

   /**
    * Updates a team member's value from a 400 change: key 0 its first bar ([4]), key 1 its second
    * bar ([6]), key 9 its level ([8]).
    */
   public static void setEntryField(String label, int key, int value) {
      // Keys other than 0, 1 and 9 are ignored.
      int field = key == 0 ? 4 : key == 1 ? 6 : key == 9 ? 8 : -1;
      if (field < 0) {
         return;
      }
      for (ListNode node = teamMembers.head; node != null; node = node.next) {
         int[] member = (int[]) node.value;
         // Every row with this label is updated, and a row too short for the field is skipped.
         if (GameUiHelper.intToString(member[0]).equals(label) && field < member.length) {
            member[field] = value;
         }
      }
   }

   /** Asks for the grouped list of this kind (701) and shows the wait box until it comes. */
   public static void requestGroupList(byte flag) {
      // The list kind is set before the 701 goes out.
      ListGroup.listKind = flag;
      showWait();
      BaseCanvas.connection.sendPacket((short) 701);
   }

   /** Puts the cursor of the grouped list back on its first row (701). */
   public static void resetCursor() {
      cursor = 0;
      scrollOffset = 0;
   }

   /** Makes ListGroup.selectedEntry the member row under the cursor, or null on a header. */
   public static void syncSelection() {
      Object row = groupRow(cursor);
      ListGroup.selectedEntry = row instanceof ListNode ? (ListNode) row : null;
   }

   /** A list change was accepted (1001, 1002, 1005, 1006): the open grouped list is asked for again. */
   public static void refreshGroupList() {
      if (GameState3.currentState == 32) {
         requestGroupList((byte) listKind);
      }
   }

   /** Removes the accepted or declined row of the request list (1201, 1202); an empty list closes it. */
   public static void removeSelected() {
      if (requestList == null || requestList.size == 0) {
         return;
      }
      int i = 0;
      for (ListNode node = requestList.head; node != null; node = node.next) {
         // The row at the cursor is removed, then the cursor is clamped so it stays on a row.
         if (i++ == cursor) {
            requestList.remove(node);
            break;
         }
      }
      cursor = clampIndex(cursor, requestList.size);
      if (requestList.size == 0) {
         requestsOpen = false;
      }
   }

   // ---------------------------------------------------------------------------------------
   // Forms
   // ---------------------------------------------------------------------------------------

   /** Tells the player that a number field holds no valid value. */
   public static void showInvalidNumber() {
      GuiController.showMessage(GameUiHelper.getText(187));
      GuiController.dialogShown = true;
   }

   /** Takes an amount of money (form 27), already in the smallest unit. */
   public static void applyAmount(int amount) {
      goldAmount = amount;
   }

   /** Writes the text of the one-text form (6) as the payload of packetIds[requestIndex]. */
   public static int buildRequest(String text) throws UnsupportedEncodingException {
      // The payload is the UTF-8 text alone.
      return BaseCanvas.writeBytes(Buffers.requestBuffer, 0, text.getBytes("UTF-8"));
   }

   /**
    * Writes the chat message of the composer as the 1801 payload and returns its length:
    * recipient, channel, text, then each code with its span (start, length, kind).
    */
   public static int writeMessage(String recipient) throws UnsupportedEncodingException {
      return writeChat(recipient, EditForm.currentText, pendingCodes, EditForm.codeSpans);
   }

   // ---------------------------------------------------------------------------------------
   // Chat log
   // ---------------------------------------------------------------------------------------

   /** A new log entry of this channel (7 for notices) with no sender. */
   public static ConnectionInfo createEntry(int channel) {
      ConnectionInfo entry = new ConnectionInfo();
      entry.sender = String.valueOf(-1);
      entry.name = "";
      entry.channel = channel;
      entry.wrapWidth = 0;
      return entry;
   }

   /**
    * Appends an entry with its text to the chat log (notices, sent and received chat lines); the
    * oldest entry goes past MAX_MESSAGES.
    */
   public static void addEntry(ConnectionInfo entry, String text) {
      entry.items = new Vector();
      entry.items.addElement(text);
      entry.wrapWidth = 0;
      messages.addLast(entry);
      while (messages.size > MAX_MESSAGES) {
         // Dropping the selected oldest entry also drops the selection, so nothing points at an
         // entry no longer in the log; neighbour then falls back to the newest entry.
         if (selectedItem == messages.head.value) {
            selectedItem = null;
         }
         messages.removeFirst();
      }
      // addEntry sets wrapWidth 0 above, so the new entry is wrapped on the next paint.
      GameState3.reloadNeeded = true;
   }

   /** Queues an announcement for the ticker (channels 8 and 9). */
   public static void addAnnouncement(String text) {
      tickerQueue.addElement(text);
   }

   /**
    * Colours the code spans of a chat text: spans holds (start, length, kind) triples; a system
    * line (systemColors) and a channel line (channelColors) get their own code colour.
    */
   public static String formatSpans(String text, int[] spans, int channel, boolean system) {
      if (text == null || spans == null) {
         return text;
      }
      // channel % 10 keeps the index inside the ten-entry band of the channel's code colour, and
      // the same holds for the text colour below.
      int color = channelColors[20 + channel % 10];
      int base = system ? systemColors[2 + channel % 2] : channelColors[10 + channel % 10];
      StringBuffer out = new StringBuffer();
      int pos = 0;
      while (true) {
         // the next span that starts at or after pos
         int next = -1;
         // Picks the span with the smallest start at or after pos; a span of length 0 (a deleted
         // code) is skipped. A span that starts inside one already coloured lies before pos and is
         // dropped, so overlapping spans never colour a character twice. Example: spans {2,3,0,
         // 0,0,0, 4,2,0} over "abcdefgh" colour only "cde" (2..5), because the span at 4 starts
         // before pos 5.
         for (int i = 0; i + 1 < spans.length; i += 3) {
            if (spans[i + 1] > 0 && spans[i] >= pos && spans[i] < text.length() && (next < 0 || spans[i] < spans[next])) {
               next = i;
            }
         }
         if (next < 0) {
            break;
         }
         // A span reaching past the text ends at the text's end, so substring never goes out of
         // range.
         int end = GameUiHelper.minInt(text.length(), spans[next] + spans[next + 1]);
         if (spans[next] > pos) {
            out.append(text.substring(pos, spans[next]));
         }
         out.append(GameState.colorText(text.substring(spans[next], end), color));
         if (end < text.length()) {
            // the text after a span goes back to the line's colour
            out.append(GameState.colorText("", base));
         }
         pos = end;
      }
      out.append(text.substring(pos));
      return out.toString();
   }

   /** Chat widget of a GUI window: the newest log lines that fit in the box, scrolled up by logScroll. */
   public static void draw(int x, int y, int width, int height) {
      Vector lines = logLines(width - 4);
      int fit = height / LINE_HEIGHT;
      if (selectedItem != null && GameState3.currentState == 47) {
         // the chat screen scrolls so the picked entry's lines show
         int start = -1;
         int end = -1;
         for (int i = 0; i < lines.size(); ++i) {
            // Lines are matched to the picked entry by identity; every wrapped line carries its
            // entry as [2].
            if (((Object[]) lines.elementAt(i))[2] == selectedItem) {
               start = start < 0 ? i : start;
               end = i + 1;
            }
         }
         // The picked entry ends below the window, so scroll down until its last line is the
         // bottom line. Otherwise, if it starts above the window's top line (lines.size() -
         // logScroll - fit), scroll up until its first line is the top line.
         if (end > lines.size() - logScroll) {
            logScroll = lines.size() - end;
         } else if (start >= 0 && start < lines.size() - logScroll - fit) {
            logScroll = lines.size() - start - fit;
         }
      }
      // min before max: with fewer lines than fit, size - fit is negative and the max brings the
      // scroll back to 0. Example: a 256 px box holds 14 lines of 18, and 20 lines allow logScroll
      // 0..6.
      logScroll = GameUiHelper.maxInt(0, GameUiHelper.minInt(logScroll, lines.size() - fit));
      int last = lines.size() - logScroll;
      int first = GameUiHelper.maxInt(0, last - fit);
      // The caller's clip is saved here and put back after the lines, because the box clips to
      // itself.
      int clipX = BaseCanvas.getClipX();
      int clipY = BaseCanvas.getClipY();
      int clipW = BaseCanvas.getClipWidth();
      int clipH = BaseCanvas.getClipHeight();
      BaseCanvas.setClip(x, y, width, height);
      for (int i = first; i < last; ++i) {
         Object[] line = (Object[]) lines.elementAt(i);
         if (line[2] == selectedItem && selectedItem != null && GameState3.currentState == 47) {
            MapScreen.drawFrame(x, y + (i - first) * LINE_HEIGHT - 1, width - 2, LINE_HEIGHT - 2);
         }
         drawMarkup((String) line[0], (int[]) line[1], -1, x + 2, y + (i - first) * LINE_HEIGHT);
      }
      BaseCanvas.setClip(clipX, clipY, clipW, clipH);
   }

   /**
    * Chat panel of the world: lines of the newest entries, the newest at y and older ones above;
    * skip drops that many of the newest lines, color -1 keeps the text's own colours and
    * background puts a dark box behind them.
    */
   public static void drawChatPanel(int x, int y, int skip, int lineCount, int color, boolean background) {
      Vector lines = logLines(GameState3.screenWidth - 8);
      int last = lines.size() - skip;
      int first = GameUiHelper.maxInt(0, last - lineCount);
      if (background && last > first) {
         // The box is raised so that its top lines up with the oldest line drawn. Example: 3 lines
         // at y = 200 put the box at y 164 with height 54.
         GameState3.fillTranslucent(x, y - (last - first - 1) * LINE_HEIGHT, GameState3.screenWidth, (last - first) * LINE_HEIGHT, -1442840576);
      }
      for (int i = first; i < last; ++i) {
         Object[] line = (Object[]) lines.elementAt(i);
         // The newest line (i = last - 1) is drawn at y and each older one a line higher.
         drawMarkup((String) line[0], (int[]) line[1], color, x + 4, y - (last - 1 - i) * LINE_HEIGHT);
      }
   }

   /** Paints the board that is up in the world: the ranking or the command list. */
   public static void drawBoard() {
      if (!boardShown) {
         return;
      }
      // While both are set, the ranking is drawn.
      String[] board = rankEntries != null ? rankEntries : commandLabels;
      Vector lines = BaseCanvas.newTextVector(0, 0);
      if (board != null) {
         for (int i = 0; i < board.length; ++i) {
            // Ranking lines are numbered from 1 within the board.
            BaseCanvas.wrapText(lines, rankEntries != null ? (i + 1) + ". " + board[i].trim() : board[i], 190, LINE_HEIGHT);
         }
      }
      // a 210 x 240 box in the middle of the screen, sliding up from below while it opens
      int boxX = GameState3.screenWidth - 210 >> 1;
      int boxY = (GameState3.screenHeight - 240 >> 1) + boardSlide;
      GameUiHelper.drawFrame(boxX, boxY, 210, 240, -1442840576);
      if (rankEntries != null) {
         GameUiHelper.drawColoredText(BaseCanvas.graphics, new StringBuffer().append(rankFrom).append(" - ").append(rankTo).toString(), -1, boxX + 105, boxY + 6, 17);
      }
      int clipX = BaseCanvas.getClipX();
      int clipY = BaseCanvas.getClipY();
      int clipW = BaseCanvas.getClipWidth();
      int clipH = BaseCanvas.getClipHeight();
      // The clamp runs at paint because handleBoardKeys raises boardScroll without a limit. The
      // 208 px clip holds 11 lines of 18.
      boardScroll = GameUiHelper.maxInt(0, GameUiHelper.minInt(boardScroll, BaseCanvas.getLineCount(lines) - 11));
      BaseCanvas.setClip(boxX + 5, boxY + 26, 200, 208);
      BaseCanvas.setColor(-1);
      BaseCanvas.drawLines(lines, boxX + 10, boxY + 26 - boardScroll * LINE_HEIGHT);
      BaseCanvas.setClip(clipX, clipY, clipW, clipH);
   }

   /** Paints the running announcement across the top of the world. */
   public static void drawTicker() {
      if (tickerText == null) {
         return;
      }
      int clipX = BaseCanvas.getClipX();
      int clipY = BaseCanvas.getClipY();
      int clipW = BaseCanvas.getClipWidth();
      int clipH = BaseCanvas.getClipHeight();
      GameState3.fillTranslucent(0, 40, GameState3.screenWidth, LINE_HEIGHT + 2, -1442840576);
      BaseCanvas.setClip(0, 40, GameState3.screenWidth, LINE_HEIGHT + 2);
      int[] colors = new int[tickerText.length()];
      drawMarkup(plainText(tickerText, colors), colors, -1, tickerX, 41);
      BaseCanvas.setClip(clipX, clipY, clipW, clipH);
   }

   /** Moves the running announcement left and starts the next one when it has gone by. */
   public static void updateTicker() {
      if (tickerText == null) {
         if (tickerQueue.size() == 0) {
            return;
         }
         tickerText = (String) tickerQueue.elementAt(0);
         tickerQueue.removeElementAt(0);
         tickerX = GameState3.screenWidth;
      }
      // Each frame moves the ticker by frameDelta / 20 px, at least 1. Example: a frameDelta of 60
      // moves it 3 px.
      tickerX -= GameUiHelper.maxInt(1, BaseCanvas.frameDelta / 20);
      // The announcement ends once its right edge has passed x 0. It entered at the right edge,
      // screenWidth.
      if (tickerX + BaseCanvas.textWidth(plainText(tickerText, null)) < 0) {
         tickerText = null;
      }
   }

   /** Puts a ranking (3601) or a command list (209) that has come up as a board in the world. */
   public static void openBoard() {
      // A board already up is not restarted, so its scroll and slide stay.
      if (!boardShown && (rankEntries != null || commandLabels != null)) {
         boardShown = true;
         boardScroll = 0;
         boardSlide = 280;
      }
   }

   /** Slides the board in. */
   public static void slideBoard() {
      if (boardShown && boardSlide > 0) {
         // Each frame moves the board by frameDelta / 2 px, at least 1. Example: a frameDelta of
         // 40 brings it in from 280 in 14 frames.
         boardSlide = GameUiHelper.maxInt(0, boardSlide - GameUiHelper.maxInt(1, BaseCanvas.frameDelta / 2));
      }
   }

   /** Keys of the board: up and down scroll it, fire or back closes it. */
   public static void handleBoardKeys() {
      int key = BaseCanvas.pollKey();
      if (key == 1 || key == MapScreen.keyCodes[0]) {
         boardScroll = GameUiHelper.maxInt(0, boardScroll - 1);
      } else if (key == 2 || key == MapScreen.keyCodes[1]) {
         ++boardScroll;
      } else if (key == 5 || key == 11 || key == 18 || key == 19) {
         // Closing drops both boards, so openBoard shows nothing more until new entries arrive.
         boardShown = false;
         rankEntries = null;
         commandLabels = null;
      } else {
         return;
      }
      // Keys are cleared only when the board used one; other keys stay for whoever polls next.
      BaseCanvas.clearKeys();
   }

   /** Forgets everything kept for the session (logout). */
   public static void reset() {
      selectedItem = null;
      logScroll = 0;
      tickerQueue.removeAllElements();
      tickerText = null;
      boardShown = false;
      showTargetCursor = false;
      rankEntries = null;
      commandLabels = null;
      recipientName = null;
      lastRecipient = null;
      lastMessageText = null;
      chatChannel = 0;
      lastChannel = 0;
      recipientEdited = 0;
      codeCount = 0;
      for (int i = 0; i < pendingCodes.length; ++i) {
         pendingCodes[i] = null;
         lastMessageCodes[i] = null;
      }
      teamMembers.clear();
      entryList.clear();
      requestList = null;
      count = 0;
      profileFields = null;
      title = null;
      entryTypes = null;
      entryValues = null;
      entryTexts = null;
      pendingName = null;
      clearEntriesAll();
      tableLists = null;
      rowLabels = null;
      rowValues = null;
      rowTypes = null;
      footerText = null;
      rows = null;
   }

   // ---------------------------------------------------------------------------------------
   // Private helpers
   // ---------------------------------------------------------------------------------------

   private static void enterList() {
      cursor = 0;
      scrollOffset = 0;
      rememberReturn();
   }

   // the state a screen goes back to: where it was opened from, not itself, not the pickers
   // (25, 37) the chat composer opens over it and not the page composer (48) it opens
   private static void rememberReturn() {
      int from = GameState3.prevState;
      if (from != GameState3.currentState && from != 25 && from != 37 && from != 48) {
         returnState = from;
      }
   }

   // true when a GUI window has just closed; its result is left for the caller to read
   private static boolean dialogDone() {
      // screenDone is consumed, so only one caller sees a given close.
      if (!GuiController.dialogShown && GuiController.screenDone) {
         GuiController.screenDone = false;
         return true;
      }
      return false;
   }

   private static void showWait() {
      GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
      GuiController.dialogShown = true;
   }

   private static int clampIndex(int index, int size) {
      // A negative index, or an empty list, gives 0; an index past the end gives the last row.
      // Example: 7 with 5 rows gives 4.
      return index < 0 || size == 0 ? 0 : index >= size ? size - 1 : index;
   }

   // up and down move through size rows and wrap; other keys leave the cursor
   private static int moveCursor(int key, int index, int size) {
      if (size == 0) {
         return 0;
      }
      if (key == 1 || key == MapScreen.keyCodes[0]) {
         // Adding size before the modulo keeps the result non-negative. Example: index 0 of 5
         // moves up to 4.
         return (index + size - 1) % size;
      }
      if (key == 2 || key == MapScreen.keyCodes[1]) {
         return (index + 1) % size;
      }
      return index;
   }

   // backdrop and title of a page screen
   private static void drawPage(String caption) {
      BaseCanvas.fillBackground(-16777216);
      GameUiHelper.clearScreen();
      GameState3.widgetSprite.paintFrameAt(BaseCanvas.graphics, 11, 120, 160, 0);
      GameUiHelper.drawColoredText(BaseCanvas.graphics, caption, -1, 120, 8, 3);
   }

   private static int rowY(int row) {
      // Example: row 5 at scrollOffset 0 is drawn at y 55 + 105 = 160.
      return LIST_Y + (row - scrollOffset) * ROW_H;
   }

   // scrolls the window so the cursor row shows, clips to the list and marks the cursor
   private static void beginRows(int index, int size) {
      // The window moves only as far as needed to show the cursor. Example: index 15 with 12
      // visible rows gives scrollOffset 4, showing rows 4..15.
      if (index < scrollOffset) {
         scrollOffset = index;
      } else if (index >= scrollOffset + VISIBLE) {
         scrollOffset = index - VISIBLE + 1;
      }
      BaseCanvas.setClip(0, LIST_Y - 2, 226, VISIBLE * ROW_H);
      // The cursor frame is drawn only when there are rows.
      if (size > 0) {
         MapScreen.drawFrame(12, rowY(index) - 2, 213, 16);
      }
   }

   private static void endRows(int index, int size) {
      // Leaving the list puts the clip back to the whole 240 x 320 screen.
      BaseCanvas.setClip(0, 0, 240, 320);
      if (size > VISIBLE) {
         GameScreenController.drawScrollBar(42, false, 239, 44, 263, index, size);
      }
   }

   private static void drawRow(int row, String text, int color) {
      drawRowAt(row, 16, text, color);
   }

   private static void drawRowAt(int row, int x, String text, int color) {
      if (row >= scrollOffset && row < scrollOffset + VISIBLE) {
         GameUiHelper.drawColoredText(BaseCanvas.graphics, text, color, x, rowY(row), 20);
      }
   }

   private static String textOf(int handle) {
      String text = BaseCanvas.getStringTable(4).get(handle);
      return text == null ? "" : text;
   }

   // a row read with readIntArray: its text fields (layout 0, kept in pool) then its numbers
   private static String rowText(int[] row, byte[] layout, int pool) {
      StringBuffer text = new StringBuffer();
      StringBuffer numbers = new StringBuffer();
      // Texts come first and numbers after. Example: layout {0, 2, 1} and row {h, 50, 3}, with h
      // holding "Ann", give "Ann 50 3".
      for (int i = 0; row != null && i < row.length && i < layout.length; ++i) {
         if (layout[i] == 0) {
            String s = BaseCanvas.getStringTable(pool).get(row[i]);
            if (s != null) {
               text.append(s).append(' ');
            }
         } else if (layout[i] == 1 || layout[i] == 2 || layout[i] == 4) {
            numbers.append(row[i]).append(' ');
         }
      }
      return text.length() > 0 ? text.append(numbers).toString().trim() : numbers.toString().trim();
   }

   // the first text field of a row, "" when it has none
   private static String firstText(int[] row, byte[] layout, int pool) {
      // The first text field ends the search, even when its text is missing (then "").
      for (int i = 0; i < row.length && i < layout.length; ++i) {
         if (layout[i] == 0) {
            String s = BaseCanvas.getStringTable(pool).get(row[i]);
            return s == null ? "" : s;
         }
      }
      return "";
   }

   // writes the first field of a row as its layout reads it: the payload of 1201 and 1202
   private static void writeField(int[] row, byte[] layout, int pool) throws UnsupportedEncodingException {
      // Only field 0 is written, in the form its layout code gives.
      Buffers.outSize = writeValue(0, row[0], layout[0], pool);
   }

   // writes a whole row the way readIntArray reads it, fields with no wire form left out
   private static int writeRow(int offset, int[] row, byte[] layout, int pool) throws UnsupportedEncodingException {
      for (int i = 0; i < layout.length && i < row.length; ++i) {
         offset = writeValue(offset, row[i], layout[i], pool);
      }
      return offset;
   }

   private static int writeValue(int offset, int value, byte code, int pool) throws UnsupportedEncodingException {
      switch (code) {
         case 0: {
            String s = BaseCanvas.getStringTable(pool).get(value);
            return BaseCanvas.writeBytes(Buffers.requestBuffer, offset, (s == null ? "" : s).getBytes("UTF-8"));
         }
         case 1:
            return BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) value);
         case 2:
            return BaseCanvas.writeShort(Buffers.requestBuffer, offset, value);
         case 4:
            return BaseCanvas.writeInt(Buffers.requestBuffer, offset, value);
         // Layout codes other than 0, 1, 2 and 4 write nothing and leave the offset.
         default:
            return offset;
      }
   }

   // a 2-byte-length UTF-8 string at Buffers.offset; the cursor moves past it
   private static String readText(byte[] payload) {
      // The body follows a 2-byte length, so the offset moves past the body plus those two bytes.
      byte[] body = BaseCanvas.readBytes(payload, Buffers.offset);
      Buffers.offset += body.length + 2;
      try {
         return new String(body, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // The fallback decodes with the platform's default encoding.
         return new String(body);
      }
   }

   private static int writeChat(String recipient, String text, String[] codes, int[] spans) throws UnsupportedEncodingException {
      int offset = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, (recipient == null ? "" : recipient).getBytes("UTF-8"));
      offset = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) chatChannel);
      offset = BaseCanvas.writeBytes(Buffers.requestBuffer, offset, (text == null ? "" : text).getBytes("UTF-8"));
      int n = 0;
      // The code count precedes the codes on the wire, so the codes are counted first.
      for (int i = 0; i < codes.length; ++i) {
         if (codes[i] != null) {
            ++n;
         }
      }
      offset = BaseCanvas.writeShort(Buffers.requestBuffer, offset, n);
      for (int i = 0; i < codes.length; ++i) {
         if (codes[i] != null) {
            offset = BaseCanvas.writeBytes(Buffers.requestBuffer, offset, codes[i].getBytes("UTF-8"));
            // A span stays paired with its code's slot (i * 3), not with its position among the
            // codes sent. Each value goes out as one byte, so only its low 8 bits are kept.
            offset = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) spans[i * 3]);
            offset = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) spans[i * 3 + 1]);
            offset = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) spans[i * 3 + 2]);
         }
      }
      return offset;
   }

   // opens the composer (mode 7 chat, 8 page) over the current state
   private static void compose(String caption, int mode) {
      GameUiHelper.showAlert(caption, mode);
   }

   // opens the chat composer as a private message to name
   private static void composeTo(String name) {
      recipientName = name;
      chatChannel = 1;
      recipientEdited = 1;
      compose(GameUiHelper.getText(483), 7);
   }

   // back from a picker: the composer it came from is shown again over its state, else the menu
   private static void backToComposer() {
      // The composer a picker came from is shown again, except when coming from state 5.
      if (GameState3.prevState != 5 && EditForm.instance != null) {
         GameState3.setDisplay(EditForm.instance);
      }
      GameState3.queueState(GameState3.prevState);
   }

   // opens the page composer on page i with its text and codes
   private static void editPage(int i) {
      pageIndex = i;
      // the page composer saves and edits the page at the grid cursor row (EditForm, mode 8)
      GuiController.cursorGroup = i;
      EditForm.currentText = pageTexts[i];
      EditForm.lastLength = pageTexts[i] == null ? 0 : pageTexts[i].length();
      // The composer gets a copy of the page's spans; keepPageCodes copies them back while
      // editing.
      System.arraycopy(pageSpans[i], 0, EditForm.codeSpans, 0, 9);
      for (int k = 0; k < 3; ++k) {
         pendingCodes[k] = pageCodes[i][k];
      }
      // the composer allows an inserted code only while fewer than three are used
      codeCount = pageCounts[i];
      editing = true;
      compose(new StringBuffer().append(i + 1).append("/").append(PAGES).toString(), 8);
   }

   // the codes and spans of the page being edited follow the composer's (a code whose span was
   // deleted has length 0)
   private static void keepPageCodes() {
      // The composer's nine span ints (three start, length, kind triples) become the page's.
      System.arraycopy(EditForm.codeSpans, 0, pageSpans[pageIndex], 0, 9);
      int n = 0;
      for (int k = 0; k < 3; ++k) {
         // A code whose span length dropped to 0 is left out, and the page's code count follows.
         pageCodes[pageIndex][k] = EditForm.codeSpans[k * 3 + 1] > 0 ? pendingCodes[k] : null;
         if (pageCodes[pageIndex][k] != null) {
            ++n;
         }
      }
      pageCounts[pageIndex] = n;
   }

   private static int entryCount() {
      return entryValues == null || entryTexts == null ? 0 : entryValues.length;
   }

   // sends the request code of a service row with the NPC's label and the row number
   private static void sendEntry(int row) {
      try {
         Actor npc = GameState3.player == null ? null : GameState3.player.target;
         int offset = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, (npc == null ? "" : npc.label).getBytes("UTF-8"));
         // The payload is the NPC's label and the row number as one byte; when the label cannot be
         // encoded it is sent empty.
         Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, offset, (byte) row);
      } catch (UnsupportedEncodingException e) {
         Buffers.outSize = 0;
      }
      showWait();
      // The wait box goes up before the send, and the packet id is the row's own request code.
      BaseCanvas.connection.sendPacket(entryValues[row]);
   }

   // rows of the service page with its label row, buttons and page number
   private static void drawServicePage() {
      int size = cellGrid == null ? 0 : cellGrid.length;
      if (headerText != null) {
         GameUiHelper.drawColoredText(BaseCanvas.graphics, headerText, -1, 16, 32, 20);
      }
      beginRows(currentEntry, size);
      for (int i = 0; i < size; ++i) {
         drawRow(i, rowText(cellGrid[i], gridLayout(cellGrid[i]), 4), -1);
      }
      endRows(currentEntry, size);
      int buttons = actionCodes == null ? 0 : actionCodes.length;
      for (int i = 0; i < buttons; ++i) {
         // The 224 px bar is shared evenly. Example: 3 buttons start at x 16, 90 and 165 with
         // frames 70 px wide.
         int x = 16 + i * 224 / buttons;
         if (i == buttonIndex) {
            MapScreen.drawFrame(x - 2, 300, 224 / buttons - 4, 16);
         }
         GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(actionCodes[i]), -1, x, 302, 20);
      }
      if (gridPages > 0) {
         GameUiHelper.drawColoredText(BaseCanvas.graphics, new StringBuffer().append(gridPage).append("/").append(gridPages).toString(), -1, 224, 32, 24);
      }
   }

   // the layout a service page row was read with: 1701, 1702, 1703 or 1723 by its length
   private static byte[] gridLayout(int[] row) {
      int[] kinds = {39, 40, 41, 43};
      for (int i = 0; i < kinds.length; ++i) {
         // The first layout whose length equals the row's wins. A row of any other length gets an
         // all-zero layout, so every field is shown as a pool 4 text.
         if (GameState3.recordLayouts[kinds[i]].length == row.length) {
            return GameState3.recordLayouts[kinds[i]];
         }
      }
      return new byte[row.length];
   }

   // layout of tableLists list k (0 header, 1..3 rows); 1615 (state 74) has its own header and list 1
   private static byte[] tableLayout(int k) {
      // Only state 74 (1615) reads its header and first list with layouts 52 and 53; the other two
      // lists share layouts 30 and 31 with 702 and 703.
      boolean own = GameState3.currentState == 74;
      switch (k) {
         case 0:
            return GameState3.recordLayouts[own ? 52 : 28];
         case 1:
            return GameState3.recordLayouts[own ? 53 : 29];
         case 2:
            return GameState3.recordLayouts[30];
         default:
            return GameState3.recordLayouts[31];
      }
   }

   private static int tableRows(int list) {
      if (tableLists == null) {
         return 0;
      }
      return list == 0 ? firstListRows : list == 1 ? secondListRows : thirdListRows;
   }

   // the first list from this one on that has rows
   private static int firstTableList(int list) {
      for (int i = 0; i < 3; ++i) {
         if (tableRows((list + i) % 3) > 0) {
            return (list + i) % 3;
         }
      }
      return 0;
   }

   // the row under a cursor of the grouped list: a ListGroup header or a ListNode member
   private static Object groupRow(int index) {
      // Each group header is a row, followed by its members only while it is open (status 1).
      if (!ListGroup.isGroupList) {
         return null;
      }
      int i = 0;
      for (int g = 0; g < ListGroup.groups.size(); ++g) {
         ListGroup group = (ListGroup) ListGroup.groups.elementAt(g);
         if (i++ == index) {
            return group;
         }
         if (group.status == 1) {
            for (ListNode node = group.messages.head; node != null; node = node.next) {
               if (i++ == index) {
                  return node;
               }
            }
         }
      }
      return null;
   }

   private static int groupRowCount() {
      int n = 0;
      for (int g = 0; ListGroup.isGroupList && g < ListGroup.groups.size(); ++g) {
         ListGroup group = (ListGroup) ListGroup.groups.elementAt(g);
         n += 1 + (group.status == 1 ? group.messages.size : 0);
      }
      return n;
   }

   private static void openOptions(int[] textIds) {
      options = textIds;
      optionIndex = 0;
   }

   // keys of the option popup: returns the text id chosen, 0 while none, and closes it on a choice or back
   private static int pollOptions(int key) {
      if (key == 19) {
         options = null;
         return 0;
      }
      if (key == 5 || key == 11 || key == 18) {
         // A choice returns the option's text id; every other key returns 0.
         int choice = options[optionIndex];
         options = null;
         return choice;
      }
      optionIndex = moveCursor(key, optionIndex, options.length);
      return 0;
   }

   private static void drawOptions() {
      if (options == null) {
         return;
      }
      int height = options.length * ROW_H + 20;
      // The popup is centred on y 160. Example: 4 options make it 104 tall, starting at y 108.
      int y = 160 - (height >> 1);
      GameState3.fillTranslucent(50, y, 140, height, -587202560);
      for (int i = 0; i < options.length; ++i) {
         if (i == optionIndex) {
            MapScreen.drawFrame(55, y + 10 + i * ROW_H - 2, 130, 16);
         }
         GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(options[i]), -1, 120, y + 10 + i * ROW_H, 17);
      }
   }

   // a line written by a player other than the local one
   private static boolean isPlayerLine(ConnectionInfo entry) {
      // System senders start with "-" (createEntry gives "-1") and have no name. The local
      // player's own lines are excluded too.
      return entry.sender != null && !entry.sender.startsWith("-") && entry.name != null && entry.name.length() > 0
            && !entry.name.equals(GameState3.player.name);
   }

   // the log entry before (older) or after (newer) this one
   private static ConnectionInfo neighbour(ConnectionInfo entry, boolean older) {
      for (ListNode node = messages.head; node != null; node = node.next) {
         if (node.value == entry) {
            ListNode other = older ? node.prev : node.next;
            // At either end of the log the entry itself comes back, so up and down stop there
            // instead of wrapping.
            return other == null ? entry : (ConnectionInfo) other.value;
         }
      }
      // An entry not in the log (or null) gives the newest entry, or null when the log is empty.
      return messages.tail == null ? null : (ConnectionInfo) messages.tail.value;
   }

   // all log lines wrapped to width, oldest first: {text, colours, entry}; entries keep their
   // wrapped lines in items and the width they were wrapped to in wrapWidth
   private static Vector logLines(int width) {
      Vector lines = new Vector();
      for (ListNode node = messages.head; node != null; node = node.next) {
         ConnectionInfo entry = (ConnectionInfo) node.value;
         // An entry is wrapped again only when the width changes; addEntry and createEntry set
         // wrapWidth 0 so a new entry is always wrapped. Calls with different widths (the chat
         // widget and the world panel) wrap every entry again each time they alternate.
         if (entry.wrapWidth != width) {
            // items[0] always keeps the marked-up source text; the wrapped {text, colours, entry}
            // lines follow from items[1].
            String text = (String) entry.items.elementAt(0);
            Vector wrapped = new Vector();
            wrapped.addElement(text);
            int[] colors = new int[text.length()];
            String plain = plainText(text, colors);
            int start = 0;
            while (start < plain.length()) {
               int end = start;
               int w = 0;
               while (end < plain.length() && plain.charAt(end) != '\n') {
                  int cw = BaseCanvas.getFont().charWidth(plain.charAt(end));
                  // end > start puts at least one character on every line, even one wider than
                  // width; without it a too-wide character would loop forever.
                  if (w + cw > width && end > start) {
                     break;
                  }
                  w += cw;
                  ++end;
               }
               int[] lineColors = new int[end - start];
               System.arraycopy(colors, start, lineColors, 0, end - start);
               wrapped.addElement(new Object[]{plain.substring(start, end), lineColors, entry});
               // A '\n' ends the line and is consumed, so it never reaches the screen. Text ending
               // right after a '\n' adds no empty line, and an empty text gives the entry no
               // lines.
               start = end < plain.length() && plain.charAt(end) == '\n' ? end + 1 : end;
            }
            entry.items = wrapped;
            entry.wrapWidth = width;
         }
         for (int i = 1; i < entry.items.size(); ++i) {
            lines.addElement(entry.items.elementAt(i));
         }
      }
      return lines;
   }

   // strips the "[\C]rrggbb[C]" colour marks of colorText; colors (if given) gets each kept
   // character's colour, -1 before the first mark
   private static String plainText(String text, int[] colors) {
      StringBuffer plain = new StringBuffer();
      int color = -1;
      int i = 0;
      while (i < text.length()) {
         if (text.startsWith("[\\C]", i)) {
            int end = text.indexOf("[C]", i + 4);
            // A "[\C]" with no closing "[C]" is kept as plain characters.
            if (end > 0) {
               try {
                  // Parsing as a long lets an eight-digit value with its top bit set become a
                  // negative int. Example: "ffff0000" gives -65536.
                  color = (int) Long.parseLong(text.substring(i + 4, end), 16);
               } catch (NumberFormatException e) {
                  color = -1;
               }
               i = end + 3;
               continue;
            }
         }
         if (colors != null) {
            // colors must be at least as long as the text. plain never grows longer than text, so
            // an array sized to the marked-up text always suffices.
            colors[plain.length()] = color;
         }
         plain.append(text.charAt(i));
         ++i;
      }
      return plain.toString();
   }

   // draws a line in runs of one colour; color other than -1 overrides the line's colours
   private static void drawMarkup(String text, int[] colors, int color, int x, int y) {
      Graphics g = BaseCanvas.graphics;
      int start = 0;
      while (start < text.length()) {
         int end = start + 1;
         // colors must cover every character of text. Consecutive characters of one colour are
         // drawn as one run, and x moves on by the run's width.
         while (end < text.length() && colors[end] == colors[start]) {
            ++end;
         }
         String run = text.substring(start, end);
         GameUiHelper.drawOutlinedText(g, run, color != -1 ? color : colors[start], -16777216, x, y, 20);
         x += BaseCanvas.textWidth(run);
         start = end;
      }
   }
}
