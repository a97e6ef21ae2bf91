/*
 * Runs the game client's menu screens: the main menu grid, the list screen it opens, a system
 * menu, a two-tab settings screen, a three-tab list panel, a grouped form, and two row-picking
 * forms. Each handler takes a phase: 0 sets up the grid and state, 1 reads one key and acts on it,
 * 2 draws, and where present 3 applies or releases state. The main menu hands its choice to the
 * list screen through menuCells and the cursor it saves in GuiController.gridOrigins[6]. Each
 * server request is built by writing into Buffers.requestBuffer and setting Buffers.outSize to the
 * end offset before connection.sendPacket is called with a command number.
 */
import java.io.UnsupportedEncodingException;

/**
 * All state is static, so each screen has one copy of its fields, and values carry over between
 * visits unless a phase 0 or phase 3 branch resets them.
 */
public final class GameMenus extends BaseCanvas {
   /**
    * Cell table that handleMenuList builds its grid from in phase 0. The main menu and several
    * list entries set it just before changing scene. It must be non-null when that phase runs,
    * because its length is passed as the row count.
    */
   public static int[][] menuCells;
   public static int rankRowCount;
   /**
    * Set to 779 when list entry 779 sends option 2 with command 107.
    */
   public static int pendingPromptId;
   /**
    * Chooses what happens when prompt 142 or 779 closes in handleMenuList and handleSystemMenu.
    * Values 0, 1 and 2 are handled; list entry 142 sets it to 2 before it shows its prompt.
    */
   public static int subMode;
   /**
    * Packed settings read and written through the MapScreen bit helpers. This class uses single
    * bits at positions 0, 5, 8 to 14 and 16, a 2-bit field at position 1 (mask 6), a 2-bit field
    * at position 3 (mask 24), a field at position 6 (mask 192) that cycles through 0..2, and bits
    * 17..22, which writeSettings packs into the range byte.
    */
   public static int settingsWord;
   /**
    * Current settings tab, 0 or 1. Tab 0 uses cellTable15 and tab 1 uses cellTable16. The
    * multi-value fields at positions 1, 3 and 6 are treated as such only on tab 0; on tab 1 every
    * row flips one bit.
    */
   public static int settingsTab;
   /**
    * Ids handed to drawChoiceRow for the two settings tabs. 773 is also the text id of the
    * settings title.
    */
   public static int[] settingsTabIds = new int[]{773, 774};
   /**
    * Together with listIds, listColors and listLabels, this holds the content of tab 1089 of the
    * panel. listColors is indexed by the same index as listLabels, so it must be at least as long.
    */
   public static String listTitle;
   public static int[] listIds;
   public static int[] listColors;
   public static String[] listLabels;
   public static String pendingText;
   /**
    * Selected row on the current panel tab. On tab 1089, -1 means no label is selected. On the
    * entry tabs it counts triplets of entryData, so entry i starts at entryData[i * 3].
    */
   public static int listIndex = -1;
   /**
    * Flat triplets, one per entry: [i*3] is the id sent with commands 3402, 3403 and 3405, and
    * [i*3+1] and [i*3+2] are keys into string table 4 for the two columns. length / 3 is the entry
    * count, so a length of 9 gives 3 entries.
    */
   public static int[] entryData;
   /**
    * Heading drawn above the dialog lines once GameState.textReady is set.
    */
   public static String statusText;
   /**
    * Tab ids that GameScreenController.screenIndex cycles through, with wraparound at both ends.
    * They are also passed to drawTabRow to draw the tab row.
    */
   public static final int[] screenIds = new int[]{1089, 1744, 1090};
   /**
    * One row per group: [0] is the id sent by submitEntry, [1] is a string table 4 key for the
    * label, [2] greater than 0 adds an icon after the label, and [3] is 1 when the group is
    * expanded and 0 when collapsed.
    */
   public static int[][] groupRows;
   /**
    * Per group, pairs of values: [child*2] is the child id (sent and shown in the form intro) and
    * [child*2+1] is a string table 4 key for its label. length / 2 is the child count.
    */
   public static int[][] groupChildren;
   public static int groupIndex;
   /**
    * Selected child inside groupIndex; -1 means the group's own header row is selected.
    */
   public static int childIndex;
   /**
    * Text of the first form field. Phase 0 sets it to an empty string, phase 3 to null, and submit
    * refuses it while blank after trim.
    */
   public static String nameInput;
   public static String secondInput;
   /**
    * Form option 0 or 1. Option 1 enables grid row 4, requires the third text, and makes
    * submitEntry send that text; option 0 sends an empty string.
    */
   public static int inputField;
   public static String thirdInput;
   /**
    * False shows the group tree; true shows the form for the chosen child, and keys then move
    * through the form rows.
    */
   public static boolean editing;
   /**
    * Row marked with an icon in the two row-picking forms, or -1 for none. Choosing the marked row
    * again clears it. Phase 0 does not reset it, so a mark carries over between visits.
    */
   public static int selectedRow;
   /**
    * Text sent by handleFeedback. Phase 0 sets it to an empty string, and it is cleared again
    * after each send.
    */
   public static String messageText;
   // Timer set by the server (reply 3841, handleTimer): milliseconds, 0 or -1.
   public static int serverTimer;
   // Cleared when request writeRoleName is sent.
   public static boolean soundEnabled;

   /**
    * Drives the main menu grid: action 0 builds it, 1 handles one key and dispatches on the cursor
    * cell, 2 draws the world with the counter strip, and 3 saves the cursor as the screen is left.
    */
   public static void handleMainMenu(int menuAction) throws Exception {
      if(menuAction == 0) {
         // Player flag 2048 chooses cellTable08 over cellTable07. The draw phase of handleMenuList
         // repeats the same check so that it redraws the table this cursor was saved from.
         if(GameState3.player.hasFlag(2048)) {
            GuiController.initGrid(6, GuiController.cellTable08, 10);
         } else {
            GuiController.initGrid(6, GuiController.cellTable07, 10);
         }

         GuiController.setHints(10, 9, false);
         GameState3.reloadNeeded = true;

         // Moves cursorGroup down past rows whose current cell has the top bit set, so the cursor
         // starts on the first row without it. The loop has no bound, so it relies on such a row
         // existing at or after the starting group.
         while((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & -2147483648) == -2147483648) {
            ++GuiController.cursorGroup;
         }
      }

      if(menuAction == 3) {
         // Stores the cursor on leave so the inventory screen can later read which main-menu cell
         // opened it, through gridOrigins[6].
         GuiController.gridOrigins[6][0] = GuiController.cursorGroup;
         GuiController.gridOrigins[6][1] = GuiController.cursorCell;
      }

      int key;
      if(menuAction == 1) {
         GameState3.updateWorld();
         // Keys are handled while a dialog is up or the screen is not yet done. Otherwise the
         // result of the closed screen is read once, and screenDone is cleared so that the same
         // result is not handled again next frame.
         if(GuiController.dialogShown || !GuiController.screenDone) {
            GuiController.moveGridSelection();
            key = BaseCanvas.readKey();
            // Keys 7..15 are digit shortcuts that address a row directly. The target row is
            // firstGroup + key - 7, so key 7 with firstGroup 0 picks row 0.
            if(key == 18 || key == 5 || key >= 7 && key <= 15 || key == 4) {
               // moveDir works as a flag here: -1 means nothing is chosen, and 0 means act on the
               // cell under the cursor.
               GameState3.moveDir = -1;
               if(key >= 7 && key <= 15) {
                  GameState3.moveDir = 0;
                  // A digit that points at a row selectGridCell rejects cancels the choice by
                  // resetting moveDir to -1.
                  if(!GuiController.selectGridCell(GuiController.firstGroup + key - 7, GuiController.cursorCell)) {
                     GameState3.moveDir = -1;
                  }
               } else {
                  GameState3.moveDir = 0;
               }

               if(GameState3.moveDir != -1) {
                  // Each test compares the low 28 bits of the cell (mask 268435455), so flags in
                  // the top bits do not change the match. Entries 1095, 475 and 478 ignore key 4;
                  // with key 4 they fall through without a match. Every other entry also acts on
                  // key 4.
                  if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 1095 && key != 4) {
                     BaseCanvas.connection.sendPacket((short)2801);
                     GameState3.queueState(9);
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 475 && key != 4) {
                     GameState3.queueState(57);
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 478 && key != 4) {
                     GameState3.queueState(37);
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 479) {
                     // Entries that open the list screen choose its cell table here.
                     // pendingTransition 4 and nextScene 6 start the change, and menuCells is read
                     // when the next screen builds its grid.
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable11;
                     GameController.nextScene = 6;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 57) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable26;
                     GameController.nextScene = 6;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 141) {
                     ;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 35) {
                     GuiController.pendingTransition = 4;
                     GameController.nextScene = 21;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 34) {
                     GuiController.pendingTransition = 4;
                     GameController.nextScene = 20;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 476) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable09;
                     GameController.nextScene = 6;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 1206) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable12;
                     GameController.nextScene = 6;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 1466) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable10;
                     GameController.nextScene = 6;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 480) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable13;
                     GameController.nextScene = 6;
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 142) {
                     // Entries 142 and 10 both show prompt 474. When it closes with messageMode 1,
                     // the else branch below sets loadingType 3, nextScene 4 and queues state 3.
                     GuiController.pendingTransition = 2;
                     GuiController.showPrompt(474, 1, null, true);
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 10) {
                     GuiController.pendingTransition = 2;
                     GuiController.showPrompt(474, 1, null, true);
                  } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 482) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable14;
                     GameController.nextScene = 6;
                  }
               }
            } else if(key == 19) {
               // Key 19 leaves for scene 12 whatever cell is under the cursor.
               GuiController.pendingTransition = 4;
               GameController.nextScene = 12;
            }

            GuiController.advanceWhenReady();
         } else {
            GuiController.screenDone = false;
            // Only prompt 474 with messageMode 1 is acted on. Any other closed screen just has
            // screenDone cleared.
            if(GuiController.screenId == 474 && GuiController.messageMode == 1) {
               GameController.loadingType = 3;
               GameController.nextScene = 4;
               GameState3.queueState(3);
            }
         }
      }

      if(menuAction == 2) {
         GameState3.renderWorld();
         // The counter is drawn shifted left by scrollPos, and the shift is undone afterwards so
         // later drawing is not offset.
         translate(-GameState3.scrollPos, 0);
         drawStatusCounter(false);
         translate(GameState3.scrollPos, 0);
      }

   }

   /**
    * Draws a grid row and its numbers next to either the selected widget frame or the last frame
    * of group 0. Only the default path stores row 6 and its x in MapScreen.numbersRow and
    * numbersX. Within this class it is only called with highlight false, so that default path is
    * the one taken.
    */
   private static void drawStatusCounter(boolean highlight) {
      final int rowCount = GameState3.widgetSprite.getGroupId(0);
      if(GameState3.selectedRowIndex < rowCount && highlight && GameState3.prevState != 6) {
         GameState3.widgetSprite.paintFrame(graphics, 0, GameState3.selectedRowIndex, 0, -17, 0);
         GuiController.drawGridRow(GameState3.widgetSprite.getModuleX(0, GameState3.selectedRowIndex), 30, 19, -1197471);
         GuiController.drawGridNumbers(6, GameState3.widgetSprite.getModuleX(0, GameState3.selectedRowIndex) - (GameUiHelper.minInt(GuiController.groupCount, GuiController.visibleGroups) - 1) * 9, 19);
      } else {
         GameState3.widgetSprite.paintFrame(graphics, 0, rowCount - 1, 0, -17, 0);
         GuiController.drawGridRow(122, 30, 19, -1197471);
         // The numbers start 9 px further left for each extra visible group. Example: groupCount 4
         // with visibleGroups 10 gives min 4, so x = 122 - 3 * 9 = 95.
         final int numbersX = 122 - (GameUiHelper.minInt(GuiController.groupCount, GuiController.visibleGroups) - 1) * 9;
         GuiController.drawGridNumbers(6, numbersX, 19);
         MapScreen.numbersRow = 6;
         MapScreen.numbersX = numbersX;
      }

   }

   /**
    * Drives the list screen opened from the main menu. Phase 0 builds the grid from menuCells and
    * removes entries that do not apply, phase 1 dispatches the chosen entry by id or handles a
    * closed prompt, and phase 2 draws the list beside the saved main-menu row.
    */
   public static void handleMenuList(int phase) throws Exception {
      int key;
      int itemId;
      if(phase == 0) {
         // menuCells must already be set by the screen that switched here, since its length is
         // read.
         GuiController.initGrid(-1, menuCells, menuCells.length);
         // Looks up which main-menu cell opened this screen through the cursor saved in
         // gridOrigins[6]. The two removals below apply only when that cell is entry 479.
         if(GuiController.cellTable07[GuiController.gridOrigins[6][0]][GuiController.gridOrigins[6][1]] == 479) {
            // Removes entry 315 when the player's label appears in MenuScreen.teamMembers but is not
            // the first (head) entry. This assumes entries has a non-null head whenever
            // isPartyMember returns true.
            if(MenuScreen.isPartyMember(GameState3.player.label) && !GameUiHelper.intToString(((int[])MenuScreen.teamMembers.head.value)[0]).equals(GameState3.player.label)) {
               GuiController.removeGridCell(315, true);
            }

            if(GameState3.player.hasFlag(2048)) {
               GuiController.removeGridCell(317, true);
            }
         }

         // This is a reference comparison, so only the exact cellTable12 array triggers resetPick.
         if(menuCells == GuiController.cellTable12) {
            GameState.resetPick();
         }

         GuiController.setHints(10, 9, false);
         GameState3.reloadNeeded = true;
      }

      if(phase == 1) {
         GameState3.updateWorld();
         if(GuiController.dialogShown || !GuiController.screenDone) {
            GuiController.moveGridSelection();
            key = BaseCanvas.pollKey();
            // As in the main menu, -1 means no entry is chosen, and 0 means act on the cursor
            // cell. It is reset at the start of every frame.
            GameState3.moveDir = -1;
            if(key != 18 && key != 5 && (key < 7 || key > 15)) {
               if(key != 3 && key != 19) {
                  if(key == 19) {
                     GameState3.queueState(12);
                  }
               } else {
                  // Key 3 and key 19 both leave for scene 5 and clear pending keys so the press
                  // does not carry into the next screen.
                  GuiController.pendingTransition = 4;
                  GameController.nextScene = 5;
                  BaseCanvas.clearKeys();
               }
            } else {
               if(key >= 7 && key <= 15) {
                  GameState3.moveDir = 0;
                  if(!GuiController.selectGridCell(GuiController.firstGroup + key - 7, GuiController.cursorCell)) {
                     GameState3.moveDir = -1;
                  }
               } else {
                  GameState3.moveDir = 0;
               }

               // The entry id is read even when a digit press was rejected; it is used only while
               // moveDir is not -1.
               itemId = GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455;
               if(GameState3.moveDir != -1) {
                  // Each entry either switches scene with pendingTransition 4, queues a state, or
                  // sends a command. An id with no branch shows text 254.
                  if(itemId == 646) {
                     GameScreenController.activeUnit = GameState3.player;
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable09;
                     GameController.nextScene = 26;
                  } else if(itemId == 35) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable09;
                     GameController.nextScene = 21;
                  } else if(itemId == 34) {
                     GuiController.pendingTransition = 4;
                     menuCells = GuiController.cellTable09;
                     GameController.nextScene = 20;
                  } else if(itemId == 1249) {
                     GameState3.sendPing();
                  } else if(itemId == 1250) {
                     BaseCanvas.connection.sendPacket((short)311);
                  } else if(itemId == 1299) {
                     GameState3.queueState(68);
                  } else if(itemId == 1465) {
                     GameState3.queueState(66);
                  } else if(itemId != 1210 && itemId != 1483) {
                     if(itemId != 1208 && itemId != 1482) {
                        if(itemId != 1209 && itemId != 1481) {
                           if(itemId == 1434) {
                              BaseCanvas.connection.sendPacket((short)4020);
                           } else if(itemId == 53) {
                              GameScreenController.activeUnit = GameState3.player;
                              GuiController.pendingTransition = 4;
                              menuCells = GuiController.cellTable10;
                              GameController.nextScene = 27;
                              // Entry 53 records the current source id as lastCommand before scene
                              // 27 opens.
                              GameScreenController.lastCommand = GameState3.sourceId;
                           } else if(itemId == 477) {
                              GuiController.pendingTransition = 4;
                              GameController.nextScene = 25;
                           } else if(itemId == 487) {
                              GuiController.pendingTransition = 4;
                              GameController.nextScene = 28;
                           } else if(itemId == 488) {
                              // Entry 488 selects the special tier and list kind 0 before command
                              // 1901. Entry 638 below does the same with the normal tier and
                              // command 909.
                              GameScreenController.tier = GameScreenController.specialTier;
                              ListGroup.listKind = 0;
                              BaseCanvas.connection.sendPacket((short)1901);
                           } else if(itemId == 323) {
                              GuiController.pendingTransition = 4;
                              GameController.nextScene = 31;
                           } else if(itemId == 375) {
                              GuiController.pendingTransition = 4;
                              menuCells = GuiController.cellTable13;
                              GameController.nextScene = 32;
                              // Entries 375 and 387 open the same scene 32 with cellTable13. They
                              // differ only in MenuScreen.listKind, 0 or 1, and both pass sourceId
                              // as listUnit.
                              MenuScreen.listKind = 0;
                              MenuScreen.listUnit = GameState3.sourceId;
                           } else if(itemId == 387) {
                              GuiController.pendingTransition = 4;
                              menuCells = GuiController.cellTable13;
                              GameController.nextScene = 32;
                              MenuScreen.listKind = 1;
                              MenuScreen.listUnit = GameState3.sourceId;
                           } else if(itemId == 383) {
                              // Scene 33 is opened only when the team list exists and is not
                              // empty. Otherwise text 419 is shown for 5000.
                              if(MenuScreen.teamMembers != null && MenuScreen.teamMembers.size != 0) {
                                 GuiController.pendingTransition = 4;
                                 menuCells = GuiController.cellTable13;
                                 GameController.nextScene = 33;
                              } else {
                                 GameState3.showMessageDefault(GameUiHelper.getText(419), 5000, 0);
                              }
                           } else if(itemId == 385) {
                              MenuScreen.requestGroupList((byte)0);
                           } else if(itemId == 313) {
                              // Sends one 207 request per team member other than the player.
                              // writeStringPacket builds each request from the member's id as
                              // text. This assumes teamMembers is non-null whenever entry 313 is
                              // chosen.
                              for(ListNode node = MenuScreen.teamMembers.head; node != null; node = node.next) {
                                 int[] entry;
                                 if(!GameUiHelper.intToString((entry = (int[])node.value)[0]).equals(GameState3.player.label)) {
                                    MapScreen.writeStringPacket(0, GameUiHelper.intToString(entry[0]), 0);
                                    BaseCanvas.connection.sendPacket((short)207);
                                 }
                              }

                              // markersRequested is read after loadList, so the choice between
                              // opening screen 30 and showing the message depends on what loadList
                              // produced.
                              MapScreen.loadList(1, GameState3.listOpen);
                              if(MapScreen.markersRequested) {
                                 GameState3.queueState(30);
                              } else {
                                 GuiController.showMessage(GameUiHelper.getText(1933));
                                 GuiController.dialogShown = true;
                              }
                           } else if(itemId == 380) {
                              GameState3.queueState(29);
                           } else if(itemId == 315) {
                              BaseCanvas.connection.sendPacket((short)208);
                           } else if(itemId == 317) {
                              BaseCanvas.connection.sendPacket((short)212);
                           } else if(itemId == 320) {
                              GameState3.queueState(49);
                           } else if(itemId == 638) {
                              GameScreenController.tier = GameScreenController.normalTier;
                              ListGroup.listKind = 0;
                              BaseCanvas.connection.sendPacket((short)909);
                           } else if(itemId == 639) {
                              BaseCanvas.connection.sendPacket((short)911);
                           } else if(itemId == 483) {
                              GameState3.queueState(47);
                           } else if(itemId == 382) {
                              // pendingAction 2 is set before the request, which carries the
                              // player's label parsed as a number and the byte 1.
                              GameState.pendingAction = 2;
                              GameState.sendRequest(GameUiHelper.parseInt(GameState3.player.label), (byte)1);
                           } else if(itemId == 773) {
                              GuiController.pendingTransition = 4;
                              GameController.nextScene = 8;
                           } else if(itemId == 780) {
                              // Writes a single 0 byte as the body of command 3000, then queues
                              // state 12.
                              GameController.sendByte(0);
                              BaseCanvas.connection.sendPacket((short)3000);
                              GameState3.queueState(12);
                           } else if(itemId == 142) {
                              // Entry 142 prompts instead of acting at once. Setting subMode 2
                              // makes a "yes" answer send option 1 with command 107 and then go to
                              // scene 4.
                              GuiController.showPrompt(142, 1, GameUiHelper.getText(31), true);
                              GuiController.dialogShown = true;
                              subMode = 2;
                           } else if(itemId == 774) {
                              GameState3.queueState(9);
                           } else if(itemId == 778) {
                              GameState3.queueState(10);
                           } else if(itemId == 779) {
                              // Entry 779 sends option 2 at once with command 107 and records 779
                              // in pendingPromptId.
                              GameState.sendOption(2);
                              BaseCanvas.connection.sendPacket((short)107);
                              pendingPromptId = 779;
                           } else if(itemId == 775) {
                              GameScreenController.startEffect(2, -1);
                              GameState3.queueState(12);
                           } else if(itemId == 817) {
                              GameState3.queueState(59);
                           } else if(itemId == 1288) {
                              GameState3.requestTitles((byte)0);
                           } else if(itemId == 1362) {
                              GameState3.queueState(71);
                           } else {
                              GameState3.showMessageDefault(GameUiHelper.getText(254), -1, 0);
                           }
                        } else {
                           GameState.sendChoice(GameState.panelSwitch?(byte)0:(byte)1, GameState.selectedSlot);
                        }
                     } else {
                        GameState.sendAutoMode(MapScreen.active?(byte)0:(byte)1);
                     }
                  } else {
                     GameState.sendSecondSwitch(GameState.secondSwitch?(byte)0:(byte)1);
                  }
               }
            }

            GuiController.advanceWhenReady();
         } else {
            GuiController.screenDone = false;
            if(GuiController.screenId == 142) {
               // subMode picks where a "yes" (messageMode 1) leads: screen 25 for 0, screen 57
               // for 1. A "no" sends the same option with command 107 in both cases.
               if(subMode == 0) {
                  if(GuiController.messageMode == 1) {
                     GameState3.queueState(25);
                  } else {
                     GameState.sendOption(1);
                     BaseCanvas.connection.sendPacket((short)107);
                  }
               } else if(subMode == 1) {
                  if(GuiController.messageMode == 1) {
                     GameState3.queueState(57);
                  } else {
                     GameState.sendOption(1);
                     BaseCanvas.connection.sendPacket((short)107);
                  }
               } else if(subMode == 2 && GuiController.messageMode == 1) {
                  GameState.sendOption(1);
                  BaseCanvas.connection.sendPacket((short)107);
                  GameController.loadingType = 3;
                  GameController.nextScene = 4;
                  GameState3.queueState(3);
               }
            } else if(GuiController.screenId == 779) {
               // Prompt 779 follows the same subMode pattern as prompt 142 but sends option 3.
               // With subMode 2 a "yes" only sends the request and stays on this screen.
               if(subMode == 0) {
                  if(GuiController.messageMode == 1) {
                     GameState3.queueState(25);
                  } else {
                     GameState.sendOption(3);
                     BaseCanvas.connection.sendPacket((short)107);
                  }
               } else if(subMode == 1) {
                  if(GuiController.messageMode == 1) {
                     GameState3.queueState(57);
                  } else {
                     GameState.sendOption(3);
                     BaseCanvas.connection.sendPacket((short)107);
                  }
               } else if(subMode == 2 && GuiController.messageMode == 1) {
                  GameState.sendOption(3);
                  BaseCanvas.connection.sendPacket((short)107);
               }
            }
         }
      }

      if(phase == 2) {
         GameState3.renderWorld();
         translate(-GameState3.scrollPos, 0);
         // Redraws the same main-menu table that handleMainMenu chose, using the saved row
         // gridOrigins[6][0] as its highlight.
         if(GameState3.player.hasFlag(2048)) {
            GuiController.drawEntryList(122, 30, 19, GuiController.cellTable08, GuiController.gridOrigins[6][0], -1197471);
         } else {
            GuiController.drawEntryList(122, 30, 19, GuiController.cellTable07, GuiController.gridOrigins[6][0], -1197471);
         }

         // Places the item column next to the saved main-menu row: 51 + row * 19, so row 2 gives
         // 89. If the grid would extend past y = 320, the column is moved up by groupCount - 1 rows,
         // and it never goes above 15.
         GameState3.moveDir = 51 + GuiController.gridOrigins[6][0] * 19;
         if(GameState3.moveDir + 19 * GuiController.groupCount > 320) {
            GameState3.moveDir -= 19 * (GuiController.groupCount - 1);
         }

         if(GameState3.moveDir < 15) {
            GameState3.moveDir = 15;
         }

         // moveDir is reused here as the y of the item column worked out above.
         MapScreen.drawItemColumn(99, GameState3.moveDir, -1);
         translate(GameState3.scrollPos, 0);
      }

   }

   /**
    * Drives the system menu built from cellTable14. Phase 1 acts on keys 18, 5 and 11 by the low
    * 28 bits of the cursor cell and queues state 5 on key 19. Phase 2 draws a numbered list
    * centred on a translucent box.
    */
   public static void handleSystemMenu(int phase) throws Exception {
      int key;
      if(phase == 0) {
         GuiController.initGrid(-1, GuiController.cellTable14, 10);
         GuiController.setHints(10, 9, false);
      }

      if(phase == 1) {
         if(GuiController.dialogShown || !GuiController.screenDone) {
            GameState3.updateWorld();
            GuiController.moveGridSelection();
            key = BaseCanvas.pollKey();
            if(key == 18 || key == 5 || key == 11) {
               if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 773) {
                  GuiController.pendingTransition = 4;
                  GameController.nextScene = 8;
               } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 776) {
                  GuiController.pendingTransition = 4;
                  GameController.nextScene = 22;
               } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 142) {
                  // Entry 142 here sends option 0 straight away instead of showing a prompt.
                  GameState.sendOption(0);
                  BaseCanvas.connection.sendPacket((short)107);
               } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 774) {
                  GameState3.queueState(9);
               } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 778) {
                  GameState3.queueState(10);
               } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 779) {
                  // Entry 779 shows prompt 33. Its "yes" answer is handled below and sends option
                  // 3 with command 107.
                  GuiController.showPrompt(33, 1, null, true);
                  GuiController.dialogShown = true;
               } else if((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 268435455) == 775) {
                  BaseCanvas.connection.sendPacket((short)109);
               } else {
                  GameState3.showMessageDefault(GameUiHelper.getText(254), -1, 0);
               }
            } else if(key == 19) {
               GameState3.queueState(5);
            }

            GuiController.advanceWhenReady();
         } else {
            GuiController.screenDone = false;
            // Only subMode 0 and 1 react to a closed prompt 142 here; subMode 2 gets no branch in
            // this method.
            if(GuiController.screenId == 142) {
               if(subMode == 0) {
                  if(GuiController.messageMode == 1) {
                     GameState3.queueState(25);
                  } else {
                     GameState.sendOption(1);
                     BaseCanvas.connection.sendPacket((short)107);
                  }
               } else if(subMode == 1) {
                  if(GuiController.messageMode == 1) {
                     GameState3.queueState(57);
                  } else {
                     GameState.sendOption(1);
                     BaseCanvas.connection.sendPacket((short)107);
                  }
               }
            } else if(GuiController.screenId == 33 && GuiController.messageMode == 1) {
               GameState.sendOption(3);
               BaseCanvas.connection.sendPacket((short)107);
            }
         }
      }

      if(phase == 2) {
         GameState3.renderWorld();
         // Centres a translucent box in a 240 by 320 area. The width is the first row's text width
         // plus 40 and the height is groupCount * 21 plus 40. Example: text 80 px wide and 4 rows
         // give x = (160 >> 1) - 20 = 60, y = (236 >> 1) - 20 = 98, size 120 by 124.
         GameState3.fillTranslucent((240 - textWidth(GameUiHelper.getText(GuiController.gridCells[0][0])) >> 1) - 20, (320 - GuiController.groupCount * 21 >> 1) - 20, textWidth(GameUiHelper.getText(GuiController.gridCells[0][0])) + 40, GuiController.groupCount * 21 + 40, -587202560);

         for(int row = 0; row < GuiController.groupCount; ++row) {
            // Rows with the top bit set are skipped but keep their slot. Row positions and the
            // "n." numbers come from the row index, so later rows keep their numbers and leave
            // gaps.
            if((GuiController.gridCells[row][0] & -2147483648) != -2147483648) {
               if(GuiController.cursorGroup == row) {
                  MapScreen.drawFrame((240 - textWidth(GameUiHelper.getText(GuiController.gridCells[0][0])) >> 1) - 20 + 5, (320 - GuiController.groupCount * 21 >> 1) + row * 21 - 2, 86, 16);
               }

               GameUiHelper.drawColoredText(graphics, new StringBuffer().append(row + 1).append(".").append(GameUiHelper.getText(GuiController.gridCells[row][0])).toString(), -1, 120, (320 - GuiController.groupCount * 21 >> 1) + row * 21, 17);
            }
         }
      }

   }

   /**
    * Drives the settings screen. Phase 0 opens tab 0, phase 1 edits settingsWord one row at a time
    * or switches tabs, phase 2 lists each row with its current value, and phase 3 applies and
    * sends the edited word.
    */
   public static void handleSettings(int phase) throws Exception {
      int key;
      if(phase == 0) {
         GuiController.initGrid(-1, GuiController.cellTable15, 10);
         GuiController.setHints(10, 9, false);
         // Each visit starts on tab 0 regardless of the tab last shown.
         settingsTab = 0;
      }

      if(phase == 3) {
         // Phase 3 applies the edited settings word. The masked field at position 6 (mask 192)
         // sets the sound level, then the settings are packed and sent with command 3100.
         GameUiHelper.setSoundLevel(MapScreen.getMaskedBits(settingsWord, 6, 192));
         // A cleared bit 0 sets BaseCanvas.firstRun.
         if(MapScreen.getBit(settingsWord, 0) == 0) {
            BaseCanvas.firstRun = true;
         }

         // writeSettings fills the request buffer and sets outSize, so it must run right before
         // command 3100 is sent.
         writeSettings();
         BaseCanvas.connection.sendPacket((short)3100);
         // Bit 10 picks alpha 170 or 255 for every frame of uiSprites[7]. moveDir only carries the
         // value.
         if(MapScreen.getBit(settingsWord, 10) == 0) {
            GameState3.moveDir = 170;
         } else {
            GameState3.moveDir = 255;
         }

         GameState3.uiSprites[7].setAlphaAll(GameState3.moveDir, false);
      }

      if(phase == 1) {
         // When the dialog has closed, prompt 474 with messageMode 1 leaves for scene 4 and
         // returns before any key handling.
         if(!GuiController.dialogShown && GuiController.screenDone) {
            GuiController.screenDone = false;
            if(GuiController.screenId == 474 && GuiController.messageMode == 1) {
               GameController.loadingType = 3;
               GameController.nextScene = 4;
               GameState3.queueState(3);
               return;
            }
         } else {
            GameState3.updateWorld();
            key = BaseCanvas.pollKey();
            GuiController.moveGridSelection();
            if(key == 18 || key == 5 || key == 11) {
               // Column 1 of the row gives the position in settingsWord. Position 6 (mask 192)
               // cycles through 3 values; positions 1 (mask 6) and 3 (mask 24) cycle through 4;
               // every other row flips a single bit. Example: value 2 at position 6 becomes 3 % 3
               // = 0.
               if(settingsTab == 0 && GuiController.gridCells[GuiController.cursorGroup][1] == 6) {
                  GameState3.moveDir = MapScreen.getMaskedBits(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1], 192);
                  settingsWord = MapScreen.replaceBits(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1], ++GameState3.moveDir % 3, 192);
               } else if(settingsTab == 0 && GuiController.gridCells[GuiController.cursorGroup][1] == 1) {
                  GameState3.moveDir = MapScreen.getMaskedBits(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1], 6);
                  settingsWord = MapScreen.replaceBits(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1], ++GameState3.moveDir % 4, 6);
               } else if(settingsTab == 0 && GuiController.gridCells[GuiController.cursorGroup][1] == 3) {
                  GameState3.moveDir = MapScreen.getMaskedBits(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1], 24);
                  settingsWord = MapScreen.replaceBits(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1], ++GameState3.moveDir % 4, 24);
               } else {
                  // A single-bit row toggles with (bit + 1) % 2, so 0 becomes 1 and 1 becomes 0.
                  GameState3.moveDir = MapScreen.getBit(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1]);
                  settingsWord = MapScreen.setBit(settingsWord, GuiController.gridCells[GuiController.cursorGroup][1], ++GameState3.moveDir % 2);
               }
            } else if(key == 3 || key == MapScreen.keyCodes[2] || key == 4 || key == MapScreen.keyCodes[3]) {
               // 1 - settingsTab flips between 0 and 1, and the grid is rebuilt from that tab's
               // table.
               settingsTab = -settingsTab + 1;
               if(settingsTab == 0) {
                  GuiController.initGrid(-1, GuiController.cellTable15, 10);
               } else {
                  GuiController.initGrid(-1, GuiController.cellTable16, 10);
               }
            } else if(key == 19) {
               // Back keeps the edits: the settings word is saved (LY_Root), then the screen it
               // was opened from reopens and phase 3 applies and sends it.
               GameUiHelper.saveRms(0);
               GameState3.queueState(GameState3.prevState);
            }

            GuiController.advanceWhenReady();
         }
      }

      if(phase == 2) {
         fillBackground(-16777216);
         GameUiHelper.clearScreen();
         GameState3.widgetSprite.paintFrameAt(graphics, 11, 120, 160, 0);
         GameScreenController.drawChoiceRow(53, 54, settingsTabIds, settingsTab, 80, 44);
         // While GameState.waitingInput is set, the title and the value labels are hidden, and
         // only the row names are drawn.
         if(!GameState.waitingInput) {
            GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(773), -1, 120, 8, 3);
         }

         MapScreen.scrollToRow(GuiController.cursorGroup, 12);

         // Shows a 12-row window that starts at scrollOffset. scrollToRow runs first, which lets
         // it move scrollOffset to keep the cursor visible.
         for(int row = MapScreen.scrollOffset; row < MapScreen.scrollOffset + 12; ++row) {
            if(row < GuiController.groupCount && (GuiController.gridCells[row][0] & -2147483648) != -2147483648) {
               if(GuiController.cursorGroup == row) {
                  MapScreen.drawFrame(12, 55 + (row - MapScreen.scrollOffset) * 21 - 2, 213, 16);
               }

               if(!GameState.waitingInput) {
                  // Each value label comes from a table indexed by the field's value: cellTable19
                  // for position 6, 23 for position 1, 24 for position 3, 20 for bits 9 and 10, 21
                  // for bit 12, 22 for bit 13, and 18 for any other bit. Each table needs a row
                  // for every value its field can hold; position 6 needs three rows.
                  if(settingsTab == 0 && GuiController.gridCells[row][1] == 6) {
                     GameUiHelper.drawColoredText(graphics, new StringBuffer().append(GameUiHelper.getText(GuiController.gridCells[row][0])).append(" (").append(GameUiHelper.getText(GuiController.cellTable19[MapScreen.getMaskedBits(settingsWord, 6, 192)][0])).append(")").toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  } else if(settingsTab == 0 && GuiController.gridCells[row][1] == 1) {
                     GameUiHelper.drawColoredText(graphics, new StringBuffer().append(GameUiHelper.getText(GuiController.gridCells[row][0])).append(" (").append(GameUiHelper.getText(GuiController.cellTable23[MapScreen.getMaskedBits(settingsWord, 1, 6)][0])).append(")").toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  } else if(settingsTab == 0 && GuiController.gridCells[row][1] == 3) {
                     GameUiHelper.drawColoredText(graphics, new StringBuffer().append(GameUiHelper.getText(GuiController.gridCells[row][0])).append(" (").append(GameUiHelper.getText(GuiController.cellTable24[MapScreen.getMaskedBits(settingsWord, 3, 24)][0])).append(")").toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  } else if(settingsTab == 0 && (GuiController.gridCells[row][1] == 10 || GuiController.gridCells[row][1] == 9)) {
                     GameUiHelper.drawColoredText(graphics, new StringBuffer().append(GameUiHelper.getText(GuiController.gridCells[row][0])).append(" (").append(GameUiHelper.getText(GuiController.cellTable20[MapScreen.getBit(settingsWord, GuiController.gridCells[row][1])][0])).append(")").toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  } else if(settingsTab == 0 && GuiController.gridCells[row][1] == 12) {
                     GameUiHelper.drawColoredText(graphics, new StringBuffer().append(GameUiHelper.getText(GuiController.gridCells[row][0])).append(" (").append(GameUiHelper.getText(GuiController.cellTable21[MapScreen.getBit(settingsWord, GuiController.gridCells[row][1])][0])).append(")").toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  } else if(settingsTab == 0 && GuiController.gridCells[row][1] == 13) {
                     GameUiHelper.drawColoredText(graphics, new StringBuffer().append(GameUiHelper.getText(GuiController.gridCells[row][0])).append(" (").append(GameUiHelper.getText(GuiController.cellTable22[MapScreen.getBit(settingsWord, GuiController.gridCells[row][1])][0])).append(")").toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  } else {
                     GameUiHelper.drawColoredText(graphics, new StringBuffer().append(GameUiHelper.getText(GuiController.gridCells[row][0])).append(" (").append(GameUiHelper.getText(GuiController.cellTable18[MapScreen.getBit(settingsWord, GuiController.gridCells[row][1])][0])).append(")").toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  }
               } else {
                  GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(GuiController.gridCells[row][0]), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
               }
            }
         }

         // The scroll bar is driven by the cursor row out of groupCount rather than by
         // scrollOffset.
         GameScreenController.drawScrollBar(42, false, 239, 44, 263, GuiController.cursorGroup, GuiController.groupCount);
      }

   }

   /**
    * Packet layout: short 2, byte 1, range byte, byte 0, and the 2-bit field at position 3 (mask
    * 24). Buffers.sequence is set to the final offset.
    */
   public static void writeSettings() {
      // Each write helper returns the offset just after what it wrote, so the calls are chained
      // and the last result marks the end of the request.
      int offset = 0;
      offset = writeShort(Buffers.requestBuffer, offset, (short)2);
      offset = writeByte(Buffers.requestBuffer, offset, (byte)1);
      byte rangeBits = 0;
      // bits 17..22 of the settings word, or 63 when bit 16 is set
      if(MapScreen.getBit(settingsWord, 16) == 0) {
         // 0x7e0000 keeps bits 17..22, and the shift brings them down to 0..63. Example: a word
         // with only bits 17 and 18 set in that range gives 0x60000 >> 17 = 3.
         rangeBits = (byte)((settingsWord & 0x7e0000) >> 17);
      } else {
         rangeBits = 63;
      }

      offset = writeByte(Buffers.requestBuffer, offset, rangeBits);
      offset = writeByte(Buffers.requestBuffer, offset, (byte)0);
      Buffers.outSize = writeByte(Buffers.requestBuffer, offset, (byte)MapScreen.getMaskedBits(settingsWord, 3, 24));
   }

   /**
    * Walks layer 1's linked actor list. It sets flag 134217728 on each type-0 actor for which
    * isAttackable returns true, except the player, and clears it on every other actor in the list,
    * so the flag reflects only the latest pass. Type-0 actors are assumed to be CombatUnit
    * instances for the cast.
    */
   public static void updateDisabledFlags() {
      for(Actor act = Actor.layerHeads[1]; act != null; act = act.nextInLayer[1]) {
         if(act.type == 0 && ((CombatUnit)act).isAttackable() && act != GameState3.player) {
            act.setFlag(134217728);
         } else {
            act.clearFlag(134217728);
         }
      }

   }

   /**
    * Writes only the listed fields of settingsWord and leaves the others unchanged, including bit
    * 16 and bits 17..22 read by writeSettings. Position 6 gets 0, position 1 gets 0, position 3
    * gets 3 (its largest 2-bit value), and bit 0 is set last.
    */
   public static void applyDefaultSettings() {
      settingsWord = MapScreen.setBit(settingsWord, 5, 1);
      settingsWord = MapScreen.replaceBits(settingsWord, 6, 0, 192);
      settingsWord = MapScreen.setBit(settingsWord, 8, 0);
      settingsWord = MapScreen.setBit(settingsWord, 10, 0);
      settingsWord = MapScreen.setBit(settingsWord, 9, 0);
      settingsWord = MapScreen.setBit(settingsWord, 11, 1);
      settingsWord = MapScreen.setBit(settingsWord, 12, 0);
      settingsWord = MapScreen.setBit(settingsWord, 13, 1);
      settingsWord = MapScreen.setBit(settingsWord, 14, 0);
      settingsWord = MapScreen.replaceBits(settingsWord, 1, 0, 6);
      settingsWord = MapScreen.replaceBits(settingsWord, 3, 3, 24);
      settingsWord = MapScreen.setBit(settingsWord, 0, 1);
   }

   /**
    * Drives a three-tab panel. Phase 0 picks the start tab and loads it, phase 1 moves between
    * tabs and rows or, once an entry is opened, scrolls its text and runs its actions, phase 2
    * draws the tab list or the opened entry, and phase 3 drops the loaded lists and leaves the
    * panel closed.
    */
   public static void handleTabPanel(int phase) throws Exception {
      int key;
      if (phase == 0) {
         // Coming from state 51 opens index 1, which is tab 1744; any other state opens index 0,
         // tab 1089.
         if (GameState3.prevState == 51) {
            GameScreenController.screenIndex = 1;
         } else {
            GameScreenController.screenIndex = 0;
         }

         GameState.panelOpen = false;
         // String table 4 holds the labels that entryData keys point to, so it is emptied before
         // new entries are loaded.
         getStringTable(4).clear();
         GuiController.setHints(-1, -1, false);
         MapScreen.scrollOffset = 0;
         GameUiHelper.selectedIndex = 0;
         resetListSelection();
      }

      if (phase == 3) {
         listTitle = null;
         listIds = null;
         listColors = null;
         listLabels = null;
         pendingText = null;
         entryData = null;
         GameUiHelper.selectedIndex = 0;
         GameState.waitingInput = false;
         GameScreenController.screenIndex = 0;
      }

      if (phase == 1) {
         GameState3.updateWorld();
         key = BaseCanvas.pollKey();
         if (!GuiController.dialogShown && GuiController.screenDone) {
            GuiController.screenDone = false;
            if (GuiController.screenId == 314 && GuiController.messageMode == 1) {
               // On tab 1744 the slot is offset by 2. For example, cursor row 1 sends slot 3 there
               // and slot 1 on the other tabs.
               if (screenIds[GameScreenController.screenIndex] == 1744) {
                  GameState3.moveDir = 2;
               } else {
                  GameState3.moveDir = 0;
               }

               // The id comes from the selected triplet, so listIndex must still point at a loaded
               // entry when the confirmation closes.
               writeEntryIds(GuiController.cursorGroup + GameState3.moveDir, entryData[listIndex * 3 + 0]);
               BaseCanvas.connection.sendPacket((short) 3403);
            } else if (GuiController.screenId == 475 && GuiController.messageMode == 1) {
               GameState3.queueState(57);
            }
         } else if (GameUiHelper.selectedIndex == 2) {
            // selectedIndex 2 means an entry is open. On tab 1089 the answer view handles input,
            // and on the entry tabs the code below does. Either way the method returns before tab
            // and row navigation runs.
            if (screenIds[GameScreenController.screenIndex] == 1089) {
               GameState.updateAnswer();
               return;
            }

            int listSize;
            if (screenIds[GameScreenController.screenIndex] != 1090 && screenIds[GameScreenController.screenIndex] != 1485 && screenIds[GameScreenController.screenIndex] != 1744) {
               return;
            }

            // waitingInput means the cellTable38 action grid is showing over the opened entry. Key
            // 19 closes that grid and key 5 runs the cell under the cursor.
            if (GameState.waitingInput) {
               GuiController.moveGridSelection();
               if (key == 19) {
                  GameState.waitingInput = false;
                  return;
               }

               if (key == 5) {
                  // Cell 314 asks for confirmation first with text 1458. Its "yes" answer is
                  // handled at the top of phase 1 and sends command 3403 there.
                  if (GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] == 314) {
                     GameState.waitingInput = false;
                     GuiController.showPrompt(314, 1, GameUiHelper.getText(1458), true);
                     GuiController.dialogShown = true;
                     return;
                  }

                  if (screenIds[GameScreenController.screenIndex] == 1744) {
                     GameState3.moveDir = 2;
                  } else {
                     GameState3.moveDir = 0;
                  }

                  writeEntryIds(GuiController.cursorGroup + GameState3.moveDir, entryData[listIndex * 3 + 0]);
                  BaseCanvas.connection.sendPacket((short) 3403);
                  return;
               }
            } else {
               if (key == 19) {
                  GameUiHelper.selectedIndex = 0;
               } else if (key == 18) {
                  GuiController.initGrid(-1, GuiController.cellTable38, 10);
                  GameState.waitingInput = true;
               }

               // Scrolling works only when the lines take more than 200 px at 18 px each. The
               // first line's y ([1]) starts at 0 and goes negative as the text moves up. Up stops
               // at 0, and down stops once |y| reaches lines * 18 - 200. Example: 15 lines give a
               // 70 px range.
               if ((listSize = getLineCount(GameState3.dialogList)) * 18 > 200) {
                  if (key == 1) {
                     if (((int[]) GameState3.dialogList.elementAt(0))[1] < 0) {
                        shiftText(GameState3.dialogList, 1, 18);
                        return;
                     }
                  } else if (key == 2 && abs(((int[]) GameState3.dialogList.elementAt(0))[1]) < listSize * 18 - 200) {
                     BaseCanvas.shiftText(GameState3.dialogList, 1, -18);
                  }
               }
            }

            return;
         }

         // Left and right step screenIndex with wraparound at both ends. Each switch resets the
         // selection, which can also send that tab's load request.
         if (key == MapScreen.keyCodes[2] || key == 3) {
            GameScreenController.screenIndex--;
            if (GameScreenController.screenIndex < 0) {
               GameScreenController.screenIndex = screenIds.length - 1;
            }

            resetListSelection();
         } else if (key == MapScreen.keyCodes[3] || key == 4) {
            ++GameScreenController.screenIndex;
            if (GameScreenController.screenIndex >= screenIds.length) {
               GameScreenController.screenIndex = 0;
            }

            resetListSelection();
         } else if (key != MapScreen.keyCodes[1] && key != 2) {
            if (key != MapScreen.keyCodes[0] && key != 1) {
               // Because && binds tighter than ||, the widgetSprite null check applies only to key 18.
               if (key == 5 || key == 11 || key == 18 && GameState3.widgetSprite != null) {
                  // Tab 1089 opens the selected label by its listIds id with command 3201. The
                  // entry tabs show loading text 37 and open the selected triplet with 3405 and a
                  // one-byte id on tab 1744, or 3402 and a short id on the others.
                  if (screenIds[GameScreenController.screenIndex] == 1089) {
                     if (listIds != null && listIndex >= 0) {
                        GameUiHelper.selectedIndex = 2;
                        GameState.textReady = false;
                        showEntryPrompt(listIds[listIndex]);
                        BaseCanvas.connection.sendPacket((short) 3201);
                     }
                  } else if ((screenIds[GameScreenController.screenIndex] == 1090 || screenIds[GameScreenController.screenIndex] == 1485 || screenIds[GameScreenController.screenIndex] == 1744) && entryData != null) {
                     GameUiHelper.selectedIndex = 2;
                     GameState.textReady = false;
                     GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
                     GuiController.dialogShown = true;
                     if (screenIds[GameScreenController.screenIndex] == 1744) {
                        showNamePrompt(entryData[listIndex * 3 + 0]);
                        BaseCanvas.connection.sendPacket((short) 3405);
                     } else {
                        showDescriptionPrompt(entryData[listIndex * 3 + 0]);
                        BaseCanvas.connection.sendPacket((short) 3402);
                     }
                  }
               } else if (key == 19) {
                  GameState3.queueState(12);
               }
            } else if (screenIds[GameScreenController.screenIndex] == 1089) {
               // Up on tab 1089 moves the selection one label up. At the first label it scrolls
               // the view instead, if it is scrolled down.
               if (listLabels != null) {
                  --listIndex;
                  if (listIndex < 0) {
                     listIndex = 0;
                     if (MapScreen.scrollOffset > 0) {
                        --MapScreen.scrollOffset;
                     }
                  }

                  if (getLineCount(GameState3.listBox) + listIndex + 1 - MapScreen.scrollOffset < 0) {
                     --MapScreen.scrollOffset;
                  }
               }

               // Resets the marquee start to x 35, the x where phase 2 draws this list's text, so
               // a long label scrolls again from its start.
               MapScreen.marqueeX[0] = 35;
            } else if (screenIds[GameScreenController.screenIndex] == 1090 || screenIds[GameScreenController.screenIndex] == 1485 || screenIds[GameScreenController.screenIndex] == 1744) {
               if (entryData != null) {
                  if (listIndex > 0) {
                     --listIndex;
                  }

                  if (listIndex - MapScreen.scrollOffset < 0) {
                     --MapScreen.scrollOffset;
                  }
               }

               MapScreen.marqueeX[0] = 35;
            }
         } else if (screenIds[GameScreenController.screenIndex] == 1089) {
            if (listLabels != null) {
               // Down moves one label and steps back when it would pass the last label or when the
               // title already fills the visible rows from scrollOffset. The view scrolls once the
               // selected label's line reaches row 11 counted from scrollOffset.
               ++listIndex;
               int titleLines = getLineCount(GameState3.listBox);
               if (listIndex >= listLabels.length || titleLines + 1 - MapScreen.scrollOffset >= 11) {
                  --listIndex;
               }

               if (titleLines + listIndex + 1 - MapScreen.scrollOffset >= 11) {
                  ++MapScreen.scrollOffset;
               }

               MapScreen.marqueeX[0] = 35;
            }
         } else if (screenIds[GameScreenController.screenIndex] == 1090 || screenIds[GameScreenController.screenIndex] == 1485 || screenIds[GameScreenController.screenIndex] == 1744) {
            if (entryData != null) {
               // The selection stops at the last triplet, and the view scrolls once the selection
               // is 9 rows below the top.
               if (listIndex < entryData.length / 3 - 1) {
                  ++listIndex;
               }

               if (listIndex - MapScreen.scrollOffset >= 9) {
                  ++MapScreen.scrollOffset;
               }
            }

            MapScreen.marqueeX[0] = 35;
         }

         GuiController.advanceWhenReady();
      }

      if (phase == 2) {
         GameState3.renderWorld();
         GuiController.drawGui(18);
         GameState3.widgetSprite.paintFrameAt(graphics, 60, 120, 160, 0);
         GameController.iconSprite.paintFrameAt(graphics, 3, 187, 287, 0);
         // An opened entry on the entry tabs replaces the list with its own frame, the dialog
         // lines, and a scroll bar once the text is longer than 200 px.
         if ((screenIds[GameScreenController.screenIndex] == 1090 || screenIds[GameScreenController.screenIndex] == 1485 || screenIds[GameScreenController.screenIndex] == 1744) && GameUiHelper.selectedIndex == 2) {
            GameState3.widgetSprite.paintFrameAt(graphics, 59, 120, 160, 0);
            GameController.iconSprite.paintFrameAt(graphics, 1, 24, 287, 0);
            if (GameState.textReady) {
               fillBackground(-1);
               GameUiHelper.drawColoredText(graphics, statusText, -1, 120, 60, 3);
               setClip(35, 75, 170, 200);
               drawLines(GameState3.dialogList, 35, 75);
               GameState3.resetClip();
               int listSize = getLineCount(GameState3.dialogList);
               if (listSize * 18 > 200) {
                  // moveDir is reused as the scroll position: the first line's |y|, capped at the
                  // scroll range so the bar never overshoots.
                  GameState3.moveDir = abs(((int[]) GameState3.dialogList.elementAt(0))[1]);
                  if (GameState3.moveDir > listSize * 18 - 200) {
                     GameState3.moveDir = listSize * 18 - 200;
                  }

                  GameScreenController.drawScrollBar(42, false, 213, 48, 226, GameState3.moveDir, listSize * 18 - 200);
               }

               if (GameState.waitingInput) {
                  MapScreen.drawCursorList(120, 160);
               }
            }
         } else {
            GameScreenController.drawTabRow(GameController.iconSprite, 27, 28, screenIds, GameScreenController.screenIndex, 40, 45);
            if (screenIds[GameScreenController.screenIndex] == 1090 || screenIds[GameScreenController.screenIndex] == 1485 || screenIds[GameScreenController.screenIndex] == 1744) {
               GameState3.widgetSprite.paintFrameAt(graphics, 59, 120, 160, 0);
               GameController.iconSprite.paintFrameAt(graphics, 0, 24, 287, 0);
               drawFrame(30, 60, 176, 20);
               if (screenIds[GameScreenController.screenIndex] == 1744) {
                  GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1746), -1, 35, 70, 6);
                  GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1745), -1, 125, 70, 6);
               } else {
                  GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1094), -1, 35, 70, 6);
                  GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1092), -1, 125, 70, 6);
               }
            }

            fillBackground(-1);
            // rowOffset moves all rows up 21 px per scrolled row. Example: scrollOffset 2 shifts
            // the list by -42.
            int rowOffset = -MapScreen.scrollOffset * 21;
            int line = 0;
            if (screenIds[GameScreenController.screenIndex] == 1089) {
               setClip(0, 63, 240, 210);
               if (listTitle != null) {
                  clearLines(GameState3.listBox, 0, 0);
                  wrapText(GameState3.listBox, listTitle, 170, 21, 20);
                  drawLines(GameState3.listBox, 35, 63 + rowOffset);
                  line = getLineCount(GameState3.listBox);
               }

               if (listLabels != null) {
                  if (listIndex >= 0) {
                     // The frame sits below the title lines and the one header line. Example: a
                     // 2-line title, listIndex 0 and scrollOffset 0 give y = 63 + 3 * 21 - 1 =
                     // 125.
                     MapScreen.drawFrame(32, 63 + (listIndex + line + 1 - MapScreen.scrollOffset) * 21 - 1, 176, 16);
                  }

                  // Header text 1082 takes one line, and line++ pushes the labels below it.
                  GameUiHelper.drawOutlinedText(graphics, GameUiHelper.getText(1082), -1, -65536, 35, 63 + line++ * 21 + rowOffset, 20);

                  for (int index = 0; index < listLabels.length; ++index) {
                     MapScreen.drawText(listLabels[index], listColors[index], 35, 63 + line++ * 21 + rowOffset, 170, 20, true, index == listIndex);
                  }

                  GameState3.resetClip();
                  GameScreenController.drawScrollBar(42, false, 213, 48, 226, listIndex, listLabels.length);
               }
            } else if (screenIds[GameScreenController.screenIndex] == 1090 || screenIds[GameScreenController.screenIndex] == 1485 || screenIds[GameScreenController.screenIndex] == 1744) {
               setClip(0, 83, 240, 189);
               if (entryData != null) {
                  // Entry rows start at y 84, under the column header frame at y 60. Each entry
                  // draws its two string-table texts at x 35 and x 125, each 80 px wide.
                  MapScreen.drawFrame(32, 84 + (listIndex - MapScreen.scrollOffset) * 21 - 1, 176, 16);

                  for (int index = 0; index < entryData.length / 3; ++index) {
                     GameUiHelper.drawFormattedText(getStringTable(4).get(entryData[index * 3 + 1]), -1, 35, 84 + line * 21 + rowOffset, 80, 20, true, index == listIndex, 0);
                     GameUiHelper.drawFormattedText(getStringTable(4).get(entryData[index * 3 + 2]), -1, 125, 84 + line * 21 + rowOffset, 80, 20, true, index == listIndex, 1);
                     ++line;
                  }

                  GameState3.resetClip();
                  GameScreenController.drawScrollBar(42, false, 213, 48, 226, listIndex, entryData.length / 3);
               }
            }

            if (GameUiHelper.selectedIndex == 2) {
               GameState.drawAnswer();
            }
         }
      }

   }

   /**
    * Resets scroll and selection for the tab now at screenIndex and starts loading it. Tab 1089
    * asks for its data with 3200 only while no title is cached, and otherwise rewraps the cached
    * title at width 208. The entry tabs always drop entryData and request it again.
    */
   private static void resetListSelection() {
      MapScreen.scrollOffset = 0;
      switch (screenIds[GameScreenController.screenIndex]) {
         case 1089:
            if (listLabels != null && listLabels.length > 0) {
               listIndex = 0;
            } else {
               listIndex = -1;
            }

            if (listTitle == null) {
               BaseCanvas.connection.sendPacket((short) 3200);
            } else {
               BaseCanvas.clearLines(GameState3.listBox, 0, 0);
               GameState3.selectDefaultFont();
               BaseCanvas.wrapText(GameState3.listBox, listTitle, 208, 21);
            }

            MapScreen.marqueeX[0] = 16;
            return;
         case 1090:
         case 1485:
         case 1744:
            listIndex = 0;
            entryData = null;
            if (entryData == null) {
               // On screen 16 the owner is selectedRace; anywhere else it is the local
               // player's slot. It is sent as a byte, so values above 127 wrap around.
               int ownerId = GameState3.prevState == 16 ? GameController.selectedRace : GameState3.player.slot;
               // Tabs 1090 and 1485 both send 3401 with the byte pair (owner, 0) or (owner, 1).
               // Tab 1744 sends 3404 and writes no data here.
               if (screenIds[GameScreenController.screenIndex] == 1090) {
                  writeBytePair((byte) ownerId, (byte) 0);
                  BaseCanvas.connection.sendPacket((short) 3401);
               } else if (screenIds[GameScreenController.screenIndex] == 1485) {
                  writeBytePair((byte) ownerId, (byte) 1);
                  BaseCanvas.connection.sendPacket((short) 3401);
               } else {
                  BaseCanvas.connection.sendPacket((short) 3404);
               }
               return;
            }
         default:
            return;
      }
   }

   /**
    * Draws the panel's column header: a filled box, its outline, and a 1 px line at the horizontal
    * middle between the two columns. Example: x 30 and width 176 put the line at x 118, between
    * the columns at x 35 and x 125.
    */
   private static void drawFrame(int x, int y, int width, int height) {
      GameState3.fillRect(x, y, width, height, 3355443);
      GameState3.drawRect(x, y, width, height, 14003290);
      GameState3.fillRect(x + (width >> 1), y + 1, 1, height - 1, 14003290);
   }

   /**
    * Puts loading text 37 into dialogList wrapped at 140 px and writes the id as a short. The
    * caller sends right after, because the request buffer is shared with every other request.
    */
   private static void showEntryPrompt(int entryId) {
      clearLines(GameState3.dialogList, 0, 0);
      wrapText(GameState3.dialogList, GameState.formatText(GameUiHelper.getText(37), -1), 140, 18, 20);
      Buffers.outSize = writeShort(Buffers.requestBuffer, 0, (short)entryId);
   }

   /**
    * Same as showEntryPrompt; the caller pairs it with command 3402.
    */
   private static void showDescriptionPrompt(int entryId) {
      clearLines(GameState3.dialogList, 0, 0);
      wrapText(GameState3.dialogList, GameState.formatText(GameUiHelper.getText(37), -1), 140, 18, 20);
      Buffers.outSize = writeShort(Buffers.requestBuffer, 0, (short)entryId);
   }

   /**
    * Like the other two prompts, but the id is written as one byte, so ids above 127 wrap to
    * negative values.
    */
   private static void showNamePrompt(int entryId) {
      clearLines(GameState3.dialogList, 0, 0);
      wrapText(GameState3.dialogList, GameState.formatText(GameUiHelper.getText(37), -1), 140, 18, 20);
      Buffers.outSize = writeByte(Buffers.requestBuffer, 0, (byte)entryId);
   }

   /**
    * Request body: the slot as one byte, then the entry id as a short. outSize marks the end.
    */
   private static void writeEntryIds(int slot, int entryId) {
      int offset = 0;
      offset = writeByte(Buffers.requestBuffer, offset, (byte)slot);
      Buffers.outSize = writeShort(Buffers.requestBuffer, offset, (short)entryId);
   }

   /**
    * Request body of two bytes, written in the order given.
    */
   private static void writeBytePair(byte first, byte second) {
      int offset = 0;
      offset = writeByte(Buffers.requestBuffer, offset, first);
      Buffers.outSize = writeByte(Buffers.requestBuffer, offset, second);
   }

   /**
    * Drives a two-step form. The user expands a group and picks a child in a tree, then fills the
    * form fields and submits with command 2802. Phase 0 resets the inputs, phase 3 releases them
    * and empties string table 4, phase 1 handles the tree or the form, and phase 2 draws whichever
    * is active.
    */
   public static void handleTicketForm(int phase) throws Exception {
      int row;
      int key;
      if(phase == 0) {
         GuiController.initGrid(-1, GuiController.cellTable25, 10);
         groupIndex = 0;
         // childIndex -1 starts the cursor on the first group's header row.
         childIndex = -1;
         inputField = 0;
         nameInput = "";
         secondInput = "";
         thirdInput = "";
         MapScreen.scrollOffset = 0;
         editing = false;
      }

      if(phase == 3) {
         getStringTable(4).clear();
         nameInput = null;
         secondInput = null;
         thirdInput = null;
         groupRows = null;
         groupChildren = null;
      }

      if(phase == 1) {
         key = BaseCanvas.pollKey();
         if(GuiController.dialogShown || !GuiController.screenDone) {
            if(editing) {
               GuiController.setHints(10, 356, false);
               GameState3.updateWorld();
               // The last reachable form row is 3 with option 0 and 4 with option 1. Pressing down
               // there scrolls the view, up to 6 steps, instead of moving the cursor.
               if(GuiController.cursorGroup == (inputField == 0?3:4) && (key == MapScreen.keyCodes[1] || key == 2)) {
                  if(MapScreen.scrollOffset < 6) {
                     ++MapScreen.scrollOffset;
                  }
               } else if(GuiController.cursorGroup == 0 && (key == MapScreen.keyCodes[0] || key == 1)) {
                  if(MapScreen.scrollOffset > 0) {
                     --MapScreen.scrollOffset;
                  }
               } else if(GuiController.cursorGroup == 1 && MapScreen.scrollOffset == 6 && (key == MapScreen.keyCodes[0] || key == 1)) {
                  --MapScreen.scrollOffset;
                  --GuiController.cursorGroup;
               } else {
                  GuiController.moveGridSelection();
               }

               if(key == 19) {
                  editing = false;
                  MapScreen.scrollOffset = 0;
               } else {
                  if(key == 18) {
                     // Gathers the texts of all empty required fields into one message so the user
                     // sees every missing field at once. The third field counts only when option 1
                     // is chosen.
                     String missing = "";
                     if(nameInput.trim().equals("")) {
                        missing = new StringBuffer().append(missing).append(GameUiHelper.getText(157)).toString();
                     }

                     if(secondInput.trim().equals("")) {
                        missing = new StringBuffer().append(missing).append(GameUiHelper.getText(158)).toString();
                     }

                     if(thirdInput.trim().equals("") && inputField == 1) {
                        missing = new StringBuffer().append(missing).append(GameUiHelper.getText(247)).toString();
                     }

                     if(missing.trim().equals("")) {
                        // submitEntry fills the request buffer, so it must run right before
                        // command 2802.
                        submitEntry();
                        BaseCanvas.connection.sendPacket((short)2802);
                     } else {
                        GameState3.showMessageDefault(missing, 5000, 0);
                     }
                  } else if(key == 5 || key == 11) {
                     if(GuiController.cursorGroup == 0 || GuiController.cursorGroup == 1) {
                        // Rows 0 and 1 both open an EditForm with 15; row 4 opens one with 16.
                        GameState3.setDisplay(new EditForm(GameUiHelper.getText(1095), 15));
                        BaseCanvas.clearKeys();
                     } else if(GuiController.cursorGroup == 2 && inputField == 1) {
                        // Row 2 picks option 0: row 4 gets its top bit set and the third text is
                        // cleared. Row 3 picks option 1 and clears that bit again.
                        inputField = 0;
                        GuiController.gridCells[4][0] |= Integer.MIN_VALUE;
                        thirdInput = "";
                     } else if(GuiController.cursorGroup == 3 && inputField == 0) {
                        inputField = 1;
                        GuiController.gridCells[4][0] &= 2147483647;
                     } else if(GuiController.cursorGroup == 4) {
                        GameState3.setDisplay(new EditForm(GameUiHelper.getText(1095), 16));
                        BaseCanvas.clearKeys();
                     }
                  }
               }
            } else {
               GuiController.setHints(10, 9, false);
               GameState3.updateWorld();
               if((key == 18 || key == 5 || key == 11) && groupRows != null) {
                  // On a collapsed group this opens it and selects its header. On an open group's
                  // header it closes the group. On a child it opens the form, resets the option to
                  // 0, and builds the intro and footer texts.
                  if(groupRows[groupIndex][3] == 0) {
                     groupRows[groupIndex][3] = 1;
                     childIndex = -1;
                  } else if(childIndex == -1) {
                     groupRows[groupIndex][3] = 0;
                  } else {
                     MapScreen.scrollOffset = 0;
                     editing = true;
                     inputField = 0;
                     GuiController.gridCells[4][0] |= Integer.MIN_VALUE;
                     thirdInput = "";
                     GuiController.cursorGroup = 0;
                     clearLines(GameState3.listBox, 0, 0);
                     // The intro is text 1097, the child id, text 1098, the group's label, then
                     // text 1099, wrapped at 194 px.
                     wrapText(GameState3.listBox, new StringBuffer().append(GameUiHelper.getText(1097)).append(groupChildren[groupIndex][childIndex * 2 + 0]).append(GameUiHelper.getText(1098)).append(getStringTable(4).get(groupRows[groupIndex][1])).append(GameUiHelper.getText(1099)).toString(), 194, 21);
                     clearLines(GameState3.footerLines, 0, 0);
                     wrapText(GameState3.footerLines, GameUiHelper.getText(1104), 194, 21);
                  }
               } else if(key == 19) {
                  GameState3.queueState(GameState3.prevState);
                  BaseCanvas.clearKeys();
               } else if((key == MapScreen.keyCodes[0] || key == 1) && groupRows != null) {
                  MapScreen.marqueeX[0] = 32;
                  // Up from a header or in a collapsed group moves to the group above, landing on
                  // its header if it is collapsed. At the first group it stays there. Inside an
                  // open group it moves up one child, and from child 0 it reaches the header at
                  // -1.
                  if(groupRows[groupIndex][3] == 0 || childIndex == -1) {
                     --groupIndex;
                     if(groupIndex < 0) {
                        groupIndex = 0;
                     } else if(groupRows[groupIndex][3] == 0) {
                        childIndex = -1;
                     } else {
                        // Moving up into an expanded group lands on its last child. groupChildren holds
                        // pairs, so length / 2 is the child count.
                        childIndex = groupChildren[groupIndex].length / 2 - 1;
                     }
                  } else {
                     --childIndex;
                  }
               } else if((key == MapScreen.keyCodes[1] || key == 2) && groupRows != null) {
                  MapScreen.marqueeX[0] = 32;
                  // Down in a collapsed group moves to the next group's header. In an open group
                  // it moves one child down, and past the last child it goes to the next group's
                  // header. In the last group it stays on the last child. Example: 3 children
                  // (length 6) at child 2 moves to the next header.
                  if(groupRows[groupIndex][3] == 0) {
                     ++groupIndex;
                     if(groupIndex >= groupRows.length) {
                        groupIndex = groupRows.length - 1;
                     }
                  } else {
                     ++childIndex;
                     if(childIndex >= groupChildren[groupIndex].length / 2) {
                        childIndex = -1;
                        ++groupIndex;
                        if(groupIndex >= groupRows.length) {
                           groupIndex = groupRows.length - 1;
                           childIndex = groupChildren[groupIndex].length / 2 - 1;
                        }
                     }
                  }
               }
            }
         } else {
            GuiController.screenDone = false;
            // Prompt 1106 with messageMode 1 clears waitingInput; any other answer returns to the
            // previous state.
            if(GuiController.screenId == 1106) {
               if(GuiController.messageMode == 1) {
                  GameState.waitingInput = false;
               } else {
                  GameState3.queueState(GameState3.prevState);
                  BaseCanvas.clearKeys();
               }
            }
         }

         GuiController.advanceWhenReady();
      }

      if(phase == 2) {
         fillBackground(-16777216);
         GameUiHelper.clearScreen();
         GameState3.widgetSprite.paintFrameAt(graphics, 11, 120, 160, 0);
         GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1096), -1, 120, 8, 3);
         if(!editing) {
            if(groupRows != null && groupChildren != null) {
               // Row number of the cursor among all drawn rows, used both to scroll the tree and
               // to place the frame.
               int visibleRow = countVisibleRows();
               MapScreen.scrollToRow(visibleRow, 12);
               setClip(0, 53, 226, 248);
               // A child's frame is indented to x 32 to match its text, while a header's frame
               // starts at x 16.
               if(childIndex > -1) {
                  MapScreen.drawFrame(32, 55 + (visibleRow - MapScreen.scrollOffset) * 21 - 2, 193, 16);
               } else {
                  MapScreen.drawFrame(16, 55 + (visibleRow - MapScreen.scrollOffset) * 21 - 2, 193, 16);
               }

               row = 0;

               for(int group = 0; group < groupRows.length; ++group) {
                  // Headers show "+" while collapsed and "-" while expanded.
                  GameUiHelper.drawColoredText(graphics, new StringBuffer().append(groupRows[group][3] == 0?"+":"-").append(getStringTable(4).get(groupRows[group][1])).toString(), -1, 16, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                  if(groupRows[group][2] > 0) {
                     // The icon x is measured with a "+" prefix whatever the group's state, so it
                     // sits where the "+" form of the label would end.
                     GameState3.drawItemIcon(0, 118, 16 + textWidth(new StringBuffer().append("+").append(getStringTable(4).get(groupRows[group][1])).toString()), 55 + (row - MapScreen.scrollOffset) * 21 - 1);
                  }

                  ++row;
                  if(groupRows[group][3] == 1) {
                     for(int child = 0; child < groupChildren[group].length / 2; ++child) {
                        GameState3.textBuffer = getStringTable(4).get(groupChildren[group][child * 2 + 1]);
                        // Only the selected child gets a marquee, and only when its text is 194 px
                        // or wider. The clip is reset afterwards because drawButtonText changes it.
                        if(groupIndex == group && childIndex == child && textWidth(GameState3.textBuffer) >= 194) {
                           MapScreen.drawButtonText(GameState3.textBuffer, -1, 32, 55 + (row - MapScreen.scrollOffset) * 21, 194, 20, true);
                           setClip(0, 53, 226, 248);
                        } else {
                           GameUiHelper.drawColoredText(graphics, GameState3.textBuffer, -1, 32, 55 + (row - MapScreen.scrollOffset) * 21, 20);
                        }

                        ++row;
                     }
                  }
               }

               GameState3.resetClip();
               GameScreenController.drawScrollBar(42, false, 239, 44, 263, visibleRow, row);
            }
         } else {
            setClip(0, 53, 226, 248);
            // row and key are reused: row becomes the pixel offset of the scroll, and key becomes
            // the intro's line count, which places the form lines below it.
            row = -MapScreen.scrollOffset * 21;
            drawLines(GameState3.listBox, 16, 55 + row);
            key = getLineCount(GameState3.listBox);
            GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1100), -1, 16, 55 + key * 21 + row, 20);
            GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1101), -1, 16, 55 + (key + 1) * 21 + row, 20);
            GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1102), -1, 38, 55 + (key + 2) * 21 + row, 20);
            GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(1103), -1, 38, 55 + (key + 3) * 21 + row, 20);
            GameUiHelper.drawColoredText(graphics, GameUiHelper.getText(204), -1, 16, 55 + (key + 4) * 21 + row, 20);
            if(nameInput != null && !nameInput.trim().equals("")) {
               GameUiHelper.drawColoredText(graphics, nameInput, -1, 49, 55 + key * 21 + row, 20);
            }

            if(secondInput != null && !secondInput.trim().equals("")) {
               GameUiHelper.drawColoredText(graphics, secondInput, -1, 49, 55 + (key + 1) * 21 + row, 20);
            }

            if(thirdInput != null && !thirdInput.trim().equals("")) {
               GameUiHelper.drawColoredText(graphics, thirdInput, -1, 97, 55 + (key + 4) * 21 + row, 20);
            }

            drawLines(GameState3.footerLines, 16, 55 + (key + 5) * 21 + row);
            fillBackground(-8947849);
            // Field frames come from GUI table 43, entries 0, 1 and 4, shifted by the same scroll
            // offset as the text.
            MapScreen.drawStyledFrame(GuiController.getGuiValue(43, 0, 1), GuiController.getGuiValue(43, 0, 2) + row, GuiController.getGuiValue(43, 0, 3), GuiController.getGuiValue(43, 0, 4), 4);
            MapScreen.drawStyledFrame(GuiController.getGuiValue(43, 1, 1), GuiController.getGuiValue(43, 1, 2) + row, GuiController.getGuiValue(43, 1, 3), GuiController.getGuiValue(43, 1, 4), 4);
            MapScreen.drawStyledFrame(GuiController.getGuiValue(43, 4, 1), GuiController.getGuiValue(43, 4, 2) + row, GuiController.getGuiValue(43, 4, 3), GuiController.getGuiValue(43, 4, 4), 4);
            GameController.iconSprite.paintFrameAt(graphics, 20, 16, 55 + (key + 2) * 21 + row, 0);
            GameController.iconSprite.paintFrameAt(graphics, 20, 16, 55 + (key + 3) * 21 + row, 0);
            // Icon 20 marks both option rows, and icon 21 is drawn over the one matching
            // inputField.
            if(inputField == 0) {
               GameController.iconSprite.paintFrameAt(graphics, 21, 16, 55 + (key + 2) * 21 + row, 0);
            } else if(inputField == 1) {
               GameController.iconSprite.paintFrameAt(graphics, 21, 16, 55 + (key + 3) * 21 + row, 0);
            }

            if(MapScreen.showFocus()) {
               MapScreen.drawStyledFrame(GuiController.getGuiValue(43, GuiController.getSelectedIndex(), 1), GuiController.getGuiValue(43, GuiController.getSelectedIndex(), 2) + row, GuiController.getGuiValue(43, GuiController.getSelectedIndex(), 3), GuiController.getGuiValue(43, GuiController.getSelectedIndex(), 4), 3);
            }

            GameState3.resetClip();
            GameScreenController.drawScrollBar(42, false, 239, 44, 263, MapScreen.scrollOffset, 7);
         }
      }

   }

   private static void submitEntry() throws UnsupportedEncodingException {
      int offset = 0;
      // Layout: int group id, name bytes, second bytes, int child id, byte field, then the third
      // text, or an empty string when inputField is 0.
      offset = writeInt(Buffers.requestBuffer, offset, groupRows[groupIndex][0]);
      offset = writeBytes(Buffers.requestBuffer, offset, nameInput.getBytes("UTF-8"));
      offset = writeBytes(Buffers.requestBuffer, offset, secondInput.getBytes("UTF-8"));
      offset = writeInt(Buffers.requestBuffer, offset, groupChildren[groupIndex][childIndex * 2 + 0]);
      offset = writeByte(Buffers.requestBuffer, offset, (byte)inputField);
      if(inputField == 1) {
         Buffers.outSize = writeBytes(Buffers.requestBuffer, offset, thirdInput.getBytes("UTF-8"));
      } else {
         Buffers.outSize = writeBytes(Buffers.requestBuffer, offset, "".getBytes("UTF-8"));
      }

   }

   /**
    * Returns the displayed row of the cursor: one row for each group header before groupIndex,
    * plus the children of those that are open, plus childIndex + 1. Example: a collapsed group and
    * then an open group with 2 children give 4, so the next header is row 4 and its first child is
    * row 5.
    */
   private static int countVisibleRows() {
      int count = 0;

      for(int group = 0; group < groupIndex; ++group) {
         ++count;
         if(groupRows[group][3] == 1) {
            count += groupChildren[group].length / 2;
         }
      }

      count += childIndex + 1;
      return count;
   }

   /**
    * Drives a form with a text row and option rows. Row 0 opens an EditForm with 830 and 14; other
    * rows mark or unmark option cursorGroup - 1. Key 18 sends the marked option and the text with
    * 2701, or shows text 831 when the text is blank.
    */
   public static void handleFeedback(int phase) throws Exception {
      if(phase == 0) {
         GuiController.initGrid(-1, GuiController.cellTable17, 10);
         GuiController.setHints(10, 356, false);
         clearLines(GameState3.listBox, 0, 0);
         messageText = "";
      }

      int key;
      if(phase == 1) {
         if(GuiController.dialogShown || !GuiController.screenDone) {
            GameState3.updateWorld();
            GuiController.moveGridSelection();
            if((key = BaseCanvas.pollKey()) == 18) {
               if(messageText != null && !messageText.trim().equals("")) {
                  writeMessage();
                  BaseCanvas.connection.sendPacket((short)2701);
                  messageText = "";
                  clearLines(GameState3.listBox, 0, 0);
               } else {
                  GameState3.showMessageDefault(GameUiHelper.getText(831), 5000, 0);
               }
            } else if(key != 5 && key != 11) {
               if(key == 19) {
                  GameState3.queueState(GameState3.prevState);
               }
            } else if(GuiController.cursorGroup == 0) {
               GameState3.setDisplay(new EditForm(GameUiHelper.getText(830), 14));
               BaseCanvas.clearKeys();
            } else if(selectedRow == GuiController.cursorGroup - 1) {
               selectedRow = -1;
            } else {
               // Row 0 is the text row, so option rows are counted from grid row 1.
               selectedRow = GuiController.cursorGroup - 1;
            }

            GuiController.advanceWhenReady();
         } else {
            GuiController.screenDone = false;
            if(GuiController.screenId == 474 && GuiController.messageMode == 1) {
               GameController.loadingType = 3;
               GameController.nextScene = 4;
               GameState3.queueState(3);
            }
         }
      }

      if(phase == 2) {
         GameUiHelper.clearScreen();
         GuiController.drawGui(41);
         fillBackground(-1);
         drawLines(GameState3.listBox, 25, 85);
         if(selectedRow != -1) {
            // The mark is placed 6 rows below y 80, matching the options' offset on this screen.
            // Example: selectedRow 0 draws at y 80 + 126 = 206.
            GameController.iconSprite.paintFrameAt(graphics, 21, 180, 80 + 21 * (selectedRow + 6), 0);
         }

         MapScreen.drawStyledFrame(GuiController.getGuiValue(42, 0, 1), GuiController.getGuiValue(42, 0, 2), GuiController.getGuiValue(42, 0, 3), GuiController.getGuiValue(42, 0, 4), 4);
         MapScreen.drawStyledFrame(GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 1), GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 2), GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 3), GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 4), 3);
      }

   }

   /**
    * Request body: the marked row as one byte (-1 when none is marked), then the text as UTF-8
    * bytes.
    */
   private static void writeMessage() throws UnsupportedEncodingException {
      int offset = 0;
      offset = writeByte(Buffers.requestBuffer, offset, (byte)selectedRow);
      Buffers.outSize = writeBytes(Buffers.requestBuffer, offset, messageText.getBytes("UTF-8"));
   }

   /**
    * Same grid table as handleFeedback, but here grid rows index the options directly and row 3
    * opens the EditForm. The choice is only stored in selectedRow; no request is sent here.
    */
   public static void handleSortMenu(int phase) throws Exception {
      if(phase == 0) {
         GuiController.initGrid(-1, GuiController.cellTable17, 10);
         GuiController.setHints(10, 9, false);
         clearLines(GameState3.listBox, 0, 0);
      }

      int key;
      if(phase == 1) {
         if(GuiController.dialogShown || !GuiController.screenDone) {
            GameState3.updateWorld();
            GuiController.moveGridSelection();
            key = BaseCanvas.pollKey();
            if(key == 18 || key == 5 || key == 11) {
               if(GuiController.cursorGroup == 3) {
                  GameState3.setDisplay(new EditForm(GameUiHelper.getText(830), 14));
                  BaseCanvas.clearKeys();
               } else if(selectedRow == GuiController.cursorGroup) {
                  selectedRow = -1;
               } else {
                  selectedRow = GuiController.cursorGroup;
               }
            } else if(key == 19) {
               GameState3.queueState(GameState3.prevState);
            }

            GuiController.advanceWhenReady();
         } else {
            GuiController.screenDone = false;
            if(GuiController.screenId == 474 && GuiController.messageMode == 1) {
               GameController.loadingType = 3;
               GameController.nextScene = 4;
               GameState3.queueState(3);
               return;
            }
         }
      }

      if(phase == 2) {
         GuiController.drawGui(41);
         drawLines(GameState3.listBox, 14, 183);
         if(selectedRow != -1) {
            // Rows map straight to y: selectedRow 2 draws the mark at 80 + 42 = 122.
            GameController.iconSprite.paintFrameAt(graphics, 21, 180, 80 + 21 * selectedRow, 0);
         }

         // Frame 3 of GUI table 42 is drawn as style 1, and the cursor row's frame is drawn over
         // it as style 2.
         MapScreen.drawStyledFrame(GuiController.getGuiValue(42, 3, 1), GuiController.getGuiValue(42, 3, 2), GuiController.getGuiValue(42, 3, 3), GuiController.getGuiValue(42, 3, 4), 1);
         MapScreen.drawStyledFrame(GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 1), GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 2), GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 3), GuiController.getGuiValue(42, GuiController.getSelectedIndex(), 4), 2);
      }

   }
}
