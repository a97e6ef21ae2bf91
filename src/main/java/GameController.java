import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameController extends BaseCanvas {
    /**
     * Loaded by initApp from pack /9 and drawn centred by runSplash, which picks frame 0 or 1 from
     * packageType; runSplash drops it again on exit.
     */
    public static Sprite logoSprite;
    /**
     * Full-screen background painted at the centre of most front-end scenes and behind the loader;
     * splash step 2 loads it, and loader type 3 reloads it when it has been set to null.
     */
    public static Sprite backgroundSprite;
    /**
     * Frame 0 is painted over the coloured bands by drawProgress, so this sprite must be loaded
     * (splash step 4) before any progress bar is drawn.
     */
    public static Sprite progressSprite;
    /**
     * Menu sheet from pack /11 used by the start, login, register, password, role and creation
     * screens; loader type 1 releases it when entering the game and loader type 3 reloads it on
     * the way back.
     */
    public static Sprite frameSprite;
    public static Sprite iconSprite;
    public static Sprite bankSprite;
    /**
     * Six role sprites indexed career * 2 + sex, so careers 0 to 2 each have two entries; filled
     * by loadSpriteArray and read by setRolePreview and the role carousel.
     */
    public static Sprite[] roleSprites;
    public static Button mainButton;
    public static Button listCursor;
    public static Button loadingIndicator;
    public static Sprite effectSprite;
    public static Button frameCursor;
    /**
     * Step counter for runSplash updates. Each update runs the case for the current value and then
     * adds one, so steps 1 to 6 load one piece per frame and from 7 on the splash only waits for
     * its timer.
     */
    public static int initStep;
    /**
     * Read by handleServerMessages when screen 26 closes: 0 exits, 2 opens latestVersion or
     * retries the pending request, 3 opens latestVersion or exits; other values only clear
     * screenDone.
     */
    public static int mode;
    /**
     * Link opened by handleServerMessages when the player accepts screen 26 with messageMode 1 in
     * mode 2 or 3; the app is then shut down.
     */
    public static String latestVersion;
    /**
     * When true, sendRequest skips the 5000 handshake and sends the stored request code directly
     * on a fresh connection; handleServerMessages sets it for the mode 2 retry.
     */
    public static boolean retryPending = false;
    /**
     * Request code and wait text remembered by sendRequest on a first attempt, so
     * handleServerMessages can send the same request again after a retry or gateway switch.
     */
    public static short pendingCode;
    public static int pendingWaitText;
    /**
     * Selects the server list's status label and colour (0 red text 1257, 1 yellow 1258, 2 green
     * 1259); values 0 and 1 also let the cursor reach the status row above the groups.
     */
    public static byte menuType;
    public static String nameText = "";
    /**
     * 1-based index into classOptions[1]; 0 means nothing chosen, which draws text 1277 and blocks
     * the detail form submission.
     */
    public static int classCode = 0;
    public static String phoneText = "";
    public static String idText = "";
    /**
     * 1-based index into classOptions[0]; 0 means nothing chosen and is rejected by
     * activateSelectedRow like the other empty fields.
     */
    public static int gradeCode = 0;
    public static String roleText = "";
    public static String guildText = "";
    /**
     * Wrapped text lines drawn by runAccountSecurity's panel. Exit from that scene drops them
     * unless the next state is 15, and the server list drops them unless the next state is 69, so
     * the two screens can hand the lines over.
     */
    public static Vector panelItems;
    /**
     * Account form layout: 0 is the phone binding form with rows 0..2, 1 is the detail form with
     * rows 0..5; other values show no form.
     */
    public static byte screenMode;
    /**
     * 0 shows the scrolling text panel, 1 shows the input form chosen by screenMode; keys mean
     * different things in each.
     */
    public static byte subMode;
    /**
     * Panel confirm behaviour: 1 goes on to state 15 (or re-sends login after three minutes), 0
     * sends login 5021 at once; it also picks soft key hint 11 or 9.
     */
    public static byte menuStep;
    public static byte pageStep;
    /**
     * Only when this is 1 does key 5 open the form and is the frame drawn around the panel's
     * button, so the two stay in step.
     */
    public static byte flagOne = 1;
    /**
     * Highlighted row of the phone form, kept in 0..2 with wrap-around; row 2 is the submit row in
     * activateSelectedRow.
     */
    public static byte phoneRow = 0;
    /**
     * Highlighted row of the detail form, kept in 0..5 with wrap-around; row 5 submits and the
     * others edit a field.
     */
    public static byte detailRow = 0;
    /**
     * Panel scroll position, kept between 9 and scrollLimit; 9 is the top, and each step above it
     * moves the text 21 px up.
     */
    public static byte scrollRow;
    public static byte scrollLimit;
    /**
     * Time runAccountSecurity was entered; the back and confirm keys compare it with a
     * three-minute (180000 ms) limit.
     */
    public static long sceneEnterTime;
    public static boolean forceRetry = false;
    /**
     * True when login was started without the login form (quick login from the start menu or
     * loader type 4); while set, moving up past the first server group cannot select the status
     * row.
     */
    public static boolean autoLogin = false;
    /**
     * Option text ids for the detail form: row 0 holds the three grade choices and row 1 the five
     * class choices, looked up with code - 1.
     */
    public static final short[][] classOptions = {{1278, 1279, 1280}, {1281, 1282, 1283, 1284, 1285}};
    /**
     * When false, runLoginScreen saves the root record with name, password and selection blanked,
     * while keeping them in memory for the current session; option 167 toggles it.
     */
    public static boolean rememberLogin = true;
    public static String loginTicket = "";
    public static String serverText = "";
    public static short lastRole;
    public static String userName = "";
    public static String password = "";
    public static String registerName = "";
    public static String registerPassword = "";
    public static String platformId = "";
    public static String mobileIdText = "";
    public static String appVersion = "";
    public static byte firstReport = 1;
    public static int channelId;
    public static int packageType;
    public static int promoterId;
    /**
     * Set to 1 before the start menu's quick registration and to 0 before the register form sends
     * 5020, so the request can tell the two apart.
     */
    public static int registerKind;
    /**
     * Reply flag read by the scenes; each scene resets it on entry (to -1, or 0 in the start menu)
     * and treats 1 as a successful answer. The loader resets it to -1 after every step.
     */
    public static int replyResult;
    /**
     * Send guard and counter: the register and role screens act only while it is 0 and then
     * increment it, and the server list counts its 111 resends in it; scenes reset it on entry and
     * exit.
     */
    public static int retryCount;
    public static String configValue;
    public static String newPassword;
    public static String confirmPassword;
    public static Object[][] serverData;
    public static byte[][][] sessionBytes;
    public static String[] groupNames;
    public static int selectedGroup;
    public static int selectedServer;
    /**
     * One entry per group in groupNames: 0 collapsed, 1 expanded. The list painter and
     * selectedRowIndex only count servers of groups holding 1.
     */
    public static int[] groupExpanded;
    public static String selectedServerName = "";
    public static boolean listOpen;
    /**
     * Milliseconds until the server list may be refreshed again; counts down by frameDelta each
     * update, and key 6 works only at 0 or below, after which it is set back to 15000.
     */
    public static int refreshCooldown;
    public static boolean statusRowSelected;
    public static String statusLabel;
    public static int statusColor;
    public static boolean statsReportPending = false;
    /**
     * Role list, seven entries per role: 0 id string, 1 name string, 2 race byte, 3 career byte, 4
     * a byte shown as a number with text 501, 5 sex byte and 6 a byte shown as text 297 + value.
     */
    public static Object[] playerSlots = new Object[0];
    /**
     * Number of roles; used as the carousel modulus and to choose between the empty screen (0),
     * creation and selection. The server list also tests it against -1.
     */
    public static int slotCount;
    /**
     * Carousel positions relative to the selected role, left (-1), right (1) and centre (0); the
     * centre comes last so the selected role's panel is drawn after the side roles.
     */
    public static int[] slotOffsets = {-1, 1, 0};
    public static Button rolePreview;
    /**
     * Record batch, four ints per record: action (0 or 2 asks the server with packet 202, 1
     * completes locally), then the two arguments for the request or for storePendingEntry.
     */
    public static int[] pendingList;
    public static int pendingDone;
    /**
     * Number of records in the current batch; -1 means the batch is not known yet, which makes
     * allRecordsArrived wait and runRecordScreen skip the progress bar.
     */
    public static int pendingTotal = -1;
    public static boolean pendingFailed = false;
    public static boolean pendingActive;
    public static boolean pendingSent;
    /**
     * Account name restored into BaseCanvas.rmsAccount by endRecordBatch before the record store
     * is saved.
     */
    public static String savedAccount;
    public static String newRoleName;
    public static String selectedRoleId = "";
    public static int selectedRoleSub;
    public static int selectedCareer;
    public static int selectedRace;
    public static int selectedSexIndex;
    /**
     * Four creation columns of (race, career) pairs, eight ints, built when the gender is
     * confirmed and sorted into career order 0, 2, 1, 3.
     */
    public static int[] careerColumns;
    public static int charStep;
    /**
     * Pixel points of the creation screen's connecting lines, indexed [row][column] with six rows
     * of four; the (0, 0) entries are corners no path reaches.
     */
    public static final int[][][] gridCoords = {{{0, 0}, {47, 103}, {75, 103}, {0, 0}},
            {{19, 112}, {47, 112}, {75, 112}, {103, 112}}, {{19, 125}, {47, 125}, {75, 125}, {103, 125}},
            {{19, 153}, {47, 153}, {75, 153}, {103, 153}}, {{19, 164}, {47, 164}, {75, 164}, {103, 164}},
            {{0, 0}, {47, 174}, {75, 174}, {0, 0}}};
    public static int reachedStep;
    /**
     * Which loading sequence loadStep runs: 0 start-up resources (8 steps), 1 game data (6), 2 map
     * (11), 3 return to the title (6), 4 quick login (3). Type 5 only changes what runLoader
     * paints.
     */
    public static int loadingType;
    /**
     * Scene queued by advanceWhenReady when loading is complete, or given to GuiController with
     * pendingTransition; advanceWhenReady sets it to -1 afterwards.
     */
    public static int nextScene;
    /**
     * Shared between two uses: the loader's current step and the role carousel's selected index.
     * prepareLoadStep resets it to 0, so loading after role selection forgets the carousel
     * position.
     */
    public static int loadIndex;
    public static int loadSteps;
    /**
     * prepareLoadStep sets loadReady and loadStep sets loadDone after the last step of a type that
     * does not chain; advanceWhenReady needs both and clears them.
     */
    public static boolean loadReady;
    public static boolean loadDone;
    /**
     * When set, runLoader asks it to stop on entry, and the three sprite loaders return without
     * loading anything.
     */
    public static LoopThread loadThread;
    public static String emptyText = "";
    /**
     * True from loader type 1 step 1, when front-end sprites are freed, until loader type 3 step 4
     * unloads the game data again.
     */
    public static boolean loadingRoles = false;
    /**
     * Two small ring caches filled by storeSlot and read by findSlotValue: slot 0 keeps five tile
     * sprites keyed by int, slot 1 keeps five map data blocks keyed by map name.
     */
    public static final int[] slotLimits = new int[2];
    public static final int[] slotCounts = new int[2];
    public static Object[] slotValues = new Object[2];
    public static Object[] slotKeys = new Object[2];
    public static int[] slotKinds = new int[2];
    public static int[] slotHeads = new int[2];
    public static String gPrefix = "G:";
    public static long lastLoadTime = 0L;
    public static boolean loadingPlugins = false;
    /**
     * Short values read once from pack /7 by loadConfigSizes; findIndexBelow scans them from the
     * end.
     */
    public static short[] cacheSizes;
    public static int cacheCount;
    /**
     * Scratch list reused by each cache-trimming step of preloadStep for keys that are cached but
     * not requested.
     */
    public static Vector unusedKeys = new Vector();
    /**
     * Text ids of loading tips; runLoader picks one at random when tipIndex is -1.
     */
    public static final int[] tipIds = {1107, 1108, 1109, 1110, 1111, 1112, 1113, 1114, 1115, 1116, 1117, 1118, 1119,
            1120, 1121, 1122, 1123, 1124, 1125, 1126, 1127, 1128, 1129, 1130, 1131, 1132, 1133, 1134, 1135, 1136, 1137,
            1138, 1139, 1140, 1141, 1142, 1143, 1144};
    /**
     * Text id of the current loading tip; runLoader draws a new one while it is -1 and sets it
     * back to -1 on exit.
     */
    public static int tipIndex;
    /**
     * Step result for the loader: -1 means the step has not reported, 0 means wait and repeat the
     * step, 1 means finished. Any value other than 0 lets loadStep advance, and it is reset to -1
     * after each advance.
     */
    public static int loadStatus = -1;
    /**
     * Progress over a whole chain of loaders. globalStep grows with every advance and is not reset
     * by prepareLoadStep, so type 4 counts 3 + 6 + 11 = 20 steps and type 1 counts 6 + 11 = 17.
     */
    public static int globalStep;
    public static int globalSteps;
    /**
     * Ten line colours of the progress bar, one per pixel row starting at y 276.
     */
    public static final int[] bandColors = {-12058610, -3206653, -25198, -3206653, -3206653, -3206653, -8781813,
            -7077887, -11993070, -12058610};

    /**
     * Splash scene. Entry resets initStep and forces a repaint; updates load the splash pack,
     * network settings, text pack and saved settings one step per frame; painting clears the
     * screen to white and centres the logo; exit drops the logo.
     */
    public static void runSplash(int sceneState) throws Exception {
        if (sceneState == 0) {
            initStep = 0;
            GameState3.reloadNeeded = true;
            BaseCanvas.fullRedraw = true;
        }
        if (sceneState == 1) {
            // One case runs per update and initStep then increments, so the loading is spread over
            // frames and the splash can repaint between steps; steps 0 and 3 do nothing.
            switch (initStep) {
                case 1:
                    BaseCanvas.openPack("/10");
                    break;
                case 2:
                    backgroundSprite = GameState3.loadSpriteFlags(0, 1, true, false, false);
                    break;
                case 3:
                    break;
                case 4:
                    progressSprite = GameState3.loadSpriteFlags(1, 1, true, false, false);
                    break;
                case 5:
                    BaseCanvas.closePack();
                    break;
                case 6:
                    // The User-Agent property becomes appVersion and is sent inside clientTag,
                    // e.g. "2_" followed by that value; if the property is missing the tag ends in
                    // "null".
                    appVersion = BaseCanvas.midlet.getAppProperty("User-Agent");
                    BaseCanvas.setEncoding("UTF-8");
                    BaseCanvas.packetBufferSize = 10240;
                    BaseCanvas.packetBufferCount = 4;
                    BaseCanvas.clientTag = new StringBuffer().append("2_").append(appVersion).toString();
                    BaseCanvas.initNetwork();
                    GameState3.currentVersion = BaseCanvas.midlet.getAppProperty("MIDlet-Version");
                    // versionString never ends below the installed version. A null value, or one
                    // that sorts lower as a string, is replaced by MIDlet-Version. This is a plain
                    // string comparison, so "1.10" sorts below "1.9".
                    if (GameState3.versionString == null
                            || GameState3.versionString.compareTo(GameState3.currentVersion) < 0) {
                        GameState3.versionString = GameState3.currentVersion;
                    }
                    platformId = "0";
                    if (isBlank(platformId)) {
                        platformId = "unknown";
                    }
                    mobileIdText = BaseCanvas.midlet.getAppProperty("Mobile-ID");
                    if (isBlank(mobileIdText)) {
                        mobileIdText = "0";
                    }
                    try {
                        // Both ids are parsed in one try, so a missing or non-numeric Channel-ID
                        // also leaves Promoter-ID unread; on failure the fields keep their earlier
                        // values.
                        channelId = Integer.parseInt(BaseCanvas.midlet.getAppProperty("Channel-ID").trim());
                        promoterId = Integer.parseInt(BaseCanvas.midlet.getAppProperty("Promoter-ID").trim());
                    } catch (Exception e) {
                    }
                    logLoad("COMMON TEXT --");
                    // The text pack must be loaded before applyDefaultSettings and loadRms, because
                    // both look up strings from it.
                    BaseCanvas.loadTextPack(new StringBuffer().append("/").append(BaseCanvas.packName(8)).toString(), 0);
                    GameMenus.applyDefaultSettings();
                    GameUiHelper.loadRms(0);
                    // A clear bit 0 in the saved settings word marks the first run of the
                    // application.
                    if (MapScreen.getBit(GameMenus.settingsWord, 0) == 0) {
                        BaseCanvas.firstRun = true;
                    }
                    break;
                default:
                    // From step 7 the splash waits until stateTimer passes 2000, then queues state
                    // 3 with loadingType 0 and nextScene 4, so the start-up loading ends in state
                    // 4.
                    if (initStep >= 7) {
                        if (GameState3.stateTimer > 2000) {
                            nextScene = 4;
                            loadingType = 0;
                            GameState3.queueState(3);
                            break;
                        }
                    }
                    break;
            }
            initStep++;
        }
        if (sceneState == 2) {
            // Painting happens only when a reload or forced redraw is pending, and reloadNeeded is
            // cleared afterwards, so the splash is drawn once rather than every frame.
            if (GameState3.reloadNeeded || BaseCanvas.forceRedraw) {
                BaseCanvas.setColor(-1);
                // The translate by the negative screen offset lets the white fill and the logo use
                // absolute screen coordinates; the second translate puts the offset back.
                BaseCanvas.translate(-GameState3.offsetX, -GameState3.offsetY);
                BaseCanvas.fillRect(0, 0, GameState3.screenWidth, GameState3.screenHeight);
                // Package 0 shows logo frame 0 and any other package frame 1.
                if (packageType == 0) {
                    GameState3.variant = 0;
                } else {
                    GameState3.variant = 1;
                }
                if (logoSprite != null) {
                    logoSprite.paintFrameAt(BaseCanvas.graphics, GameState3.variant, GameState3.screenWidth >> 1,
                            GameState3.screenHeight >> 1, 0);
                }
                BaseCanvas.translate(GameState3.offsetX, GameState3.offsetY);
                GameState3.reloadNeeded = false;
            }
        }
        if (sceneState == 3) {
            // Drop the logo sprite on exit so its images can be freed; nothing after the splash
            // draws logoSprite.
            logoSprite = null;
        }
    }

    /**
     * Opens a fresh connection to the gateway on port 80 and sends a request. On a first attempt
     * it stores type and waitTextId, then sends the 5000 handshake; the stored type is replayed later.
     * When retryPending is set it resends the stored type directly, assuming the handshake already
     * succeeded.
     */
    private static void sendRequest(short type, int waitTextId) {
        try {
            // The retry branch uses the existing connection object as it is; only the
            // first-attempt branch creates one, so BaseCanvas.connection must already exist here.
            if (retryPending) {
                BaseCanvas.clearKeys();
                BaseCanvas.connection.disconnect();
                // Both branches wait 100 ms between disconnect and the new connect on port 80 of
                // PacketHandler.host.
                Thread.sleep(100L);
                BaseCanvas.connection.connect(false, PacketHandler.host, "80");
                BaseCanvas.connection.sendPacket(type);
            } else {
                BaseCanvas.clearKeys();
                // The requested code is remembered rather than sent; the handshake 5000 goes out
                // instead, and handleServerMessages later sends pendingCode with retryPending set.
                pendingCode = type;
                pendingWaitText = waitTextId;
                if (BaseCanvas.connection == null) {
                    BaseCanvas.connection = new PacketHandler();
                }
                BaseCanvas.connection.disconnect();
                Thread.sleep(100L);
                BaseCanvas.connection.connect(false, PacketHandler.host, "80");
                BaseCanvas.connection.sendPacket((short) 5000);
            }
            // waitTextId is a text id for the wait dialog; -1 means send with no dialog.
            if (waitTextId != -1) {
                GuiController.showLoadingMessage(GameUiHelper.getText(waitTextId), 290);
                GuiController.dialogShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts to a message box that has just closed: it acts only while no dialog is shown and
     * screenDone is set. Screen 26 is decided by mode and messageMode, and screen 4 (connection
     * failure) either switches gateway and resends the pending request or exits. Several scenes
     * call it at the start of every update before reading keys.
     */
    private static void handleServerMessages() {
        if (!GuiController.dialogShown && GuiController.screenDone) {
            if (GuiController.screenId == 26) {
                if (mode == 0) {
                    BaseCanvas.shutdown();
                    cMIDlet.instance.destroyApp(true);
                    return;
                }
                // Mode 2 with messageMode 1 opens the update link and exits; any other answer
                // retries the pending request on a new connection without a new handshake.
                if (mode == 2) {
                    if (GuiController.messageMode == 1) {
                        try {
                            BaseCanvas.openUrl(latestVersion);
                            Thread.sleep(500L);
                            BaseCanvas.shutdown();
                            cMIDlet.instance.destroyApp(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    retryPending = true;
                    sendRequest(pendingCode, pendingWaitText);
                } else if (mode == 3) {
                    if (GuiController.messageMode == 1) {
                        try {
                            BaseCanvas.openUrl(latestVersion);
                            Thread.sleep(500L);
                            BaseCanvas.shutdown();
                            cMIDlet.instance.destroyApp(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    BaseCanvas.shutdown();
                    cMIDlet.instance.destroyApp(true);
                    return;
                }
                // Modes other than 0 and 3 arrive here, including the mode 2 retry, and clearing
                // screenDone stops the same answer being handled again next frame.
                GuiController.screenDone = false;
                return;
            }
            if (GuiController.screenId == 4) {
                if (GuiController.messageMode == 1) {
                    // Retrying a failed connection clears the stored error first, then alternates
                    // the gateway host before resending the remembered request with a new
                    // handshake.
                    Buffers.clearError();
                    // switch between the primary and the backup gateway
                    if (Constants.useBackupHost && PacketHandler.host.equals("gw.game.example")) {
                        PacketHandler.host = "gw1.game.example";
                    } else {
                        PacketHandler.host = "gw.game.example";
                    }
                    // useBackupHost flips on every retry; starting from false, the retries go to
                    // the primary gateway, then the backup, then the primary again.
                    Constants.useBackupHost = !Constants.useBackupHost;
                    sendRequest(pendingCode, pendingWaitText);
                } else {
                    BaseCanvas.shutdown();
                    cMIDlet.instance.destroyApp(true);
                }
                GuiController.screenDone = false;
            }
        }
    }

    /**
     * Only null and "" count as blank; a string of spaces does not.
     */
    private static boolean isBlank(String s) {
        return s == null || s.equals("");
    }

    /**
     * Application start: reads General-Package and loads the logo from pack /9, then queues state
     * 2; only sceneStates 0 and 1 do anything.
     */
    public static void initApp(int sceneState) throws Exception {
        if (sceneState == 0) {
            BaseCanvas.log("Init application");
        }
        if (sceneState == 1) {
            try {
                // A missing or non-numeric General-Package falls back to the standard package (0),
                // which also decides logo frame 0 in runSplash.
                packageType = Integer.parseInt(BaseCanvas.midlet.getAppProperty("General-Package").trim());
            } catch (Exception e) {
                packageType = 0;
            }
            BaseCanvas.openPack("/9");
            logoSprite = GameState3.loadSpriteFlags(0, 1, false, false, false);
            BaseCanvas.closePack();
            GameState3.queueState(2);
        }
    }

    /**
     * Account security scene with two layers: subMode 0 is a scrolling text panel built from
     * panelItems, subMode 1 is an input form chosen by screenMode. Panel back and confirm depend
     * on menuStep and on how long the scene has been open; form rows go through
     * activateSelectedRow, which validates input and sends request 5028. Exit drops the entered
     * texts.
     */
    public static void runAccountSecurity(int sceneState) throws Exception {
        if (sceneState == 0) {
            GuiController.setHints(10, 11, false);
            sceneEnterTime = System.currentTimeMillis();
        }
        if (sceneState == 3) {
            nameText = null;
            phoneText = null;
            roleText = null;
            guildText = null;
            if (GameState3.nextState != 15) {
                panelItems = null;
            }
        }
        if (sceneState == 1) {
            handleServerMessages();
            int key = BaseCanvas.readKey();
            if (key == 19) {
                if (subMode == 0) {
                    long now = System.currentTimeMillis();
                    // After 180000 ms (three minutes) in the scene, back goes to state 14 instead
                    // of 15, and confirm with menuStep 1 re-sends login 5021 with forceRetry set.
                    if (now - sceneEnterTime > 180000L) {
                        GameState3.queueState(14);
                    } else {
                        GameState3.queueState(15);
                    }
                } else if (subMode == 1) {
                    // Back from the form returns to the panel with menuStep 1; for the phone form
                    // the panel is refilled with text 1253 wrapped at 200 px with 21 px lines.
                    setSubMode(0);
                    menuStep = 1;
                    if (screenMode == 0) {
                        BaseCanvas.clearLines(panelItems, 0, 0);
                        BaseCanvas.wrapText(panelItems, GameUiHelper.getText(1253), 200, 21, 20);
                    }
                }
            } else if (key == 18) {
                if (subMode == 0) {
                    if (menuStep == 1) {
                        long now = System.currentTimeMillis();
                        if (now - sceneEnterTime > 180000L) {
                            forceRetry = true;
                            sendRequest((short) 5021, -1);
                        } else {
                            forceRetry = false;
                            GameState3.queueState(15);
                        }
                    } else if (menuStep == 0) {
                        sendRequest((short) 5021, -1);
                    }
                    // autoLogin is cleared whenever confirm is used on the panel, whichever branch
                    // ran.
                    autoLogin = false;
                } else {
                    activateSelectedRow();
                }
            } else if (key == 1 || key == MapScreen.keyCodes[0]) {
                if (subMode == 1) {
                    if (screenMode == 0) {
                        // Up moves the form cursor with wrap-around (phoneRow 0 goes to 2,
                        // detailRow 0 goes to 5); on the panel it scrolls one line and stops at 9,
                        // the top.
                        phoneRow = phoneRow == 0 ? (byte) 2 : --phoneRow;
                    } else if (screenMode == 1) {
                        detailRow = detailRow == 0 ? (byte) 5 : --detailRow;
                    }
                } else if (subMode == 0 && scrollLimit > 9) {
                    scrollRow--;
                    if (scrollRow < 9) {
                        scrollRow = 9;
                    }
                }
            } else if (key == 2 || key == MapScreen.keyCodes[1]) {
                if (subMode == 1) {
                    if (screenMode == 0) {
                        phoneRow = phoneRow == 2 ? (byte) 0 : ++phoneRow;
                    } else if (screenMode == 1) {
                        detailRow = detailRow == 5 ? (byte) 0 : ++detailRow;
                    }
                } else if (subMode == 0 && scrollLimit > 9) {
                    scrollRow++;
                    if (scrollRow > scrollLimit) {
                        scrollRow = scrollLimit;
                    }
                }
            } else if (key == 5) {
                if (subMode == 0) {
                    // Key 5 opens the form only when flagOne is 1, and sets menuStep 0 so a later
                    // back returns with menuStep 1; the phone form replaces the panel text with
                    // text 1263.
                    if (flagOne == 1) {
                        setSubMode(1);
                        menuStep = 0;
                        if (screenMode == 0) {
                            BaseCanvas.clearLines(panelItems, 0, 0);
                            BaseCanvas.wrapText(panelItems, GameUiHelper.getText(1263), 200, 21, 20);
                        }
                    }
                } else if (subMode == 1) {
                    activateSelectedRow();
                }
            }
            // The right soft key hint follows menuStep: 11 while confirm leads to state 15, 9
            // while confirm sends login.
            if (menuStep == 1) {
                GuiController.setHints(10, 11, false);
            } else if (menuStep == 0) {
                GuiController.setHints(10, 9, false);
            }
        }
        if (sceneState == 2) {
            GameUiHelper.clearScreen();
            backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
            GameState3.fillTranslucent(0, 0, 240, 320, -1442840576);
            frameSprite.paintFrameAt(BaseCanvas.graphics, 1, 120, 160, 0);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(1260), -256, -65536, 120, 18, 3);
            if (subMode == 0) {
                // Beyond nine lines the panel is clipped and moved up 21 px per step of scrollRow
                // past 9; e.g. scrollRow 12 starts drawing at y 50 - 63 = -13. The bar gets
                // position scrollRow - 9 out of scrollLimit - 8.
                boolean hasScroll = BaseCanvas.getLineCount(panelItems) > 9;
                int yOffset;
                if (hasScroll) {
                    GameScreenController.drawScrollBar(42, false, 239, 44, 220, scrollRow - 9, scrollLimit - 9 + 1);
                    BaseCanvas.setClip(16, 46, 203, 196);
                    yOffset = 50 - ((scrollRow - 9) * 21);
                } else {
                    yOffset = 50;
                }
                BaseCanvas.drawLines(panelItems, 20, yOffset);
                GameState3.resetClip();
                if (screenMode == 0 || screenMode == 1) {
                    // The confirm button (icon 52 with text 1262) is drawn for both screen modes,
                    // but its frame only when flagOne is 1, matching the key 5 check.
                    iconSprite.paintFrameAt(BaseCanvas.graphics, 52, 120, 280, 0);
                    GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(1262), -1320351, 120, 280, 3);
                    if (flagOne == 1) {
                        MapScreen.drawStyledFrame(84, 270, 72, 17, 3);
                    }
                }
            } else if (subMode == 1) {
                switch (screenMode) {
                    case 0:
                        GuiController.drawGui(54);
                        MapScreen.drawStyledFrame(GuiController.getGuiValue(55, phoneRow, 1),
                                GuiController.getGuiValue(55, phoneRow, 2),
                                GuiController.getGuiValue(55, phoneRow, 3),
                                GuiController.getGuiValue(55, phoneRow, 4), 3);
                        BaseCanvas.drawLines(panelItems, 20, 150);
                        // playerName is shown in both boxes of the phone form (y 76 and y 126)
                        // when it is not blank.
                        if (GameUiHelper.playerName != null && !GameUiHelper.playerName.trim().equals("")) {
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.playerName, -1, 25, 76, 20);
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.playerName, -1, 25, 126, 20);
                        }
                        break;
                    case 1:
                        GuiController.drawGui(56);
                        MapScreen.drawStyledFrame(GuiController.getGuiValue(57, detailRow, 1),
                                GuiController.getGuiValue(57, detailRow, 2),
                                GuiController.getGuiValue(57, detailRow, 3),
                                GuiController.getGuiValue(57, detailRow, 4), 3);
                        // Each text field is clipped to its GUI box narrowed by 5 px so long text
                        // is cut at the box edge; the clip is then set back to the full 240 × 320
                        // screen.
                        if (guildText != null && !guildText.trim().equals("")) {
                            BaseCanvas.setClip(GuiController.getGuiValue(57, 0, 1), GuiController.getGuiValue(57, 0, 2),
                                    GuiController.getGuiValue(57, 0, 3) - 5, GuiController.getGuiValue(57, 0, 4));
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, guildText, -1,
                                    GuiController.getGuiValue(57, 0, 1) + 5, GuiController.getGuiValue(57, 0, 2) + 1, 20);
                            BaseCanvas.setClip(0, 0, 240, 320);
                        }
                        // Grade and class show their option text from classOptions by code - 1, or
                        // placeholder 1277 when the code is 0; so gradeCode must stay within 0..3
                        // and classCode within 0..5.
                        if (gradeCode != 0) {
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(classOptions[0][gradeCode - 1]),
                                    -1, GuiController.getGuiValue(57, 1, 1) + 5, GuiController.getGuiValue(57, 1, 2) + 1, 20);
                        } else {
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(1277), -1,
                                    GuiController.getGuiValue(57, 1, 1) + 5, GuiController.getGuiValue(57, 1, 2) + 1, 20);
                        }
                        if (idText != null && !idText.trim().equals("")) {
                            BaseCanvas.setClip(GuiController.getGuiValue(57, 2, 1), GuiController.getGuiValue(57, 2, 2),
                                    GuiController.getGuiValue(57, 2, 3) - 5, GuiController.getGuiValue(57, 2, 4));
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, idText, -1,
                                    GuiController.getGuiValue(57, 0, 1) + 5, GuiController.getGuiValue(57, 2, 2) + 1, 20);
                            BaseCanvas.setClip(0, 0, 240, 320);
                        }
                        if (classCode != 0) {
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(classOptions[1][classCode - 1]),
                                    -1, GuiController.getGuiValue(57, 3, 1) + 5, GuiController.getGuiValue(57, 3, 2) + 1, 20);
                        } else {
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(1277), -1,
                                    GuiController.getGuiValue(57, 3, 1) + 5, GuiController.getGuiValue(57, 3, 2) + 1, 20);
                        }
                        if (phoneText != null && !phoneText.trim().equals("")) {
                            BaseCanvas.setClip(GuiController.getGuiValue(57, 4, 1), GuiController.getGuiValue(57, 4, 2),
                                    GuiController.getGuiValue(57, 4, 3) - 5, GuiController.getGuiValue(57, 4, 4));
                            GameUiHelper.drawColoredText(BaseCanvas.graphics, phoneText, -1,
                                    GuiController.getGuiValue(57, 0, 1) + 5, GuiController.getGuiValue(57, 4, 2) + 1, 20);
                            BaseCanvas.setClip(0, 0, 240, 320);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts on the highlighted form row. In the phone form row 2 submits 5028 if playerName has
     * exactly 11 characters, and the other rows clear playerName and open an EditForm of kind 17.
     * In the detail form row 5 submits after checking every field is set and idText has 15 or 18
     * characters ending in a digit, X or x; e.g. an 18-character id ending in x is sent, one
     * ending in Y shows text 1275. Other detail rows open an EditForm of kind 23. Each failed
     * check shows a five-second message.
     */
    private static void activateSelectedRow() {
        if (screenMode == 0) {
            if (phoneRow == 2) {
                if (GameUiHelper.playerName == null || GameUiHelper.playerName.equals("")) {
                    GuiController.showTimedMessage(GameUiHelper.getText(822), 5000);
                    GuiController.dialogShown = true;
                } else if (GameUiHelper.playerName.length() != 11) {
                    GuiController.showTimedMessage(GameUiHelper.getText(1264), 5000);
                    GuiController.dialogShown = true;
                } else {
                    sendRequest((short) 5028, -1);
                }
            } else {
                GameUiHelper.playerName = "";
                EditForm form = new EditForm(GameUiHelper.getText(817), 17);
                GameState3.setDisplay(form);
                BaseCanvas.clearKeys();
            }
        } else if (screenMode == 1) {
            if (detailRow == 5) {
                if (guildText == null || guildText.equals("")
                        || gradeCode == 0 || classCode == 0
                        || phoneText == null || phoneText.equals("")
                        || idText == null || idText.equals("")) {
                    GuiController.showTimedMessage(GameUiHelper.getText(1273), 5000);
                    GuiController.dialogShown = true;
                } else {
                    int len = idText.length();
                    if (len != 18 && len != 15) {
                        GuiController.showTimedMessage(GameUiHelper.getText(1274), 5000);
                        GuiController.dialogShown = true;
                    } else {
                        char lastChar = idText.charAt(len - 1);
                        if ((lastChar >= '0' && lastChar <= '9') || lastChar == 'X' || lastChar == 'x') {
                            sendRequest((short) 5028, -1);
                        } else {
                            GuiController.showTimedMessage(GameUiHelper.getText(1275), 5000);
                            GuiController.dialogShown = true;
                        }
                    }
                }
            } else {
                EditForm form = new EditForm(GameUiHelper.getText(1260), 23);
                GameState3.setDisplay(form);
                BaseCanvas.clearKeys();
            }
        }
    }

    /**
     * Stores the form layout read by runAccountSecurity: 0 phone binding, 1 detail form.
     */
    public static void setScreenMode(int mode) {
        screenMode = (byte) mode;
    }

    public static void setSubMode(int mode) {
        subMode = (byte) mode;
    }

    /**
     * Start menu. Entry loads the menu sprites if they are missing, builds menu grid 0, clears
     * stale connection flags and asks the first-launch question. Updates turn grid items into
     * requests or scene changes and show new quick-registration credentials once; painting draws
     * the menu grid, the version and the cursor animation between two frames.
     */
    public static void runStartMenu(int sceneState) throws Exception {
        if (sceneState == 0) {
            if (frameSprite == null) {
                BaseCanvas.openPack("/11");
                frameSprite = GameState3.loadSpriteFlags(0, 1, true, true, false);
                BaseCanvas.closePack();
            }
            if (roleSprites == null) {
                BaseCanvas.openPack("/11");
                loadSpriteArray();
                BaseCanvas.closePack();
            }
            if (frameCursor == null) {
                frameCursor = new Button(frameSprite, 120, 160);
            }
            // Grid 0 comes from cellTable01; with settings bit 24 set (an account was registered
            // or logged in) quick register 137 is swapped for quick login 138, and package 1 drops
            // link item 141.
            GuiController.initGrid(0, GuiController.cellTable01, 3);
            GuiController.invertKeys = false;
            if (MapScreen.getBit(GameMenus.settingsWord, 24) == 1) {
                GuiController.replaceGridCell(137, 138);
            }
            if (packageType == 1) {
                GuiController.removeGridCell(141, true);
            }
            GameState3.reloadNeeded = true;
            serverText = null;
            replyResult = 0;
            // Busy and reconnecting flags left from an earlier connection are cleared; the
            // connection itself is dropped unless the previous state was 3.
            if (BaseCanvas.connection != null) {
                if (((Buffers) BaseCanvas.connection).busy) {
                    ((Buffers) BaseCanvas.connection).busy = false;
                }
                if (BaseCanvas.connection.reconnecting) {
                    BaseCanvas.connection.reconnecting = false;
                }
            }
            if (GameState3.prevState != 3 && BaseCanvas.connection != null) {
                BaseCanvas.connection.disconnect();
                Thread.sleep(100L);
            }
            // On first launch question 814 is shown; bit 5 is set and saved straight away, and the
            // answer is handled in the update below.
            if (GameState3.firstLaunch) {
                GuiController.showPrompt(814, 1, GameUiHelper.getText(815), false);
                GuiController.dialogShown = true;
                GameMenus.settingsWord = MapScreen.setBit(GameMenus.settingsWord, 5, 1);
                GameUiHelper.saveRms(0);
            }
            GameUiHelper.playSoundIfEnabled(1, 0, false);
            GuiController.setHints(-1, -1, false);
        }
        if (sceneState == 3) {
            GuiController.gridOrigins[0][0] = GuiController.cursorGroup;
            GuiController.invertKeys = false;
            frameCursor = null;
        }
        if (sceneState == 1) {
            DebugOverlay.tick();
            GameState3.reloadNeeded = true;
            handleServerMessages();
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                // Screen 31 is the exit prompt opened by item 142; accepting it shuts the app down
                // and, when settings bit 15 is clear, also asks the platform to open text 1457.
                if (GuiController.screenId == 31 && GuiController.messageMode == 1) {
                    BaseCanvas.shutdown();
                    cMIDlet.instance.destroyApp(true);
                    if (MapScreen.getBit(GameMenus.settingsWord, 15) == 0) {
                        cMIDlet.requestPlatform(GameUiHelper.getText(1457));
                    }
                    return;
                }
                // Screen 137 is the quick-registration notice set further down, so closing it
                // moves on to scene 15.
                if (GuiController.screenId == 137) {
                    GuiController.pendingTransition = 4;
                    nextScene = 15;
                } else if (GuiController.screenId == 814) {
                    // The answer to the first-launch question sets bit 10 and writes 2 or 0 into
                    // the field at bit 6 (via replaceBits with width 1 as the code passes it). Both
                    // changes are saved together.
                    if (GuiController.messageMode == 1) {
                        GameMenus.settingsWord = MapScreen.setBit(GameMenus.settingsWord, 10, 1);
                        GameMenus.settingsWord = MapScreen.replaceBits(GameMenus.settingsWord, 1, 2, 6);
                    } else {
                        GameMenus.settingsWord = MapScreen.setBit(GameMenus.settingsWord, 10, 0);
                        GameMenus.settingsWord = MapScreen.replaceBits(GameMenus.settingsWord, 1, 0, 6);
                    }
                    GameUiHelper.saveRms(0);
                    GameState3.firstLaunch = false;
                }
            } else {
                // Menu input runs only while no closed dialog is waiting to be handled.
                GuiController.moveGridSelection();
                // replyResult 1 means the server accepted the quick registration. The new
                // credentials are shown once and the device is marked as having an account (bit
                // 24).
                if (replyResult == 1) {
                    if (MapScreen.getBit(GameMenus.settingsWord, 24) == 0) {
                        // The branch waits until loginTicket is non-null, so the message
                        // appears only once that value has arrived.
                        if (loginTicket != null) {
                            GameMenus.settingsWord = MapScreen.setBit(GameMenus.settingsWord, 24, 1);
                            selectedServerName = "";
                            selectedRoleId = "";
                            GameUiHelper.saveRootRms();
                            GuiController.showTimedMessage(new StringBuffer().append(GameUiHelper.getText(175)).append('\n')
                                    .append(GameUiHelper.getText(173)).append(userName).append('\n')
                                    .append(GameUiHelper.getText(174)).append(password).toString(), -1);
                            GuiController.screenId = 137;
                            GuiController.dialogShown = true;
                            GameState3.reloadNeeded = true;
                        }
                    } else if (!GuiController.dialogShown) {
                        // With bit 24 already set, a successful reply goes straight on to scene 15
                        // as soon as no dialog is shown.
                        GuiController.pendingTransition = 4;
                        nextScene = 15;
                    }
                }
                int key = BaseCanvas.readKey();
                if (key == 18 || key == 5 || key == 11) {
                    // Masking with 0xfffffff drops the top four flag bits of the grid cell and
                    // leaves the item's text id, which the branches compare.
                    if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 137) {
                        // Quick registration: registerKind 1 marks it as coming from the start
                        // menu, and 5020 is sent with wait text 160.
                        registerKind = 1;
                        BaseCanvas.clearKeys();
                        sendRequest((short) 5020, 160);
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 138) {
                        // Quick login reloads the root record. Without a saved server and role it
                        // logs in with 5021 (or shows 177 if no password is stored); with both it
                        // starts loader type 4, which logs in, connects to the saved server,
                        // fetches records and then chains into the game loaders before scene 53.
                        GameUiHelper.loadRootRms();
                        if (selectedServerName.trim().equals("") || selectedRoleId.trim().equals("")) {
                            if (userName == null || password == null || password.equals("")) {
                                GameState3.showMessageDefault(GameUiHelper.getText(177), 5000, 0);
                            } else {
                                sendRequest((short) 5021, 165);
                                autoLogin = true;
                            }
                        } else {
                            GuiController.pendingTransition = 1;
                            nextScene = 53;
                            loadingType = 4;
                        }
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 139) {
                        // Account item: scene 13 when no user name has been loaded, otherwise
                        // scene 14.
                        if (userName == null) {
                            GuiController.pendingTransition = 4;
                            nextScene = 13;
                        } else {
                            GuiController.pendingTransition = 4;
                            nextScene = 14;
                        }
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 147) {
                        GuiController.pendingTransition = 4;
                        nextScene = 13;
                        registerName = "";
                        registerPassword = "";
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 141) {
                        BaseCanvas.openUrl(GameUiHelper.getText(143));
                        Thread.sleep(500L);
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 140) {
                        // The help page text depends on the package: 146 for package 1, 145
                        // otherwise.
                        if (packageType == 1) {
                            MapScreen.setPage(6, GameUiHelper.getText(146));
                        } else {
                            MapScreen.setPage(6, GameUiHelper.getText(145));
                        }
                        MapScreen.openPage(6);
                        GameState3.queueState(52);
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 142) {
                        GuiController.pendingTransition = 2;
                        GuiController.showPrompt(31, 0, null, true);
                    }
                } else if (key == 1) {
                    // Up and down play the cursor animation once (0 at the upper frame, 1 at the
                    // lower); painting draws the other frame still while it plays.
                    frameCursor.setAnimation(0, 1);
                    frameCursor.setPosition(120, 132);
                } else if (key == 2) {
                    frameCursor.setAnimation(1, 1);
                    frameCursor.setPosition(120, 246);
                }
            }
            GuiController.advanceWhenReady();
        }
        if (sceneState == 2) {
            GameUiHelper.clearScreen();
            backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
            // The menu is hidden while first-launch question 814 is on screen, so only the
            // background and the dialog show.
            if (!GuiController.dialogShown || GuiController.screenId != 814) {
                frameSprite.paintFrameAt(BaseCanvas.graphics, 28, 90, 60, 0);
                GameUiHelper.drawOutlinedText(BaseCanvas.graphics, new StringBuffer().append("v")
                        .append(BaseCanvas.midlet.getAppProperty("MIDlet-Version")).toString(),
                        -764619, -16777216, 240, 0, 24);
                // While the cursor animation runs, only the frame it is not covering is drawn
                // still; once it ends both frames are drawn still.
                if (!frameCursor.isAnimationDone()) {
                    if (frameCursor.getAnimationId() == 1) {
                        frameSprite.paintFrameAt(BaseCanvas.graphics, 3, 120, 132, 0);
                    } else if (frameCursor.getAnimationId() == 0) {
                        frameSprite.paintFrameAt(BaseCanvas.graphics, 4, 120, 246, 0);
                    }
                    frameCursor.update(BaseCanvas.frameDelta);
                    frameCursor.draw();
                } else {
                    frameSprite.paintFrameAt(BaseCanvas.graphics, 3, 120, 132, 0);
                    frameSprite.paintFrameAt(BaseCanvas.graphics, 4, 120, 246, 0);
                }
                GuiController.drawItemGrid(120, 160, 30);
            }
            GameState3.reloadNeeded = false;
        }
    }

    /**
     * Login form. Entry builds grid 1, reloads saved settings and places the cursor on group 3
     * when a user name is remembered. Updates send login 5021 for item 148, open registration,
     * password change or a help popup, and toggle rememberLogin; a success reply saves the root
     * record and moves to scene 15.
     */
    public static void runLoginScreen(int sceneState) throws Exception {
        if (sceneState == 0) {
            GuiController.setHints(10, 9, false);
            GuiController.initGrid(1, GuiController.cellTable03, 10);
            GameUiHelper.loadRms(0);
            // With a remembered user name the cursor starts on group 3, cell 0, instead of the
            // first field.
            if (userName != null && !userName.trim().equals("")) {
                GuiController.cursorGroup = 3;
                GuiController.cursorCell = 0;
            }
            GameState3.reloadNeeded = true;
            GameUiHelper.popupMode = 0;
            GameState.helpVisible = false;
            // replyResult -1 keeps an older success from skipping the form.
            replyResult = -1;
        }
        if (sceneState == 1) {
            GuiController.moveGridSelection();
            handleServerMessages();
            int key = BaseCanvas.pollKey();
            // Input is ignored while an EditForm or any other displayable replaces the game
            // canvas.
            if (BaseCanvas.display.getCurrent() == GameState3.getInstance()) {
                if (replyResult == 1) {
                    GuiController.pendingTransition = 4;
                    nextScene = 15;
                    GameMenus.settingsWord = MapScreen.setBit(GameMenus.settingsWord, 24, 1);
                    // With rememberLogin off, the saved record gets blank name, password, server
                    // and role, but the real values are put back in memory so this session keeps
                    // them.
                    if (rememberLogin) {
                        GameUiHelper.saveRootRms();
                    } else {
                        String savedName = userName;
                        String savedPassword = password;
                        userName = "";
                        password = "";
                        selectedServerName = "";
                        selectedRoleId = "";
                        GameUiHelper.saveRootRms();
                        userName = savedName;
                        password = savedPassword;
                    }
                }
                // While the help popup is open it takes all updates.
                if (GameUiHelper.popupMode == 2) {
                    GameState.updateHelp();
                } else if (GuiController.dialogShown || !GuiController.screenDone) {
                    if (!GuiController.dialogShown) {
                        if (key == 19) {
                            GuiController.pendingTransition = 4;
                            nextScene = 4;
                        } else if (key == 5 || key == 11 || key == 18) {
                            int option = GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff;
                            // Login (148) is sent only when both fields pass isNotBlank; any
                            // other unrecognized item shows tip 148.
                            if (option == 148 && GameUiHelper.isNotBlank(userName) && GameUiHelper.isNotBlank(password)) {
                                sendRequest((short) 5021, 165);
                                autoLogin = false;
                                BaseCanvas.clearKeys();
                            } else if (option == 147) {
                                GuiController.pendingTransition = 4;
                                nextScene = 13;
                            } else if (option == 168) {
                                GameState3.queueState(60);
                            } else if (option == 169) {
                                // The help popup shows text 179 wrapped at 140 px with 18 px
                                // lines, at most 14 lines at once; e.g. 20 lines leave 14 visible.
                                BaseCanvas.clearLines(GameState3.helpLines, 0, 0);
                                GameState3.getInstance();
                                BaseCanvas.wrapText(GameState3.helpLines,
                                        GameState.formatText(GameUiHelper.getText(179), -1), 140, 18, 20);
                                GameState.helpLineCount = BaseCanvas.getLineCount(GameState3.helpLines);
                                GameState.helpVisibleLines = GameState.helpLineCount > 14 ? 14 : GameState.helpLineCount;
                                GameUiHelper.popupMode = 2;
                                GameState.helpVisible = true;
                            } else if (option == 167) {
                                rememberLogin = !rememberLogin;
                                GameState3.reloadNeeded = true;
                            } else {
                                GameUiHelper.showAlert(GameUiHelper.getText(148), 1);
                            }
                        }
                    }
                } else {
                    GuiController.screenDone = false;
                }
            }
            GuiController.advanceWhenReady();
        }
        if (sceneState == 2 && (GameState3.reloadNeeded || BaseCanvas.forceRedraw)) {
            GameUiHelper.clearScreen();
            backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
            GameState3.fillTranslucent(0, 0, 240, 320, -1442840576);
            frameSprite.paintFrameAt(BaseCanvas.graphics, 1, 120, 160, 0);
            GuiController.drawGui(5);
            // The frame around the highlighted field is drawn only when MapScreen.showFocus allows
            // it.
            int highlight = GuiController.getSelectedIndex();
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(148), -1197471, -16777216, 49, 190, 20);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(147), -1197471, -16777216, 144, 190, 20);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(168), -1197471, -16777216, 49, 241, 20);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(169), -1197471, -16777216, 144, 241, 20);
            if (MapScreen.showFocus()) {
                MapScreen.drawStyledFrame(GuiController.getGuiValue(6, highlight, 1), GuiController.getGuiValue(6, highlight, 2),
                        GuiController.getGuiValue(6, highlight, 3), GuiController.getGuiValue(6, highlight, 4), 3);
            }
            // Icon frame 21 is the tick of the remember-login box.
            if (rememberLogin) {
                iconSprite.paintFrameAt(BaseCanvas.graphics, 21, 64, 146, 0);
            }
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(139), -256, -65536, 120, 18, 3);
            if (userName != null && !userName.trim().equals("")) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, userName, -1, 117, 74, 20);
            }
            if (password != null && !password.trim().equals("")) {
                // The password is shown as a fixed six-star mask, whatever its length.
                GameUiHelper.drawColoredText(BaseCanvas.graphics, "******", -1, 117, 115, 20);
            }
            // The help popup is drawn last so it covers the form.
            if (GameUiHelper.popupMode == 2) {
                GameState.drawHelp();
            }
            GameState3.reloadNeeded = false;
        }
    }

    /**
     * Registration form. Confirm on item 170 with name and password filled sends 5020 with
     * registerKind 0, once per visit because of the retryCount guard; item 10 goes to scene 14;
     * any other item, or 170 with an empty field, opens an EditForm of kind 0. A success reply
     * marks bit 24, clears the saved selection, saves the root record and moves to scene 15; back
     * returns to the previous state.
     */
    public static void runRegisterScreen(int sceneState) throws Exception {
        if (sceneState == 0) {
            GuiController.setHints(10, -1, false);
            GuiController.initGrid(2, GuiController.cellTable02, 10);
            GameState3.reloadNeeded = true;
            replyResult = -1;
            BaseCanvas.clearLines(GameState3.tipLines, 0, 0);
            // The red tip under the form is text 176 wrapped at 180 px.
            BaseCanvas.wrapText(GameState3.tipLines, GameUiHelper.getText(176), 180);
            registerName = "";
            registerPassword = "";
            retryCount = 0;
        }
        if (sceneState == 1) {
            GuiController.moveGridSelection();
            int key = BaseCanvas.pollKey();
            if (BaseCanvas.display.getCurrent() == GameState3.getInstance()) {
                handleServerMessages();
                if (!GuiController.dialogShown) {
                    if (replyResult == 1 && GuiController.screenName == GameUiHelper.getText(160)) {
                        GameMenus.settingsWord = MapScreen.setBit(GameMenus.settingsWord, 24, 1);
                        GuiController.pendingTransition = 4;
                        nextScene = 15;
                        selectedServerName = "";
                        selectedRoleId = "";
                        GameUiHelper.saveRootRms();
                    }
                    if (key != 5 && key != 11 && key != 18) {
                        if (key == 19) {
                            GuiController.pendingTransition = 4;
                            nextScene = GameState3.prevState;
                        }
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 170
                            && registerName != null && !registerName.equals("")
                            && registerPassword != null && !registerPassword.equals("")) {
                        // retryCount 0 lets the request go once; later confirms on 170 are ignored
                        // until the scene is entered again.
                        if (retryCount == 0) {
                            retryCount++;
                            registerKind = 0;
                            sendRequest((short) 5020, 160);
                            BaseCanvas.clearKeys();
                        }
                    } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 10) {
                        GuiController.pendingTransition = 4;
                        nextScene = 14;
                    } else {
                        EditForm form = new EditForm(GameUiHelper.getText(147), 0);
                        GameState3.setDisplay(form);
                        BaseCanvas.clearKeys();
                    }
                }
            }
            GuiController.advanceWhenReady();
        }
        if (sceneState == 2 && (GameState3.reloadNeeded || BaseCanvas.forceRedraw)) {
            GameUiHelper.clearScreen();
            backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
            GameState3.fillTranslucent(0, 0, 240, 320, -1442840576);
            frameSprite.paintFrameAt(BaseCanvas.graphics, 1, 120, 160, 0);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(147), -256, -65536, 120, 18, 3);
            GuiController.drawGui(3);
            int highlight = GuiController.getSelectedIndex();
            MapScreen.drawStyledFrame(GuiController.getGuiValue(4, highlight, 1), GuiController.getGuiValue(4, highlight, 2),
                    GuiController.getGuiValue(4, highlight, 3), GuiController.getGuiValue(4, highlight, 4), 3);
            BaseCanvas.setColor(-65536);
            BaseCanvas.drawLines(GameState3.tipLines, 30, 218);
            if (registerName != null && !registerName.trim().equals("")) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, registerName, -1, 113, 71, 20);
            }
            if (registerPassword != null && !registerPassword.trim().equals("")) {
                // Both password boxes show the same mask, since registerPassword is the only
                // password kept here.
                GameUiHelper.drawColoredText(BaseCanvas.graphics, "******", -1, 113, 102, 20);
                GameUiHelper.drawColoredText(BaseCanvas.graphics, "******", -1, 113, 132, 20);
            }
            GameState3.reloadNeeded = false;
        }
    }

    /**
     * Password change form using GUI layout 46. Confirm on item 5 validates the lengths and sends
     * 5023; item 7 returns to state 4; any other item resets the new and confirm passwords and
     * opens an EditForm of kind 18. Exit releases layout 46, which entry prepared.
     */
    public static void runPasswordScreen(int sceneState) throws Exception {
        if (sceneState == 0) {
            GuiController.prepareGui(46);
            BaseCanvas.clearLines(GameState3.tipLines, 0, 0);
            BaseCanvas.wrapText(GameState3.tipLines, GameUiHelper.getText(176), 180);
            // The new password starts as the current one, so the field is not empty when the form
            // opens.
            newPassword = password;
        }
        if (sceneState == 1) {
            GuiController.handleGuiKey(46, 14);
            handleServerMessages();
            int key = BaseCanvas.pollKey();
            if (key != 5 && key != 11 && key != 18) {
                if (key == 19) {
                    GameState3.queueState(GameState3.prevState);
                }
            } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 5) {
                // Accepted lengths: user name 1..11, new and confirm password 6..10 characters;
                // e.g. a 5-character new password shows text 161 instead of sending.
                if (userName != null && userName.length() >= 1 && userName.length() <= 11
                        && newPassword != null && newPassword.length() >= 6 && newPassword.length() <= 10
                        && confirmPassword != null && confirmPassword.length() >= 6 && confirmPassword.length() <= 10) {
                    sendRequest((short) 5023, -1);
                } else {
                    GuiController.showMessage(GameUiHelper.getText(161));
                    GuiController.dialogShown = true;
                }
                BaseCanvas.clearKeys();
            } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 7) {
                GameState3.queueState(4);
            } else {
                newPassword = password;
                confirmPassword = "";
                EditForm form = new EditForm(GameUiHelper.getText(168), 18);
                GameState3.setDisplay(form);
                BaseCanvas.clearKeys();
            }
            GuiController.advanceWhenReady();
        }
        if (sceneState == 2) {
            GameUiHelper.clearScreen();
            backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
            GameState3.fillTranslucent(0, 0, 240, 320, -1442840576);
            frameSprite.paintFrameAt(BaseCanvas.graphics, 1, 120, 160, 0);
            GuiController.drawGui(46);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(168), -256, -65536, 120, 18, 3);
            BaseCanvas.setColor(-65536);
            BaseCanvas.drawLines(GameState3.tipLines, 30, 248);
            if (userName != null) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, userName, -1, 112, 72, 20);
            }
            if (newPassword != null && !newPassword.trim().equals("")) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, "******", -1, 112, 102, 20);
            }
            if (confirmPassword != null && !confirmPassword.trim().equals("")) {
                // The confirm field is drawn masked in two boxes, at y 132 and y 162.
                GameUiHelper.drawColoredText(BaseCanvas.graphics, "******", -1, 112, 132, 20);
                GameUiHelper.drawColoredText(BaseCanvas.graphics, "******", -1, 112, 162, 20);
            }
        }
        if (sceneState == 3) {
            GuiController.releaseGui(46);
        }
    }

    /**
     * Server list. Each group in groupNames can be expanded. serverData[g] holds 7 entries per server
     * (name, label, ?, status byte, host, port, day count), and sessionBytes[g][s] holds that
     * server's session bytes.
     */
    public static void runServerList(int sceneState) throws Exception {
        if (sceneState == 0) {
            GuiController.setHints(10, 9, false);
            GameState3.reloadNeeded = true;
            retryCount = 0;
            replyResult = -1;
            listOpen = true;
            selectedGroup = 0;
            selectedServer = -1;
            statusRowSelected = false;
            // The 15000 ms cooldown starts at entry, so a refresh with key 6 is refused with text
            // 1936 during the first 15 seconds.
            refreshCooldown = 15000;
            switch (menuType) {
                case 0:
                    statusLabel = GameUiHelper.getText(1257);
                    statusColor = -65536;
                    break;
                case 1:
                    statusLabel = GameUiHelper.getText(1258);
                    statusColor = -256;
                    break;
                case 2:
                    statusLabel = GameUiHelper.getText(1259);
                    statusColor = -16711936;
                    break;
                default:
                    break;
            }
        }
        if (sceneState == 1) {
            GuiController.moveGridSelection();
            if (refreshCooldown > 0) {
                refreshCooldown -= BaseCanvas.frameDelta;
            }
            int key = BaseCanvas.pollKey();
            if (!GuiController.dialogShown) {
                // When wait screen 195 closes with the list still open, polling stops: retryCount
                // is reset and the connection dropped.
                if (GuiController.screenDone && GuiController.screenId == 195 && listOpen) {
                    GuiController.screenDone = false;
                    retryCount = 0;
                    BaseCanvas.connection.disconnect();
                }
                if (key == 19) {
                    GameState3.reloadNeeded = true;
                    GuiController.pendingTransition = 4;
                    nextScene = 4;
                } else if (key == 6) {
                    if (refreshCooldown <= 0) {
                        sendRequest((short) 5026, -1);
                        GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
                        GuiController.dialogShown = true;
                        refreshCooldown = 15000;
                    } else {
                        GuiController.showMessage(GameUiHelper.getText(1936));
                        GuiController.dialogShown = true;
                    }
                } else if (key != 5 && key != 11 && key != 18) {
                    // Java reads this as (replyResult != 1 && listOpen) || slotCount == -1; while
                    // it holds, the keys navigate, otherwise any other key stores the selected
                    // server name and queues state 63.
                    if (replyResult != 1 && listOpen || slotCount == -1) {
                        if (key != MapScreen.keyCodes[0] && key != 1) {
                            if (key == MapScreen.keyCodes[1] || key == 2) {
                                GameState3.reloadNeeded = true;
                                // statusRowSelected marks a virtual row above the list. Pressing down
                                // from it goes back to the first group header.
                                if (statusRowSelected) {
                                    statusRowSelected = false;
                                    selectedGroup = 0;
                                    selectedServer = -1;
                                } else {
                                    // Moving down through a collapsed group goes to the next
                                    // header. In an expanded group selectedServer steps through its
                                    // servers (count = length/7), and past the last one it moves
                                    // to the next header. At the bottom it clamps to the last row.
                                    if (groupExpanded[selectedGroup] == 0) {
                                        selectedGroup++;
                                        if (selectedGroup >= groupExpanded.length) {
                                            selectedGroup = groupExpanded.length - 1;
                                        }
                                    } else {
                                        selectedServer++;
                                        if (selectedServer >= serverData[selectedGroup].length / 7) {
                                            selectedServer = -1;
                                            selectedGroup++;
                                            if (selectedGroup >= groupExpanded.length) {
                                                selectedGroup = groupExpanded.length - 1;
                                                selectedServer = serverData[selectedGroup].length / 7 - 1;
                                            }
                                        }
                                    }
                                    MapScreen.marqueePause[0] = 32;
                                }
                            }
                        } else {
                            // Up inside an expanded group steps back one server; from a header it
                            // moves to the previous group, landing on its last server if that
                            // group is expanded.
                            GameState3.reloadNeeded = true;
                            if (!statusRowSelected) {
                                if (groupExpanded[selectedGroup] != 0 && selectedServer != -1) {
                                    selectedServer--;
                                } else {
                                    selectedGroup--;
                                    if (selectedGroup < 0) {
                                        selectedGroup = 0;
                                        // Moving up from the first header selects the status row,
                                        // but only for menuType 0 or 1 and not during autoLogin.
                                        if ((menuType == 0 || menuType == 1) && !autoLogin) {
                                            statusRowSelected = true;
                                        }
                                    } else if (groupExpanded[selectedGroup] == 0) {
                                        selectedServer = -1;
                                    } else {
                                        selectedServer = serverData[selectedGroup].length / 7 - 1;
                                    }
                                }
                                MapScreen.marqueePause[0] = 32;
                            }
                        }
                    } else {
                        // This cast throws if selectedServer is -1 (a header), because index -7 is
                        // out of range.
                        selectedServerName = (String) serverData[selectedGroup][selectedServer * 7 + 0];
                        GameState3.queueState(63);
                    }
                } else {
                    // Confirm on the status row opens state 69; on a header it toggles the group;
                    // on a server it checks the status byte and connects.
                    GameState3.reloadNeeded = true;
                    if (!statusRowSelected) {
                        if (groupExpanded[selectedGroup] == 0) {
                            groupExpanded[selectedGroup] = 1;
                            selectedServer = -1;
                        } else if (selectedServer == -1) {
                            groupExpanded[selectedGroup] = 0;
                        } else {
                            byte status = ((Byte) serverData[selectedGroup][selectedServer * 7 + 3]).byteValue();
                            // A status of 0 or below refuses the server with text 197 and stays in
                            // the list.
                            if (status <= 0) {
                                GameState3.showMessageDefault(GameUiHelper.getText(197), 5000, 0);
                            } else if (serverData[selectedGroup].length != 0) {
                                // The server's session bytes are handed to Buffers before
                                // connecting to its host (offset 4) and port (offset 5); then 111
                                // is sent and wait text 165 shown. Loader type 4 step 1 performs
                                // the same sequence.
                                Buffers.pendingBytes = sessionBytes[selectedGroup][selectedServer];
                                Buffers.ready = true;
                                BaseCanvas.connection.disconnect();
                                Thread.sleep(100L);
                                BaseCanvas.connection.connect(true, (String) serverData[selectedGroup][selectedServer * 7 + 4],
                                        (String) serverData[selectedGroup][selectedServer * 7 + 5]);
                                BaseCanvas.lastActiveTime = System.currentTimeMillis();
                                Thread.sleep(100L);
                                BaseCanvas.connection.sendPacket((short) 111);
                                GuiController.showLoadingMessage(GameUiHelper.getText(165), 290);
                                GuiController.dialogShown = true;
                            }
                        }
                    } else if (GameState3.currentState != 69) {
                        GameState3.queueState(69);
                    }
                }
            } else if (GuiController.screenId == 195 && listOpen) {
                // While wait screen 195 is up, 111 is sent again every 5000 ms of frame time;
                // subtracting 5000 keeps the remainder so the interval does not drift, and
                // retryCount counts the resends.
                GameScreenController.pollTimer += BaseCanvas.frameDelta;
                if (GameScreenController.pollTimer > 5000) {
                    GameScreenController.pollTimer -= 5000;
                    BaseCanvas.connection.sendPacket((short) 111);
                    retryCount++;
                }
            }
            GuiController.advanceWhenReady();
        }
        if (sceneState == 2 && (GameState3.reloadNeeded || BaseCanvas.forceRedraw)) {
            GameUiHelper.clearScreen();
            backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
            GameState3.fillTranslucent(0, 0, 240, 320, -1442840576);
            frameSprite.paintFrameAt(BaseCanvas.graphics, 1, 120, 160, 0);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(171), -256, -65536, 120, 18, 3);
            // Text 199 appears once the refresh cooldown has run out, when key 6 will work again.
            if (refreshCooldown <= 0) {
                GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(199), -65536, 120, 300, 3);
            }
            // selectedRowIndex gives the list index of the selected row, and scrolling keeps it in
            // view with 10 rows visible.
            int selectedRow = selectedRowIndex();
            MapScreen.scrollToRow(selectedRow, 10);
            // The current clip is saved so it can be restored after the list, which is drawn with
            // its own clips.
            int savedX = BaseCanvas.getClipX();
            int savedY = BaseCanvas.getClipY();
            int savedW = BaseCanvas.getClipWidth();
            int savedH = BaseCanvas.getClipHeight();
            BaseCanvas.setClip(0, 53, 226, 227);
            // List rows start one row below the status line at y 55, hence the + 1 for groups and
            // servers; e.g. selectedRow 3 with scrollOffset 0 puts a server frame at y 55 + 4 × 21
            // - 2 = 137. Server frames are indented to x 32.
            if (statusRowSelected) {
                MapScreen.drawFrame(16, 55 + (selectedRow - MapScreen.scrollOffset) * 21 - 2, 193, 16);
            } else if (selectedServer > -1) {
                MapScreen.drawFrame(32, 55 + (selectedRow - MapScreen.scrollOffset + 1) * 21 - 2, 177, 16);
            } else {
                MapScreen.drawFrame(16, 55 + (selectedRow - MapScreen.scrollOffset + 1) * 21 - 2, 193, 16);
            }
            GameUiHelper.drawColoredText(BaseCanvas.graphics, GameUiHelper.getText(1256), -1197471, 16, 55, 20);
            GameUiHelper.drawColoredText(BaseCanvas.graphics, statusLabel, statusColor,
                    32 + BaseCanvas.textWidth(GameUiHelper.getText(1256)), 55, 20);
            int rowCount = 0;
            BaseCanvas.setClip(0, 74, 226, 206);
            for (int group = 0; group < groupExpanded.length; group++) {
                int color;
                // A header is drawn white only when it is the selected row (not the status row and
                // no server selected); otherwise it uses the list colour.
                if (statusRowSelected || group != selectedGroup || selectedServer != -1) {
                    color = -1197471;
                } else {
                    color = -1;
                }
                GameUiHelper.drawColoredText(BaseCanvas.graphics, new StringBuffer().append(groupExpanded[group] == 0 ? "+" : "-")
                        .append(groupNames[group]).toString(), color, 16,
                        55 + (rowCount - MapScreen.scrollOffset + 1) * 21, 20);
                rowCount++;
                if (groupExpanded[group] == 1) {
                    if (serverData[group] == null) {
                        // An expanded group with null data ends the paint here, before the clip is
                        // restored and before reloadNeeded is cleared.
                        return;
                    }
                    for (int server = 0; server < serverData[group].length / 7; server++) {
                        int dayCount = ((Integer) serverData[group][server * 7 + 6]).intValue();
                        byte status = ((Byte) serverData[group][server * 7 + 3]).byteValue();
                        String serverLabel = (String) serverData[group][server * 7 + 1];
                        // A positive day count is appended in brackets, e.g. label "S1" with 3
                        // becomes "S1(3)".
                        if (dayCount > 0) {
                            serverLabel = new StringBuffer().append(serverLabel).append("(").append(dayCount).append(")").toString();
                        }
                        // Status text is id 191 + status; its colour is red for 0 or below, blue
                        // for 2 and green otherwise.
                        String statusText = GameUiHelper.getText(191 + status);
                        int nameColor;
                        if (server == selectedServer && group == selectedGroup) {
                            nameColor = -1;
                        } else {
                            nameColor = -1197471;
                        }
                        MapScreen.drawText(serverLabel, nameColor, 32, 55 + (rowCount - MapScreen.scrollOffset + 1) * 21,
                                135, 20, true, server == selectedServer && group == selectedGroup);
                        int textColor = -16711936;
                        if (status <= 0) {
                            textColor = -65536;
                        } else if (status == 2) {
                            textColor = -16776961;
                        }
                        GameUiHelper.drawColoredText(BaseCanvas.graphics, statusText, textColor, 210,
                                55 + (rowCount - MapScreen.scrollOffset + 1) * 21, 24);
                        rowCount++;
                    }
                }
            }
            BaseCanvas.setClip(savedX, savedY, savedW, savedH);
            // The scrollbar uses the selected row out of the total rows counted while drawing.
            GameScreenController.drawScrollBar(42, false, 239, 44, 263, selectedRow, rowCount);
            GameState3.reloadNeeded = false;
        }
        if (sceneState == 3) {
            retryCount = 0;
            // panelItems survive only when going to state 69, which the status row opens.
            if (GameState3.nextState != 69) {
                panelItems = null;
            }
        }
    }

    /**
     * Returns the list index of the selected row: one row per header before the selected group,
     * plus the servers of each expanded group before it, plus selectedServer + 1. For example,
     * headers 0 and 1 with group 0 expanded holding 2 servers, and selectedServer 0 in group 2,
     * gives 1 + 2 + 1 + 1 = 5.
     */
    private static int selectedRowIndex() {
        int rows = 0;
        for (int group = 0; group < selectedGroup; group++) {
            rows++;
            if (groupExpanded[group] == 1) {
                rows += serverData[group].length / 7;
            }
        }
        return rows + (selectedServer + 1);
    }

    /**
     * Writes serverText as UTF-8 at the start of the request buffer and stores the end position in
     * Buffers.outSize for the next sendPacket; serverText must not be null.
     */
    public static void sendUtf8Text() {
        try {
            Buffers.outSize = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, serverText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            BaseCanvas.logError("Encoding error!");
        }
    }

    /**
     * Writes one byte at offset 0 of the request buffer; the int is cut to 8 bits, e.g. 300
     * becomes 44.
     */
    public static void sendByte(int value) {
        Buffers.outSize = BaseCanvas.writeByte(Buffers.requestBuffer, 0, (byte) value);
    }

    /**
     * Joins platform, IMEI and cell id with underscores and ends with a trailing underscore. The
     * IMEI comes from the first of four system properties that is non-empty; a value that stays
     * null is appended as the text "null", e.g. "P_null_null_".
     */
    private static String buildDeviceId() {
        String platform = System.getProperty("microedition.platform");
        String nullValue = "";
        String imei = System.getProperty("phone.imei");
        if (imei == null || "".equals(imei)) {
            imei = System.getProperty("com.nokia.IMEI");
        }
        if (imei == null || "".equals(imei)) {
            imei = System.getProperty("com.nokia.mid.imei");
        }
        String cellId = System.getProperty("com.nokia.mid.cellid");
        if (imei == null || "".equals(imei)) {
            imei = System.getProperty("IMEI");
        }
        return new StringBuffer().append(platform).append("_").append(imei).append("_").append(cellId).append("_")
                .append(nullValue).toString();
    }

    /**
     * Request body: player name bytes, device id bytes, current state as a byte, frames per second
     * as a byte (1000 / frameDelta, e.g. 50 ms gives 20) and mode as an int. Values over 127 wrap
     * when cast to byte.
     */
    public static void sendDeviceInfo(int mode) {
        try {
            int pos = BaseCanvas.writeBytes(Buffers.requestBuffer, 0, GameState3.player.name.getBytes("UTF-8"));
            pos = BaseCanvas.writeBytes(Buffers.requestBuffer, pos, buildDeviceId().getBytes("UTF-8"));
            pos = BaseCanvas.writeByte(Buffers.requestBuffer, pos, (byte) GameState3.currentState);
            pos = BaseCanvas.writeByte(Buffers.requestBuffer, pos, (byte) (1000 / BaseCanvas.frameDelta));
            Buffers.outSize = BaseCanvas.writeInt(Buffers.requestBuffer, pos, mode);
        } catch (UnsupportedEncodingException e) {
            BaseCanvas.logError("Encoding error!");
        }
    }

    /**
     * Sends delete request 112 with the role id as an int followed by the account name bytes;
     * failures are printed and ignored.
     */
    private static void sendRoleDelete(String name, int role) {
        try {
            int pos = BaseCanvas.writeInt(Buffers.requestBuffer, 0, role);
            Buffers.outSize = BaseCanvas.writeBytes(Buffers.requestBuffer, pos, name.getBytes("UTF-8"));
            BaseCanvas.connection.sendPacket((short) 112);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the preview at the role under loadIndex using its race, career and sex bytes (entries
     * 2, 3 and 5), centred at 120,160; does nothing without roles.
     */
    public static void showSelectedRole() {
        if (playerSlots != null && playerSlots.length != 0) {
            setRolePreview(((Byte) playerSlots[loadIndex * 7 + 2]).byteValue(),
                    ((Byte) playerSlots[loadIndex * 7 + 3]).byteValue(),
                    ((Byte) playerSlots[loadIndex * 7 + 5]).byteValue(), 120, 160);
            GameState3.reloadNeeded = true;
        }
    }

    /**
     * Role selection carousel. Left and right move loadIndex through the roles with wrap-around;
     * confirm opens a small menu whose items enter the game (139), create a role (201) or delete
     * one (202, after prompt 203). Entering saves the chosen role id and starts loader type 1
     * toward scene 53; with no role under the cursor it goes to creation instead.
     */
    public static void runRoleSelect(int sceneState) throws Exception {
        if (sceneState == 0) {
            GuiController.setHints(10, 14, false);
            if (roleSprites == null) {
                BaseCanvas.openPack("/11");
                loadSpriteArray();
                BaseCanvas.closePack();
            }
            // The list cursor uses bankSprite, which loader type 0 loads, so this scene needs the
            // start-up loading done first.
            listCursor = new Button(bankSprite, 120, 160);
            listCursor.setAnimation(0, -1);
            GameState.menuOpen = false;
            // Starting at role 0 every time the scene opens, then showing that role in the
            // preview.
            loadIndex = 0;
            showSelectedRole();
            GameUiHelper.loadUserRms();
            replyResult = -1;
            retryCount = 0;
        }
        if (sceneState == 1) {
            if (GameState.menuOpen) {
                GuiController.moveGridSelection();
            }
            GameState3.reloadNeeded = true;
            int key = BaseCanvas.pollKey();
            if (!GuiController.dialogShown) {
                if (GuiController.screenDone) {
                    GuiController.screenDone = false;
                    // Accepting prompt 203 deletes the role under loadIndex, parsing its id string
                    // as an int.
                    if (GuiController.screenId == 203 && GuiController.messageMode == 1) {
                        GameState3.reloadNeeded = true;
                        sendRoleDelete(userName, Integer.parseInt((String) playerSlots[loadIndex * 7 + 0]));
                    }
                }
                // With four or more roles the left soft key is disabled, the same limit that
                // removes the create item below.
                GuiController.leftDisabled = playerSlots.length / 7 >= 4;
                if (key == 19) {
                    if (GameState.menuOpen) {
                        GameState.menuOpen = false;
                    } else {
                        GameState3.queueState(4);
                    }
                } else if (key == 18 || key == 5 || key == 11) {
                    if (GameState.menuOpen) {
                        GameState.menuOpen = false;
                        if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 139) {
                            // No role under loadIndex (e.g. no roles: index 0, length 0) sends
                            // enter to creation, scene 17.
                            if (loadIndex * 7 >= playerSlots.length) {
                                GuiController.pendingTransition = 4;
                                nextScene = 17;
                                GameState3.reloadNeeded = true;
                            } else if (retryCount == 0) {
                                selectedRoleId = (String) playerSlots[loadIndex * 7 + 0];
                                // The server (set on the connect, 15) and this role are what the
                                // start menu's quick login (138) reads back from the root record.
                                if (rememberLogin) {
                                    GameUiHelper.saveRootRms();
                                }
                                selectedRace = ((Byte) playerSlots[loadIndex * 7 + 2]).byteValue();
                                GuiController.pendingTransition = 1;
                                nextScene = 53;
                                loadingType = 1;
                                retryCount++;
                            }
                        } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 201) {
                            GuiController.pendingTransition = 4;
                            nextScene = 17;
                        } else if ((GuiController.gridCells[GuiController.cursorGroup][GuiController.cursorCell] & 0xfffffff) == 202) {
                            GuiController.showPrompt(203, 0, null, true);
                            GuiController.dialogShown = true;
                        }
                    } else {
                        GameState.menuOpen = true;
                        // The menu grid is rebuilt from cellTable06 each time it opens; at four
                        // roles the create item 201 is taken out.
                        GuiController.initGrid(-1, GuiController.cellTable06, 10);
                        if (playerSlots.length / 7 >= 4) {
                            GuiController.removeGridCell(201, true);
                        }
                    }
                } else if (key == MapScreen.keyCodes[3] || key == 4) {
                    if (!GameState.menuOpen) {
                        // Right adds one and left adds slotCount - 1, both modulo slotCount; e.g.
                        // with 3 roles, left from 0 gives 2.
                        loadIndex++;
                        loadIndex %= slotCount;
                        showSelectedRole();
                    }
                } else if ((key == MapScreen.keyCodes[2] || key == 3) && !GameState.menuOpen) {
                    loadIndex += slotCount - 1;
                    loadIndex %= slotCount;
                    showSelectedRole();
                }
                if (GameState.menuOpen) {
                    GuiController.setHints(10, -1, false);
                } else {
                    GuiController.setHints(10, 14, false);
                }
            }
            GuiController.advanceWhenReady();
            GameScreenController.updateEffects();
        }
        if (sceneState == 2) {
            GameUiHelper.clearScreen();
            BaseCanvas.setClip(0, 0, 240, 320);
            if (slotCount == 0) {
                GameState3.fillTranslucent(0, 0, 240, 320, -1442840576);
                GuiController.drawGui(8);
                GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(200), -256, -65536, 120, 18, 3);
                MapScreen.drawButtonText(GameUiHelper.getText(250), -2236963, 78, 303, 82, 20, true);
            } else {
                for (int offset = 0; offset < slotOffsets.length; offset++) {
                    // One role shows only the centre position (offset index 2); two roles skip the
                    // right position (index 1), leaving left and centre.
                    if ((slotCount != 1 || offset == 2) && (slotCount != 2 || offset != 1)) {
                        int slot = slotOffsets[offset] + loadIndex;
                        // Positions past either end wrap: -1 becomes the last role and slotCount
                        // becomes 0; e.g. 3 roles at index 0 show role 2 left, 1 right and 0
                        // centre.
                        if (slot < 0) {
                            slot = slotCount - 1;
                        } else if (slot >= slotCount) {
                            slot = 0;
                        }
                        // A position is drawn only when its seven entries exist in playerSlots.
                        if (slot * 7 < playerSlots.length) {
                            byte race = ((Byte) playerSlots[slot * 7 + 2]).byteValue();
                            byte career = ((Byte) playerSlots[slot * 7 + 3]).byteValue();
                            byte level = ((Byte) playerSlots[slot * 7 + 6]).byteValue();
                            byte sex = ((Byte) playerSlots[slot * 7 + 5]).byteValue();
                            // The selected role draws the full panel: dimmed background, GUI 8,
                            // cursor, title, arrows when there is more than one role, four detail
                            // lines and the animated preview.
                            if (slot == loadIndex) {
                                GameState3.fillTranslucent(0, 0, 240, 320, -1442840576);
                                GuiController.drawGui(8);
                                MapScreen.drawButtonText(GameUiHelper.getText(250), -2236963, 78, 303, 82, 20, true);
                                listCursor.update(BaseCanvas.frameDelta);
                                listCursor.draw();
                                GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(200), -256, -65536,
                                        120, 18, 3);
                                if (slotCount > 1) {
                                    frameSprite.paintFrameAt(BaseCanvas.graphics, 2, 40, 130, 0);
                                    frameSprite.paintFrameAt(BaseCanvas.graphics, 2, 200, 130, 1);
                                }
                                BaseCanvas.setColor(-2236963);
                                // Races 0 and 1 are shown with text 771 and races 2 and 3 with
                                // 772, the same split runCharCreation makes between the two gender
                                // choices.
                                BaseCanvas.drawString(BaseCanvas.graphics,
                                        new StringBuffer().append(GameUiHelper.getText(207)).append(": ")
                                                .append(race < 2 ? GameUiHelper.getText(771) : GameUiHelper.getText(772))
                                                .append(GameUiHelper.getText(214 + race)).toString(), 70, 228, 20);
                                BaseCanvas.drawString(BaseCanvas.graphics,
                                        new StringBuffer().append(GameUiHelper.getText(208)).append(": ")
                                                .append(GameUiHelper.getText(218 + ((Byte) playerSlots[loadIndex * 7 + 3]).byteValue()))
                                                .toString(), 70, 244, 20);
                                BaseCanvas.drawString(BaseCanvas.graphics,
                                        new StringBuffer().append(GameUiHelper.getText(210)).append(": ")
                                                .append(GameUiHelper.getText(297 + level)).toString(), 70, 260, 20);
                                BaseCanvas.drawString(BaseCanvas.graphics,
                                        new StringBuffer().append(GameUiHelper.getText(209)).append(": ")
                                                .append(((Byte) playerSlots[loadIndex * 7 + 4]).byteValue())
                                                .append(GameUiHelper.getText(501)).toString(), 70, 276, 20);
                                if (rolePreview != null) {
                                    rolePreview.update(BaseCanvas.frameDelta);
                                    rolePreview.draw();
                                    BaseCanvas.setColor(-2236963);
                                }
                                BaseCanvas.drawString(BaseCanvas.graphics, (String) playerSlots[loadIndex * 7 + 1], 120, 55, 3);
                            } else if (playerSlots[slot * 7 + 2] != null) {
                                // Side roles draw frame 0 still, offset left or right by half
                                // their width plus 30 px and standing on y 170; e.g. a 40 px wide
                                // sprite on the right sits at x 120 + 50 - 20 = 150.
                                roleSprites[career * 2 + sex].paintFrameAt(BaseCanvas.graphics, 0,
                                        120 + slotOffsets[offset] * ((roleSprites[career * 2 + sex].getWidth(0) >> 1) + 30)
                                                - (roleSprites[career * 2 + sex].getWidth(0) >> 1),
                                        170 - roleSprites[career * 2 + sex].getHeight(0), 0);
                            }
                        }
                    }
                }
            }
            if (GameState.menuOpen) {
                // The menu lists downward from y 290 with two groups, otherwise from 270, stepping
                // by the height of icon frame 31.
                int top = GuiController.groupCount == 2 ? 290 : 270;
                for (int ix = 0; ix < GuiController.groupCount; ix++) {
                    // Groups whose first cell has the top bit set are skipped.
                    if ((GuiController.gridCells[ix][0] & 0x80000000) != Integer.MIN_VALUE) {
                        iconSprite.paintFrameAt(BaseCanvas.graphics, 31, 35, top, 0);
                        if (GuiController.cursorGroup == ix) {
                            MapScreen.drawStyledFrame(0, top - 8, 72, 17, 3);
                        }
                        GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(GuiController.gridCells[ix][0]),
                                -1197471, -16777216, 35, top + 1, 3);
                        top += iconSprite.getHeight(31);
                    }
                }
            }
            GameState3.resetClip();
            GameState3.reloadNeeded = false;
        }
        if (sceneState == 3) {
            retryCount = 0;
            listCursor = null;
        }
    }

    /**
     * Points the shared preview button at roleSprites[career * 2 + sex] at the given position. The
     * sprite and its looping animation are replaced only when the sprite changes, so repeated
     * calls do not restart it. Career 3 has no sprite pair, so it is logged and the preview is
     * removed.
     */
    private static void setRolePreview(int race, int career, int sex, int posX, int posY) {
        if (rolePreview == null) {
            rolePreview = new Button();
        }
        if (career != 3) {
            Sprite sprite = roleSprites[career * 2 + sex];
            if (rolePreview.sprite != sprite) {
                rolePreview.setSprite(sprite);
                rolePreview.setAnimation(0, -1);
            }
            rolePreview.setPosition(posX, posY);
            return;
        }
        BaseCanvas.log(new StringBuffer().append("p_race:").append(race).append("p_carrer:").append(career)
                .append("p_sex:").append(sex).toString());
        rolePreview = null;
    }

    /**
     * Loads six role sprites from entries 2..7 of whichever pack is open; callers open pack /11
     * first.
     */
    private static void loadSpriteArray() {
        roleSprites = new Sprite[6];
        for (int ix = 0; ix < 6; ix++) {
            roleSprites[ix] = GameState3.loadSpriteFlags(2 + ix, 1, true, true, false);
        }
    }

    /**
     * Record download scene. Entry starts a batch; updates wait for allRecordsArrived and then go
     * to state 16 when roles exist or 17 for creation; painting shows progress once the batch size
     * is known; exit ends the batch and saves the record store.
     */
    public static void runRecordScreen(int sceneState) {
        if (sceneState == 0) {
            resetRecordState();
            GuiController.setHints(-1, -1, false);
        }
        if (sceneState == 1) {
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                // Closing failure prompt 23 clears pendingFailed, so allRecordsArrived will show
                // the prompt again if another failure is reported.
                clearPendingRecord();
                GuiController.advanceWhenReady();
            } else if (allRecordsArrived()) {
                if (slotCount > 0) {
                    GameState3.queueState(16);
                } else {
                    GameState3.queueState(17);
                }
            }
        }
        if (sceneState == 2 && pendingTotal != -1) {
            GameUiHelper.clearScreen();
            backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
            drawProgress(pendingDone, pendingTotal);
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(27), -1, -16777216, 120, 17, 3);
        }
        if (sceneState == 3) {
            endRecordBatch();
        }
    }

    /**
     * Called when a batch starts. pendingSent false lets allRecordsArrived send the requests once.
     */
    private static void resetRecordState() {
        pendingDone = 0;
        pendingActive = true;
        pendingSent = false;
    }

    /**
     * Ends a batch: forgets the list and counters, puts savedAccount back as the record store
     * account and saves it; a save encoding error is only logged.
     */
    private static void endRecordBatch() {
        pendingList = null;
        pendingTotal = -1;
        pendingFailed = false;
        pendingActive = false;
        BaseCanvas.rmsAccount = savedAccount;
        try {
            BaseCanvas.saveRms();
        } catch (UnsupportedEncodingException e) {
            GameState3.logException("saveRmsError", e);
        }
    }

    /**
     * Returns true once pendingDone reaches pendingTotal and false while the total is unknown
     * (-1). While no dialog is shown, a failure opens prompt 23, and the first call sends the
     * batch. For example, actions [0, 1, 2] send two 202 requests and count the local record at
     * once, so pendingDone starts at 1 of 3.
     */
    private static boolean allRecordsArrived() {
        if (pendingTotal < 0) {
            return false;
        }
        if (pendingDone >= pendingTotal) {
            return true;
        }
        if (!GuiController.dialogShown) {
            if (pendingFailed) {
                GuiController.showPrompt(23, 1, null, false);
                GuiController.dialogShown = true;
            } else if (!pendingSent) {
                pendingSent = true;
                // Records with action 0 or 2 are asked for one packet 202 each; pendingSent keeps
                // this from happening twice in a batch.
                for (int ix = 0; ix < pendingList.length / 4; ix++) {
                    if (pendingList[ix * 4 + 0] == 0 || pendingList[ix * 4 + 0] == 2) {
                        Buffers.outSize = GameState.buildResourceRequest(pendingList[ix * 4 + 1], pendingList[ix * 4 + 2]);
                        BaseCanvas.connection.sendPacket((short) 202);
                    }
                }
                for (int ix = 0; ix < pendingList.length / 4; ix++) {
                    // The records not requested (first value 1) are done at once: their cached
                    // copy is dropped. Each record counts once, by its reply or here.
                    if (pendingList[ix * 4 + 0] == 1) {
                        BaseCanvas.storePendingEntry(pendingList[ix * 4 + 1], pendingList[ix * 4 + 2], 1, null, 1);
                        pendingDone++;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears the failure flag after prompt 23 has been answered; any other screen leaves it set.
     */
    private static void clearPendingRecord() {
        if (GuiController.screenId == 23) {
            if (GuiController.messageMode == 1) {
            }
            pendingFailed = false;
        }
    }

    /**
     * Character creation. charStep 0 picks a gender, and charStep 1 steps through creationStep 0
     * (sub type), 1 (career) and 2 (appearance). reachedStep is the furthest step reached and decides
     * which path lines are drawn.
     */
    public static void runCharCreation(int sceneState) throws Exception {
        if (sceneState == 0) {
            mainButton = new Button(frameSprite, 120, 195);
            mainButton.setAnimation(2, -1);
            GuiController.setHints(10, 9, false);
            GameState3.reloadNeeded = true;
            replyResult = -1;
            listCursor = new Button(bankSprite, 180, 140);
            listCursor.setAnimation(0, -1);
            charStep = 0;
            newRoleName = "";
            retryCount = 0;
            careerColumns = new int[8];
            // The gender choice starts at random, 0 or 1.
            selectedSexIndex = BaseCanvas.random(0, 2);
        }
        if (sceneState == 1) {
            boolean load = false;
            GuiController.moveGridSelection();
            GameState3.reloadNeeded = true;
            int key = BaseCanvas.pollKey();
            if (BaseCanvas.display.getCurrent() == GameState3.getInstance()) {
                if (!GuiController.dialogShown && GuiController.screenDone) {
                    GuiController.screenDone = false;
                    // After a successful creation (replyResult 1) its message is closed, the scene
                    // goes to 16 and replyResult becomes 4 so this runs once.
                    if (replyResult == 1) {
                        GuiController.pendingTransition = 4;
                        nextScene = 16;
                        replyResult = 4;
                    }
                }
                if (!GuiController.dialogShown) {
                    // While replyResult is 1 and no dialog is up, success text 251 is shown and
                    // all other input waits.
                    if (replyResult == 1) {
                        GameState3.showMessageDefault(GameUiHelper.getText(251), 5000, 0);
                    } else {
                        if (charStep == 0) {
                            if (key != 3 && key != MapScreen.keyCodes[2]) {
                                if (key != 4 && key != MapScreen.keyCodes[3]) {
                                    if (key != 18 && key != 5) {
                                        if (key == 19) {
                                            // Back from the gender step returns to the previous
                                            // state if roles exist and it was not state 63;
                                            // otherwise it goes to state 15.
                                            if (GameState3.prevState != 63 && slotCount > 0) {
                                                GameState3.queueState(GameState3.prevState);
                                            } else {
                                                GameState3.queueState(15);
                                            }
                                        }
                                    } else {
                                        charStep = 1;
                                        GameScreenController.creationStep = 0;
                                        reachedStep = 0;
                                        int firstRace;
                                        // Gender 0 uses races 0 and 1, gender 1 races 2 and 3.
                                        if (selectedSexIndex == 0) {
                                            firstRace = 0;
                                        } else {
                                            firstRace = 2;
                                        }
                                        int row = 0;
                                        // two races per gender, each listing the careers it allows
                                        for (int race = firstRace; race < firstRace + 2; race++) {
                                            careerColumns[row * 2 + 0] = race;
                                            careerColumns[(row + 1) * 2 + 0] = race;
                                            int found = 0;
                                            for (int career = 0; career < 4; career++) {
                                                if ((Tables.RACE_CAREERS[race][0] >> career & 1) == 1) {
                                                    careerColumns[(row + found) * 2 + 1] = career;
                                                    found++;
                                                }
                                            }
                                            row += 2;
                                        }
                                        // The four entries are reordered so the columns show
                                        // careers 0, 2, 1, 3; e.g. [(0,0), (0,2), (1,1), (1,3)]
                                        // stays as it is. A career found in no entry leaves its
                                        // column as (0, 0).
                                        int[] order = {0, 2, 1, 3};
                                        int[] sorted = new int[8];
                                        for (int pos = 0; pos < 4; pos++) {
                                            for (int entry = 0; entry < 4; entry++) {
                                                if (careerColumns[entry * 2 + 1] == order[pos]) {
                                                    sorted[pos * 2 + 0] = careerColumns[entry * 2 + 0];
                                                    sorted[pos * 2 + 1] = careerColumns[entry * 2 + 1];
                                                    break;
                                                }
                                            }
                                        }
                                        careerColumns = sorted;
                                        // The first column becomes the initial choice, with that
                                        // career's base face.
                                        selectedRace = careerColumns[0];
                                        selectedCareer = careerColumns[1];
                                        GameScreenController.appearance = careerBaseFace(selectedCareer);
                                        setRolePreview(selectedRace, selectedCareer, selectedRoleSub, 180, 140);
                                    }
                                } else {
                                    selectedSexIndex++;
                                    if (selectedSexIndex > 1) {
                                        selectedSexIndex = 0;
                                    }
                                }
                            } else {
                                selectedSexIndex--;
                                if (selectedSexIndex < 0) {
                                    selectedSexIndex = 1;
                                }
                            }
                        } else if (charStep == 1) {
                            if (GameScreenController.creationStep == 0) {
                                if (key == 3 || key == MapScreen.keyCodes[2] || key == 4 || key == MapScreen.keyCodes[3]) {
                                    // In the sub type step either direction toggles
                                    // selectedRoleSub between 0 and 1.
                                    selectedRoleSub++;
                                    if (selectedRoleSub > 1) {
                                        selectedRoleSub = 0;
                                    }
                                }
                            } else if (GameScreenController.creationStep == 1) {
                                if (key != 3 && key != MapScreen.keyCodes[2]) {
                                    if (key == 4 || key == MapScreen.keyCodes[3]) {
                                        GameScreenController.careerIndex++;
                                        if (GameScreenController.careerIndex >= 4) {
                                            GameScreenController.careerIndex = 0;
                                        }
                                        load = true;
                                    }
                                } else {
                                    GameScreenController.careerIndex--;
                                    if (GameScreenController.careerIndex < 0) {
                                        GameScreenController.careerIndex = 3;
                                    }
                                    load = true;
                                }
                            } else if (GameScreenController.creationStep == 2 && (key == 3 || key == MapScreen.keyCodes[2]
                                    || key == 4 || key == MapScreen.keyCodes[3])) {
                                // In the face step either direction toggles between the two faces
                                // of a pair, e.g. 4 and 5.
                                if (GameScreenController.appearance % 2 == 0) {
                                    GameScreenController.appearance++;
                                } else {
                                    GameScreenController.appearance--;
                                }
                            }
                            if (key == 1 || key == MapScreen.keyCodes[0]) {
                                if (GameScreenController.creationStep > 0) {
                                    GameScreenController.creationStep--;
                                }
                                // Going up never leaves reachedStep ahead of the current step, so
                                // the drawn path shrinks with it.
                                if (reachedStep > GameScreenController.creationStep) {
                                    reachedStep--;
                                }
                            }
                            if (key == 2 || key == MapScreen.keyCodes[1]) {
                                if (GameScreenController.creationStep == 0) {
                                    GameScreenController.creationStep++;
                                    reachedStep = GameScreenController.creationStep;
                                    // Leaving the sub type step moves the career cursor to column
                                    // selectedRoleSub + 1, i.e. column 1 or 2.
                                    GameScreenController.careerIndex = selectedRoleSub + 1;
                                    load = true;
                                } else if (GameScreenController.creationStep == 1) {
                                    if (GameScreenController.careerIndex > 0 && GameScreenController.careerIndex < 3) {
                                        // Columns 1 and 2 choose the odd or even face of the
                                        // current pair by column - 1, columns 0 and 3 the even
                                        // one; e.g. appearance 5 with column 1 becomes 4, with
                                        // column 2 stays 5.
                                        GameScreenController.appearance = GameScreenController.appearance / 2 * 2
                                                + (GameScreenController.careerIndex - 1);
                                    } else {
                                        GameScreenController.appearance = GameScreenController.appearance / 2 * 2;
                                    }
                                    // A column whose career is not allowed for its race
                                    // (isCareerAllowed, raceCareers[race][1]) blocks the step,
                                    // shows the career name with text 1377 for 2 seconds and moves
                                    // the cursor one column left.
                                    if (isCareerAllowed(careerColumns[GameScreenController.careerIndex * 2 + 0],
                                            careerColumns[GameScreenController.careerIndex * 2 + 1])) {
                                        if (GameScreenController.creationStep < 2) {
                                            GameScreenController.creationStep++;
                                        }
                                        if (reachedStep < GameScreenController.creationStep) {
                                            reachedStep++;
                                        }
                                    } else {
                                        GameState3.showMessageDefault(new StringBuffer()
                                                .append(GameUiHelper.getText(218 + careerColumns[GameScreenController.careerIndex * 2 + 1]))
                                                .append(GameUiHelper.getText(1377)).toString(), 2000, 0);
                                        GameScreenController.careerIndex--;
                                        if (GameScreenController.careerIndex < 0) {
                                            GameScreenController.careerIndex = 3;
                                        }
                                        load = true;
                                    }
                                }
                            }
                            if (key == 18 || key == 5) {
                                // Confirming before any career was chosen picks a random allowed
                                // column; confirming at step 1 only randomises the face, and a
                                // face chosen at step 2 is kept.
                                if (reachedStep == 0) {
                                    int pick = BaseCanvas.random(0, 4);
                                    // A random pick that is not allowed moves on a column until
                                    // one is, and becomes the column the check below tests.
                                    while ((GameState3.raceCareers[careerColumns[pick * 2 + 0]][1] & 1 << careerColumns[pick * 2 + 1]) == 0) {
                                        pick = (pick + 1) % 4;
                                    }
                                    GameScreenController.careerIndex = pick;
                                    selectedRace = careerColumns[pick * 2 + 0];
                                    selectedCareer = careerColumns[pick * 2 + 1];
                                    GameScreenController.appearance = careerBaseFace(selectedCareer) + BaseCanvas.random(0, 2);
                                } else if (reachedStep == 1) {
                                    GameScreenController.appearance = careerBaseFace(selectedCareer) + BaseCanvas.random(0, 2);
                                }
                                // The name EditForm of kind 2 opens only for an allowed column;
                                // otherwise the same not-allowed message appears as when stepping
                                // down.
                                if (isCareerAllowed(careerColumns[GameScreenController.careerIndex * 2 + 0],
                                        careerColumns[GameScreenController.careerIndex * 2 + 1])) {
                                    EditForm form = new EditForm(GameUiHelper.getText(201), 2);
                                    GameState3.setDisplay(form);
                                    BaseCanvas.clearKeys();
                                } else {
                                    GameState3.showMessageDefault(new StringBuffer()
                                            .append(GameUiHelper.getText(218 + careerColumns[GameScreenController.careerIndex * 2 + 1]))
                                            .append(GameUiHelper.getText(1377)).toString(), 2000, 0);
                                    GameScreenController.careerIndex--;
                                    if (GameScreenController.careerIndex < 0) {
                                        GameScreenController.careerIndex = 3;
                                    }
                                    load = true;
                                }
                            }
                            // Back in step 1 returns to the gender choice without clearing the
                            // choices made.
                            if (key == 19) {
                                charStep = 0;
                            }
                            // Any career cursor move re-reads race and career from the column and
                            // resets the face to that career's base.
                            if (load) {
                                selectedRace = careerColumns[GameScreenController.careerIndex * 2 + 0];
                                selectedCareer = careerColumns[GameScreenController.careerIndex * 2 + 1];
                                GameScreenController.appearance = careerBaseFace(selectedCareer);
                            }
                        }
                        if (key != -1) {
                            // selectedRoleSub is passed as the sex argument, so the preview shows
                            // roleSprites[career * 2 + selectedRoleSub]; any key refreshes it.
                            setRolePreview(selectedRace, selectedCareer, selectedRoleSub, 180, 140);
                        }
                    }
                }
            }
            GameState3.reloadNeeded = true;
            GuiController.advanceWhenReady();
            GameScreenController.updateEffects();
        }
        if (sceneState == 2) {
            if (GameState3.reloadNeeded || BaseCanvas.forceRedraw) {
                GameUiHelper.clearScreen();
                if (charStep == 0) {
                    int leftFrame = 35;
                    int rightFrame = 36;
                    mainButton.update(BaseCanvas.frameDelta);
                    mainButton.draw();
                    frameSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 160, 0);
                    // The hint line under the screen comes from PacketHandler.hintText, set here
                    // for the gender step and per creation step below, and wrapped again on every
                    // paint.
                    PacketHandler.hintText = GameUiHelper.getText(222 + selectedSexIndex);
                    frameSprite.paintFrameAt(BaseCanvas.graphics, 30, 60, 96, 0);
                    frameSprite.paintFrameAt(BaseCanvas.graphics, 29, 180, 96, 0);
                    int markFrame;
                    int markX;
                    int iconX;
                    // The chosen gender's side uses the highlighted frame (37 left or 38 right)
                    // and gets the mark frames drawn over its icon.
                    if (selectedSexIndex == 0) {
                        leftFrame = 37;
                        markFrame = 32;
                        markX = 61;
                        iconX = 60;
                    } else {
                        rightFrame = 38;
                        markFrame = 31;
                        markX = 180;
                        iconX = 180;
                    }
                    frameSprite.paintFrameAt(BaseCanvas.graphics, leftFrame, 62, 158, 0);
                    frameSprite.paintFrameAt(BaseCanvas.graphics, rightFrame, 177, 158, 0);
                    frameSprite.paintFrameAt(BaseCanvas.graphics, 33, markX, 92, 0);
                    frameSprite.paintFrameAt(BaseCanvas.graphics, markFrame, iconX, 96, 0);
                } else if (charStep == 1) {
                    frameSprite.paintFrameAt(BaseCanvas.graphics, 27, 120, 160, 0);
                    GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(771 + selectedSexIndex), -256,
                            -65536, 65, 60, 3);
                    switch (GameScreenController.creationStep) {
                        case 0:
                            PacketHandler.hintText = GameUiHelper.getText(244 + selectedRoleSub);
                            break;
                        case 1:
                            if (isCareerAllowed(careerColumns[GameScreenController.careerIndex * 2 + 0],
                                    careerColumns[GameScreenController.careerIndex * 2 + 1])) {
                                PacketHandler.hintText = GameUiHelper.getText(228 + selectedCareer);
                                break;
                            }
                            PacketHandler.hintText = new StringBuffer()
                                    .append(GameUiHelper.getText(218 + careerColumns[GameScreenController.careerIndex * 2 + 1]))
                                    .append(GameUiHelper.getText(1377)).toString();
                            break;
                        case 2:
                            PacketHandler.hintText = GameUiHelper.getText(232 + GameScreenController.appearance);
                            break;
                        default:
                            break;
                    }
                    // Rows are 50 px apart; a selected cell gets frame 34 and the others are
                    // dimmed with a translucent square.
                    int color = -16763649;
                    for (int row = 0; row <= 2; row++) {
                        switch (row) {
                            case 0:
                                for (int column = 0; column < 2; column++) {
                                    frameSprite.paintFrameAt(BaseCanvas.graphics, 15 + column, 8 + 28 * (column + 1), 78 + 50 * row, 0);
                                    if (column == selectedRoleSub) {
                                        BaseCanvas.setColor(color);
                                        frameSprite.paintFrameAt(BaseCanvas.graphics, 34, 20 + 28 * (column + 1), 90 + 50 * row, 0);
                                    } else {
                                        GameState3.fillTranslucent(9 + 28 * (column + 1), 79 + 50 * row, 23, 23, -1437457136);
                                    }
                                }
                                break;
                            case 1:
                                for (int column = 0; column < 4; column++) {
                                    frameSprite.paintFrameAt(BaseCanvas.graphics, 17 + careerColumns[column * 2 + 1], 8 + 28 * column,
                                            78 + 50 * row, 0);
                                    // Career cells are marked only once step 1 has been reached,
                                    // so the row looks dimmed before that.
                                    if (reachedStep >= 1 && column == GameScreenController.careerIndex) {
                                        frameSprite.paintFrameAt(BaseCanvas.graphics, 34, 20 + 28 * column, 90 + 50 * row, 0);
                                    } else {
                                        GameState3.fillTranslucent(9 + 28 * column, 79 + 50 * row, 23, 23, -1437457136);
                                    }
                                }
                                break;
                            case 2:
                                {
                                    // Painting with selectedCareer 0 also sets careerIndex to 0, a
                                    // state change made while drawing.
                                    if (selectedCareer == 0) {
                                        GameScreenController.careerIndex = 0;
                                    }
                                    int firstIcon;
                                    // The face icons start at the even face of the current pair,
                                    // lowered by 2 above 3; e.g. appearance 5 gives 4, then 2, so
                                    // frames 23 and 24 are shown.
                                    if ((firstIcon = GameScreenController.appearance / 2 * 2) > 3) {
                                        firstIcon -= 2;
                                    }
                                    for (int column = 0; column < 2; column++) {
                                        frameSprite.paintFrameAt(BaseCanvas.graphics, 21 + firstIcon + column, 8 + 28 * (column + 1),
                                                78 + 50 * row, 0);
                                        if (reachedStep == 2 && column == GameScreenController.appearance % 2) {
                                            frameSprite.paintFrameAt(BaseCanvas.graphics, 34, 20 + 28 * (column + 1), 90 + 50 * row, 0);
                                        } else {
                                            GameState3.fillTranslucent(9 + 28 * (column + 1), 79 + 50 * row, 23, 23, -1437457136);
                                        }
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    drawSelectionPath();
                    listCursor.update(BaseCanvas.frameDelta);
                    listCursor.draw();
                    if (rolePreview != null) {
                        rolePreview.update(BaseCanvas.frameDelta);
                        rolePreview.draw();
                    }
                }
                GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameUiHelper.getText(201), -256, -65536, 120, 18, 3);
                BaseCanvas.setColor(-1);
                MapScreen.drawButtonText(GameUiHelper.getText(248), -2236963, 78, 303, 82, 20, true);
                BaseCanvas.setColor(-1);
                BaseCanvas.clearLines(GameState3.tipLines, 0, 0);
                BaseCanvas.wrapText(GameState3.tipLines, PacketHandler.hintText, 220, 21);
                GameState3.getInstance();
                BaseCanvas.drawLines(GameState3.tipLines, 18, 230);
            }
            // reloadNeeded is left set so the scene repaints every frame for its animations.
            GameState3.reloadNeeded = true;
        }
        if (sceneState == 3) {
            listCursor = null;
            retryCount = 0;
            mainButton = null;
        }
    }

    /**
     * Looks up the career's base face in Tables.SHAPES (pairs of career, face); returns -1 when the
     * career is not listed.
     */
    private static int careerBaseFace(int career) {
        for (int i = 0; i < Tables.SHAPES.length; i++) {
            if (Tables.SHAPES[i][0] == career) {
                return Tables.SHAPES[i][1];
            }
        }
        return -1;
    }

    /**
     * Draws the connection lines between creation grid cells: sub type to career when reachedStep is
     * 1, and also career to appearance when it is 2.
     */
    private static void drawSelectionPath() {
        MessageQueue queue = null;
        if (reachedStep == 1) {
            queue = createPath(0, 1 + selectedRoleSub, 2, GameScreenController.careerIndex);
            drawPathLines(queue);
        } else if (reachedStep == 2) {
            // The second path runs from the career row (grid row 3) down to the face icon, whose
            // column is 1 + appearance % 2.
            int faceColumn = GameScreenController.appearance % 2;
            queue = createPath(0, 1 + selectedRoleSub, 2, GameScreenController.careerIndex);
            drawPathLines(queue);
            queue = createPath(3, GameScreenController.careerIndex, 5, 1 + faceColumn);
            drawPathLines(queue);
        }
    }

    /**
     * Builds the grid points of one connecting line: the start, the point below it, points along
     * that row to the end column, then the end. For example (0, 1, 2, 3) gives (0,1), (1,1),
     * (1,2), (1,3), (2,3), and going left (0, 2, 2, 0) gives (0,2), (1,2), (1,0), (2,0).
     */
    private static MessageQueue createPath(int startRow, int startCol, int endRow, int endCol) {
        MessageQueue queue = new MessageQueue();
        int[] cell = new int[2];
        cell[0] = startRow;
        cell[1] = startCol;
        queue.addLast(cell);
        cell = new int[2];
        cell[0] = startRow + 1;
        cell[1] = startCol;
        queue.addLast(cell);
        if (startCol < endCol) {
            for (int col = startCol + 1; col < endCol; col++) {
                cell = new int[2];
                cell[0] = startRow + 1;
                cell[1] = col;
                queue.addLast(cell);
            }
        } else if (startCol > endCol) {
            for (int col = endCol - 1; col > startCol; col--) {
                cell = new int[2];
                cell[0] = startRow + 1;
                cell[1] = col;
                queue.addLast(cell);
            }
        }
        if (startCol != endCol) {
            cell = new int[2];
            cell[0] = startRow + 1;
            cell[1] = endCol;
            queue.addLast(cell);
        }
        cell = new int[2];
        cell[0] = endRow;
        cell[1] = endCol;
        queue.addLast(cell);
        return queue;
    }

    /**
     * Draws each consecutive pair of points as three lines offset by one pixel diagonally, dark,
     * light, dark, giving a three-pixel band.
     */
    private static void drawPathLines(MessageQueue queue) {
        if (queue != null) {
            ListNode node = queue.head;
            for (ListNode next = null; node != null; node = next) {
                next = node.next;
                if (next != null) {
                    int x1 = gridCoords[((int[]) node.value)[0]][((int[]) node.value)[1]][0];
                    int y1 = gridCoords[((int[]) node.value)[0]][((int[]) node.value)[1]][1];
                    int x2 = gridCoords[((int[]) next.value)[0]][((int[]) next.value)[1]][0];
                    int y2 = gridCoords[((int[]) next.value)[0]][((int[]) next.value)[1]][1];
                    BaseCanvas.setColor(-16683522);
                    BaseCanvas.drawLine(x1, y1, x2, y2);
                    BaseCanvas.setColor(-10551555);
                    BaseCanvas.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
                    BaseCanvas.setColor(-16683522);
                    BaseCanvas.drawLine(x1 + 2, y1 + 2, x2 + 2, y2 + 2);
                }
            }
        }
    }

    /**
     * Tests bit career of raceCareers[race][1]; e.g. mask 5 (binary 101) allows careers 0 and 2.
     */
    private static boolean isCareerAllowed(int race, int career) {
        if ((GameState3.raceCareers[race][1] & 1 << career) == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts a loading sequence: clears loadDone, sets loadReady, resets loadIndex to 0 and sets
     * loadSteps for the current loadingType; an unknown type keeps the previous loadSteps.
     */
    public static void prepareLoadStep() {
        loadDone = false;
        loadReady = true;
        loadIndex = 0;
        logLoad("");
        switch (loadingType) {
            case 0:
                loadSteps = 8;
                return;
            case 1:
                loadSteps = 6;
                return;
            case 2:
                loadSteps = 11;
                return;
            case 3:
                loadSteps = 6;
                break;
            case 4:
                loadSteps = 3;
                return;
            default:
                break;
        }
    }

    /**
     * Finishes loading once loadReady and loadDone are both set: queues nextScene and clears the
     * flags. After a map load (type 2) it also starts the map music or default sound, sends 503,
     * enters the player into the map and, on the first login, points out new mail.
     */
    private static boolean advanceWhenReady() throws UnsupportedEncodingException {
        if (loadReady && loadDone) {
            GameState3.queueState(nextScene);
            loadReady = false;
            loadDone = false;
            nextScene = -1;
            if (loadingType == 2) {
                if (GameState3.mapMusic != -1) {
                    GameUiHelper.playSoundIfEnabled(1, GameState3.mapMusic, false);
                } else {
                    GameUiHelper.playSound(1);
                }
                BaseCanvas.connection.sendPacket((short) 503);
                GameState3.player.enterMap();
                if (GameState3.loginTimes == 0 && GameScreenController.hasNewMail()) {
                    GameState3.showMessageDefault(GameUiHelper.getText(1298), 5000, 0);
                }
                if (loadThread != null) {
                    loadThread = null;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prepares the two loader caches: slot 0 keyed by int, slot 1 keyed by string, five entries
     * each; loader type 1 calls this before map loading uses them.
     */
    private static void initLoadSlots() {
        resetSlot(0, 0, 5);
        resetSlot(1, 1, 5);
    }

    /**
     * Resets one ring cache: empty, head at 0, with fresh key and value arrays of the given size.
     */
    private static void resetSlot(int index, int kind, int limit) {
        slotKinds[index] = kind;
        slotLimits[index] = limit;
        slotCounts[index] = 0;
        slotHeads[index] = 0;
        if (kind == 0) {
            slotKeys[index] = new int[limit];
        } else {
            slotKeys[index] = new String[limit];
        }
        slotValues[index] = new Object[limit];
    }

    /**
     * Stores at the ring head and moves the head on modulo the limit, capping the count at the
     * limit; e.g. with limit 5 the sixth store overwrites entry 0. String keys are copied with new
     * String.
     */
    public static void storeSlot(int index, Object key, Object value) {
        int slotPos = slotHeads[index];
        int limit = slotLimits[index];
        int kind = slotKinds[index];
        if (kind == 0) {
            ((int[]) slotKeys[index])[slotPos] = ((Integer) key).intValue();
        } else {
            ((String[]) slotKeys[index])[slotPos] = new String((String) key);
        }
        ((Object[]) slotValues[index])[slotPos] = value;
        slotHeads[index] = (slotPos + 1) % limit;
        slotCounts[index]++;
        if (slotCounts[index] > limit) {
            slotCounts[index] = limit;
        }
    }

    /**
     * Searches the first count entries in order and returns the value whose key matches, or null;
     * since the count is capped, a full ring is searched in full.
     */
    private static Object findSlotValue(int index, Object key) {
        int found = -1;
        int count = slotCounts[index];
        int kind = slotKinds[index];
        String lookupText = null;
        int lookupValue = -1;
        int[] keys = null;
        String[] keysTwo = null;
        if (kind == 0) {
            lookupValue = ((Integer) key).intValue();
            keys = (int[]) slotKeys[index];
        } else {
            lookupText = (String) key;
            keysTwo = (String[]) slotKeys[index];
        }
        for (int iz = 0; iz < count; iz++) {
            if (kind == 0) {
                if (keys[iz] == lookupValue) {
                    found = iz;
                    break;
                }
            } else if (keysTwo[iz].equals(lookupText)) {
                found = iz;
                break;
            }
        }
        if (found != -1) {
            return ((Object[]) slotValues[index])[found];
        }
        return null;
    }

    /**
     * Reads the short table of pack /7 once; later calls return at once because cacheSizes is
     * already set.
     */
    private static void loadConfigSizes() {
        if (cacheSizes != null) {
            return;
        }
        BaseCanvas.openPack("/7");
        cacheCount = BaseCanvas.dataLength;
        cacheSizes = new short[cacheCount];
        System.arraycopy(BaseCanvas.shortData, 0, cacheSizes, 0, cacheCount);
        BaseCanvas.closePack();
    }

    /**
     * Returns the highest index whose value is at most limit, or -1 if there is none; e.g. values
     * [10, 20, 30] with limit 25 give 1.
     */
    static int findIndexBelow(int limit) {
        int index;
        for (index = cacheCount - 1; index >= 0 && cacheSizes[index] > limit; index--) {
        }
        return index;
    }

    /**
     * Runs one step of the current loadingType. A step that leaves loadStatus at -1 or sets 1 lets
     * loadIndex advance; a step that sets 0 repeats next frame until its data arrives. Any
     * exception is swallowed and the advance check still runs. After the last step types 4 and 1
     * chain to the next type; the others set loadDone.
     */
    private static void loadStep() {
        try {
            BaseCanvas.log(new StringBuffer().append("--------------loadingType:").append(loadingType).append(" step:")
                    .append(loadIndex).toString());
            if (loadingType == 0) {
                switch (loadIndex) {
                    case 1:
                        BaseCanvas.openPack("/11");
                        break;
                    case 2:
                        {
                            // Start-up step 2 loads the main UI sheets; bankSprite takes its alpha
                            // from sheet 9, which is then released.
                            BaseCanvas.setDefaultCommands(10, 11);
                            effectSprite = GameState3.loadSpriteFull(13, 1, 1, 128, false, false, false);
                            iconSprite = GameState3.loadSpriteFlags(12, 1, true, true, false);
                            frameSprite = GameState3.loadSpriteFlags(0, 1, true, true, false);
                            bankSprite = GameState3.loadSpriteFlags(8, 1, true, true, false);
                            Sprite extra;
                            if ((extra = GameState3.loadSpriteFlags(9, 1, true, true, false)) != null) {
                                bankSprite.copyAlphaFromSprite(extra, false);
                                extra.releaseFrameData();
                            }
                            BaseCanvas.cachedImage = BaseCanvas.loadImage(1, null);
                            // A cached image being available turns off BaseCanvas.fullRedraw.
                            if (BaseCanvas.cachedImage != null) {
                                BaseCanvas.fullRedraw = false;
                            }
                            loadSpriteArray();
                            break;
                        }
                    case 3:
                        BaseCanvas.initResources();
                        BaseCanvas.closePack();
                        break;
                    case 4:
                        // Fresh sprite tables are created here, so anything loaded into the old
                        // ones is dropped.
                        GameState3.uiSprites = new Sprite[9];
                        GameState3.hitEffectSprites = new Sprite[2];
                        GameState3.actorSprites = new Hashtable();
                        GameState3.itemSprites = new Hashtable();
                        GameState3.mapSprites = new Hashtable();
                        GameState3.pluginSprites = new Hashtable();
                        GameState3.bodySprites = new Sprite[2];
                        GameState3.effectSprites = new Sprite[5];
                        GameState3.spritesLoaded = false;
                        GameState3.loadHudFonts();
                        break;
                    case 6:
                        logLoad("LOAD SYSTEM CONFIG --");
                        GameState3.loadConfig();
                        break;
                    default:
                        break;
                }
            } else if (loadingType == 1) {
                // Every game-data step stamps lastLoadTime.
                lastLoadTime = System.currentTimeMillis();
                switch (loadIndex) {
                    case 0:
                        setStatusText(1925);
                        break;
                    case 1:
                        // Entering the game frees all front-end sprites and the preview before
                        // setting up four sprite pools (25, 600, 150 and 300) and loading game
                        // data.
                        loadingRoles = true;
                        mainButton = null;
                        frameCursor = null;
                        GuiController.spriteMap = null;
                        frameSprite.releaseFrameData();
                        frameSprite = null;
                        if (roleSprites != null) {
                            for (int ix = 0; ix < 6; ix++) {
                                roleSprites[ix].releaseFrameData();
                                roleSprites[ix] = null;
                            }
                            roleSprites = null;
                            rolePreview = null;
                        }
                        Sprite.initPool(4);
                        Sprite.initPoolSlot(0, 25);
                        Sprite.initPoolSlot(1, 600);
                        Sprite.initPoolSlot(2, 150);
                        Sprite.initPoolSlot(3, 300);
                        GameState3.loadGameData();
                        GameState3.loadHudFonts();
                        BaseCanvas.collectGarbage();
                        initLoadSlots();
                        loadConfigSizes();
                        break;
                    case 2:
                        // Two resource requests of type 7 (ids 0 and 1) go out as packet 202
                        // without waiting for their replies.
                        Buffers.outSize = GameState.buildResourceRequest(7, 0);
                        BaseCanvas.connection.sendPacket((short) 202);
                        Buffers.outSize = GameState.buildResourceRequest(7, 1);
                        BaseCanvas.connection.sendPacket((short) 202);
                        setStatusText(1924);
                        break;
                    case 3:
                        logLoad("OPEN ROLE SPRITES PACK --");
                        BaseCanvas.openPack("/12");
                        GameState3.loadBodySprites();
                        logLoad("CLOSE ROLE SPRITES PACK --");
                        BaseCanvas.closePack();
                        setStatusText(1923);
                        break;
                    case 4:
                        logLoad("OPEN EFFECT SPRITES PACK --");
                        BaseCanvas.openPack("/2");
                        GameState3.loadEffectSprites();
                        logLoad("CLOSE EFFECT SPRITES PACK --");
                        BaseCanvas.closePack();
                        logLoad("OPEN EFFECT SPRITES PACK --");
                        BaseCanvas.openPack("/3");
                        GameState3.loadHitEffects();
                        logLoad("CLOSE EFFECT SPRITES PACK --");
                        BaseCanvas.closePack();
                        setStatusText(1922);
                        break;
                    case 5:
                        GameState3.mapName = null;
                        // Packet 104 is sent with mapName cleared, before the UI sheets are
                        // loaded.
                        BaseCanvas.connection.sendPacket((short) 104);
                        logLoad("OPEN SPRITES PACK --");
                        BaseCanvas.openPack("/13");
                        for (int ix = 0; ix < 9; ix++) {
                            logLoad(new StringBuffer().append("SPRITES --").append(ix).toString());
                            // Each UI sheet loads in its own try, so one failing sheet is logged
                            // and the others still load.
                            try {
                                GameState3.uiSprites[ix] = GameState3.loadSprite(0, ix);
                            } catch (Exception e) {
                                GameState3.logException("", e);
                            }
                        }
                        logLoad("CLOSE SPRITES PACK --");
                        BaseCanvas.closePack();
                        GameState3.defaultSprite = GameState3.uiSprites[0];
                        BaseCanvas.digitSprite = GameState3.uiSprites[5];
                        // Of these two, only the window parts (widgetSprite) are read elsewhere;
                        // nothing reads hudPanels.
                        GameState3.hudPanels = GameState3.defaultSprite;
                        GameState3.widgetSprite = BaseCanvas.digitSprite;
                        BaseCanvas.fontHeight = 16;
                        loadStatus = 1;
                        break;
                    default:
                        break;
                }
            } else if (loadingType == 2) {
                lastLoadTime = System.currentTimeMillis();
                switch (loadIndex) {
                    case 0:
                        setStatusText(1921);
                        break;
                    case 1:
                        // The map step waits (loadStatus 0) until a map name is known; it finishes
                        // only after map data has been requested.
                        loadStatus = 0;
                        if (GameState3.pendingMapName != null) {
                            GameState3.mapName = GameState3.pendingMapName;
                            GameState3.pendingMapName = null;
                        }
                        if (GameState3.mapName != null) {
                            // globalSteps 11 means a map load on its own rather than one chained
                            // from login, so the previous map's data is released first.
                            if (globalSteps == 11) {
                                releaseLoadedData();
                            }
                            GameState3.layerTileIds = null;
                            Object cached;
                            // Map data found in the cache is used straight away. Otherwise request
                            // 201 is sent and the step repeats until layerTileIds is set.
                            if ((cached = findSlotValue(1, GameState3.mapName)) != null) {
                                PacketHandler.parsePacket((byte[]) cached);
                            } else {
                                BaseCanvas.connection.sendPacket((short) 201);
                                loadStatus = 1;
                            }
                            setStatusText(1920);
                        }
                        break;
                    case 2:
                        // The tile step waits until map data has set layerTileIds.
                        loadStatus = 0;
                        if (GameState3.layerTileIds != null) {
                            // Tile sprites the new map does not need are dropped, then every
                            // needed tile not loaded yet is listed as missing.
                            Enumeration enumeration = GameState3.tileSprites.keys();
                            while (enumeration.hasMoreElements()) {
                                Integer tile = (Integer) enumeration.nextElement();
                                if (!GameState3.requiredTiles.contains(tile)) {
                                    GameState3.tileSprites.get(tile);
                                    GameState3.tileSprites.remove(tile);
                                }
                            }
                            GameState3.missingTiles.removeAllElements();
                            Enumeration required = GameState3.requiredTiles.elements();
                            while (required.hasMoreElements()) {
                                Integer tile = (Integer) required.nextElement();
                                if (!GameState3.tileSprites.containsKey(tile)) {
                                    GameState3.missingTiles.addElement(tile);
                                }
                            }
                            if (GameState3.missingTiles.size() > 0) {
                                BaseCanvas.openPack("/17");
                                GameState3.loadSprite(6, 0);
                            }
                            GameState3.scratchList.removeAllElements();
                            Enumeration missing = GameState3.missingTiles.elements();
                            while (missing.hasMoreElements()) {
                                Integer tile = (Integer) missing.nextElement();
                                Sprite sprite;
                                // A missing tile comes from cache slot 0 if present, otherwise
                                // from pack /17; the ones found are removed from missingTiles,
                                // leaving only those to ask the server for.
                                if ((sprite = (Sprite) findSlotValue(0, tile)) == null) {
                                    sprite = GameState3.loadSprite(6, tile);
                                }
                                if (sprite != null) {
                                    if (!GameState3.tileSprites.containsKey(tile)) {
                                        GameState3.tileSprites.put(tile, sprite);
                                    }
                                    GameState3.scratchList.addElement(tile);
                                }
                            }
                            Enumeration loaded = GameState3.scratchList.elements();
                            while (loaded.hasMoreElements()) {
                                Integer tile = (Integer) loaded.nextElement();
                                GameState3.missingTiles.removeElement(tile);
                            }
                            BaseCanvas.closePack();
                            loadStatus = 1;
                        }
                        break;
                    case 3:
                        {
                            Enumeration enumeration = GameState3.missingTiles.elements();
                            while (enumeration.hasMoreElements()) {
                                // Each tile still missing is requested with packet 202.
                                Buffers.outSize = GameState.buildResourceRequest(6, (Integer) enumeration.nextElement());
                                BaseCanvas.connection.sendPacket((short) 202);
                            }
                            break;
                        }
                    case 4:
                        loadStatus = 0;
                        // This step waits until map data exists and no tile is missing.
                        if (GameState3.layerTileIds != null && GameState3.missingTiles.size() == 0) {
                            loadStatus = 1;
                            // Map size in pixels: columns × 16 wide and (rows + 1) × 8 high; e.g.
                            // a 40 × 59 walk map gives 640 × 480.
                            GameState3.mapWidth = (GameState3.walkMapSize[0] & 0xff) * 16;
                            GameState3.mapHeight = ((GameState3.walkMapSize[1] & 0xff) + 1) * 8;
                            int viewWidth;
                            // The view is at most the map size minus 32 px in each direction.
                            if (GameState3.screenWidth > GameState3.mapWidth - 32) {
                                viewWidth = GameState3.mapWidth - 32;
                            } else {
                                viewWidth = GameState3.screenWidth;
                            }
                            int viewHeight;
                            if (GameState3.screenHeight > GameState3.mapHeight - 32) {
                                viewHeight = GameState3.mapHeight - 32;
                            } else {
                                viewHeight = GameState3.screenHeight;
                            }
                            // Render mode 0 sets up layer 0 from the first tile sheet plus walk
                            // layer 3; other modes use 16-pixel rows and
                            // GameState3.setupTileLayers.
                            if (GameState3.mapRenderMode == 0) {
                                Button.initTileLayer(viewWidth, viewHeight, 32, 8);
                                new Sprite();
                                Sprite tileSprite = (Sprite) GameState3.tileSprites
                                        .get(new Integer(GameState3.layerTileIds[0] & 0xffff));
                                Button.setupLayer(0, GameState3.layerSizes[0], GameState3.layerTiles[0],
                                        GameState3.layerFlips[0], tileSprite, 0, 16, 0, 0);
                                Button.setupLayer(3, GameState3.walkMapSize, GameState3.walkMap, null,
                                        tileSprite, -1, 16, 0, 0);
                            } else {
                                Button.initTileLayer(viewWidth, viewHeight, 32, 16);
                                GameState3.setupTileLayers();
                            }
                            // A player carrying flag 2048 is revived and its action reset on
                            // entering the map, and the target is cleared.
                            if (GameState3.player != null && GameState3.player.hasFlag(2048)) {
                                GameState3.player.revive();
                                GameState3.player.resetAction();
                                GameScreenController.targetIndex = -1;
                            }
                            PathFinder.setMap(GameState3.walkMap, GameState3.walkMapSize);
                        }
                        break;
                    case 5:
                        logLoad("WAIT MAPENTER DATA --");
                        BaseCanvas.connection.sendPacket((short) 203);
                        setStatusText(1919);
                        break;
                    case 6:
                        {
                            GameState3.scratchList.removeAllElements();
                            loadingPlugins = false;
                            Enumeration enumeration = GameState3.pluginSprites.keys();
                            while (enumeration.hasMoreElements()) {
                                Integer plugin = (Integer) enumeration.nextElement();
                                if (!GameState3.pluginSpriteRequests.contains(plugin)) {
                                    GameState3.scratchList.addElement(plugin);
                                }
                            }
                            // keep at most 50 plugin sprites; older unused ones are released
                            int excess = GameState3.pluginSpriteRequests.size() + GameState3.scratchList.size() - 50;
                            Enumeration cached = GameState3.scratchList.elements();
                            while (cached.hasMoreElements()) {
                                Integer plugin = (Integer) cached.nextElement();
                                Sprite sprite = (Sprite) GameState3.pluginSprites.get(plugin);
                                if (excess > 0) {
                                    sprite.releaseFrameData();
                                    GameState3.pluginSprites.remove(plugin);
                                    excess--;
                                    continue;
                                }
                                for (int ix = 0; ix < sprite.paletteCount; ix++) {
                                    sprite.clearCachedFrame(ix, -1);
                                }
                                sprite.setPool(sprite.poolId);
                            }
                            Enumeration requested = GameState3.pluginSpriteRequests.elements();
                            while (requested.hasMoreElements()) {
                                Integer plugin = (Integer) requested.nextElement();
                                logLoad(new StringBuffer().append("SPRITES PLUGIN --").append(plugin.intValue()).toString());
                                // Requested plugin sprites not cached are loaded from pack /7,
                                // opened only when needed; those now cached are removed from the
                                // request list, leaving the rest for step 8.
                                if (!GameState3.pluginSprites.containsKey(plugin)) {
                                    if (!loadingPlugins) {
                                        BaseCanvas.openPack("/7");
                                        loadingPlugins = true;
                                    }
                                    Sprite sprite;
                                    if ((sprite = GameState3.loadSprite(4, plugin)) != null) {
                                        GameState3.pluginSprites.put(plugin, sprite);
                                    }
                                }
                            }
                            Enumeration loaded = GameState3.pluginSprites.keys();
                            while (loaded.hasMoreElements()) {
                                Integer plugin = (Integer) loaded.nextElement();
                                if (GameState3.pluginSpriteRequests.contains(plugin)) {
                                    GameState3.pluginSpriteRequests.removeElement(plugin);
                                }
                            }
                            GameState3.scratchList.removeAllElements();
                            BaseCanvas.closePack();
                            break;
                        }
                    case 8:
                        {
                            Enumeration enumeration = GameState3.pluginSpriteRequests.elements();
                            while (enumeration.hasMoreElements()) {
                                // Plugin sprites still missing are requested from the server with
                                // packet 202.
                                Buffers.outSize = GameState.buildResourceRequest(4, (Integer) enumeration.nextElement());
                                BaseCanvas.connection.sendPacket((short) 202);
                            }
                            setStatusText(1918);
                            break;
                        }
                    case 9:
                        {
                            // The minimap step waits until layer 0 tiles exist.
                            if (GameState3.layerTiles[0] == null) {
                                loadStatus = 0;
                                break;
                            }
                            loadStatus = 1;
                            GameState3.bgImage = Image.createImage(60, 60);
                            GameState3.offscreenGraphics = GameState3.bgImage.getGraphics();
                            int columns = GameState3.walkMapSize[0] & 0xff;
                            int rows = GameState3.walkMapSize[1] & 0xff;
                            // Scales are pixels per walk cell in 8.8 fixed point: 15360 is 60 ×
                            // 256; e.g. 120 columns give 128 (half a pixel), 40 columns give 384
                            // (one and a half).
                            GameState3.scaleX = 15360 / columns;
                            GameState3.scaleY = 15360 / rows;
                            GameState3.variant = 0;
                            // With more than 60 rows a cell is under one pixel high, so variant
                            // adds a pixel to each cell's height.
                            if (GameState3.scaleY < 256) {
                                GameState3.variant = 1;
                            }
                            int rowStart = 0;
                            GameState3.offscreenGraphics.setColor(-16777216);
                            GameState3.offscreenGraphics.fillRect(0, 0, 60, 60);
                            GameState3.offscreenGraphics.setColor(-7057355);
                            for (int row = 0; row < rows; row++) {
                                for (int column = 0; column < columns; column++) {
                                    // Non-zero walk cells are drawn in colour on the black 60 × 60
                                    // image.
                                    if (GameState3.walkMap[rowStart + column] != 0) {
                                        GameState3.offscreenGraphics.fillRect(column * GameState3.scaleX >> 8,
                                                row * GameState3.scaleY >> 8, (GameState3.scaleX >> 8) + 1,
                                                (GameState3.scaleY >> 8) + GameState3.variant);
                                    }
                                }
                                rowStart += columns;
                            }
                            GameState3.rgbBuffer = new int[3600];
                            GameState3.bgImage.getRGB(GameState3.rgbBuffer, 0, 60, 0, 0, 60, 60);
                            int pixelRow = 0;
                            for (int row = 0; row < 60; row++) {
                                for (int column = 0; column < 60; column++) {
                                    // Masking each pixel with 0xc0ffffff lowers the opaque alpha
                                    // to 0xC0, so the minimap is about three-quarters opaque once
                                    // rebuilt with alpha.
                                    GameState3.rgbBuffer[pixelRow + column] &= 0xc0ffffff;
                                }
                                pixelRow += 60;
                            }
                            GameState3.bgImage = Image.createRGBImage(GameState3.rgbBuffer, 60, 60, true);
                            GameState3.rgbBuffer = null;
                            setStatusText(1917);
                            break;
                        }
                    case 10:
                        {
                            // The last map step waits for the map script, then runs all nine
                            // preload steps in one frame.
                            if (GameState3.mapScript == null) {
                                loadStatus = 0;
                                break;
                            }
                            for (int step = 0; step < 9; step++) {
                                preloadStep(step);
                            }
                            loadStatus = 1;
                            GameScreenController.gameMode = 1;
                            BaseCanvas.connection.sendPacket((short) 500);
                            GameState3.mapMinX = 16;
                            // Camera bounds leave a 16 px margin; e.g. a 640 px wide map on a 240
                            // px screen gives x from 16 to 384. A map too small for that is
                            // centred by mapOffsetX or mapOffsetY and the bound pinned to 16.
                            GameState3.mapMaxX = GameState3.mapWidth - GameState3.screenWidth - 16;
                            GameState3.mapMinY = 16;
                            GameState3.mapMaxY = GameState3.mapHeight - GameState3.screenHeight - 16;
                            GameState3.mapOffsetX = 0;
                            GameState3.mapOffsetY = 0;
                            if (GameState3.mapMaxX < GameState3.mapMinX) {
                                GameState3.mapOffsetX = GameState3.mapWidth - GameState3.screenWidth - 32 >> 1;
                                GameState3.mapMaxX = GameState3.mapMinX;
                            }
                            if (GameState3.mapMaxY < GameState3.mapMinY) {
                                GameState3.mapOffsetY = GameState3.mapHeight - GameState3.screenHeight - 16 >> 1;
                                GameState3.mapMaxY = GameState3.mapMinY;
                            }
                            Actor actor = Actor.layerHeads[1];
                            while (actor != null) {
                                // The next actor is read before init, in case init unlinks this
                                // one; an actor whose init throws is passed over too.
                                Actor nextActor = actor.nextInLayer[1];
                                try {
                                    if (!actor.hasFlag(Integer.MIN_VALUE) && actor.type != 1) {
                                        actor.attachSprite();
                                        actor.resetAction();
                                    }
                                } catch (Exception e) {
                                    GameState3.logException("init map actor error!", e);
                                }
                                actor = nextActor;
                            }
                            GameState3.player.advance(0);
                            // The cursor actor is spawned as effect 7 with the sprite whose id is
                            // 101, looping, with flags 8 and 524288.
                            PlayerController.cursorActor = GameState3.spawnEffect(7,
                                    GameState3.indexOfShort(GameState3.spriteIds, 101), null, 0, 0);
                            PlayerController.cursorActor.sprite.setAnimation(0, -1);
                            PlayerController.cursorActor.setFlag(8);
                            PlayerController.cursorActor.setFlag(524288);
                            GameState3.updateCamera();
                            GameState3.clearMenuLines();
                            break;
                        }
                    default:
                        break;
                }
            } else if (loadingType == 3) {
                switch (loadIndex) {
                    case 2:
                        // Returning to the title clears the map, the player, all lists and the
                        // chat, menu and input state in one step.
                        releaseLoadedData();
                        releaseTitleSprite();
                        Actor.processAll();
                        GameState3.player = null;
                        GameState3.focusActor = null;
                        PlayerController.cursorActor = null;
                        PacketHandler.activePacket = null;
                        PacketHandler.hintText = null;
                        GameScreenController.reset();
                        BaseCanvas.getStringTable(1).clear();
                        BaseCanvas.getStringTable(2).clear();
                        MenuScreen.reset();
                        MapScreen.lastChatTime = 0L;
                        MenuScreen.messages.clear();
                        MenuScreen.selectedItem = null;
                        MapScreen.chatOpen = false;
                        MapScreen.chatActive = false;
                        GameState.tradeOpen = false;
                        GameState.teamOpen = false;
                        MenuScreen.logScroll = 0;
                        EditForm.instance = null;
                        EditForm.lastLength = 0;
                        MapScreen.chatQueue.clear();
                        MapScreen.chatText = null;
                        serverText = null;
                        GameState3.taskList = null;
                        GameState.friendList = null;
                        GameScreenController.skillList = null;
                        GameState.teamList = null;
                        GameState.guildList = null;
                        GameState.guildList = null;
                        GameScreenController.shortcutList = null;
                        GameState.mailList = null;
                        GameUiHelper.popupMode = 0;
                        MapScreen.chatChannel = 0;
                        MapScreen.resetChat();
                        for (int ix = 0; ix < EditForm.codeSpans.length; ix++) {
                            EditForm.codeSpans[ix] = 0;
                        }
                        for (int ix = 0; ix < MenuScreen.titles.length; ix++) {
                            MenuScreen.titles[ix] = null;
                        }
                        MenuScreen.titles = new String[3];
                        MenuScreen.labels = new String[3];
                        MapScreen.mailQueue.clear();
                        break;
                    case 3:
                        // Pool 0 and the game sprites are released before the game data is
                        // unloaded in the next step.
                        Sprite.releasePool(0);
                        GameState3.releaseSprites();
                        break;
                    case 4:
                        GameState3.unloadGameData();
                        loadingRoles = false;
                        break;
                    case 5:
                        // Title sprites are reloaded only when missing, opening pack /11 once for
                        // both.
                        if (backgroundSprite == null) {
                            BaseCanvas.openPack("/10");
                            backgroundSprite = GameState3.loadSpriteFlags(0, 1, true, false, false);
                            BaseCanvas.closePack();
                        }
                        if (roleSprites != null && frameSprite != null) {
                            break;
                        }
                        BaseCanvas.openPack("/11");
                        if (roleSprites == null) {
                            loadSpriteArray();
                        }
                        if (frameSprite == null) {
                            frameSprite = GameState3.loadSpriteFlags(0, 1, true, true, false);
                        }
                        BaseCanvas.closePack();
                        break;
                    default:
                        break;
                }
            } else if (loadingType == 4) {
                switch (loadIndex) {
                    case 0:
                        setStatusText(1915);
                        // The login request goes out once; loadStatus 0 then holds the step until
                        // the reply changes it. Without a stored password the step passes straight
                        // on.
                        if (loadStatus == -1 && userName != null && password != null && !password.equals("")) {
                            sendRequest((short) 5021, -1);
                            autoLogin = true;
                            loadStatus = 0;
                        }
                        break;
                    case 1:
                        // Once the server list has arrived, the saved server name is looked up
                        // across the groups; scanning stops at the first match.
                        if (loadStatus == -1 && serverData != null) {
                            setStatusText(1916);
                            selectedGroup = -1;
                            selectedServer = -1;
                            for (int group = 0; group < serverData.length && (selectedGroup < 0 || selectedServer < 0); group++) {
                                int server = 0;
                                while (server < serverData[group].length / 7) {
                                    if (!selectedServerName.equals(serverData[group][server * 7 + 0])) {
                                        server++;
                                        continue;
                                    }
                                    selectedGroup = group;
                                    selectedServer = server;
                                    // A closed server shows text 197 and sets screenId 178; return
                                    // leaves loadStep before the advance code, and closing that
                                    // message sends runLoader to state 4.
                                    if (((Byte) serverData[selectedGroup][selectedServer * 7 + 3]).byteValue() <= 0) {
                                        GameState3.showMessageDefault(GameUiHelper.getText(197), 5000, 0);
                                        GuiController.screenId = 178;
                                        return;
                                    }
                                    Buffers.pendingBytes = sessionBytes[selectedGroup][selectedServer];
                                    Buffers.ready = true;
                                    BaseCanvas.connection.disconnect();
                                    Thread.sleep(100L);
                                    BaseCanvas.connection.connect(true, (String) serverData[selectedGroup][selectedServer * 7 + 4],
                                            (String) serverData[selectedGroup][selectedServer * 7 + 5]);
                                    BaseCanvas.lastActiveTime = System.currentTimeMillis();
                                    Thread.sleep(100L);
                                    BaseCanvas.connection.sendPacket((short) 111);
                                    // After connecting, the step waits and resetRecordState starts
                                    // the record batch the next step waits for.
                                    loadStatus = 0;
                                    resetRecordState();
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        // The last quick-login step repeats until every record has arrived, then
                        // ends the batch.
                        if (!allRecordsArrived()) {
                            loadStatus = 0;
                            break;
                        }
                        endRecordBatch();
                        loadStatus = 1;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception exception) {
        }
        // Advancing resets replyResult and loadStatus to -1 for the next step; reaching loadSteps
        // chains type 4 into 1 and type 1 into 2, whose prepareLoadStep restarts loadIndex at 0
        // while globalStep keeps counting.
        if (!loadDone && loadStatus != 0) {
            loadIndex++;
            globalStep++;
            if (loadIndex >= loadSteps) {
                if (loadingType == 4) {
                    loadingType = 1;
                    prepareLoadStep();
                } else if (loadingType == 1) {
                    loadingType = 2;
                    prepareLoadStep();
                } else {
                    loadDone = true;
                }
            }
            replyResult = -1;
            loadStatus = -1;
        }
    }

    /**
     * One of nine preload steps, run in order 0..8 by map step 10: for actors, items and map
     * objects in turn it opens a pack, trims the cache of unrequested sprites and loads the
     * requested ones. Caps are 10 actor, 20 item and 10 map sprites counting requests; e.g. 8
     * actor requests and 5 unrequested cached sprites release 3. Exceptions are logged with the
     * step number.
     */
    public static void preloadStep(int step) {
        try {
            switch (step) {
                case 0:
                    BaseCanvas.openPack("/1");
                    break;
                case 1:
                    {
                        unusedKeys.removeAllElements();
                        Enumeration enumeration = GameState3.actorSprites.keys();
                        while (enumeration.hasMoreElements()) {
                            Integer key = (Integer) enumeration.nextElement();
                            if (!GameState3.actorSpriteRequests.contains(key)) {
                                unusedKeys.addElement(key);
                            }
                        }
                        int excess = GameState3.actorSpriteRequests.size() + unusedKeys.size() - 10;
                        Enumeration unused = unusedKeys.elements();
                        while (unused.hasMoreElements()) {
                            Integer key = (Integer) unused.nextElement();
                            Sprite sprite = (Sprite) GameState3.actorSprites.get(key);
                            if (excess > 0) {
                                sprite.releaseFrameData();
                                GameState3.actorSprites.remove(key);
                                excess--;
                                continue;
                            }
                            for (int ix = 0; ix < sprite.paletteCount; ix++) {
                                sprite.clearCachedFrame(ix, -1);
                            }
                            sprite.setPool(sprite.poolId);
                        }
                        return;
                    }
                case 2:
                    loadActorSprites();
                    break;
                case 3:
                    BaseCanvas.openPack("/6");
                    break;
                case 4:
                    {
                        unusedKeys.removeAllElements();
                        Enumeration enumeration = GameState3.itemSprites.keys();
                        while (enumeration.hasMoreElements()) {
                            Integer key = (Integer) enumeration.nextElement();
                            if (!GameState3.itemSpriteRequests.contains(key)) {
                                unusedKeys.addElement(key);
                            }
                        }
                        int excess = GameState3.itemSpriteRequests.size() + unusedKeys.size() - 20;
                        Enumeration unused = unusedKeys.elements();
                        while (unused.hasMoreElements()) {
                            Integer key = (Integer) unused.nextElement();
                            Sprite sprite = (Sprite) GameState3.itemSprites.get(key);
                            if (excess > 0) {
                                sprite.releaseFrameData();
                                GameState3.itemSprites.remove(key);
                                excess--;
                                continue;
                            }
                            for (int ix = 0; ix < sprite.paletteCount; ix++) {
                                sprite.clearCachedFrame(ix, -1);
                            }
                            sprite.setPool(sprite.poolId);
                        }
                        return;
                    }
                case 5:
                    loadItemSprites();
                    break;
                case 6:
                    BaseCanvas.openPack("/5");
                    break;
                case 7:
                    {
                        unusedKeys.removeAllElements();
                        Enumeration enumeration = GameState3.mapSprites.keys();
                        while (enumeration.hasMoreElements()) {
                            Integer key = (Integer) enumeration.nextElement();
                            if (!GameState3.mapSpriteRequests.contains(key)) {
                                unusedKeys.addElement(key);
                            }
                        }
                        int excess = GameState3.mapSpriteRequests.size() + unusedKeys.size() - 10;
                        Enumeration unused = unusedKeys.elements();
                        while (unused.hasMoreElements()) {
                            Integer key = (Integer) unused.nextElement();
                            Sprite sprite = (Sprite) GameState3.mapSprites.get(key);
                            if (excess > 0) {
                                sprite.releaseFrameData();
                                GameState3.mapSprites.remove(key);
                                excess--;
                                continue;
                            }
                            for (int ix = 0; ix < sprite.paletteCount; ix++) {
                                sprite.clearCachedFrame(ix, -1);
                            }
                            sprite.setPool(sprite.poolId);
                        }
                        return;
                    }
                case 8:
                    loadMapSprites();
                    return;
                default:
                    return;
            }
        } catch (Exception exception) {
            GameState3.logException(new StringBuffer().append("Exception during loading at step ").append(step).toString(),
                    exception);
        }
    }

    /**
     * Loads each requested map sprite not cached from pack /5, asking the server with packet 202
     * when the pack lacks it, then clears the request list; nothing happens while loadThread is
     * set or there are no requests.
     */
    public static void loadMapSprites() throws UnsupportedEncodingException {
        if (GameState3.mapSpriteRequests == null || GameState3.mapSpriteRequests.size() == 0) {
            return;
        }
        if (loadThread != null) {
            return;
        }
        boolean packOpen = false;
        for (Enumeration enumeration = GameState3.mapSpriteRequests.elements(); enumeration.hasMoreElements();) {
            Integer id = (Integer) enumeration.nextElement();
            if (!GameState3.mapSprites.containsKey(id)) {
                if (!packOpen) {
                    BaseCanvas.openPack("/5");
                    packOpen = true;
                }
                if (GameState3.loadSprite(9, id) == null) {
                    Buffers.outSize = GameState.buildResourceRequest(9, id);
                    BaseCanvas.connection.sendPacket((short) 202);
                }
            }
        }
        BaseCanvas.closePack();
        GameState3.mapSpriteRequests.removeAllElements();
    }

    /**
     * Same as loadMapSprites for item sprites: pack /6, resource type 1, request list cleared
     * afterwards.
     */
    public static void loadItemSprites() throws UnsupportedEncodingException {
        if (GameState3.itemSpriteRequests == null || GameState3.itemSpriteRequests.size() == 0) {
            return;
        }
        if (loadThread != null) {
            return;
        }
        boolean packOpen = false;
        for (Enumeration enumeration = GameState3.itemSpriteRequests.elements(); enumeration.hasMoreElements();) {
            Integer id = (Integer) enumeration.nextElement();
            if (!GameState3.itemSprites.containsKey(id)) {
                if (!packOpen) {
                    BaseCanvas.openPack("/6");
                    packOpen = true;
                }
                if (GameState3.loadSprite(1, id) == null) {
                    Buffers.outSize = GameState.buildResourceRequest(1, id);
                    BaseCanvas.connection.sendPacket((short) 202);
                }
            }
        }
        BaseCanvas.closePack();
        GameState3.itemSpriteRequests.removeAllElements();
    }

    /**
     * Same as loadMapSprites for actor sprites: pack /1, resource type 2, request list cleared
     * afterwards.
     */
    public static void loadActorSprites() throws UnsupportedEncodingException {
        if (GameState3.actorSpriteRequests == null || GameState3.actorSpriteRequests.size() == 0) {
            return;
        }
        if (loadThread != null) {
            return;
        }
        boolean packOpen = false;
        for (Enumeration enumeration = GameState3.actorSpriteRequests.elements(); enumeration.hasMoreElements();) {
            Integer id = (Integer) enumeration.nextElement();
            if (!GameState3.actorSprites.containsKey(id)) {
                if (!packOpen) {
                    BaseCanvas.openPack("/1");
                    packOpen = true;
                }
                if (GameState3.loadSprite(2, id) == null) {
                    Buffers.outSize = GameState.buildResourceRequest(2, id);
                    BaseCanvas.connection.sendPacket((short) 202);
                }
            }
        }
        BaseCanvas.closePack();
        GameState3.actorSpriteRequests.removeAllElements();
    }

    /**
     * Clears the cached frames of the first hit effect sprite, then drops the whole hit effect
     * array.
     */
    private static void releaseTitleSprite() {
        if (GameState3.hitEffectSprites != null && GameState3.hitEffectSprites[0] != null) {
            GameState3.hitEffectSprites[0].clearCachedFrame(0, -1);
        }
        GameState3.hitEffectSprites = null;
    }

    /**
     * Releases the current map: actor map, tile and walk data, script, labels, string table 2 and
     * both packet queues; the player is unlinked from four actor lists and loses its path and
     * target. Tile layers are released (one in render mode 0, three otherwise) and layerSizes is
     * replaced.
     */
    private static void releaseLoadedData() {
        Actor.actorMap = null;
        GameState3.layerTileIds = null;
        GameState3.walkMap = null;
        GameState3.waypoints = null;
        GameState3.mapScript = null;
        GameState3.labelTable.clear();
        BaseCanvas.getStringTable(2).clear();
        Buffers.clearHighQueue();
        Buffers.clearNormalQueue();
        Actor.processAll();
        for (int list = 0; list < 4; list++) {
            if (GameState3.player != null) {
                GameState3.player.unlink(list);
            }
        }
        if (GameState3.player != null) {
            GameState3.player.activePath = null;
            GameState3.player.setTarget(null);
            GameState3.player.clearRoute();
        }
        if (GameState3.mapRenderMode == 0) {
            Button.releaseLayer(0);
        } else {
            Button.releaseLayer(0);
            Button.releaseLayer(1);
            Button.releaseLayer(2);
        }
        for (int layer = 0; layer < 3; layer++) {
            GameState3.layerTiles[layer] = null;
            GameState3.layerFlips[layer] = null;
        }
        GameState3.layerSizes = new byte[3][2];
    }

    /**
     * Has no body, so every logLoad call does nothing.
     */
    private static void logLoad(String text) {
    }

    /**
     * Loading scene. Entry stops any load thread, raises the idle timeout to 10 minutes, picks a
     * tip, prepares the step count and the gradient; each update runs one loadStep and checks for
     * completion; painting shows the background, progress bar, tip and status text; exit sets the
     * idle timeout back to 60 seconds.
     */
    public static void runLoader(int sceneState) throws Exception {
        if (sceneState == 0) {
            BaseCanvas.idleTimeout = 600000;
            BaseCanvas.lastActiveTime = System.currentTimeMillis();
            if (loadThread != null) {
                // The stop request is followed by a 10 ms wait loop until the thread clears its
                // stop flag or reports its step done.
                loadThread.stopRequested = true;
                try {
                    while (loadThread.stopRequested && !loadThread.stepDone) {
                        Thread.sleep(10L);
                    }
                } catch (Exception exception) {
                }
                loadThread = null;
            }
            GuiController.setHints(-1, -1, false);
            loadStatus = -1;
            replyResult = -1;
            // Types other than 0 (and 5) show a tip and a status line.
            if (loadingType == 2 || loadingType == 1 || loadingType == 3 || loadingType == 4) {
                BaseCanvas.clearLines(GameState3.tipLines, 0, 0);
                if (tipIndex == -1) {
                    tipIndex = tipIds[BaseCanvas.random(0, tipIds.length)];
                }
                BaseCanvas.wrapText(GameState3.tipLines, new StringBuffer().append(GameUiHelper.getText(187)).append(":")
                        .append(GameUiHelper.getText(tipIndex)).toString(), 180, 21, 20);
                setStatusText(0);
            }
            prepareLoadStep();
            // The gradient for the lower half is built for every type except 3, which does not
            // draw it.
            if (loadingType != 3) {
                // The lower half fades from transparent to black; createGradientImage takes the two colours before the fade length.
                GameUiHelper.createGradientImage(GameState3.screenHeight >> 1, false, 0, -16777216, GameState3.screenHeight >> 1);
            }
            globalStep = 0;
            // globalSteps covers the whole chain: 20 for type 4 and 17 for type 1, otherwise this
            // type's own loadSteps.
            if (loadingType == 4) {
                globalSteps = 20;
            } else if (loadingType == 1) {
                globalSteps = 17;
            } else {
                globalSteps = loadSteps;
            }
        }
        if (sceneState == 3) {
            GameState3.rawBytes = null;
            BaseCanvas.lastActiveTime = System.currentTimeMillis();
            BaseCanvas.idleTimeout = 60000;
            tipIndex = -1;
            // After a map load the background and progress sprites drop their cached frames, since
            // the map scene does not draw them.
            if (loadingType == 2) {
                backgroundSprite.clearCachedFrame(0, -1);
                progressSprite.clearCachedFrame(0, -1);
            }
        }
        if (sceneState == 1) {
            MapScreen.updateKeys();
            handleServerMessages();
            if (!GuiController.dialogShown && GuiController.screenDone) {
                GuiController.screenDone = false;
                // Closing message 178 (closed saved server) returns to state 4; closing prompt 23
                // clears the record failure flag.
                if (GuiController.screenId == 178) {
                    GameState3.queueState(4);
                }
                if (GuiController.screenId == 23) {
                    clearPendingRecord();
                }
                GuiController.advanceWhenReady();
            } else if (!GuiController.dialogShown) {
                // One loader step per frame, and only while no dialog is shown, so a dialog pauses
                // loading.
                loadStep();
                advanceWhenReady();
            }
        }
        if (sceneState == 2) {
            BaseCanvas.translate(-GameState3.offsetX, -GameState3.offsetY);
            BaseCanvas.setClip(0, 0, GameState3.screenWidth, GameState3.screenHeight);
            BaseCanvas.setColor(-16777216);
            BaseCanvas.fillRect(0, 0, GameState3.screenWidth, GameState3.screenHeight);
            if (backgroundSprite != null) {
                backgroundSprite.paintFrameAt(BaseCanvas.graphics, 0, GameState3.screenWidth >> 1,
                        GameState3.screenHeight >> 1, 0);
            } else {
                BaseCanvas.setColor(-16777216);
                BaseCanvas.fillRect(0, 0, GameState3.screenWidth, GameState3.screenHeight);
            }
            BaseCanvas.translate(GameState3.offsetX, GameState3.offsetY);
            // Type 5 shows only the background, and type 0 only the progress bar without tip or
            // status lines.
            if (loadingType == 5) {
                return;
            }
            if (loadingType == 0) {
                drawProgress(globalStep, globalSteps);
                return;
            }
            BaseCanvas.translate(-GameState3.offsetX, -GameState3.offsetY);
            if (loadingType != 3) {
                GameUiHelper.drawGradientLine(0, GameState3.screenHeight >> 1, GameState3.screenWidth, false);
            }
            BaseCanvas.translate(GameState3.offsetX, GameState3.offsetY);
            drawProgress(globalStep, globalSteps);
            BaseCanvas.setColor(-8126332);
            BaseCanvas.drawLines(GameState3.tipLines, 30, 30);
            BaseCanvas.setColor(-1);
            BaseCanvas.drawLines(GameState3.statusLines, 30, 292);
        }
    }

    /**
     * Replaces the loader's status line with the given text, wrapped at 180 px with 18 px lines.
     */
    private static void setStatusText(int textId) {
        BaseCanvas.clearLines(GameState3.statusLines, 0, 0);
        BaseCanvas.wrapText(GameState3.statusLines, GameUiHelper.getText(textId), 180, 18, 20);
    }

    /**
     * The bar runs from x 20 to 200 × current / total + 20, e.g. 5 of 20 ends at 70. A total of 0,
     * or current beyond total, draws the full bar to 220.
     */
    private static void drawProgress(int current, int total) {
        int width;
        if (total != 0 && current <= total) {
            width = 200 * current / total + 20;
        } else {
            width = 220;
        }
        for (int i = 0; i < bandColors.length; i++) {
            BaseCanvas.setColor(bandColors[i]);
            BaseCanvas.drawLine(20, 276 + i, width, 276 + i);
        }
        progressSprite.paintFrameAt(BaseCanvas.graphics, 0, 120, 280, 0);
    }
}
