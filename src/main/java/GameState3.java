/*
 * Runs the game client as a canvas whose numeric currentState picks the screen handler that
 * dispatchMessage calls with message 0 (enter), 1 (update), 2 (paint), 3 (leave), 4 (shown) or 5
 * (hidden). update() first reads incoming network data and then runs updateFrame, which applies
 * any state queued with queueState and ticks the current state. paint() draws through paintFrame.
 * The class also holds shared static world state: the map layers and camera, the sprite caches and
 * the lookup tables from pack /15. It spawns effect actors from spriteTable rows and keeps the HUD
 * toast and banner queues, the radar and the status panels.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState3 extends BaseCanvas {
   /**
    * The state that was current before the last switch; handleLobbyState goes back to it when key
    * 19 is pressed.
    */
   public static int prevState;
   public static int currentState;
   /**
    * -1 means no switch is queued; updateFrame moves a queued value into currentState and then
    * resets this to -1.
    */
   public static int nextState;
   public static boolean stateChangePending;
   /**
    * While true, the next updateFrame sends message 0 to the current state once and restarts
    * frameTicks and stateTimer.
    */
   public static boolean firstFrame;
   /**
    * frameTicks counts update frames since the state was entered; stateTimer sums
    * BaseCanvas.frameDelta over the same frames.
    */
   public static int frameTicks;
   public static int stateTimer;
   public static int[][] mapCells = null;
   public static Vector pendingObjects = new Vector();
   public static String currentLabel;
   /**
    * Indexed by layer 0 to 2, these three arrays are handed to Button.setupMultiLayer by
    * setupTileLayers.
    */
   public static byte[][] layerSizes;
   public static byte[][] layerTiles;
   public static byte[][] layerFlips;
   public static byte[] walkMapSize;
   public static byte[] walkMap;
   /**
    * Number of tile layers; drawMapLayer and updateCamera loop up to it when mapRenderMode is 1.
    */
   public static int mapLayers;
   public static int mapWidth;
   public static int[][] mapObjects;
   public static short[][] waypoints;
   public static int mapHeight;
   public static Sprite[] hudFonts;
   public static Vector taskList;
   public static Vector pluginSpriteRequests;
   public static Vector actorSpriteRequests;
   public static int[] pluginTypeCounts;
   public static int pluginTypeCount;
   public static Vector itemSpriteRequests;
   public static Vector mapSpriteRequests;
   public static short[] equipLooks;
   public static short[] npcLooks;
   public static short[] layoutLooks;
   public static PlayerController player;
   public static String mapName;
   static Hashtable labelTable;
   /**
    * Rows start with an id in column 0 (searched by findSpriteIndex) and a variant flag in column
    * 1; the effect groups follow from column 2.
    */
   public static short[][] spriteTable;
   public static short[] spriteIds;
   public static short[] spriteIdMap;
   public static short[][][] frameTable;
   public static short[] itemSpriteIds;
   public static short[] pluginSpriteIds;
   public static short[] actorSpriteIds;
   public static short[] tileSpriteIds;
   public static short[] mapSpriteIds;
   public static short[] uiSpriteIds;
   public static byte[][] raceCareers;
   public static short[][][] formLayouts;
   public static short[][][] guiLayouts;
   public static byte[][] recordLayouts;
   public static int timelineStart;
   public static int timelineStride;
   public static int timelineLength;
   public static int keyOffsetType;
   /**
    * Offsets inside one keyframe triple of a stateTimeline row: keyOffsetType 0, keyOffsetValue 1,
    * keyOffsetStep 2 (percent of the duration), and keyOffsetCount 3 is how far the cursor moves
    * per keyframe.
    */
   public static int keyOffsetValue;
   public static int keyOffsetStep;
   public static int keyOffsetCount;
   /**
    * Indexed by params[0] of an addEffect text. Row 1 {6, -30, 1, 8, 0, 70} with a duration of
    * 1000 sets the y speed to -30 << 8 once timer passes 10 and switches to font 0 once timer
    * passes 700; row 0 is empty, so it changes nothing.
    */
   public static int[][] stateTimeline;
   public static MessageQueue effectQueue;
   /**
    * Camera limits in pixels; updateCamera clamps both cameraX/Y and the shaken renderX/Y to them.
    */
   public static int mapMinX;
   public static int mapMaxX;
   public static int mapMinY;
   public static int mapMaxY;
   /**
    * Origin of the map view on screen; drawMapLayer and drawViewBorders use its negation as the
    * left and top of the map clip.
    */
   public static int mapOffsetX;
   public static int mapOffsetY;
   /**
    * The visible area in fixed point as left, top, right, bottom, with the right and bottom edges
    * inclusive; updateCamera rewrites it every frame.
    */
   public static int[] viewBounds;
   public static int renderX;
   public static int renderY;
   public static int cameraX;
   public static int cameraY;
   /**
    * shakeTime is nonzero while a shake runs and flips sign each frame; shakeX/Y are the current
    * offsets and shakeTimer the remaining time.
    */
   public static int shakeTime;
   public static int shakeTimer;
   public static int shakeX;
   public static int shakeY;
   public static Actor focusActor;
   public static int fps;
   public static int savedClipX;
   public static int savedClipY;
   public static int savedClipW;
   public static int savedClipH;
   /**
    * A timer above 1000 means its text is showing; exactly 1000 is the idle floor where
    * updateToast or updateBanner takes the next queued text.
    */
   public static int messageTimer;
   public static String messageText;
   public static int bannerTimer;
   public static String bannerText;
   public static MessageQueue toastQueue;
   public static MessageQueue bannerQueue;
   public static Sprite hudPanels;
   /**
    * Colours of the rows of the health and mana bars, one drawLine per entry; the team panel uses
    * only the first two.
    */
   static final int[] hpColors;
   static final int[] mpColors;
   public static Vector chatLines;
   public static Vector infoLines;
   public static Vector helpLines;
   public static Vector tipLines;
   public static Vector bannerLines;
   public static String titleText;
   public static String subtitleText;
   public static String footerText;
   public static int viewWidth;
   public static int viewHeight;
   /**
    * -1 before a map is set up; 0 draws layer 0 alone, 1 draws and positions every layer.
    */
   public static int mapRenderMode;
   public static Vector recentItems;
   public static Vector recentNames;
   public static int[] layerTileIds;
   /**
    * Each row holds the command byte sent with request 2001 in column 0 (it also picks the heading
    * text) and a string table 2 index for its label in column 1.
    */
   public static int[][] menuOptions;
   public static int menuIndex;
   /**
    * Set after a menu choice is sent so a held confirm key does not send it twice; showDialogText
    * clears it.
    */
   public static boolean isProcessNetworkRequested;
   public static Vector menuLines;
   public static boolean exitRequested;
   public static boolean pausedFlag;
   /**
    * drawRadar uses slot 1 for side markers, drawStatusPanel slot 3 for tier frames, drawItemIcon
    * slot 5 for item icons.
    */
   public static Sprite[] uiSprites;
   public static Hashtable itemSprites;
   public static Hashtable actorSprites;
   public static Hashtable mapSprites;
   public static Sprite[] bodySprites;
   public static Hashtable pluginSprites;
   public static Sprite[] effectSprites;
   public static Sprite[] hitEffectSprites;
   public static Hashtable tileSprites;
   public static String statusText;
   public static boolean reloadNeeded;
   public static int moveDir;
   public static byte[] rawBytes;
   public static String textBuffer;
   public static StringBuffer stringBuffer;
   public static Sprite activeSprite;
   public static Graphics offscreenGraphics;
   /**
    * Radar scale in 8-bit fixed point: a pixel coordinate is multiplied by it and shifted right by
    * 8 before the radarShift shift.
    */
   public static int scaleX;
   public static int scaleY;
   public static Image bgImage;
   public static int[] rgbBuffer;
   /**
    * One cached one-pixel-high image per translucent colour that fillTranslucent knows.
    */
   public static Image[] fillImages;
   public static Image cursorImage;
   public static GameState3 instance;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Offsets that centre the 240x320 layout; paintFrame translates by them and renderWorld undoes
    * it to draw the world in screen coordinates.
    */
   public static int offsetX;
   public static int offsetY;
   // map loading: the map to load next (set by replies 203 and 205), the reply-203 data the loader
   // waits for, the tile sprite ids the map needs and those still missing, and a scratch list
   public static String pendingMapName;
   public static String mapScript;
   public static Vector requiredTiles;
   public static Vector missingTiles;
   public static Vector scratchList;
   public static byte layoutFlag;
   public static byte tileFlag;
   // logo frame chosen by the package, later the extra minimap row height
   public static int variant;
   public static boolean spritesLoaded;
   public static Sprite defaultSprite;
   public static Sprite widgetSprite;
   public static boolean firstLaunch;
   public static String currentVersion;
   public static String versionString;
   public static String localeCode;
   public static int loginTimes;
   // music played on entering a map; -1 plays the default one
   public static int mapMusic;
   // text line lists (BaseCanvas.wrapText)
   public static Vector statusLines;
   public static Vector roleLines;
   public static Vector hintLines;
   public static Vector listBox;
   public static Vector footerLines;
   public static Vector dialogList;
   public static String infoLayout;
   public static int titleHeight;
   public static int selectedRowIndex;
   public static int scrollPos;
   public static int sourceId;
   public static boolean listOpen;
   public static int pendingCommand;
   public static String selectedRow;
   // sent with request 104
   public static int valueA;
   public static int valueB;

   static {
      new Vector();
      layerSizes = new byte[3][2];
      layerTiles = new byte[3][];
      layerFlips = new byte[3][];
      walkMapSize = new byte[2];
      new Hashtable<>();
      taskList = new Vector();
      pluginSpriteRequests = new Vector<>(20);
      actorSpriteRequests = new Vector<>(20);
      pluginTypeCounts = new int[40];
      itemSpriteRequests = new Vector<>(20);
      mapSpriteRequests = new Vector<>(20);
      labelTable = new Hashtable<>();
      timelineStart = 0;
      timelineStride = 3;
      timelineLength = 4;
      keyOffsetType = 0;
      keyOffsetValue = 1;
      keyOffsetStep = 2;
      keyOffsetCount = 3;
      // each timeline is a list of (type, value, percent-of-duration) triples
      stateTimeline = new int[][]{new int[0], {6, -30, 1, 8, 0, 70}, {6, 0, 10, 8, 1, 10},
              {5, 0, 33, 6, 0, 33, 8, 0, 33, 6, -40, 66}, {5, 0, 33, 6, 0, 33, 6, -40, 66}};
      viewBounds = new int[4];
      messageTimer = 0;
      messageText = new String();
      bannerTimer = 0;
      bannerText = new String();
      toastQueue = new MessageQueue();
      bannerQueue = new MessageQueue();
      hpColors = new int[]{-2725026, -7009024, -5111798};
      mpColors = new int[]{-13144660, -11698763, -16755056};
      chatLines = new Vector();
      infoLines = new Vector();
      helpLines = new Vector();
      tipLines = new Vector();
      mapRenderMode = -1;
      recentItems = new Vector<>(12);
      recentNames = new Vector<>(12);
      layerTileIds = null;
      tileSprites = new Hashtable<>();
      moveDir = 0;
      rawBytes = null;
      textBuffer = null;
      activeSprite = null;
      fillImages = new Image[3];
      // loadHudFonts fills five fonts and nothing else allocates the array
      hudFonts = new Sprite[5];
      requiredTiles = new Vector();
      missingTiles = new Vector();
      scratchList = new Vector();
      localeCode = "";
      mapMusic = -1;
      statusLines = new Vector();
      roleLines = new Vector();
      hintLines = new Vector();
      listBox = new Vector();
      footerLines = new Vector();
      dialogList = new Vector();
   }

   /**
    * The app starts in state 1 (GameController.initApp); firstFrame is true so the first update
    * sends it message 0.
    */
   private static void initDefaults() {
      currentState = 1;
      prevState = -1;
      nextState = -1;
      stateChangePending = false;
      firstFrame = true;
      frameTicks = 0;
      stateTimer = 0;
   }

   // the queued state takes over at the start of the next update
   public static void queueState(int desired) {
      // A second request before the first was consumed overwrites it; the earlier target state is
      // only logged and never entered.
      if (nextState != -1) {
         BaseCanvas.log("Switching state before allowing next state to start.");
         BaseCanvas.log(new StringBuffer().append("Trying to change state to:").append(desired).toString());
         BaseCanvas.log(new StringBuffer().append("Next state queued already is:").append(nextState).toString());
      }

      nextState = desired;
      stateChangePending = true;
      GameScreenController.screenChanged = false;
      GameScreenController.screenChanged = false;
   }

   /**
    * Routes one message to the handler of currentState; states 39, 40 and 74 share one handler.
    * Any exception a handler throws is caught and logged with both ids, so one failing screen does
    * not stop the update or paint loop.
    */
   private void dispatchMessage(int messageId) {
       try {
           switch (currentState) {
               case 1:
                   GameController.initApp(messageId);
                   return;
               case 63:
                   GameController.runRecordScreen(messageId);
                   return;
               case 60:
                   GameController.runPasswordScreen(messageId);
                   return;
               case 46:
                   GameState.runOwnerGoods(messageId);
                   return;
               case 57:
                   GameState.onStateChange2(messageId);
                   return;
               case 72:
                   GameState.runRankingPages(messageId);
                   return;
               case 36:
                   GameState.runNpcChoice(messageId);
                   return;
               case 3:
                   GameController.runLoader(messageId);
                   return;
               case 69:
                   GameController.runAccountSecurity(messageId);
                   return;
               case 4:
                   GameController.runStartMenu(messageId);
                   return;
               case 66:
                   GameState.updateState(messageId);
                   return;
               case 56:
                   GameState.runOwnStall(messageId);
                   return;
               case 67:
                   GameState.runEntryList(messageId);
                   return;
               case 64:
                   GameState.runServerDialog(messageId);
                   return;
               case 65:
                   GameState.runSessionPrompt(messageId);
                   return;
               case 12:
                   handleGameState(messageId);
                   return;
               case 5:
                   GameMenus.handleMainMenu(messageId);
                   return;
               case 6:
                   GameMenus.handleMenuList(messageId);
                   return;
               case 8:
                   GameMenus.handleSettings(messageId);
                   return;
               case 7:
                   GameMenus.handleSystemMenu(messageId);
                   return;
               case 9:
                   GameMenus.handleTicketForm(messageId);
                   return;
               case 10:
                   GameMenus.handleFeedback(messageId);
                   return;
               case 11:
                   GameMenus.handleSortMenu(messageId);
                   return;
               case 53:
                   GameMenus.handleTabPanel(messageId);
                   return;
               case 16:
                   GameController.runRoleSelect(messageId);
                   return;
               case 15:
                   GameController.runServerList(messageId);
                   return;
               case 13:
                   GameController.runRegisterScreen(messageId);
                   return;
               case 14:
                   GameController.runLoginScreen(messageId);
                   return;
               case 75:
                   MapScreen.updateScene(messageId);
                   return;
               case 29:
                   MapScreen.handleNpcList(messageId);
                   return;
               case 50:
                   MapScreen.handleMapEvent(messageId);
                   return;
               case 62:
                   MapScreen.handleMenuAction(messageId);
                   return;
               case 30:
                   MapScreen.handleTeamMap(messageId);
                   return;
               case 22:
                   MapScreen.handleSystemHelp(messageId);
                   return;
               case 52:
                   MapScreen.handleStartHelp(messageId);
                   return;
               case 51:
                   MapScreen.updateMenuState(messageId);
                   return;
               case 35:
                   handleLobbyState(messageId);
                   return;
               case 32:
                   MenuScreen.handleGroupList(messageId);
                   return;
               case 48:
                   MenuScreen.handlePageComposer(messageId);
                   return;
               case 33:
                   MenuScreen.handleTeamList(messageId);
                   return;
               case 41:
                   MenuScreen.handlePageScreen(messageId);
                   return;
               case 38:
                   MenuScreen.handleServiceMenu(messageId);
                   return;
               case 37:
                   MenuScreen.handlePickerPage(messageId);
                   return;
               case 39:
               case 40:
               case 74:
                   MenuScreen.handleTable(messageId);
                   return;
               case 34:
                   MenuScreen.handleServicePage(messageId);
                   return;
               case 54:
                   MenuScreen.handleTypedTable(messageId);
                   return;
               case 71:
                   MenuScreen.handleProfile(messageId);
                   return;
               case 47:
                   MenuScreen.handleChatLog(messageId);
                   return;
               case 59:
                   GameUiHelper.updateRoleMenu(messageId);
                   return;
               case 73:
                   MenuScreen.handleTitledTable(messageId);
                   return;
               case 31:
                   MenuScreen.handleRequestList(messageId);
                   return;
               case 49:
                   MenuScreen.handleListMenu(messageId);
                   return;
               case 28:
                   GameState.runPairPicker(messageId);
                   return;
               case 25:
                   GameState.runItemPicker(messageId);
                   return;
               case 2:
                   GameController.runSplash(messageId);
                   return;
               case 21:
                   GameScreenController.runSkillList(messageId);
                   return;
               case 20:
                   GameScreenController.runBag(messageId);
                   return;
               case 42:
                   GameScreenController.runInfoPanel(messageId);
                   return;
               case 45:
                   GameScreenController.runTierDetail(messageId);
                   return;
               case 61:
                   GameState.runGoodsMode(messageId);
                   return;
               case 55:
                   GameScreenController.runRankRows(messageId);
                   return;
               case 43:
                   GameScreenController.runRecordList(messageId);
                   return;
               case 26:
                   GameScreenController.runAttributes(messageId);
                   return;
               case 44:
                   GameScreenController.runTierList(messageId);
                   return;
               case 70:
                   GameState.runSideLists(messageId);
                   return;
               case 17:
                   GameController.runCharCreation(messageId);
                   return;
               case 27:
                   GameScreenController.runInspect(messageId);
                   return;
               case 68:
                   GameScreenController.runMessageRows(messageId);
                   return;
               // An unregistered state only logs; the message is lost and the frame carries on.
               default:
                   BaseCanvas.log(new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ")
                           .append(messageId).toString());
                   BaseCanvas.log("Please make sure to register any state");
                   break;
           }
       } catch (Exception error) {
           logException(new StringBuffer().append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[")
                   .append(currentState).append("]").toString(), error);
       }
   }

   /**
    * A queued switch first sends message 3 to the old state while currentState still names it,
    * then switches and sets firstFrame, so the new state gets message 0 and then message 1 in the
    * same frame. For example, queueState(5) from state 12 gives 12 message 3, sets prevState to
    * 12, and gives 5 messages 0 and 1.
    */
   private void updateFrame() throws Exception {
      if (stateChangePending) {
         dispatchMessage(3);
         stateChangePending = false;
         firstFrame = true;
         prevState = currentState;
         currentState = nextState;
         nextState = -1;
      }

      if (firstFrame) {
         firstFrame = false;
         frameTicks = 0;
         stateTimer = 0;
         dispatchMessage(0);
      }

      // With a GUI dialog up, GuiController updates first and MapScreen.tick is skipped; the state
      // still gets message 1 unless the dialog is of screen type 2 named by text 198.
      if (GuiController.dialogShown) {
         GuiController.updateScreen();
         if (GuiController.screenType != 2 || !GuiController.screenName.equals(GameUiHelper.getText(198))) {
            dispatchMessage(1);
         }
      } else {
         MapScreen.tick();
         dispatchMessage(1);
      }

      ++frameTicks;
      stateTimer += BaseCanvas.frameDelta;
   }

   /**
    * With a dialog shown the frame is repainted only when reloadNeeded or forceRedraw is set, and
    * reloadNeeded is then cleared; without one every frame paints. The closing translate undoes
    * the opening one so the graphics translation is unchanged for the caller.
    */
   private void paintFrame() throws Exception {
      BaseCanvas.translate(offsetX, offsetY);
      BaseCanvas.applyRenderMode(BaseCanvas.renderMode);
      if (GuiController.dialogShown) {
         if (reloadNeeded || BaseCanvas.forceRedraw) {
            dispatchMessage(2);
            GuiController.paintScreen();
            MapScreen.processScrollSteps();
            BaseCanvas.flushRender();
            reloadNeeded = false;
         }
      } else {
         dispatchMessage(2);
         GuiController.drawSoftKeys();
         MapScreen.processScrollSteps();
         MapScreen.drawHud();
         BaseCanvas.flushRender();
      }

      BaseCanvas.translate(-offsetX, -offsetY);
   }

   public static void onKeyRelease(int keyCode, int value) {
   }

   /**
    * A null error is allowed: only the context and "null" are logged and no stack trace printed;
    * getInstance relies on this.
    */
   public static void logException(String context, Exception error) {
      BaseCanvas.logError(new StringBuffer().append(context).append(' ').append(error).toString());
      if (error != null) {
         error.printStackTrace();
      }
   }

   public static void loadHudFonts() {
      // Pack /4 must be open for loadRecord and for the records that loadSpriteFlags reads, so the
      // fonts are built between openPack and closePack.
      BaseCanvas.openPack("/4");
      short[] dist = (short[]) BaseCanvas.loadRecord(0);
      // Builds 5 HUD fonts from records 1 to 5 sharing the char table in record 0. Mask 31
      // prepares palettes 0 to 4. hudFonts needs at least 5 slots, and only font 4 gets extra
      // spacing.
      for (int i = 0; i < 5; ++i) {
         hudFonts[i] = loadSpriteFlags(1 + i, 31, true, true, false);
         hudFonts[i].loadModuleMaps(dist);
         hudFonts[i].lineHeight = hudFonts[i].getHeight(0);
         if (i == 4) {
            hudFonts[i].charSpacing = 2;
         }
      }
      BaseCanvas.closePack();
   }

   /**
    * The type chooses the palette mask and caching, and for types 1, 2, 4, 6 and 9 which cache
    * keeps the sprite by id: itemSprites, actorSprites, pluginSprites, tileSprites (also stored
    * through GameController.storeSlot) and mapSprites. Those Hashtables must already exist when
    * such a type is loaded. Sprites loaded without caching are given a pool number by setPool.
    */
   public static Sprite loadSpriteByType(int type, int id, byte[] data) {
      Sprite sprite;
      switch (type) {
         case 0:
            if (id == 7) {
               // Type 0 id 7 uses mask -1 with mode 1, so every palette gets alpha 170 before it
               // is cached.
               sprite = buildSpriteFull(data, -1, 1, 170, true, true, false);
               break;
            }
            if (id == 5) {
               (sprite = buildSprite(data, -1, false, false, false)).setPool(0);
               break;
            }
            if (id == 0) {
               sprite = buildSprite(data, -1, true, true, false);
               break;
            }
            sprite = buildSprite(data, -1, true, true, false);
            break;
         case 1:
            (sprite = buildSprite(data, -1, false, false, false)).setPool(1);
            itemSprites.put(new Integer(id), sprite);
            break;
         case 2:
            (sprite = buildSprite(data, -1, false, false, false)).setPool(1);
            actorSprites.put(new Integer(id), sprite);
            break;
         case 3:
            (sprite = buildSprite(data, -1, false, false, false)).setPool(1);
            break;
         case 4:
            (sprite = buildSprite(data, -1, false, false, false)).setPool(3);
            pluginSprites.put(new Integer(id), sprite);
            break;
         case 5:
            // Id 101 prepares palettes 0 and 1 (mask 3); every other type 5 and every type 8
            // sprite prepares palette 0 only.
            if (id == 101) {
               sprite = buildSprite(data, 3, true, true, false);
               break;
            }
            sprite = buildSprite(data, 1, true, true, false);
            break;
         case 6:
            (sprite = buildSprite(data, -1, false, false, false)).setPool(2);
            GameController.storeSlot(0, new Integer(id), sprite);
            tileSprites.put(new Integer(id), sprite);
            break;
         case 8:
            sprite = buildSprite(data, 1, true, true, false);
            break;
         case 9:
            (sprite = buildSprite(data, -1, false, false, false)).setPool(1);
            mapSprites.put(new Integer(id), sprite);
            break;
         default:
            sprite = buildSprite(data, -1, false, false, false);
            break;
      }
      return sprite;
   }

   /**
    * Tries record store 7 first and deserializes those bytes; otherwise it reads the bundled
    * record from whichever pack is open, so callers open /15 around it. A null result is only
    * logged and returned as null.
    */
   private static Object loadLocalArray(int id) {
      BaseCanvas.log("loading array data");
      rawBytes = BaseCanvas.readRecordBytes(7, id);
      Object out;
      if (rawBytes != null) {
         out = BaseCanvas.deserialize(rawBytes);
      } else {
         out = BaseCanvas.loadRecord(id);
      }
      if (out == null) {
         BaseCanvas.logError(new StringBuffer().append("The local ").append(id).append(" array is null, will download from server!")
                 .toString());
      }
      return out;
   }

   /**
    * Bytes cached in record store 7 are returned raw without opening a pack; otherwise this opens
    * and closes /15 itself.
    */
   public static byte[] loadByteArray(int id) {
      BaseCanvas.log("loading array data");
      byte[] cached;
      if ((cached = BaseCanvas.readRecordBytes(7, id)) != null) {
         return cached;
      }
      BaseCanvas.openPack("/15");
      byte[] out = BaseCanvas.readRecordOrNull(id, null);
      BaseCanvas.closePack();
      if (out == null) {
         BaseCanvas.logError(new StringBuffer().append("The local ").append(id).append(" array is null, will download from server!")
                 .toString());
      }
      return out;
   }

   /**
    * Slot 0 replaces equipLooks and slot 1 npcLooks; other slots and data that does not
    * deserialize leave both untouched.
    */
   public static void setShortArray(int slot, byte[] data) {
      Object arr;
      if ((arr = BaseCanvas.deserialize(data)) == null) {
         return;
      }
      switch (slot) {
         case 0:
            equipLooks = (short[]) arr;
            return;
         case 1:
            npcLooks = (short[]) arr;
            break;
         default:
            break;
      }
   }

   // local record first, then the bundled resource, then the server
   public static Sprite loadSprite(int type, int id) {
      Sprite outsprite = null;
      rawBytes = BaseCanvas.readRecordBytes(type, id);
      if (rawBytes == null) {
         // The bundled record number is the position of the id in that type's id table; types 0
         // and 3 use the id directly. With itemSpriteIds {12, 40, 7}, loadSprite(1, 40) reads
         // record 1, and an id missing from the table gives -1 and skips the bundled read.
         int recordId;
         switch (type) {
            case 0:
            case 3:
               recordId = id;
               break;
            case 1:
               recordId = indexOfShort(itemSpriteIds, id);
               break;
            case 2:
               recordId = indexOfShort(actorSpriteIds, id);
               break;
            case 4:
               recordId = indexOfShort(pluginSpriteIds, id);
               break;
            case 5:
            case 8:
               recordId = indexOfShort(spriteIds, id);
               break;
            case 6:
               recordId = indexOfShort(tileSpriteIds, id);
               break;
            case 9:
               recordId = indexOfShort(mapSpriteIds, id);
               break;
            default:
               recordId = id;
               break;
         }
         if (recordId >= 0) {
            rawBytes = BaseCanvas.readRecordOrNull(recordId, null);
         }
      }
      // Id -1 is never requested from the server; when every source fails the method returns null.
      if (rawBytes == null && id != -1) {
         rawBytes = BaseCanvas.loadRemoteBytes(type, id);
      }
      if (rawBytes != null) {
         outsprite = loadSpriteByType(type, id, rawBytes);
      }
      return outsprite;
   }

   /**
    * Reads record id from whichever pack is open and uses mode 0, so no alpha is changed.
    */
   public static final Sprite loadSpriteFlags(int id, int palettes, boolean cacheFrames, boolean releaseRemote, boolean useRgb) {
      return loadSpriteFull(id, palettes, 0, 0, cacheFrames, releaseRemote, useRgb);
   }

   private static Sprite buildSprite(byte[] data, int palettes, boolean cacheFrames, boolean releaseRemote, boolean useRgb) {
      return buildSpriteFull(data, palettes, 0, 0, cacheFrames, releaseRemote, useRgb);
   }

   public static final Sprite loadSpriteFull(int id, int palettes, int mode, int alphaVal, boolean cacheFrames, boolean releaseRemote, boolean useRgb) {
      return buildSpriteFull(BaseCanvas.readRecordOrNull(id, null), palettes, mode, alphaVal, cacheFrames, releaseRemote, useRgb);
   }

   /**
    * Bit n of palettes selects palette n; the loop stops at the highest set bit or at
    * paletteCount. Mask 31 on a sprite with 3 palettes prepares palettes 0 to 2; for -1 the
    * arithmetic shift never reaches 0, so only paletteCount ends the loop.
    */
   private static Sprite buildSpriteFull(byte[] data, int palettes, int mode, int alphaVal, boolean cacheFrames,
                                         boolean releasePixelsAfter, boolean useRgb) {
      Sprite sprite;
      (sprite = new Sprite()).load(data, 0);
      if (useRgb) {
         sprite.setUseRgbArrays(true);
      }
      // each set bit of palettes selects a palette to prepare
      for (int bit = 0; (palettes >> bit) != 0 && bit < sprite.paletteCount; bit++) {
         if ((palettes >> bit & 1) != 0) {
            if (mode != 0) {
               if (mode == 1) {
                  sprite.setAlpha(bit, alphaVal);
               } else if (mode == 2) {
                  sprite.applyAlphaFromLastPalette(bit);
               }
            }
            if (cacheFrames) {
               sprite.cacheFrame(bit, 0, -1, -1);
            }
         }
      }
      // Pixel data is released only after palettes were cached; without caching the sprite keeps
      // it for later drawing.
      if (cacheFrames && releasePixelsAfter) {
         sprite.releasePixelData();
      }
      return sprite;
   }

   /**
    * Loads all 24 sounds from /8 after opening the sound pack /0, skipping any already loaded; an
    * exception stops the loop, is logged, and leaves the remaining sounds unloaded.
    */
   public static void loadSounds() {
      try {
         BaseCanvas.beginSoundLoad("/0");
         Button.allocateSounds(24);
         GameUiHelper.setSoundLevel(0);
         for (int i = 0; i < 24; ++i) {
            if (!Button.isSoundLoaded(i)) {
               Button.loadSound("/8", i, false);
            }
         }
      } catch (Exception error) {
         logException("Exception while loading sound system", error);
      }
   }

   /**
    * Returns the position of the first match; -1 is never searched and means no match or no id.
    */
   public static int indexOfShort(short[] table, int value) {
      if (value == -1) {
         return -1;
      }
      for (int i = 0; i < table.length; ++i) {
         if (value == table[i]) {
            return i;
         }
      }
      return -1;
   }

   // rows of 13 shorts: id, then three values per level
   public static int equipLook(int id, int column, int level) {
      for (int row = 0; row < equipLooks.length; row += 13) {
         if (id == equipLooks[row + 0]) {
            if (column < 1) {
               return equipLooks[row + column];
            }
            // Column 0 returns the id itself. Other columns (1 to 3) step by 3 per level (0 to 3)
            // within the 13-short row: row 26, column 2, level 1 reads equipLooks[31]. -1 means
            // the id was not found.
            return equipLooks[row + column + level * 3];
         }
      }
      return -1;
   }

   public static int npcLook(int id, int column) {
      // npcLooks rows are 4 shorts and layoutLooks rows are 7 shorts, with the id first.
      for (int row = 0; row < npcLooks.length; row += 4) {
         if (id == npcLooks[row + 0]) {
            return npcLooks[row + column];
         }
      }
      return -1;
   }

   /**
    * Column 0 gives back the id; -1 means the id is not in layoutLooks.
    */
   public static int layoutLook(int id, int column) {
      for (int row = 0; row < layoutLooks.length; row += 7) {
         if (id == layoutLooks[row + 0]) {
            return layoutLooks[row + column];
         }
      }
      return -1;
   }

   public static void loadBodySprites() {
      // Sprite type 3 uses the id as the record number; bodySprites must already have at least two
      // slots.
      for (int i = 0; i < 2; ++i) {
         bodySprites[i] = loadSprite(3, i);
      }
   }

   /**
    * Uses sprite ids 0 and 1 of spriteIds, so loadStaticArrays must have run first.
    */
   public static void loadEffectSprites() {
      for (int i = 0; i < 2; ++i) {
         // Only slots 0 and 1 of effectSprites are filled here. spawnEffect returns null for a slot
         // left empty.
         effectSprites[i] = loadSprite(5, spriteIds[i]);
      }
   }

   /**
    * The hit effects, from /3 (open): the sprites of spriteIds 0 and 1 as type 8 (palette 0
    * cached, like type 5), into hitEffectSprites. applyRecords keeps types 5 and 8 alike for this
    * loader, and GameController.releaseTitleSprite frees the cached palette 0 of hitEffectSprites[0].
    */
   public static void loadHitEffects() {
      for (int i = 0; i < 2; ++i) {
         hitEffectSprites[i] = loadSprite(8, spriteIds[i]);
      }
   }

   public static void releaseSprites() {
      // Releases frame data from every sprite holder. Every array and cache, and hudPanels, must be
      // non-null here. After this the loaders must run again before anything is drawn.
      for (int i = 0; i < uiSprites.length; ++i) {
         if (uiSprites[i] != null) {
            uiSprites[i].releaseFrameData();
            uiSprites[i] = null;
         }
      }
      Enumeration e = tileSprites.keys();
      while (e.hasMoreElements()) {
         Integer key = (Integer) e.nextElement();
         ((Sprite) tileSprites.get(key)).releaseFrameData();
         tileSprites.remove(key);
      }
      e = pluginSprites.keys();
      while (e.hasMoreElements()) {
         Integer key = (Integer) e.nextElement();
         ((Sprite) pluginSprites.get(key)).releaseFrameData();
         pluginSprites.remove(key);
      }
      e = actorSprites.keys();
      while (e.hasMoreElements()) {
         Integer key = (Integer) e.nextElement();
         ((Sprite) actorSprites.get(key)).releaseFrameData();
         actorSprites.remove(key);
      }
      e = itemSprites.keys();
      while (e.hasMoreElements()) {
         Integer key = (Integer) e.nextElement();
         ((Sprite) itemSprites.get(key)).releaseFrameData();
         itemSprites.remove(key);
      }
      e = mapSprites.keys();
      while (e.hasMoreElements()) {
         Integer key = (Integer) e.nextElement();
         ((Sprite) mapSprites.get(key)).releaseFrameData();
         mapSprites.remove(key);
      }
      for (int i = 0; i < bodySprites.length; ++i) {
         if (bodySprites[i] != null) {
            bodySprites[i].releaseFrameData();
            bodySprites[i] = null;
         }
      }
      for (int i = 0; i < effectSprites.length; ++i) {
         if (effectSprites[i] != null) {
            effectSprites[i].releaseFrameData();
            effectSprites[i] = null;
         }
      }
      for (int i = 0; i < hudFonts.length; ++i) {
         if (hudFonts[i] != null) {
            hudFonts[i].releaseFrameData();
            hudFonts[i] = null;
         }
      }
      // GuiController's sprite map is dropped with the caches so it is not used with released
      // sprites.
      GuiController.spriteMap = null;
      hudPanels.releaseFrameData();
      hudPanels = null;
      // The window parts are base sprite 5 (the world loader's type 1), released above: the
      // screens before the world draw without them until the loader sets them again.
      widgetSprite = null;
   }

   public static Actor createActorByType(int type, int[] params) {
      Actor instance = null;
      switch (type) {
         case 0:
            // Type 0 units get flag 134217728 when isVisibleToPlayer is false and lose it otherwise. Types
            // other than 0, 1, 3, 4 and 6 return null and are not registered.
            if (!((CombatUnit) (instance = CombatUnit.create(type, 1, params))).isVisibleToPlayer()) {
               instance.setFlag(134217728);
               break;
            }
            instance.clearFlag(134217728);
            break;
         case 1:
            instance = (CombatUnit) CombatUnit.create(type, 1, params);
            break;
         case 3:
         case 4:
         case 6:
            instance = Actor.create(type, 1, params);
            break;
         default:
            break;
      }
      // Only a created actor is registered; an unknown type returns null with nothing registered.
      if (instance != null) {
         GameUiHelper.registerEntity(instance);
      }
      return instance;
   }

   // spriteTable rows hold groups of 9 shorts starting at column 2
   public static void spawnActorEffects(int index, CombatUnit owner, int[] params) {
      // Group layout, offset from step: 0 animation, 1 flags (set shifted left by 17), 2 params[0]
      // (a positive value also sets flag 8), 3 loop control, 4 radius, 5 params[2], 6 angle, 7
      // sprite id looked up in spriteIds, 8 palette. Loop control -1 gives moveDir -1, 0 gives 1,
      // and any other value goes into params[1] with moveDir -1.
      for (int step = 2; step < spriteTable[index].length; step += 9) {
         // a group that spawns nothing leaves the tail below no earlier effect to change
         Actor.lastSpawned = null;
         // Without an owner the effect is placed at params[7], params[8], so params must then be
         // non-null with at least nine entries.
         if (owner == null) {
            int spriteSlot;
            if ((spriteSlot = indexOfShort(spriteIds, spriteTable[index][step + 7])) != -1) {
               Actor.lastSpawned = spawnEffect(5, spriteSlot, null, params[7], params[8]);
               if (Actor.lastSpawned == null) {
                  continue;
               }
               Actor.lastSpawned.sprite.sprite.setPalette(spriteTable[index][step + 8]);
               if (spriteTable[index][step + 3] == -1) {
                  moveDir = -1;
               } else if (spriteTable[index][step + 3] == 0) {
                  moveDir = 1;
               } else {
                  Actor.lastSpawned.params[1] = spriteTable[index][step + 3];
                  moveDir = -1;
               }
               Actor.lastSpawned.sprite.setAnimation(spriteTable[index][step + 0], moveDir);
               Actor.lastSpawned.params[2] = spriteTable[index][step + 5];
               Actor.lastSpawned.params[0] = spriteTable[index][step + 2];
               if (Actor.lastSpawned.params[0] > 0) {
                  Actor.lastSpawned.setFlag(8);
               }
               Actor.lastSpawned.setFlag(spriteTable[index][step + 1] << 17);
               // The y offset is shifted one more bit than x, so for equal trig values it is half
               // as large: a radius of 20 gives an x offset twice the y offset at 45 degrees.
               int offsetX = spriteTable[index][step + 4] * BaseCanvas.cosOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 8;
               int offsetY = spriteTable[index][step + 4] * BaseCanvas.sinOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 9;
               Actor.lastSpawned.params[3] = offsetX;
               Actor.lastSpawned.params[4] = offsetY;
               Actor.lastSpawned.params[6] = spriteTable[index][step + 8];
            }
         } else {
            int spriteSlot;
            if ((spriteSlot = indexOfShort(spriteIds, spriteTable[index][step + 7])) != -1) {
               // The label is "buffeffect", the owner's label, the row index and the group number;
               // owner "A", row 4, the group at step 11 gives "buffeffectA41", registered by
               // spawnEffect.
               Actor.lastSpawned = spawnEffect(5, spriteSlot,
                       new StringBuffer().append("buffeffect").append(owner.label).append(index).append("")
                       .append((step - 2) / 9).toString(), owner.posX, owner.posY);
            }
         }

         if (Actor.lastSpawned == null) {
            continue;
         }
         if (owner != null) {
            Actor.lastSpawned.heading = owner.heading;
            if (spriteTable[index][step + 3] == -1) {
               moveDir = -1;
            } else if (spriteTable[index][step + 3] == 0) {
               moveDir = 1;
            } else {
               Actor.lastSpawned.params[1] = spriteTable[index][step + 3];
               moveDir = -1;
            }
            Actor.lastSpawned.sprite.setAnimation(spriteTable[index][step + 0], moveDir);
            Actor.lastSpawned.params[2] = spriteTable[index][step + 5];
            Actor.lastSpawned.params[0] = spriteTable[index][step + 2];
            if (Actor.lastSpawned.params[0] > 0) {
               Actor.lastSpawned.setFlag(8);
            }
            Actor.lastSpawned.setFlag(spriteTable[index][step + 1] << 17);
            Actor.lastSpawned.parent = owner;
            int offsetX = spriteTable[index][step + 4] * BaseCanvas.cosOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 8;
            int offsetY = spriteTable[index][step + 4] * BaseCanvas.sinOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 9;
            Actor.lastSpawned.params[3] = offsetX;
            Actor.lastSpawned.params[4] = offsetY;
            Actor.lastSpawned.params[6] = spriteTable[index][step + 8];
         }
         // Entries 0 to 6 of params that are not -1 replace the values just taken from the table.
         if (params != null) {
            for (int i = 0; i < 7; ++i) {
               if (params[i] != -1) {
                  Actor.lastSpawned.params[i] = params[i];
               }
            }
         }
         // When none of flag bits 16 to 19 is set, the effect's y position is raised by one unit.
         if (!Actor.lastSpawned.hasFlag(983040)) {
            Actor.lastSpawned.posY++;
         }
      }
   }

   // a unit event that shows its own effect, e.g. 38 when the unit's level (mode) changes
   public static void postEvent(int event, CombatUnit unit, Object target) {
      triggerEffect(event, unit, (Actor) target);
   }

   public static void triggerEffect(int type, CombatUnit source, Actor target) {
      // Effects of anyone but the player are skipped while settings bit 10 is set, the same bit
      // that sets effectsOff in updateUnits.
      if (source != player && MapScreen.getBit(GameMenus.settingsWord, 10) == 1) {
         return;
      }
      int effectRow;
      // Type-1 sources use column set 4, others their side; a negative row index means no effect
      // row and nothing spawns. Sprite flag bit 1 selects palette variant 2.
      if ((effectRow = findSpriteIndex(GameScreenController.skillColumn(source.type == 1 ? 4 : source.side, type, 2))) >= 0) {
         int palette = 0;
         if ((source.sprite.flags & 1) > 0) {
            palette = 2;
         }
         spawnEffectFull(5, effectRow, source, target, palette);
      }
   }

   /**
    * Always uses palette variant 0 and effect type 5.
    */
   public static final void playEffect(int effectRow, CombatUnit source, Actor target) {
      spawnEffectFull(5, effectRow, source, target);
   }

   private static void spawnEffectFull(int effectType, int index, CombatUnit source, Actor target) {
      spawnEffectFull(effectType, index, source, target, 0);
   }

   private static void spawnEffectFull(int effectType, int index, CombatUnit source, Actor target, int palette) {
      int step = 2;
      int stepEnd = spriteTable[index].length;
      // rows flagged with 1 hold four palette variants; pick the requested one
      if (spriteTable[index][1] == 1) {
         // Example: a flagged row of length 74 gives palcount 18; palette 2 then runs step 38 up
         // to 56, two 9-short groups.
         int palcount = (stepEnd - 2) / 4;
         stepEnd = (step = 2 + palcount * palette) + palcount;
      }
      for (; step < stepEnd; step += 9) {
         // (flags << 17) & 0x800000 tests bit 6 of the stored flags column. A non-negative
         // animation with that bit clear spawns a sprite effect. A negative animation spawns type
         // 10 + abs(animation) with no sprite. A non-negative animation with the bit set
         // spawns a type 14 effect that travels toward the target.
         if (spriteTable[index][step + 0] >= 0 && (spriteTable[index][step + 1] << 17 & 0x800000) == 0) {
            int spriteSlot;
            if ((spriteSlot = indexOfShort(spriteIds, spriteTable[index][step + 7])) != -1) {
               Actor.lastSpawned = spawnEffect(effectType, spriteSlot, null, source.posX, source.posY);
               if (Actor.lastSpawned == null) {
                  continue;
               }
               Actor.lastSpawned.heading = source.heading;
               // moveDir is 1 only when both columns 2 and 3 of the group are zero, otherwise -1.
               if (spriteTable[index][step + 2] == 0 && spriteTable[index][step + 3] == 0) {
                  moveDir = 1;
               } else {
                  moveDir = -1;
               }
               Actor.lastSpawned.params[1] = spriteTable[index][step + 3];
               if (spriteTable[index][step + 0] >= 0 && (spriteTable[index][step + 1] << 17 & 0x800000) == 0) {
                  Actor.lastSpawned.sprite.setAnimation(spriteTable[index][step + 0], moveDir);
               } else {
                  Actor.lastSpawned.params[5] = spriteTable[index][step + 0];
               }
               Actor.lastSpawned.params[2] = spriteTable[index][step + 5];
               Actor.lastSpawned.params[0] = spriteTable[index][step + 2];
               if (Actor.lastSpawned.params[0] > 0) {
                  Actor.lastSpawned.setFlag(8);
               }
               Actor.lastSpawned.setFlag(spriteTable[index][step + 1] << 17);
               int offsetX = spriteTable[index][step + 4] * BaseCanvas.cosOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 8;
               int offsetY = spriteTable[index][step + 4] * BaseCanvas.sinOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 9;
               // Offsets are shifted left by 8 into the fixed-point position; the placement checks
               // below then replace that position.
               Actor.lastSpawned.posX = source.posX + (offsetX << 8);
               Actor.lastSpawned.posY = source.posY + (offsetY << 8);
               Actor.lastSpawned.params[3] = offsetX;
               Actor.lastSpawned.params[4] = offsetY;
               Actor.lastSpawned.params[6] = spriteTable[index][step + 8];
               // Flag bit 20 puts the effect on the target, and bit 21 then attaches it to the
               // target; with bit 20 but no target the offset position is kept. Otherwise it sits
               // on the source, attached to it for bit 21 or types 15 to 17. Bit 22 starts at the
               // source but attaches to the target.
               if (Actor.lastSpawned.hasFlag(1048576) && target != null) {
                  Actor.lastSpawned.posX = target.posX;
                  Actor.lastSpawned.posY = target.posY;
                  if (Actor.lastSpawned.hasFlag(2097152)) {
                     Actor.lastSpawned.parent = target;
                  }
               } else if (!Actor.lastSpawned.hasFlag(1048576) && source != null) {
                  Actor.lastSpawned.posX = source.posX;
                  Actor.lastSpawned.posY = source.posY;
                  if (Actor.lastSpawned.hasFlag(2097152) || Actor.lastSpawned.type == 15 || Actor.lastSpawned.type == 16 || Actor.lastSpawned.type == 17) {
                     Actor.lastSpawned.parent = source;
                  }
               }
               if (Actor.lastSpawned.hasFlag(4194304) && source != null && target != null) {
                  Actor.lastSpawned.posX = source.posX;
                  Actor.lastSpawned.posY = source.posY;
                  Actor.lastSpawned.parent = target;
               }
               if (!Actor.lastSpawned.hasFlag(983040)) {
                  Actor.lastSpawned.posY++;
               }
            } else {
               continue;
            }
         } else if (spriteTable[index][step + 0] < 0) {
            // A negative animation -3 spawns type 13; spawnEffect gives types 11 to 14 no sprite
            // because the index is -1.
            Actor.lastSpawned = spawnEffect(10 + BaseCanvas.abs(spriteTable[index][step + 0]), -1, null, source.posX, source.posY);
            if (Actor.lastSpawned == null) {
               continue;
            }
            Actor.lastSpawned.params[1] = spriteTable[index][step + 2];
            Actor.lastSpawned.params[2] = spriteTable[index][step + 3];
         } else {
            // This branch reads target positions, so target must be non-null, and column 5 (pixels
            // per step) must be nonzero. triggerEffectById passes no target, so its rows must not
            // reach here.
            Actor.lastSpawned = spawnEffect(14, -1, null, source.posX, source.posY);
            if (Actor.lastSpawned == null) {
               continue;
            }
            Actor.lastSpawned.heading = source.heading;
            int offsetX = spriteTable[index][step + 4] * BaseCanvas.cosOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 8;
            int offsetY = spriteTable[index][step + 4] * BaseCanvas.sinOf(BaseCanvas.toByteAngle(spriteTable[index][step + 6])) >> 9;
            if (target.posX - source.posX < 0) {
               offsetX = -offsetX;
            }
            if (target.posY - source.posY < 0) {
               offsetY = -offsetY;
            }
            Actor.lastSpawned.posX = source.posX + (offsetX << 8);
            Actor.lastSpawned.posY = source.posY + (offsetY << 8);
            Actor.lastSpawned.params[2] = 100;
            Actor.lastSpawned.params[3] = spriteTable[index][step + 0];
            Actor.lastSpawned.params[1] = spriteTable[index][step + 2];
            Actor.lastSpawned.params[4] = offsetX;
            Actor.lastSpawned.params[5] = offsetY;
            Actor.lastSpawned.params[8] = 0;
            // number of steps needed to travel from source to target
            Actor.lastSpawned.params[9] = (BaseCanvas.abs(source.posX - target.posX) >> 8) / spriteTable[index][step + 5] + 2;
            Actor.lastSpawned.params[6] = (target.posX - source.posX >> 8) / Actor.lastSpawned.params[9];
            Actor.lastSpawned.params[7] = (target.posY - source.posY >> 8) / Actor.lastSpawned.params[9];
            Actor.lastSpawned.params[10] = 0;
         }
         // Effects started through triggerEffectById (types 15 to 17) are also appended to the
         // source's followers.
         if (effectType == 15 || effectType == 16 || effectType == 17) {
            source.followers.addLast(Actor.lastSpawned);
         }
      }
   }

   /**
    * effectIdx 1 spawns as type 15, 2 as type 16, any other as 17; nothing happens for an unknown
    * id or a null source.
    */
   public static void triggerEffectById(int effectIdx, int effectId, CombatUnit src) {
      int index;
      if ((index = findSpriteIndex(effectId)) != -1 && src != null) {
         int type;
         switch (effectIdx) {
            case 1:
               type = 15;
               break;
            case 2:
               type = 16;
               break;
            default:
               type = 17;
               break;
         }
         spawnEffectFull(type, index, src, null);
         return;
      }
   }

   /**
    * Linear search of column 0; the first matching row wins and -1 means none.
    */
   public static int findSpriteIndex(int id) {
      for (int i = 0; i < spriteTable.length; ++i) {
         if (spriteTable[i][0] == id) {
            return i;
         }
      }
      return -1;
   }

   public static int npcSpriteId(int key, int column) {
      // spriteIdMap is read as triples starting with the key. column 1 or 2 picks a column, and
      // column 0 returns the key itself.
      for (int i = 0; i < spriteIdMap.length / 3; ++i) {
         if (spriteIdMap[i * 3 + 0] == key) {
            return spriteIdMap[i * 3 + column];
         }
      }
      return -1;
   }

   public static void loadGameData() {
      BaseCanvas.log("loading array data");
      BaseCanvas.openPack("/15");
      // loadLocalArray falls back to the bundled records, so these loads stay inside openPack and
      // closePack.
      itemSpriteIds = (short[]) loadLocalArray(4);
      pluginSpriteIds = (short[]) loadLocalArray(5);
      actorSpriteIds = (short[]) loadLocalArray(6);
      tileSpriteIds = (short[]) loadLocalArray(7);
      mapSpriteIds = (short[]) loadLocalArray(15);
      // The UI sprite ids come from the fixed UiSpriteIds table, not from the pack.
      uiSpriteIds = UiSpriteIds.validCodes;
      frameTable = (short[][][]) loadLocalArray(2);
      GameScreenController.skillTable = (short[][]) loadLocalArray(9);
      spriteTable = (short[][]) loadLocalArray(12);
      spriteIdMap = (short[]) loadLocalArray(14);
      GameScreenController.buffTable = (short[][][]) loadLocalArray(10);
      equipLooks = (short[]) loadLocalArray(0);
      npcLooks = (short[]) loadLocalArray(1);
      layoutLooks = (short[]) loadLocalArray(16);
      MapScreen.initTables();
      MapScreen.presetTable = PresetTable.allPresets;
      MapScreen.initCooldowns();
      BaseCanvas.closePack();
      // Tile dimensions are loaded after closePack.
      GameUiHelper.loadTileDimensions();
   }

   public static void unloadGameData() {
      BaseCanvas.log("unloading array data");
      // tileSpriteIds, mapSpriteIds, npcLooks, layoutLooks and spriteIdMap stay loaded here.
      itemSpriteIds = null;
      pluginSpriteIds = null;
      actorSpriteIds = null;
      frameTable = null;
      GameScreenController.skillTable = null;
      equipLooks = null;
      spriteTable = null;
      GameScreenController.buffTable = null;
      MapScreen.presetTable = null;
      // loadGameData loads these tables again; until then code reading them finds null.
      MapScreen.resetCooldowns();
      MapScreen.cellTimers = null;
   }

   // loader type 0 step 6 (LOAD SYSTEM CONFIG): the /15 tables, then the sounds on the channels
   // that loadStaticArrays sets up
   public static void loadConfig() {
      loadGameData();
      loadStaticArrays();
      loadSounds();
   }

   public static void loadStaticArrays() {
      BaseCanvas.log("loading array data");
      BaseCanvas.openPack("/15");
      // spriteIds, loaded here, is what loadEffectSprites, loadHitEffects and every spawn through
      // spriteTable look ids up in.
      guiLayouts = (short[][][]) loadLocalArray(11);
      formLayouts = (short[][][]) loadLocalArray(13);
      raceCareers = Tables.RACE_CAREERS;
      recordLayouts = (byte[][]) loadLocalArray(3);
      spriteIds = (short[]) loadLocalArray(8);
      BaseCanvas.closePack();
      // Six channels: channel 0 gets mode 0 with 100, channels 1 to 5 mode 1 with -1.
      BaseCanvas.setChannelCount(6);
      BaseCanvas.setChannelVolume(0, 0, 100);
      BaseCanvas.setChannelVolume(1, 1, -1);
      BaseCanvas.setChannelVolume(2, 1, -1);
      BaseCanvas.setChannelVolume(3, 1, -1);
      BaseCanvas.setChannelVolume(4, 1, -1);
      BaseCanvas.setChannelVolume(5, 1, -1);
   }

   /**
    * Draw order: map, visible actor list, units, floating texts, names, view borders, GUI, HUD
    * panels, chat, radar, hotkey bar, toast, board, menu, banner, ticker and timer, each optional
    * part gated by its settings bit. The translate by -offsetX/-offsetY at the start is undone at
    * the end, so the world is drawn in screen coordinates.
    */
   public static void renderWorld() {
      MapScreen.cursorX = -1;
      BaseCanvas.translate(-offsetX, -offsetY);
      DebugOverlay.startSlot(9, "Map");
      drawMapLayer();
      DebugOverlay.endSlot(9);
      DebugOverlay.startSlot(10, "Actors");
      updateVisibleActors();
      updateUnits();
      drawEffects();
      drawLabelsLayer();
      DebugOverlay.endSlot(10);
      DebugOverlay.startSlot(11, "scene");
      drawViewBorders();
      GuiController.drawGui(2);
      GuiController.drawGui(72);
      drawPlayerPanel();
      GameScreenController.drawTopBar();
      DebugOverlay.startSlot(16, "chat");
      if (MapScreen.getBit(GameMenus.settingsWord, 16) != 1) {
         MenuScreen.drawChatPanel(offsetX, screenHeight - 28, 0, 3, -1, false);
      }
      DebugOverlay.endSlot(16);
      DebugOverlay.startSlot(15, "radar");
      if (MapScreen.getBit(GameMenus.settingsWord, 8) == 0) {
         drawRadar(screenWidth, 0);
      }
      DebugOverlay.endSlot(15);
      DebugOverlay.startSlot(14, "hotkey");
      if (MapScreen.getBit(GameMenus.settingsWord, 14) != 1) {
         MapScreen.drawHotkeyBar();
      }
      DebugOverlay.endSlot(14);
      drawToast();
      DebugOverlay.endSlot(11);
      DebugOverlay.startSlot(12, "other");
      MenuScreen.drawBoard();
      drawMenuLines();
      drawBanner();
      MenuScreen.drawTicker();
      MapScreen.drawTimer();
      DebugOverlay.endSlot(12);
      BaseCanvas.translate(offsetX, offsetY);
   }

   private static void drawMapLayer() {
      // Mode 0 clips 16 pixels shorter than the view and draws only layer 0; otherwise the lower
      // layers are drawn with a null Graphics and only the top layer with the real one.
      if (mapRenderMode == 0) {
         BaseCanvas.setClip(-mapOffsetX, -mapOffsetY, viewWidth - 32, viewHeight - 16);
         Button.drawSingleLayer(BaseCanvas.graphics, 0 - mapOffsetX, 0 - mapOffsetY, 0);
         return;
      }
      BaseCanvas.setClip(-mapOffsetX, -mapOffsetY, viewWidth - 32, viewHeight - 32);
      for (int layer = 0; layer < mapLayers - 1; ++layer) {
         Button.drawSingleLayer(null, 0 - mapOffsetX, 0 - mapOffsetY, layer);
      }
      Button.drawSingleLayer(BaseCanvas.graphics, 0 - mapOffsetX, 0 - mapOffsetY, mapLayers - 1);
   }

   // blacks out the screen area outside the map view
   private static void drawViewBorders() {
      // resetClip resets the clip to the full screen first, so these fills can reach outside the
      // map clip. The four rectangles cover left, right, top and bottom around a (viewWidth - 32)
      // x (viewHeight - 32) view.
      resetClip();
      BaseCanvas.setColor(-16777216);
      BaseCanvas.fillRect(0, 0, -mapOffsetX, screenHeight);
      int x = -mapOffsetX + viewWidth - 32;
      BaseCanvas.fillRect(x, 0, screenWidth - x, screenHeight);
      BaseCanvas.fillRect(-mapOffsetX, 0, viewWidth - 32, -mapOffsetY);
      x = -mapOffsetX;
      int y = -mapOffsetY + viewHeight - 32;
      BaseCanvas.fillRect(x, y, viewWidth - 32, screenHeight - y);
   }

   private static void drawLabelsLayer() {
      // The names over the players, NPCs and monsters on screen (CombatUnit.drawName), after all
      // of them are drawn, so no unit covers a name.
      for (Actor actor = Actor.layerHeads[3]; actor != null; actor = actor.nextInLayer[3]) {
         if ((actor.type == 0 || actor.type == 1) && (actor.status & 8) == 0 && ((CombatUnit) actor).isVisibleToPlayer()
               && GameUiHelper.overlapsView(actor.offsetBounds(actor.bounds))) {
            ((CombatUnit) actor).drawName();
         }
      }
   }

   private static void updateVisibleActors() {
      Actor.clearLayer(3);
      Actor actor = Actor.layerHeads[2];
      Actor next;
      for (; actor != null; actor = next) {
         // next is read before the actor is linked into layer 3. Layer 3 is rebuilt from layer 2
         // with only actors that have a sprite and pass overlapsView.
         next = actor.nextInLayer[2];
         if (actor.sprite != null && GameUiHelper.overlapsView(actor.offsetBounds(actor.bounds))) {
            Actor.link(actor, 3);
         }
      }
      Actor.tickSprites(3);
   }

   /**
    * With settings bit 11 clear, every on-screen actor of type 0 or 6 acts, then every type 1 acts
    * and draws its target marker, so type 1 draws over them. With the bit set only the player, its
    * target and party members act, and type 1 units only draw markers.
    */
   private static void updateUnits() {
      if (MapScreen.getBit(GameMenus.settingsWord, 10) == 1) {
         // effectsOff is held on only while the units are stepped.
         BaseCanvas.effectsOff = true;
      }

      if (MapScreen.getBit(GameMenus.settingsWord, 11) == 0) {
         for (Actor actor = Actor.layerHeads[3]; actor != null; actor = actor.nextInLayer[3]) {
            if (GameUiHelper.overlapsView(actor.offsetBounds(actor.bounds)) && (actor.type == 0 || actor.type == 6)) {
               actor.act();
            }
         }
         for (Actor actor = Actor.layerHeads[3]; actor != null; actor = actor.nextInLayer[3]) {
            if (GameUiHelper.overlapsView(actor.offsetBounds(actor.bounds)) && actor.type == 1) {
               actor.act();
               ((CombatUnit) actor).drawTargetMarker();
            }
         }
      } else {
         // The target acts before the player when it is not lower on the map than the player, and
         // after it otherwise, so the lower of the two is drawn on top.
         if (player.target != null && player.target.posY <= player.posY && GameUiHelper.overlapsView(player.target.offsetBounds(player.target.bounds))) {
            player.target.act();
         }
         player.act();
         if (player.target != null && player.target.posY > player.posY && GameUiHelper.overlapsView(player.target.offsetBounds(player.target.bounds))) {
            player.target.act();
         }
         for (Actor actor = Actor.layerHeads[3]; actor != null; actor = actor.nextInLayer[3]) {
            if (GameUiHelper.overlapsView(actor.offsetBounds(actor.bounds))) {
               if (actor.type == 1) {
                  ((CombatUnit) actor).drawTargetMarker();
               } else if (actor.type == 0 && MenuScreen.isPartyMember(actor.label)) {
                  actor.act();
               }
            }
         }
      }

      if (MapScreen.getBit(GameMenus.settingsWord, 10) == 1) {
         BaseCanvas.effectsOff = false;
      }
   }

   /**
    * Queues a floating text that follows owner. params: 0 timeline row, 1 keyframe cursor, 2
    * duration, 3 and 4 offset, 5 and 6 speed in 8-bit fixed point, 7 palette, 8 hudFonts index.
    */
   public static void addEffect(CombatUnit owner, String text, int timelineId, int duration, int fontIndex, int palette, int dx, int dy, int speedX, int speedY) {
      if (effectQueue == null) {
         effectQueue = new MessageQueue();
      }
      Actor effect;
      (effect = new Actor()).timer = 0;
      effect.parent = owner;
      effect.params = new int[9];
      effect.label = text;
      // A type-0 owner that is not the player gets its text 28 pixels higher; dy -10 becomes -38.
      if (owner != player && owner.type == 0) {
         dy -= 28;
      }
      effect.params[0] = timelineId;
      effect.params[2] = duration;
      effect.params[8] = fontIndex;
      effect.params[7] = palette;
      effect.params[3] = dx;
      effect.params[4] = dy;
      effect.params[5] = speedX << 8;
      effect.params[6] = speedY << 8;
      effectQueue.addLast(effect);
   }

   private static void updateEffects() {
      if (effectQueue == null) {
         return;
      }
      for (Object node = effectQueue.head; node != null; node = ((ListNode) node).next) {
         Actor current = (Actor) ((ListNode) node).value;
         current.timer += BaseCanvas.frameDelta;
         // The effect follows its parent every frame. It takes the parent's x directly and its y
         // from Actor.transformBuf[1], which offsetBounds has just filled, so these two lines must
         // stay in this order.
         current.posX = current.parent.posX;
         current.parent.offsetBounds(current.parent.bounds);
         current.posY = Actor.transformBuf[1];
         int[] timingLogic = stateTimeline[current.params[0]];
         // apply every keyframe whose time has been reached
         while (current.params[1] < timingLogic.length && current.timer > current.params[2] * timingLogic[keyOffsetStep + current.params[1]] / 100) {
            switch (timingLogic[keyOffsetType + current.params[1]]) {
               case 5:
                  current.params[5] = timingLogic[keyOffsetValue + current.params[1]] << 8;
                  break;
               case 6:
                  current.params[6] = timingLogic[keyOffsetValue + current.params[1]] << 8;
                  break;
               case 7:
                  current.params[7] = timingLogic[keyOffsetValue + current.params[1]];
                  break;
               case 8:
                  current.params[8] = timingLogic[keyOffsetValue + current.params[1]];
                  break;
               default:
                  break;
            }
            current.params[1] += keyOffsetCount;
         }
         // The offsets grow each frame by the speed scaled by scaleRadius; the text is dropped
         // once timer passes the duration.
         current.params[3] += Actor.scaleRadius(current.params[5]) >> 8;
         current.params[4] += Actor.scaleRadius(current.params[6]) >> 8;
         if (current.timer > current.params[2]) {
            effectQueue.remove((ListNode) node);
         }
      }
   }

   private static void drawEffects() {
      if (effectQueue == null) {
         return;
      }
      for (Object node = effectQueue.head; node != null; node = ((ListNode) node).next) {
         Actor actor;
         // params[8] must be a valid hudFonts index (0 to 4); the text is drawn at the owner's
         // screen point plus its accumulated offsets.
         int[] screen = GameUiHelper.toLocalPoint((actor = (Actor) ((ListNode) node).value).posX, actor.posY);
         hudFonts[actor.params[8]].setPalette(actor.params[7]);
         hudFonts[actor.params[8]].drawText(BaseCanvas.graphics, actor.label, screen[0] + actor.params[3], screen[1] + actor.params[4], 3);
      }
   }

   public static void updateWorld() throws UnsupportedEncodingException {
      // Marks the frame for repaint so paintFrame also draws while a dialog is shown.
      reloadNeeded = true;
      MapScreen.tickChat();
      DebugOverlay.startSlot(4, "UMAP");
      // Actors and camera move before updateEffects, so floating texts follow this frame's owner
      // positions.
      updateMap();
      DebugOverlay.endSlot(4);
      updateEffects();
      updateToast();
      updateBanner();
      GameScreenController.tickBuffTimers();
      GameScreenController.tickCooldowns();
      MapScreen.updateNotices();
      MenuScreen.openBoard();
      MapScreen.updateCursor();
      MenuScreen.slideBoard();
      GameScreenController.tickKeepAlive();
      GameScreenController.tickCountdown();
      MenuScreen.updateTicker();
   }

   static void updateCamera() {
      // In state 30 the camera is left where it is. Otherwise it centres on the player 10 pixels
      // lower: a player at pixel 400, 300 on a 240x320 screen gives 280, 150 before clamping.
      if (currentState != 30) {
         cameraX = BaseCanvas.toPixels(player.getScreenX(BaseCanvas.toFixed(0)));
         cameraY = BaseCanvas.toPixels(player.getScreenY(BaseCanvas.toFixed(0))) + 10;
         cameraX -= screenWidth >> 1;
         cameraY -= screenHeight >> 1;
         cameraX = GameUiHelper.clamp(cameraX, mapMinX, mapMaxX);
         cameraY = GameUiHelper.clamp(cameraY, mapMinY, mapMaxY);
      }

      renderX = cameraX;
      renderY = cameraY;
      // shake alternates direction each frame and fades out
      if (shakeTime != 0) {
         // A shake of 3 gives offsets -3, 2, -2, 1, -1, 0 over six frames; once both offsets are 0
         // shakeTime returns to 0.
         shakeTime = -shakeTime;
         shakeY = -shakeY;
         shakeX = -shakeX;
         if (shakeY > 0) {
            --shakeY;
         }
         if (shakeX > 0) {
            --shakeX;
         }
         if (shakeY == 0 && shakeX == 0) {
            shakeTime = 0;
         }
      }

      // The timer ends any shake even if the offsets have not faded to zero yet.
      shakeTimer -= BaseCanvas.frameDelta;
      if (shakeTimer <= 0) {
         shakeTime = 0;
         shakeX = 0;
         shakeY = 0;
      }

      renderX += shakeX;
      renderY += shakeY;
      renderX = GameUiHelper.clamp(renderX, mapMinX, mapMaxX);
      renderY = GameUiHelper.clamp(renderY, mapMinY, mapMaxY);
      viewBounds[0] = BaseCanvas.toFixed(renderX);
      viewBounds[1] = BaseCanvas.toFixed(renderY);
      viewBounds[2] = BaseCanvas.toFixed(renderX + (screenWidth - 1));
      viewBounds[3] = BaseCanvas.toFixed(renderY + (screenHeight - 1));
      // Only layer 0 follows the camera unless mapRenderMode is 1.
      Button.setLayerPosition(0, renderX, renderY);
      if (mapRenderMode == 1) {
         for (int layer = 1; layer < mapLayers; ++layer) {
            Button.setLayerPosition(layer, renderX, renderY);
         }
      }
   }

   static void shakeCamera(int strength, int duration) {
      // A new shake is ignored while one runs or while shakeTimer has time left.
      if (shakeTime == 0 && shakeTimer <= 0) {
         shakeTime = 1;
         shakeY = strength;
         shakeX = strength;
         shakeTimer = duration;
         return;
      }
   }

   static void setFocus(Actor actor) {
      // A null actor only sets the player when there is no focus yet; an existing focus is kept.
      if (actor == null) {
         if (focusActor == null) {
            focusActor = player;
            return;
         }
      } else if (actor != focusActor) {
         focusActor = actor;
      }
   }

   private static void updateFps() {
      fps = BaseCanvas.toFixed(BaseCanvas.frameDelta) / 1000;
   }

   private static void updateActors() {
      Actor actor = Actor.layerHeads[1];
      Actor next;
      for (; actor != null; actor = next) {
         next = actor.nextInLayer[1];
         // With none of the 0xE000000 flag bits, the actor is marked active. Flag 134217728
         // deactivates it; createActorByType sets that flag on units that are not isVisibleToPlayer. Bits 25 and
         // 26 alone leave it untouched.
         if (!actor.hasFlag(234881024)) {
            actor.markActive();
         } else if (actor.hasFlag(134217728)) {
            actor.deactivate(false);
         }
      }
   }

   /**
    * Actors are stepped before the camera moves, so the camera centres on this frame's player
    * position.
    */
   public static void updateMap() {
      DebugOverlay.startSlot(5, "UACTOR");
      updateActors();
      Actor.updateLayer(2);
      Actor.updateLayerActive(2);
      DebugOverlay.endSlot(5);
      updateCamera();
   }

   /**
    * Each layer reads four packed ids from layerTileIds: the low 16 bits select a sprite in
    * tileSprites and the high bits give a flag byte. 0x00020015 selects sprite 21 with flag 2, and
    * -1 leaves the slot empty. Tile sprites must already be loaded as type 6.
    */
   public static void setupTileLayers() {
      Sprite[] layerSprites = new Sprite[12];
      byte[] layerFlags = new byte[12];
      for (int layer = 0; layer < mapLayers; ++layer) {
         Button.releaseLayer(layer);
         for (int slot = 0; slot < 4; ++slot) {
            int tileId;
            if ((tileId = layerTileIds[layer * 4 + slot]) != -1) {
               layerSprites[layer * 4 + slot] = (Sprite) tileSprites.get(new Integer(tileId & 0xffff));
               layerFlags[layer * 4 + slot] = (byte) ((tileId & ~0xffff) >> 16);
            }
         }
         // Layer index 3 is positioned but gets no setupMultiLayer call.
         if (layer != 3) {
            Button.setupMultiLayer(layer, layerSizes[layer], layerTiles[layer], layerFlips[layer], layerSprites, layerFlags, 0, 16, 0, 0);
         }
         Button.setLayerPosition(0 + layer, renderX, renderY);
      }
   }

   // GUI control widget (type 21): like the hotkey widget it draws nothing in the present code
   public static void drawControls(int x, int y) {
   }

   /**
    * Leaves the colour set on the graphics for later drawing.
    */
   public static void drawRect(int x, int y, int width, int height, int color) {
      BaseCanvas.setColor(color);
      BaseCanvas.drawRect(x, y, width, height);
   }

   public static void fillRect(int x, int y, int width, int height, int color) {
      BaseCanvas.setColor(color);
      BaseCanvas.fillRect(x, y, width, height);
   }

   // fills a translucent box by tiling a cached one-pixel-high RGB row
   public static void fillTranslucent(int pX, int pY, int width, int height, int color) {
      int colorIdx;
      // Only the three listed ARGB values are known; any other colour is replaced by the index 1
      // colour.
      switch (color) {
         case -2013265920:
            colorIdx = 2;
            break;
         case -1442840576:
            colorIdx = 0;
            break;
         default:
            color = -587202560;
            colorIdx = 1;
            break;
      }
      if (fillImages[colorIdx] == null) {
         int rowWidth;
         int[] rgb = new int[rowWidth = BaseCanvas.getRowWidth()];
         for (int i = 0; i < rowWidth; ++i) {
            rgb[i] = color;
         }
         fillImages[colorIdx] = Image.createRGBImage(rgb, rowWidth, 1, true);
      }
      // The box is cut to the current clip and then drawn one row at a time. Clip 0, 0, 240, 320
      // with a box at 200, 300 of 100 by 50 draws 20 rows of width 40; the old clip is restored
      // afterwards.
      savedClipX = BaseCanvas.getClipX();
      savedClipY = BaseCanvas.getClipY();
      savedClipW = BaseCanvas.getClipWidth();
      savedClipH = BaseCanvas.getClipHeight();
      int rightX = GameUiHelper.minInt(savedClipX + savedClipW, pX + width);
      int bottomY = GameUiHelper.minInt(savedClipY + savedClipH, pY + height);
      int adjustedX = GameUiHelper.maxInt(savedClipX, pX);
      int adjustedY = GameUiHelper.maxInt(savedClipY, pY);
      int boxWidth = rightX - adjustedX;
      int boxHeight = bottomY - adjustedY;
      BaseCanvas.setClip(adjustedX, adjustedY, boxWidth, boxHeight);
      for (int row = adjustedY; row < adjustedY + boxHeight; ++row) {
         BaseCanvas.drawImage(fillImages[colorIdx], adjustedX, row, 20);
      }
      BaseCanvas.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
   }

   /**
    * The map is drawn in a 60-pixel square left of offsetX. A position maps as pixel * scale >> 8
    * >> radarShift: pixel 320 with scale 64 and shift 1 gives 40. Players and party members are
    * drawn after the units, and the player dot last so it stays on top.
    */
   public static void drawRadar(int offsetX, int offsetY) {
      int[] tiles = GameUiHelper.radarShift;
      BaseCanvas.drawImage(bgImage, offsetX - 60 - 1, offsetY, 20);
      Actor actor = Actor.layerHeads[2];
      Actor next;
      for (; actor != null; actor = next) {
         next = actor.nextInLayer[2];
         // Type-1 units of faction 2 get a small 2x2 dot; others a 3x3 dot plus a marker frame by
         // side 1 to 3.
         if (actor.type == 1) {
            if (((CombatUnit) actor).faction == 2) {
               fillRect(((actor.posX >> 8) * scaleX >> 8 >> tiles[0]) + offsetX - 60 - 2, offsetY + ((actor.posY >> 8) * scaleY >> 8 >> tiles[1]), 2, 2,
                       -47289);
            } else {
               fillRect(((actor.posX >> 8) * scaleX >> 8 >> tiles[0]) + offsetX - 60 - 3, offsetY + ((actor.posY >> 8) * scaleY >> 8 >> tiles[1]) - 1, 3, 3,
                       -16720640);
               switch (((CombatUnit) actor).side) {
                  case 1:
                     uiSprites[1].paintFrameAt(BaseCanvas.graphics, 0, ((actor.posX >> 8) * scaleX >> 8 >> tiles[0]) + offsetX - 60 - 1,
                             offsetY + ((actor.posY >> 8) * scaleY >> 8 >> tiles[1]), 0);
                     break;
                  case 2:
                     uiSprites[1].paintFrameAt(BaseCanvas.graphics, 1, ((actor.posX >> 8) * scaleX >> 8 >> tiles[0]) + offsetX - 60 - 1,
                             offsetY + ((actor.posY >> 8) * scaleY >> 8 >> tiles[1]), 0);
                     break;
                  case 3:
                     uiSprites[1].paintFrameAt(BaseCanvas.graphics, 2, ((actor.posX >> 8) * scaleX >> 8 >> tiles[0]) + offsetX - 60 - 1,
                             offsetY + ((actor.posY >> 8) * scaleY >> 8 >> tiles[1]), 0);
                     break;
                  default:
                     break;
               }
            }
         } else if (actor != player && actor.type == 0 && MenuScreen.isPartyMember(actor.label)) {
            fillRect(offsetX + ((actor.posX >> 8) * scaleX >> 8 >> tiles[0]) - 60 - 2, offsetY + ((actor.posY >> 8) * scaleY >> 8 >> tiles[1]) - 2, 4, 4,
                    -65281);
         } else if (actor.type == 5 && actor.sprite.getAnimationId() == 75) {
            drawBlink(offsetX + ((actor.posX >> 8) * scaleX >> 8 >> tiles[0]) - 60, offsetY + ((actor.posY >> 8) * scaleY >> 8 >> tiles[1]) - 2, -12544, 2);
         }
      }
      fillRect(offsetX + ((player.posX >> 8) * scaleX >> 8 >> tiles[0]) - 60 - 2, offsetY + ((player.posY >> 8) * scaleY >> 8 >> tiles[1]) - 2, 4, 4,
              -16193296);
      drawRect(offsetX - 61 - 1, offsetY, 61, 61 + BaseCanvas.getFontHeight() + 1, -3169);
      fillRect(offsetX - 61, offsetY + 60, 61, BaseCanvas.getFontHeight() + 2, -16777216);
      MapScreen.drawTextSlot(mapName, -1197471, offsetX - 30, offsetY + 61 + 1, 60, 17, true, true, 2);
      hudFonts[4].setPalette(0);
      stringBuffer = new StringBuffer();
      stringBuffer.append(player.posX >> 8).append(":").append(player.posY >> 8);
      hudFonts[4].drawText(BaseCanvas.graphics, stringBuffer.toString(), offsetX - 30, 59, 33);
   }

   /**
    * Cycles over 8 * duration frames. With duration 2: frames 0-3 draw one ring, 4-7 two, 8-11
    * three, 12-13 two, 14-15 none; each ring is 2 pixels wider than the last.
    */
   public static void drawBlinkFrame(int x, int y, int radius, int color, int duration) {
      --x;
      --y;
      BaseCanvas.setColor(color);
      int rings;
      if (BaseCanvas.frameCounter % (8 * duration) < 2 * duration) {
         rings = 1;
      } else if (BaseCanvas.frameCounter % (8 * duration) < 3 * duration) {
         rings = 2;
      } else if (BaseCanvas.frameCounter % (8 * duration) < 4 * duration) {
         rings = 2;
      } else if (BaseCanvas.frameCounter % (8 * duration) < 5 * duration) {
         rings = 3;
      } else if (BaseCanvas.frameCounter % (8 * duration) < 6 * duration) {
         rings = 3;
      } else if (BaseCanvas.frameCounter % (8 * duration) < 7 * duration) {
         rings = 2;
      } else {
         rings = 0;
      }
      BaseCanvas.fillRect(x + 1, y + 1, 1, 1);
      for (int c = 0; c < rings; ++c) {
         BaseCanvas.drawArc(x - (radius + (c << 1)), y - (radius + (c << 1)), radius + (c << 1) << 1, radius + (c << 1) << 1, 0, 360);
      }
   }

   /**
    * With duration 2 over 16 frames: frames 0-5 draw a 2x2 dot, 6-7 and 14-15 a 3x3 block, 8-13
    * the dot inside a 5x5 outline.
    */
   public static void drawBlink(int pX, int pY, int col, int duration) {
      BaseCanvas.setColor(col);
      if (BaseCanvas.frameCounter % (8 * duration) < 3 * duration) {
         BaseCanvas.fillRect(pX - 1, pY - 1, 2, 2);
         return;
      }
      if (BaseCanvas.frameCounter % (8 * duration) < 4 * duration || BaseCanvas.frameCounter % (8 * duration) >= 7 * duration) {
         BaseCanvas.fillRect(pX - 2, pY - 2, 3, 3);
         return;
      }
      BaseCanvas.fillRect(pX - 1, pY - 1, 2, 2);
      BaseCanvas.drawRect(pX - 3, pY - 3, 5, 5);
   }

   private static void updateToast() {
      // The timer only counts down above 1000. A message wider than 240 pixels starts at 5000 and
      // a shorter one at 4000, so they stay up until 4000 or 3000 of frameDelta have passed.
      if (messageText != null && messageTimer > 1000) {
         messageTimer -= BaseCanvas.frameDelta;
      }
      if (messageTimer <= 1000) {
         if (toastQueue.size != 0) {
            messageText = (String) toastQueue.removeFirst();
            if (BaseCanvas.textWidth(messageText) > 240) {
               messageTimer = 5000;
               MapScreen.marqueeX[3] = 10;
               return;
            }
            messageTimer = 4000;
            return;
         }
         messageText = null;
         messageTimer = 1000;
      }
   }

   public static void showMessage(String text, int duration, int mode, boolean urgent) {
      if (!GameUiHelper.isNotBlank(text)) {
         return;
      }
      // Mode 1 queues a toast: an urgent one drops the oldest queued text, is added last and ends
      // the current toast; a non-urgent one is dropped once six are queued. Blank text is ignored
      // in every mode.
      if (mode == 1) {
         if (urgent) {
            if (toastQueue.size > 0) {
               toastQueue.removeFirst();
            }
            toastQueue.addLast(text);
            messageTimer = 1000;
            return;
         }
         if (toastQueue.size < 6) {
            toastQueue.addLast(text);
            return;
         }
      } else if (mode == 0) {
         // Mode 0 shows a timed GUI message instead. Setting dialogShown makes updateFrame route
         // input to GuiController; other modes do nothing.
         GuiController.showTimedMessage(text, duration);
         GuiController.dialogShown = true;
         reloadNeeded = true;
      }
   }

   public static void showMessageDefault(String text, int duration, int mode) {
      showMessage(text, duration, mode, false);
   }

   public static void showInfo(String text) {
      showColoredText(-1, -655, text);
   }

   public static void showColoredText(int color, int duration, String text) {
      if (color != -1) {
         color &= 0xff;
      }
      textBuffer = GameState.colorText("", duration);
      if (color != -1) {
         // An item mark is embedded inline as the marker "[\\I]", a NUL char, the colour as a
         // char, then "[I]"; BaseCanvas.drawLines draws it as drawItemIcon(0, color) (the item's
         // icon). Only the low byte of the colour is kept. showInfo passes -1, which adds no
         // marker.
         textBuffer = new StringBuffer().append(textBuffer).append("[\\I]").append(String.valueOf('\0'))
                 .append(String.valueOf((char) color)).append("[I]").toString();
      }
      textBuffer = new StringBuffer().append(textBuffer).append(text).toString();
      // At most six banners are queued; later ones are dropped. bannerLines is created here
      // because updateBanner sets it to null when the queue empties.
      if (bannerQueue.size < 6) {
         bannerQueue.addLast(textBuffer);
      }
      if (bannerLines == null) {
         bannerLines = new Vector();
      }
   }

   /**
    * Only advances the banner timer and queue; drawBanner does the drawing. It uses the same
    * 1000-floor scheme as updateToast.
    */
   private static void updateBanner() {
      if (bannerText != null && bannerTimer > 1000) {
         bannerTimer -= BaseCanvas.frameDelta;
      }
      if (bannerTimer <= 1000) {
         if (bannerQueue.size != 0) {
            bannerText = (String) bannerQueue.removeFirst();
            BaseCanvas.clearLines(bannerLines, 0, 0);
            // Each banner is wrapped at 240 pixels into bannerLines and shown for 3000 of
            // frameDelta.
            BaseCanvas.wrapText(bannerLines, bannerText, 240, 21, 24);
            bannerTimer = 4000;
            return;
         }
         bannerText = null;
         bannerLines = null;
         bannerTimer = 1000;
      }
   }

   private static void drawBanner() {
      if (bannerText != null && bannerTimer > 1000) {
         // moveDir holds the width of the wrapped lines here; the box is 16 pixels tall, 110 above
         // the bottom, flush with the right edge.
         moveDir = BaseCanvas.measureList(bannerLines);
         fillTranslucent(screenWidth - moveDir - 0, screenHeight - 110, moveDir, 16, (bannerTimer > 4096 ? 4096 : bannerTimer) * 255 >> 12 << 24 | 0x7c00a2);
         BaseCanvas.drawLines(bannerLines, screenWidth - 0, screenHeight - 110 + (16 - BaseCanvas.getFontHeight()) / 2);
      }
   }

   private static void drawToast() {
      drawToastAt(0, screenHeight - 80 - BaseCanvas.getFontHeight(), screenWidth);
   }

   public static void drawToastAt(int x, int y, int width) {
      if (messageText != null && messageTimer > 1000) {
         // Alpha is min(timer, 4096) * 255 >> 12: a timer of 2048 gives 127. Above 4000 the text
         // is drawn still and left-aligned.
         fillTranslucent(x, y, width, 16, (messageTimer > 4096 ? 4096 : messageTimer) * 255 >> 12 << 24 | 0);
         if (messageTimer > 4000) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, messageText, -65536, x + 10, y + BaseCanvas.getFontHeight() + 2, 36);
            return;
         }
         if (BaseCanvas.textWidth(messageText) > screenWidth) {
            // A text wider than the screen scrolls; whenever drawMarqueeSlot returns false the
            // timer is set back to 4000, which keeps the message up longer.
            if (!MapScreen.drawMarqueeSlot(messageText, (messageTimer > 4096 ? 4096 : messageTimer) * 255 >> 12 << 24 | 0xff0000, 0, y + BaseCanvas.getFontHeight() + 2, width, 36, true, 3)) {
               messageTimer = 4000;
               return;
            }
         } else {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, messageText, (messageTimer > 4096 ? 4096 : messageTimer) * 255 >> 12 << 24 | 0xff0000, x + (width >> 1), y + BaseCanvas.getFontHeight() + 2, 33);
         }
      }
   }

   /**
    * Types 5, 7, 10 and 15 to 17 take their sprite from effectSprites, and types 11 to 14 have
    * none. Other types index uiSprites.
    */
   public static Actor spawnEffect(int effectType, int spriteIndex, String label, int posX, int posY) {
      Actor effect;
      Sprite sprite;
      switch (effectType) {
         case 5:
         case 7:
         case 10:
            effect = new Actor();
            sprite = effectSprites[spriteIndex];
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            effect = new Actor();
            sprite = null;
            break;
         case 15:
         case 16:
         case 17:
            posY++;
            effect = new Actor();
            sprite = effectSprites[spriteIndex];
            break;
         default:
            effect = new Actor();
            sprite = uiSprites[spriteIndex];
            break;
      }
      effect.type = effectType;
      if (label != null) {
         effect.label = label;
         GameUiHelper.registerEntity(effect);
      }
      // An index of -1 creates an effect with no sprite; an empty sprite slot returns null and
      // nothing is linked.
      if (spriteIndex != -1) {
         if (sprite == null) {
            return null;
         }
         effect.sprite = new Button(sprite, BaseCanvas.toPixels(posX), BaseCanvas.toPixels(posY));
      }
      // Every effect is linked into layer 1, which updateActors walks each frame.
      effect.status |= 0x80000000;
      effect.posX = posX;
      effect.posY = posY;
      effect.resetAction();
      effect.updateBounds();
      effect.markActive();
      effect.advance(0);
      Actor.link(effect, 1);
      return effect;
   }

   public static void drawItemIcon(int frame, int icon, int x, int y) {
      // Only the low byte of icon is used as the frame index.
      uiSprites[5].paintFrame(BaseCanvas.graphics, frame, icon & 0xff, x, y, 0);
   }

   public static void setItemIconPalette(int palette) {
      uiSprites[5].setPalette(palette);
   }

   private static final void drawPlayerPanel() {
      // With settings bit 8 set the radar is hidden and this panel shows the player's coordinates
      // and the map name at the top centre instead.
      if (MapScreen.getBit(GameMenus.settingsWord, 8) == 1) {
         hudPanels.paintFrameAt(BaseCanvas.graphics, 5, screenWidth / 2, 0, 0);
         hudFonts[2].setPalette(0);
         stringBuffer = new StringBuffer();
         stringBuffer.append("X:").append(player.posX >> 8).append("Y:").append(player.posY >> 8);
         hudFonts[2].drawText(BaseCanvas.graphics, stringBuffer.toString(), screenWidth / 2, 21, 17);
         MapScreen.drawTextSlot(mapName, -1197471, screenWidth / 2, 7, 70, 3, true, true, 2);
      }
   }

   private static int tierIndexOf(Actor actor) {
      if (actor.type == 0) {
         CombatUnit mon;
         // Teams 0 to 3 map to frame pairs starting at 0, 2, 4 and 6, offset by seed. Type-1 units
         // use 13, or 14 when faction is 2, and other actors use 14.
         switch ((mon = (CombatUnit) actor).team) {
            case 0:
               return 0 + mon.seed;
            case 1:
               return 2 + mon.seed;
            case 2:
               return 4 + mon.seed;
            case 3:
               return 6 + mon.seed;
            default:
               break;
         }
      } else if (actor.type == 1) {
         switch (((CombatUnit) actor).faction) {
            case 2:
               return 14;
            default:
               return 13;
         }
      }
      return 14;
   }

   /**
    * Mode 0 draws the player's panel, 1 the target's, 2 the team list; the bars are scaled to a
    * fixed pixel width. The mp bar is 41 pixels long, so mp 20 of 40 draws 20 pixels; a zero
    * maximum skips its bar.
    */
   public static void drawStatusPanel(int panelMode, int pX, int pY) {
      switch (panelMode) {
         case 0:
            if (player != null) {
               fillRect(pX + 67 - 35, pY + 22, 45, 10, -16777216);
               hudPanels.paintFrameAt(BaseCanvas.graphics, 4, pX + 35 - 35, pY, 0);
               if (player.hpMax != 0) {
                  for (int i = 0; i < hpColors.length; ++i) {
                     BaseCanvas.setColor(hpColors[i]);
                     // A full bar is 43 pixels: hp 30 with hpMax 60 draws 21. The hpMax !=
                     // 0 test guards the division.
                     BaseCanvas.drawLine(pX + 70 - 35, pY + 23 + i, pX + 70 + player.hp * 43 / player.hpMax - 35, pY + 23 + i);
                  }
               }
               if (player.mpMax != 0) {
                  for (int i = 0; i < mpColors.length; ++i) {
                     BaseCanvas.setColor(mpColors[i]);
                     BaseCanvas.drawLine(pX + 69 - 35, pY + 27 + i, pX + 69 + player.mp * 41 / player.mpMax - 35, pY + 27 + i);
                  }
               }
               uiSprites[3].paintFrameAt(BaseCanvas.graphics, tierIndexOf(player), pX + 53 - 35, pY + 19, 0);
               hudFonts[3].setPalette(1);
               hudFonts[3].drawText(BaseCanvas.graphics, String.valueOf(player.level), pX + 72 - 35, pY + 11, 0);
               return;
            }
            break;
         case 1:
            if (player.target != null) {
               int shift = 0;
               // The target panel moves 61 pixels left when the radar is shown (bit 8 clear), the
               // width of the radar.
               if (MapScreen.getBit(GameMenus.settingsWord, 8) == 0) {
                  shift = -61;
               }
               if (player.target.type == 0 || player.target.type == 1) {
                  fillRect(pX + shift + 532 - 465, pY + 22, 44, 10, -16777216);
                  hudPanels.paintFrameAt(BaseCanvas.graphics, 6, pX + shift + 605 - 465, pY, 0);
                  if (((CombatUnit) player.target).hpMax != 0) {
                     for (int i = 0; i < hpColors.length; ++i) {
                        BaseCanvas.setColor(hpColors[i]);
                        BaseCanvas.drawLine(pX + 530 + shift - 465, pY + 23 + i,
                                pX + 530 + ((CombatUnit) player.target).hp * 43 / ((CombatUnit) player.target).hpMax + shift - 465, pY + 23 + i);
                     }
                  }
                  if (((CombatUnit) player.target).mpMax != 0) {
                     for (int i = 0; i < mpColors.length; ++i) {
                        BaseCanvas.setColor(mpColors[i]);
                        BaseCanvas.drawLine(pX + 532 + shift - 465, pY + 27 + i,
                                pX + 532 + ((CombatUnit) player.target).mp * 41 / ((CombatUnit) player.target).mpMax + shift - 465, pY + 27 + i);
                     }
                  }
               }
               if (player.target.type == 0) {
                  uiSprites[3].paintFrameAt(BaseCanvas.graphics, tierIndexOf(player.target), pX + 588 + shift - 465, pY + 19, 1);
               } else if (player.target.type == 1) {
                  uiSprites[3].paintFrameAt(BaseCanvas.graphics, tierIndexOf(player.target), pX + 588 + shift - 465, pY + 19, 1);
               }
               if (player.target.type != 0 && player.target.type != 1) {
                  break;
               }
               hudFonts[3].setPalette(1);
               hudFonts[3].drawText(BaseCanvas.graphics, String.valueOf(((CombatUnit) player.target).level), pX + 569 + shift - 465, pY + 11, 8);
               return;
            }
            break;
         case 2:
            // Team rows are 46 pixels apart and skip the entry whose id matches the player's
            // label. An entry holds the name index in [1], tier in [3], hp and max in [4] and [5],
            // mp and max in [6] and [7], level in [8]; bars and tier are drawn only when [9] is 1,
            // and the maxima must then be nonzero.
            if (MenuScreen.teamMembers != null) {
               if (MenuScreen.teamMembers.size == 0) {
                  return;
               }
               Object node = MenuScreen.teamMembers.head;
               int rowY = 21;
               while (node != null) {
                  int[] entry;
                  if (GameUiHelper.intToString((entry = (int[]) ((ListNode) node).value)[0]).equals(player.label)) {
                     node = ((ListNode) node).next;
                     continue;
                  }
                  BaseCanvas.setColor(-16777216);
                  BaseCanvas.fillRect(pX + 22, pY + rowY + hudPanels.getMinY(7) + 20 + 0 - 36, 43, 7);
                  hudPanels.paintFrameAt(BaseCanvas.graphics, 7, pX + 0, pY + rowY - 36 + 18, 0);
                  if (entry[9] == 1) {
                     uiSprites[3].paintFrameAt(BaseCanvas.graphics, entry[3] + 8, pX + 70 - 53, pY + rowY + hudPanels.getMinY(7) + 20 - 36, 0);
                  } else {
                     uiSprites[3].paintFrameAt(BaseCanvas.graphics, 12, pX + 70 - 53, pY + rowY + hudPanels.getMinY(7) + 20 - 36, 0);
                  }
                  int nameColor;
                  // The first team member's name is drawn in a different colour from the rest.
                  if (node == MenuScreen.teamMembers.head) {
                     nameColor = -8188028;
                  } else {
                     nameColor = -10471408;
                  }
                  GameUiHelper.drawOutlinedText(BaseCanvas.graphics, BaseCanvas.getStringTable(3).get(entry[1]), -1, nameColor, pX + 5, pY + rowY + hudPanels.getMinY(7) - 36, 36);
                  if (entry[9] == 1) {
                     for (int i = 0; i < 2; ++i) {
                        BaseCanvas.setColor(hpColors[i]);
                        BaseCanvas.drawLine(pX + 70 - 44, pY + rowY + hudPanels.getMinY(7) + i + 20 - 36, pX + 70 + entry[4] * 38 / entry[5] - 44,
                                pY + rowY + hudPanels.getMinY(7) + i + 20 - 36);
                     }
                     for (int i = 0; i < 2; ++i) {
                        BaseCanvas.setColor(mpColors[i]);
                        BaseCanvas.drawLine(pX + 69 - 44, pY + rowY + hudPanels.getMinY(7) + i + 23 - 36, pX + 69 + entry[6] * 38 / entry[7] - 44,
                                pY + rowY + hudPanels.getMinY(7) + i + 23 - 36);
                     }
                  }
                  hudFonts[2].setPalette(1);
                  hudFonts[2].drawText(BaseCanvas.graphics, new StringBuffer().append("").append(entry[8]).toString(), pX + 69 - 44,
                          pY + rowY + hudPanels.getMinY(7) + 12 - 36, 0);
                  rowY += 46;
                  node = ((ListNode) node).next;
               }
            }
            break;
         default:
            break;
      }
   }

   private void handleGameState(int event) throws Exception {
      if (event == 0) {
         // On entering, a level-1 player starts tutorial group 0 unless it has already started.
         GuiController.setHints(483, 14, false);
         if (player.level == 1 && !MapScreen.isGroupStarted(0)) {
            MapScreen.activateGroup(0, 0);
         }
      }

      if (event == 1) {
         if (!GuiController.dialogShown) {
            MapScreen.showTutorialStep(0);
            if (GuiController.screenId == 1011 && GuiController.screenDone) {
               GuiController.screenDone = false;
            } else if (GuiController.screenId == 1013) {
               MapScreen.showTutorialStep(2);
            } else if (GuiController.screenId == 308 && GuiController.screenDone) {
               GuiController.screenDone = false;
               if (GuiController.messageMode == 1) {
                  GameScreenController.screenChanged = true;
                  int[] tiers = {GameScreenController.selectedTier};
                  GameState.writeIntArray((byte) 1, GameState.pendingText, tiers);
                  BaseCanvas.connection.sendPacket((short) 514);
                  GameScreenController.pendingIndex = -1;
               }
               BaseCanvas.clearKeys();
            }
         }

         // The loader thread is dropped once it has reached step 9.
         if (GameController.loadThread != null && GameController.loadThread.step >= 9) {
            GameController.loadThread = null;
         }

         if (GameState.mode == 0) {
            GameScreenController.resetTimers();
            BaseCanvas.clearKeys();
         }

         updateWorld();
         MapScreen.updateOverlay();
         if (player.hasFlag(2048)) {
            handleMenuInput();
         }
         if (GameState.choiceListOpen || GameState.busy) {
            queueState(36);
         }
         if (GameScreenController.effectActive) {
            GameScreenController.updateEffect();
         }
         int key;
         // Key 18 always opens the main menu (state 5); forceRedraw does so once, guarded by
         // exitRequested.
         if ((key = BaseCanvas.pollKey()) == 18 || BaseCanvas.forceRedraw && !exitRequested) {
            exitRequested = true;
            queueState(5);
         } else if (key == 19) {
            // the right soft key, hinted 483: the chat log (47)
            queueState(47);
         }
      }

      if (event == 2) {
         renderWorld();
         BaseCanvas.translate(-offsetX, -offsetY);
         if (MenuScreen.showTargetCursor && player.target != null && player.target.type == 0) {
            moveDir = 0;
            // The cursor list moves 61 pixels left while the radar is shown, as in the target
            // panel.
            if (MapScreen.getBit(GameMenus.settingsWord, 8) == 0) {
               moveDir = -61;
            }
            MapScreen.drawCursorList(screenWidth + moveDir - (GameController.iconSprite.getWidth(52) >> 1), hudPanels.getHeight(4) + 15);
         }
         MapScreen.drawOverlay();
         if (GameScreenController.effectActive) {
            GameScreenController.drawEffect();
         }
         if (GameState.mode == 0) {
            GameScreenController.drawCountdown();
         }
         BaseCanvas.translate(offsetX, offsetY);
      }

      if (event == 3 && GameScreenController.effectActive) {
         GameScreenController.effectActive = false;
      }
   }

   // Text is wrapped and drawn in the one system font; callers select it before a line list is
   // built or drawn.
   public static void selectDefaultFont() {
      BaseCanvas.graphics.setFont(BaseCanvas.getFont());
   }

   /**
    * menuOptions must hold at least one row, because resetDialogLayout reads row 0 after menuIndex
    * is reset. The text is wrapped to the width of panel frame 118 less 12 pixels.
    */
   public static void showDialogText(String text) {
      GuiController.setHints(-1, 14, false);
      menuIndex = 0;
      isProcessNetworkRequested = false;
      resetDialogLayout();
      if (GameUiHelper.isNotBlank(text)) {
         menuLines = new Vector();
         BaseCanvas.clearLines(menuLines, 0, 0);
         BaseCanvas.wrapText(menuLines, text, hudPanels.getWidth(118) - 12, 18, 17);
      }
   }

   private static void resetDialogLayout() {
      textBuffer = "";
      // Command 1 to 4 picks texts 741, 740, 742 or 743 as the heading; others leave it empty.
      // Text 1479 follows on a new line, wrapped at 190 pixels into chatLines.
      switch (menuOptions[menuIndex][0]) {
         case 1:
            textBuffer = GameUiHelper.getText(741);
            break;
         case 2:
            textBuffer = GameUiHelper.getText(740);
            break;
         case 3:
            textBuffer = GameUiHelper.getText(742);
            break;
         case 4:
            textBuffer = GameUiHelper.getText(743);
            break;
         default:
            break;
      }
      textBuffer = GameState.colorText(textBuffer, -1);
      textBuffer = textBuffer.concat("\n").concat(GameUiHelper.getText(1479));
      BaseCanvas.clearLines(chatLines, 0, 0);
      BaseCanvas.wrapText(chatLines, textBuffer, 190, 18, 20);
      textBuffer = null;
   }

   public static void clearMenuLines() {
      chatLines.removeAllElements();
      menuLines = null;
      menuOptions = null;
   }

   /**
    * Keys 5 or 11 send the selected command once. Up (1 or keyCodes[0]) and down (2 or
    * keyCodes[1]) wrap: with three options, up from 0 goes to 2. A GUI screen that just finished
    * consumes the frame instead.
    */
   private static void handleMenuInput() {
      if (menuOptions == null || menuOptions.length == 0) {
         return;
      }
      if (GuiController.isScreenDone()) {
         GuiController.screenDone = false;
         return;
      }
      int key;
      if ((key = BaseCanvas.pollKey()) != 5 && key != 11) {
         if (key == 1 || key == MapScreen.keyCodes[0]) {
            menuIndex = (byte) (menuIndex == 0 ? menuOptions.length - 1 : --menuIndex);
            resetDialogLayout();
            return;
         }
         if (key == 2 || key == MapScreen.keyCodes[1]) {
            menuIndex = (byte) (menuIndex == menuOptions.length - 1 ? 0 : ++menuIndex);
            resetDialogLayout();
         }
      } else if (!isProcessNetworkRequested) {
         sendCommand((byte) menuOptions[menuIndex][0]);
         isProcessNetworkRequested = true;
      }
   }

   private static void drawMenuLines() {
      if (player.hasFlag(2048) && menuOptions != null && menuOptions.length != 0) {
         int centerX = screenWidth >> 1;
         int centerY = screenHeight >> 1;
         hudPanels.paintFrameAt(BaseCanvas.graphics, 118, centerX, centerY, 0);
         GameController.iconSprite.paintFrameAt(BaseCanvas.graphics, 0, centerX - 78, centerY + 116, 0);
         if (menuLines == null) {
            BaseCanvas.setColor(-1);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(731), -1, centerX, centerY - 24, 3);
         } else {
            BaseCanvas.drawLines(menuLines, centerX, centerY - 24 - (BaseCanvas.getFontHeight() >> 1));
         }
         // Options are 25 pixels apart starting 16 below centre; the highlight frame sits 10
         // pixels above the selected one.
         MapScreen.drawStyledFrame(centerX - 77, centerY + 16 - 10 + 25 * menuIndex, 150, 20, 0);
         int count = menuOptions.length;
         for (int i = 0; i < count; ++i) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(menuOptions[i][1]), -1, centerX, centerY + 16 + 25 * i, 3);
         }
         // The text box grows 21 pixels per line plus 8: three lines give 71, placed 42 pixels
         // above centre.
         int boxHeight = 21 * BaseCanvas.getLineCount(chatLines) + 8;
         int boxX = screenWidth - 202 >> 1;
         int boxY = (screenHeight >> 1) - 42 - boxHeight;
         GameUiHelper.drawFrame(boxX, boxY, 202, boxHeight - 0, -1442840576);
         BaseCanvas.drawLines(chatLines, boxX + 6, boxY + 4);
      }
   }

   /**
    * One byte, the menu command, is written at offset 0 and sent as request 2001.
    */
   private static void sendCommand(byte command) {
      Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, command);
      BaseCanvas.connection.sendPacket((short) 2001);
   }

   private static void handleLobbyState(int event) throws Exception {
      if (event == 0) {
         reloadNeeded = false;
         GameState.actionPending = false;
         GameState.actionActive = true;
         MenuScreen.scrollOffset = 0;
         GameUiHelper.selectedIndex = 0;
         // Entry values 1700 and 1713 clear the pending name, label and chat lines; 1701 sets
         // hints, the button labels and the page cursors.
         if (MenuScreen.entryValues[MenuScreen.selectedSlot] != 1700 && MenuScreen.entryValues[MenuScreen.selectedSlot] != 1713) {
            if (MenuScreen.entryValues[MenuScreen.selectedSlot] == 1701) {
               GuiController.setHints(10, 14, false);
               MenuScreen.buttonLabels = 1;
               MenuScreen.resetPageCursors();
            }
         } else {
            MenuScreen.pendingName = "";
            MenuScreen.currentLabel = "";
            BaseCanvas.clearLines(chatLines, 0, 0);
         }
      }

      // the page that a -1716 from here opens (34) comes with its rows and their texts
      if (event == 3 && nextState != 34) {
         BaseCanvas.getStringTable(4).clear();
         MenuScreen.cellGrid = null;
      }

      if (event == 1) {
         updateWorld();
         int key;
         // Key 19 returns to the previous state unless an action is still pending.
         if ((key = BaseCanvas.pollKey()) == 19 && !GameState.actionPending) {
            queueState(prevState);
         }
         switch (MenuScreen.entryValues[MenuScreen.selectedSlot]) {
            case 1700:
               MenuScreen.scrollReport();
               break;
            case 1701:
               MenuScreen.handleKey();
               break;
            default:
               // entryTexts holds three strings per slot: [0] seeds the edit form, and [1] is
               // matched against "status=3" and "status=4".
               if (MenuScreen.entryTexts[MenuScreen.selectedSlot * 3 + 1].equals("status=3")) {
                  // For status=3 the confirm keys open an edit form in mode 10 and key 18 sends
                  // request 1713 with byte 1; status=4 uses mode 11 and byte 0.
                  if (key == 5 || key == 11) {
                     setDisplay(new EditForm(MenuScreen.entryTexts[MenuScreen.selectedSlot * 3 + 0], 10));
                     BaseCanvas.clearKeys();
                  } else if (key == 18) {
                     MenuScreen.writeCommand((byte) 1, MenuScreen.currentLabel);
                     BaseCanvas.connection.sendPacket((short) 1713);
                  }
               } else if (MenuScreen.entryTexts[MenuScreen.selectedSlot * 3 + 1].equals("status=4")) {
                  if (key == 5 || key == 11) {
                     setDisplay(new EditForm(MenuScreen.entryTexts[MenuScreen.selectedSlot * 3 + 0], 11));
                     BaseCanvas.clearKeys();
                  } else if (key == 18) {
                     MenuScreen.writeCommand((byte) 0, MenuScreen.currentLabel);
                     BaseCanvas.connection.sendPacket((short) 1713);
                  }
               }
         }
      }

      if (event == 2) {
         switch (MenuScreen.entryValues[MenuScreen.selectedSlot]) {
            case 1700:
               MenuScreen.drawServiceDetail();
               break;
            case 1701:
               break;
            default:
               if (MenuScreen.entryTexts[MenuScreen.selectedSlot * 3 + 1].equals("status=3")) {
                  MenuScreen.drawServiceDetail();
               } else if (MenuScreen.entryTexts[MenuScreen.selectedSlot * 3 + 1].equals("status=4")) {
                  MenuScreen.drawServiceDetail();
               }
         }
      }
   }

   /**
    * Registers five key mappings, then sets the default state and the singleton. On a 360x640
    * screen the layout offset is 60, 160; on a screen smaller than 240x320 it goes negative.
    */
   GameState3(Object owner, Object context) {
      super(owner, context);
      BaseCanvas.registerKey(false, 50, 8);
      BaseCanvas.registerKey(false, 52, 10);
      BaseCanvas.registerKey(false, 54, 12);
      BaseCanvas.registerKey(false, 56, 14);
      BaseCanvas.registerKey(false, 53, 11);
      initDefaults();
      instance = this;
      int width = screenWidth = instance.getWidth();
      int height = screenHeight = instance.getHeight();
      sizeChanged(width, height);
      // the layout is designed for 240x320 and centred on larger screens
      offsetX = width - 240 >> 1;
      offsetY = height - 320 >> 1;
   }

   /**
    * A missing instance is only logged; null is still returned.
    */
   public static GameState3 getInstance() {
      if (instance == null) {
         logException("ERROR: cGame Instance is null!!", null);
      }
      return instance;
   }

   /**
    * Size and offsets are recomputed each paint, so a size change takes effect on the next frame.
    */
   public final void paint() throws Exception {
      screenWidth = instance.getWidth();
      screenHeight = instance.getHeight();
      offsetX = screenWidth - 240 >> 1;
      offsetY = screenHeight - 320 >> 1;
      // landscape orientation only shows a centred notice
      if (screenHeight < screenWidth) {
         screenWidth = instance.getWidth();
         BaseCanvas.graphics.setColor(0);
         BaseCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
         BaseCanvas.graphics.setColor(0xffffff);
         int noticeWidth = 0;
         try {
            textBuffer = GameUiHelper.getText(1);
         } catch (Exception exception) {
            textBuffer = null;
         }
         if (textBuffer == null) {
            textBuffer = "loading...";
         }
         // The notice width is summed char by char to centre it; text 1 is used unless it fails or
         // is null.
         for (int i = 0; i < textBuffer.length(); i++) {
            noticeWidth += BaseCanvas.getFont().charWidth(textBuffer.charAt(i));
         }
         BaseCanvas.graphics.drawString(textBuffer, screenWidth - noticeWidth >> 1, screenHeight - BaseCanvas.getFont().getHeight() >> 1, 0);
         return;
      }
      updateFps();
      DebugOverlay.startSlot(3, "paint");
      paintFrame();
      DebugOverlay.endSlot(3);
      DebugOverlay.render(BaseCanvas.graphics);
      // While a timeout runs, its remaining seconds are shown; each time tickTimeout reports
      // expiry, retryCount grows and the connection reports error 1.
      if (Constants.timeoutActive == 1) {
         MapScreen.drawText(screenWidth >> 1, (screenHeight >> 1) + 5, 21, 3);
         GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(3), -1197471, -16777216, screenWidth >> 1, (screenHeight >> 1) - 10, 3);
         GameUiHelper.drawOutlinedText(BaseCanvas.graphics, new StringBuffer().append("").append(Constants.timeoutMillis / 1000L).toString(), -1197471, -16777216, screenWidth >> 1,
                 (screenHeight >> 1) + 10, 3);
         if (Constants.tickTimeout(BaseCanvas.frameDelta)) {
            Constants.retryCount++;
            BaseCanvas.connection.reportError(1, "httpl\ufffd\u04f3\ufffd\u02b1\n", null);
         }
      }
   }

   public final void update() throws Exception {
      // A connected session with no traffic for idleTimeout is dropped. lastActiveTime is reset so
      // the notice fires once per timeout period.
      if (BaseCanvas.connection != null && BaseCanvas.connection.connected && System.currentTimeMillis() - BaseCanvas.lastActiveTime > BaseCanvas.idleTimeout) {
         BaseCanvas.connection.disconnect();
         BaseCanvas.connection.notifyUser("out time exception", true);
         BaseCanvas.lastActiveTime = System.currentTimeMillis();
      }
      if (BaseCanvas.connection != null) {
         DebugOverlay.startSlot(8, "parse");
         // Incoming data is processed before updateFrame, so handlers see this frame's replies.
         BaseCanvas.connection.processIncoming();
         DebugOverlay.endSlot(8);
      }
      DebugOverlay.startSlot(2, "update");
      updateFrame();
      DebugOverlay.endSlot(2);
      DebugOverlay.shutdown();
      MapScreen.updateTimers();
      // Sleeps 15 ms per frame while the loader thread runs, so the loader gets CPU time.
      if (GameController.loadThread != null && GameController.loadThread.isAlive()) {
         Thread.sleep(15L);
      }
   }

   /**
    * The current state gets message 5 when the canvas is hidden and 4 when it is shown again.
    */
   public final void hideNotify() {
      super.hideNotify();
      dispatchMessage(5);
   }

   public final void showNotify() {
      super.showNotify();
      dispatchMessage(4);
   }

   public static void setDisplay(EditForm form) {
      BaseCanvas.display.setCurrent(form);
   }

   /**
    * The clip is set in screen coordinates by removing the translation for the call and then
    * restoring it.
    */
   public static void resetClip() {
      int translateX = BaseCanvas.getTranslateX();
      int translateY = BaseCanvas.getTranslateY();
      BaseCanvas.translate(-translateX, -translateY);
      BaseCanvas.setClip(0, 0, screenWidth, screenHeight);
      BaseCanvas.translate(translateX, translateY);
   }

   /**
    * Returns the text after label up to the next '&' (or the end): source "a=1&b=2" with label
    * "b=" gives "2"; a missing label gives null.
    */
   public static String extractParam(String source, String label) {
      int startIndex;
      if ((startIndex = source.indexOf(label)) == -1) {
         return null;
      }
      int endIndex;
      if ((endIndex = source.indexOf(38, startIndex)) == -1) {
         endIndex = source.length();
      }
      return source.substring(startIndex + label.length(), endIndex);
   }

   // draws value / 100 and value % 100 as two coloured numbers
   public static void drawNumber(int number, int x, int y, int align) {
      int xadd = 0;
      int hundreds = number / 100;
      int remainder = number % 100;
      switch (align) {
         case 20:
            if (hundreds > 0) {
               xadd = GameUiHelper.drawLabelBox(hundreds, -11776, x - 0, y, 65, -1, false, align);
            }
            if (remainder > 0) {
               GameUiHelper.drawLabelBox(remainder, -5647909, x + xadd, y, 66, -1, false, align);
               return;
            }
            break;
         case 24:
            if (remainder > 0) {
               xadd = GameUiHelper.drawLabelBox(remainder, -5647909, x, y, 66, -1, false, align);
            }
            if (hundreds > 0) {
               GameUiHelper.drawLabelBox(hundreds, -11776, x - xadd, y, 65, -1, false, align);
            }
            break;
         default:
            break;
      }
   }

   public static final void sendPing() {
      BaseCanvas.connection.sendPacket((short) 3820);
   }

   public static void sendByteA(byte value) {
      // Each send writes at offset 0 of Buffers.requestBuffer, so the next send overwrites it.
      // Buffers.outSize records the end offset before the opcode is raised.
      Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, value);
      BaseCanvas.connection.sendPacket((short) 3042);
   }

   /**
    * Sends the side byte as request 3701.
    */
   public static void requestTitles(byte side) {
      Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, side);
      BaseCanvas.connection.sendPacket((short) 3701);
   }

   /**
    * Sends the UTF-8 bytes as request 3702; an exception is printed and nothing is sent.
    */
   public static void sendString(String value) {
      try {
         Buffers.outSize = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, value.getBytes("UTF-8"));
         BaseCanvas.connection.sendPacket((short) 3702);
      } catch (Exception error) {
         error.printStackTrace();
      }
   }

   /**
    * Writes the side byte and then the UTF-8 line right after it, sent as request 3704.
    */
   public static void chooseTitle(byte side, String line) {
      try {
         int afterByte = BaseCanvas.writeByte(Buffers.requestBuffer, 0, side);
         Buffers.outSize = BaseCanvas.writeBytes(Buffers.requestBuffer, afterByte, line.getBytes("UTF-8"));
         BaseCanvas.connection.sendPacket((short) 3704);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static final void resetFlags() {
      GameState.actionPending = false;
      MenuScreen.showTargetCursor = false;
   }

   public static final void setShortValue(short value) {
      GameScreenController.unreadMail = value;
   }

   public static void sendCloseCode() {
      BaseCanvas.connection.sendPacket((short) 3852);
   }
}
