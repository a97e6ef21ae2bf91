/*
 * Drives the locally played unit: it parses the unit's spawn record, turns keys and path data into
 * movement each frame, picks and cycles targets, and answers events by sending packets. tick runs
 * an action state machine (0 idle, 1 moving, 2 walking to a point, 503 waiting, and 1000–6000 for
 * skills), and handleMovementInput reports whether the unit moved this frame. Movement uses three
 * waypoint arrays. activePath is the one being followed, and it may be the very same array as
 * routeWaypoints; identity comparisons tell the two apart. queuedWaypoints feeds successive
 * destinations through advanceQueuedWaypoint. findNearestTarget leaves its filter mode and the
 * previous target in static fields that isTargetCandidate and setTarget read.
 */
import java.io.UnsupportedEncodingException;

public final class PlayerController extends CombatUnit {
    /**
     * Loaded by init and replaced by event 36 in handleEvent.
     */
    int xpMax;
    /**
     * This and the next three fields are loaded by init and then overwritten by events 37, 38, 39
     * and 52.
     */
    int idleTimerB;
    int idleTimerC;
    int money;
    int ackValue;
    // Compared by GameUiHelper.isNotCurrentItem; nothing sets it.
    int currentItemId;
    public static Actor actionTarget;
    /**
     * A marker actor that setTarget moves onto the current target and hides with flag 8 when there
     * is none.
     */
    public static Actor cursorActor;
    /**
     * Toggled by key 17 once the intro has been shown. While it is set, tick skips the action
     * machine and handleEvent ignores every event.
     */
    public static boolean cheatActive = false;
    public static boolean cheatFlag = false;
    /**
     * The heading change in action 1 at or above which advance(1) is called again. With the
     * 45-degree steps that handleMovementInput sets, any turn reaches it.
     */
    public static int holdThreshold = 25;
    /**
     * Index of the next point to reach in activePath.
     */
    public int pathIndex = 0;
    /**
     * Either a PathFinder result or the same array as routeWaypoints; null while no path is being
     * followed.
     */
    public int[][] activePath;
    /**
     * Progress through routeWaypoints. It is advanced together with pathIndex only while
     * activePath is routeWaypoints, so the route can resume at this point after a PathFinder leg
     * ends.
     */
    public int routeIndex;
    public int[][] routeWaypoints;

    public int waypointIndex;
    /**
     * Tile coordinates; advanceQueuedWaypoint shifts them left by 8 before use.
     */
    public int[][] queuedWaypoints;

    /**
     * Set when the target is far away and there is no path, or when rebuildPath finds no route.
     * Together with a null activePath it means walking straight at targetX/targetY (see
     * hasNoRoute).
     */
    public boolean pathBlocked = false;

    /**
     * -1,-1 is the empty state. Picking a target automatically after arrival happens only in that
     * state.
     */
    int lastActionX = -1;
    int lastActionY = -1;

    /**
     * The player's target before the last findNearestTarget call. setTarget compares against it,
     * so only a real change sends request 500.
     */
    public static Actor previousTarget;
    /**
     * Written by each findNearestTarget call and read by isTargetCandidate during that search.
     */
    public static int targetFilterMode;
    public static String defaultText = "";

    /**
     * Picking a new type 0 or 1 target resets the selection and sends request 500 (the units' ids,
     * writeSocialList), answered by their stats (-500). Re-picking the same target does not. The cursor is hidden with flag 8 when there is no target.
     */
    public final void setTarget(Actor newTarget) {
        this.target = newTarget;
        if (this.target == null) {
            if (cursorActor != null) {
                cursorActor.setFlag(8);
            }
            // Clearing the target re-enables automatic target selection in tick and
            // handleMovementInput.
            MapScreen.allowAttack = true;
        } else {
            // previousTarget is updated only by findNearestTarget, so a direct setTarget call is
            // compared with the target from the last search.
            if (previousTarget != this.target && (this.target.type == 0 || this.target.type == 1)) {
                GameState.closeChoiceList();
                BaseCanvas.connection.sendPacket((short) 500);
            }
            if (cursorActor != null) {
                cursorActor.clearFlag(8);
                cursorActor.posX = this.target.posX;
                cursorActor.posY = this.target.posY;
            }
        }

        MenuScreen.title = null;
        // States 39 and 40 keep their table lists when the target changes.
        if (GameState3.currentState != 39 && GameState3.currentState != 40) {
            MenuScreen.tableLists = null;
        }
        MenuScreen.shownList = 0;
    }

    public static void setActionTarget(Actor actor) {
        PlayerController.actionTarget = actor;
    }

    public static Actor create(int type, int listIndex, byte[] data) throws UnsupportedEncodingException {
        PlayerController controller;
        (controller = new PlayerController()).init(type, data);
        // Linked only after init has finished, so the listed actor is fully parsed.
        Actor.link(controller, listIndex);

        return controller;
    }

    /**
     * Parses the spawn record as one sequential layout, so every field's offset depends on the
     * sizes of all fields before it. Inserting, removing or resizing a read shifts everything
     * after it. Strings are length-prefixed: readBytes returns only the payload, so each string
     * advances the offset by its length plus 2.
     */
    private void init(int type, byte[] data) throws UnsupportedEncodingException {
        this.type = type;
        // Set to -1 during parsing and to 0 once the position and flags are read.
        this.action = -1;

        // The first four bytes are an int that becomes the label string.
        this.label = GameUiHelper.intToString(BaseCanvas.readInt(data, 0));

        byte[] labelBytes = BaseCanvas.readBytes(data, 4);
        this.name = new String(labelBytes, "UTF-8");

        // With a 5-byte name, the fixed 4-byte int at 0 plus the 2-byte prefix and 5 payload
        // bytes put the next field at 11.
        int headerOffset = 4 + (labelBytes.length + 2);

        this.seed = BaseCanvas.readByte(data, headerOffset);
        headerOffset++;
        this.team = BaseCanvas.readByte(data, headerOffset);
        headerOffset++;
        this.side = BaseCanvas.readByte(data, headerOffset);
        headerOffset++;

        byte[] mapNameBytes = BaseCanvas.readBytes(data, headerOffset);
        GameState3.mapName = new String(mapNameBytes, "UTF-8");

        int bodyOffset = headerOffset + (mapNameBytes.length + 2);

        this.posX = BaseCanvas.readShort(data, bodyOffset);
        bodyOffset += 2;
        this.posY = BaseCanvas.readShort(data, bodyOffset);
        bodyOffset += 2;
        this.heading = BaseCanvas.readByte(data, bodyOffset);
        bodyOffset++;
        // spawnCount is borrowed here as scratch. A value of 1 sets flag 1024, 2 sets flag 512,
        // and anything else clears both (1536 = 1024 + 512).
        Actor.spawnCount = BaseCanvas.readByte(data, bodyOffset);
        bodyOffset++;

        switch (Actor.spawnCount) {
            case 1:
                this.setFlag(1024);
                break;
            case 2:
                this.setFlag(512);
                break;

            default:
                this.clearFlag(1536);
        }

        this.action = 0;

        // The mask makes the byte unsigned (0..255) before the fixed-point conversion. speed is
        // later reset from this value whenever movement resumes.
        this.direction = BaseCanvas.toFixed((BaseCanvas.readByte(data, bodyOffset) & 255));

        bodyOffset++;

        this.spawnIds = new int[3];
        this.spawnIds[0] = BaseCanvas.readShort(data, bodyOffset);
        bodyOffset += 2;
        this.spawnIds[1] = BaseCanvas.readShort(data, bodyOffset);
        bodyOffset += 2;
        this.spawnIds[2] = BaseCanvas.readShort(data, bodyOffset);
        bodyOffset += 2;

        // Runs after all three spawn ids are read, because it uses them.
        this.registerSpawns();
        this.variant = BaseCanvas.readShort(data, bodyOffset);
        bodyOffset += 2;

        this.idleTimerB = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        this.idleTimerC = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        this.money = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        this.ackValue = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        GameScreenController.unreadMail = BaseCanvas.readByte(data, bodyOffset);
        bodyOffset++;
        GameScreenController.stanceCode = BaseCanvas.readByte(data, bodyOffset);
        bodyOffset++;

        this.hp = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        this.hpMax = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        this.mp = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        this.mpMax = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;

        this.level = BaseCanvas.readByte(data, bodyOffset);
        bodyOffset++;
        // One byte after the level is skipped.
        bodyOffset++;
        this.xp = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;
        this.xpMax = BaseCanvas.readInt(data, bodyOffset);
        bodyOffset += 4;

        // skips one string field
        int skipOffset = bodyOffset + (BaseCanvas.readBytes(data, bodyOffset).length + 2);

        byte[] altLabelBytes = BaseCanvas.readBytes(data, skipOffset);
        this.altLabel = new String(altLabelBytes, "UTF-8");

        int colorOffset = skipOffset + (altLabelBytes.length + 2);

        this.altColor = BaseCanvas.readInt(data, colorOffset);
        colorOffset += 4;
        byte[] subLabelBytes = BaseCanvas.readBytes(data, colorOffset);
        this.subLabel = new String(subLabelBytes, "UTF-8");

        int tailOffset = colorOffset + (subLabelBytes.length + 2);

        this.subColor = BaseCanvas.readInt(data, tailOffset);
        tailOffset += 4;
        this.kind = BaseCanvas.readByte(data, tailOffset);
        tailOffset++;
        // spawnCount is reused as the number of entry records, read as a 2-byte count.
        Actor.spawnCount = BaseCanvas.readCount(data, tailOffset);
        tailOffset += 2;

        for (int i = 0; i < Actor.spawnCount; i++) {
            int[] entry = BaseCanvas.readIntArray(data, tailOffset, GameState3.recordLayouts[1], 1, -1);
            // Records have variable length, so the next offset comes from BaseCanvas.nextOffset,
            // which readIntArray leaves set, not from a fixed stride.
            tailOffset = BaseCanvas.nextOffset;
            GameScreenController.insertEntry(entry);
        }

        this.followers = new MessageQueue();

        this.buffTimers = new BuffTimers();
        // Number of effect records that follow. Each takes 3 bytes: a 1-byte type and a 2-byte
        // value. A count of zero or less reads none.
        short waypointCount = BaseCanvas.readShort(data, tailOffset);
        tailOffset += 2;
        // cancelMoves runs before the records are applied, so triggerEffectById sees the fresh
        // followers and buffTimers.
        this.cancelMoves();

        if (waypointCount > 0) {
            for (int i = 0; i < waypointCount; i++) {
                byte recordType = BaseCanvas.readByte(data, tailOffset);
                tailOffset++;
                short recordValue = BaseCanvas.readShort(data, tailOffset);
                tailOffset += 2;
                GameState3.triggerEffectById(recordType, recordValue, this);
            }
        }

        this.layoutId = BaseCanvas.readShort(data, tailOffset);
        tailOffset += 2;
        this.stats = new int[5];
        // stats[1] and stats[2] keep the raw position, so they must be stored before posX and posY
        // are converted to fixed point. stats[3] stays 0.
        this.stats[1] = this.posX;
        this.stats[2] = this.posY;
        this.posX = BaseCanvas.toFixed(this.posX);
        this.posY = BaseCanvas.toFixed(this.posY);
        this.stats[4] = 0;
        this.stats[0] = this.type;

        // Needs the fixed-point position, variant and stats set above.
        this.attachSprite();

        this.registerPickup(this.layoutId);

        GameState.introShown = BaseCanvas.readByte(data, tailOffset) == 1;
        // The pre-increment moves to the byte after the intro flag, which is the final field.
        GameState.autoUse = BaseCanvas.readByte(data, ++tailOffset) == 1;
    }

    /**
     * The sprite is created only when a map layer exists for this variant (even or odd).
     * Otherwise sprite stays as it was, but the player is still registered.
     */
    final void attachSprite() {
        Sprite layerSprite;
        // The layer sprite is chosen by the parity of variant.
        if ((layerSprite = GameState3.bodySprites[this.variant % 2]) != null) {
            this.sprite = new Button(layerSprite, BaseCanvas.toPixels(this.posX), BaseCanvas.toPixels(this.posY));
            // Only the low two bits of stats[3] become sprite flags; init leaves stats[3] at 0.
            this.sprite.flags = this.stats[3] & 3;

            // init always allocates five stats, so after init the animation is set from stats[4].
            if (this.stats.length > 4 && this.sprite != null) {
                this.sprite.setAnimation(this.stats[4], -1);
            }

        }

        // Runs even when no sprite was created.
        GameState3.setFocus(this);
    }

    /**
     * Not forced, so it acts only while the target is still at targetX/targetY.
     */
    public final boolean canMoveTo(int distance) {
        return this.tryMove(distance, false);
    }

    /**
     * distance is the current distance to the target. At 7680 or more with no path, it sets
     * pathBlocked so the unit walks straight. Below 7680 it acts on the target by type. At 7680 or
     * more with a path, it does nothing and still returns true. It returns false only when an
     * unforced call finds that the target has moved, or when the target is not of type 4, 6 or an
     * eligible type 1.
     */
    private boolean tryMove(int distance, boolean forced) {
        if (!forced && (this.target.posX != this.targetX || this.target.posY != this.targetY)) {
            return false;
        }

        if (this.target.type == 4) {
            if (distance >= 7680 && this.activePath == null) {
                this.pathBlocked = true;
            } else if (distance < 7680) {
                this.stopMovement();
                // encodeString fills the out buffer with the target label and returns its size,
                // which packet 602 sends.
                Buffers.outSize = Actor.encodeString(this.target.label);
                Actor.sendMessage((short) 602);
                if (this.target.type == 4) {
                    this.target.sprite.setAnimation(1, -1);
                }
                this.advance(0);
            }
        } else if (this.target.type == 6) {
            // A type 6 target with params[3] == 0 shows its string-table message at any distance
            // and stops the unit.
            if (this.target.params[3] == 0) {
                GuiController.showMessage(BaseCanvas.getStringTable(2).get(this.target.params[4]));
                GuiController.dialogShown = true;
                GameState3.reloadNeeded = true;
                this.stopMovement();
                this.advance(0);
            } else if (distance >= 7680 && this.activePath == null) {
                this.pathBlocked = true;
            } else if (distance < 7680) {
                GameScreenController.cancelEffect();
                this.stopMovement();
                this.advance(0);
                // The previous effect is cancelled before a new one starts at slot 0.
                GameScreenController.startEffect(0, -1);
            }
        } else {
            // Only type 1 targets that are not in faction 2 can be approached here. Anything
            // else returns false, so the caller can try other handling.
            if (this.target.type != 1 || ((CombatUnit) this.target).faction == 2) {
                return false;
            }

            if (distance >= 7680 && this.activePath == null) {
                this.pathBlocked = true;
            } else if (distance < 7680) {
                this.stopMovement();
                BaseCanvas.connection.sendPacket((short) 607);
                GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
                GuiController.pendingTransition = 0;
                GuiController.dialogShown = true;
                this.advance(0);
            }
        }

        return true;
    }

    public final void tick() {
        try {
            // A pending map name sends event 50 to the player, which queues state 3.
            if (GameState3.pendingMapName != null) {
                GameState3.player.handleEvent(GameState3.player, 50, -1);
            }

            if (this.type == 0) {
                // Only type 0 units advance their buff timers, by the frame delta.
                this.buffTimers.tick(BaseCanvas.frameDelta);
            }


            if (MenuScreen.boardShown) {
                MenuScreen.handleBoardKeys();
            }

            // The key is polled once here. Action 2 polls again further down.
            int key = BaseCanvas.pollKey();
            if (GameUiHelper.hasShownIntro) {
                if (key == 16) {
                    cheatFlag = !cheatFlag;
                }

                if (key == 17)
                {
                    cheatActive = !cheatActive;
                    BaseCanvas.log("cheat");
                    if (cheatActive) {
                        this.advance(0);
                    }
                }

                if (cheatActive) {
                    handleMovementInput();
                    this.handleKeyMove(0);
                    // Free movement returns early, skipping updateTimer, command handling and the
                    // action machine.
                    return;
                }
            }

            // Runs before the state machine, because action 1's 5000 heartbeat reads timer.
            this.updateTimer();
            MapScreen.handleCommand(this.action, key);
            switch (this.action) {
                case 503:
                    // Stays in 503 until the choice list has closed.
                    if (!GameState.choiceListOpen) {
                        this.advance(0);
                    }
                    break;
                case 502:
                    break;
                case 0:
                    {
                        // While idle, speed is held at 0 until input moves the unit and advance(1)
                        // switches to moving.
                        this.speed = 0;
                        if (this.handleMovementInput()) {
                            if (GameScreenController.effectActive) {
                                GameScreenController.effectActive = false;
                            }

                            this.advance(1);
                        } else if (GameScreenController.pendingKey != -1) {
                            MapScreen.tryUseSlot(GameScreenController.pendingKey, -1);
                        }

                        MapScreen.autoUseSlot();
                        break;
                    }
                case 1:
                    {
                        int oldHeading = this.heading;
                        if (this.handleMovementInput()) {
                            // A large heading change restarts the moving action. This happens only
                            // when no path is being followed, so a path keeps control.
                            if (BaseCanvas.abs(oldHeading - this.heading) >= holdThreshold) {
                                if (this.activePath == null) {
                                    this.advance(1);
                                }
                            } else if (this.timer >= 5000) {
                                this.timer = 0;
                                Buffers.outSize = writeState();
                                Actor.sendMessage((short) 200);
                            }

                            // hasActivePath is also true for straight walks (pathBlocked).
                            // spawnCount holds the distance to the destination, which lets
                            // tryUseSlot decide whether the pending slot can fire from here. If it
                            // cannot, the unit keeps approaching; if it fires, all routing is
                            // dropped.
                            if (this.target != null && this.hasActivePath()) {
                                Actor.spawnCount = BaseCanvas.distance(this.posX - this.targetX, this.posY - this.targetY);
                                if (!MapScreen.tryUseSlot(GameScreenController.pendingKey, Actor.spawnCount)) {
                                    this.canMoveTo(Actor.spawnCount);
                                } else {
                                    this.clearRoute();
                                    this.resetPath();
                                }
                            } else if (this.activePath == null && (this.target == null || MapScreen.allowAttack)) {
                                MapScreen.selectNearestTarget(true);
                            }
                        } else {
                            this.advance(0);
                        }

                        MapScreen.autoUseSlot();
                        break;
                    }
                case 2:
                    // Within 1536 on both axes the heading is left as it is. Further away it is
                    // recomputed toward the point. In both cases the action ends on arrival within
                    // the speed-scaled radius or on any key press.
                    if ((BaseCanvas.abs(this.targetX - this.posX) < 1536) && (BaseCanvas.abs(this.targetY - this.posY) < 1536)) {
                        Actor.spawnCount = BaseCanvas.distance(this.posX - this.targetX, this.posY - this.targetY);
                        if (Actor.spawnCount <= Actor.scaleRadius(this.speed) || BaseCanvas.pollKey() != -1) {
                            this.advance(0);
                        }
                    } else {
                        this.computeHeading(this.targetX, this.targetY);
                        Actor.spawnCount = BaseCanvas.distance(this.posX - this.targetX, this.posY - this.targetY);
                        if (Actor.spawnCount <= Actor.scaleRadius(this.speed) || BaseCanvas.pollKey() != -1) {
                            this.advance(0);
                        }
                    }
                    break;
                default:
                    // Codes 1000 to 6000 are skill actions, entered by advance(value) in
                    // handleEvent event 30.
                    if (this.action >= 1000 && this.action <= 6000) {
                        this.handleSkillUse();
                    }
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            GameState3.logException(null, e);
        }
    }

    public final void rebuildPath() {
        // Routes between the graph nodes nearest to the current position and the destination.
        this.routeWaypoints = GameUiHelper.findShortestPath(GameUiHelper.findNearestNode(this.posX, this.posY), GameUiHelper.findNearestNode(this.targetX, this.targetY));
        if (this.routeWaypoints != null) {
            // Drops the first node when going through it costs more than going straight to the
            // second one. Example: from (0,0) with node 0 at (10,0) and node 1 at (5,0), the cost
            // 10 + 5 = 15 is greater than 5, so node 0 is removed.
            if (this.routeWaypoints.length >= 2 && this.segmentCost(-1, 0) + this.segmentCost(0, 1) > this.segmentCost(-1, 1)) {
                this.removeWaypoint(0);
            }

            int last = this.routeWaypoints.length - 1;
            // This is the same check at the far end. With only two nodes, last - 2 is -1, which
            // stands for the current position. After the first removal the length may be 1, and
            // then this check is skipped.
            if (this.routeWaypoints.length >= 2 && this.segmentCost(last, last - 1) + this.segmentCost(last - 1, last - 2) > this.segmentCost(last, last - 2)) {
                this.removeWaypoint(last - 1);
            }
        }

        this.routeIndex = 0;
        if (this.routeWaypoints == null) {
            this.pathBlocked = true;
        } else {
            this.pathBlocked = false;
        }

        // activePath now points to the same array as routeWaypoints, which is the state
        // isOnActivePath tests by identity.
        this.activePath = this.routeWaypoints;
        this.pathIndex = this.routeIndex;
    }

    /**
     * Copies every point except skipIndex into a new array one shorter. skipIndex must be a valid
     * index.
     */
    private void removeWaypoint(int skipIndex) {
        int length;
        int[][] trimmed = new int[(length = this.routeWaypoints.length) - 1][2];

        int out = 0;
        int i;
        for (i = 0; i < length; i++) {
            if (i != skipIndex) {
                trimmed[out][0] = this.routeWaypoints[i][0];
                trimmed[out][1] = this.routeWaypoints[i][1];
                out++;
            }
        }

        this.routeWaypoints = (int[][]) null;
        this.routeWaypoints = trimmed;
    }

    /**
     * Index -1 stands for the unit's current position (see waypointX/waypointY).
     */
    private int segmentCost(int from, int to) {
        int cost;
        return cost = BaseCanvas.distance(this.waypointX(from) - this.waypointX(to), this.waypointY(from) - this.waypointY(to));
    }

    private int waypointX(int index) {
        if (index == -1) {
            return this.posX;
        }

        return this.routeWaypoints[index][0];
    }

    private int waypointY(int index) {
        if (index == -1) {
            return this.posY;
        }

        return this.routeWaypoints[index][1];
    }

    public final void clearRoute() {
        this.routeWaypoints = (int[][]) null;
        this.routeIndex = 0;
        this.pathBlocked = false;
    }

    public final void advanceQueuedWaypoint() {
        if (this.queuedWaypoints != null && this.waypointIndex < this.queuedWaypoints.length) {
            // Tile coordinates are shifted into fixed point. For example, tile (3,4) becomes
            // (768,1024).
            this.setTarget(this.queuedWaypoints[this.waypointIndex][0] << 8, this.queuedWaypoints[this.waypointIndex][1] << 8);
            ++this.waypointIndex;
            // The queue is dropped once its last entry is used, before rebuildPath runs, so the
            // finished route does not wait for a next destination.
            if (this.waypointIndex >= this.queuedWaypoints.length) {
                this.queuedWaypoints = (int[][]) null;
                this.waypointIndex = 0;
            }

            this.rebuildPath();
        }
    }

    public final void clearQueuedWaypoints() {
        this.queuedWaypoints = (int[][]) null;
        this.waypointIndex = 0;
    }

    public final void resetPath() {
        this.pathIndex = 0;
        this.activePath = (int[][]) null;
        this.lastActionX = -1;
        this.lastActionY = -1;
        this.pathBlocked = false;
    }

    private void clearPathBlocked() {
        this.pathBlocked = false;
    }

    public final void findPathTo(int startX, int startY, int endX, int endY) {
        this.activePath = PathFinder.findPath(startX, startY, endX, endY);
        // A negative first x is an error code: -1 (or anything from -1 up) shows text 118, -2
        // shows nothing, -3 shows 120, -4 shows 121, and codes below -4 show nothing. Error codes
        // also clear the queued waypoints; a null result does not.
        if (this.activePath == null || this.activePath[0][0] < 0) {
            if (this.activePath != null) {
                if (this.activePath[0][0] >= -1) {
                    GameState3.showMessageDefault(GameUiHelper.getText(118), 5000, 0);
                } else if (this.activePath[0][0] != -2) {
                    if (this.activePath[0][0] == -3) {
                        GameState3.showMessageDefault(GameUiHelper.getText(120), 5000, 0);
                    } else if (this.activePath[0][0] == -4) {
                        GameState3.showMessageDefault(GameUiHelper.getText(121), 5000, 0);
                    }
                }

                this.activePath = (int[][]) null;
                this.pathBlocked = false;
                this.clearQueuedWaypoints();
            }

            // On a null or error result, the pending slot and slot cycle are cancelled. On the map
            // screen, the target label is recorded as unreached so filter mode 8 skips it.
            GameScreenController.pendingKey = -1;
            MapScreen.cancelSlotCycle();
            if (MapScreen.active && this.target != null) {
                BaseCanvas.log(new StringBuffer().append("\ufffd\u01f7\ufffd\u013f\ufffd\ufffdid\ufffd\ufffd").append(this.target.label).toString());
                MapScreen.markUnreached(this.target.label);
                GuiController.dialogShown = false;
            }
        }

        // Runs on success as well, so a new path always starts at index 0 and never counts as
        // blocked.
        this.pathBlocked = false;
        this.pathIndex = 0;
    }

    public final boolean hasNoRoute() {
        // True for a straight walk toward targetX/targetY with no path.
        if (this.pathBlocked && this.activePath == null) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isOnRoute() {
        // True while following a PathFinder leg that is not the node route.
        if (!this.pathBlocked && this.activePath != null && this.routeWaypoints != this.activePath) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isOnActivePath() {
        if (!this.pathBlocked && this.activePath != null && this.routeWaypoints == this.activePath) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasActivePath() {
        // False only when the unit is neither walking straight nor following a path.
        if (!this.pathBlocked && this.activePath == null) {
            return false;
        } else {
            return true;
        }
    }

    public final void stopMovement() {
        // Routes and queues are cleared only if something is in progress. The last-action marker
        // is reset separately.
        if (this.hasActivePath()) {
            this.clearRoute();
            this.clearQueuedWaypoints();
            this.resetPath();
            GameScreenController.pendingKey = -1;
        }

        if (this.lastActionX >= 0 || this.lastActionY >= 0) {
            this.lastActionX = -1;
            this.lastActionY = -1;
        }
    }

    /**
     * Undoes death (event 12): clears the dead and hidden flags 2056 and forgets the tombstone,
     * so the next death spawns a new one.
     */
    public final void revive() {
        this.clearFlag(2056);
        this.parent = null;
    }

    /**
     * A map change empties the actor lists (GameController.releaseLoadedData). The player goes
     * back into list 1 here, and into list 2 if it keeps its active bit 0x2000000; otherwise
     * markActive (GameState3.updateActors) links it there, and link must not run twice on a list.
     */
    public final void enterMap() {
        this.unlinkAll();
        Actor.link(this, 1);
        if (this.hasFlag(0x2000000)) {
            Actor.link(this, 2);
        }
    }

    private boolean handleMovementInput() throws UnsupportedEncodingException {
        // Movement is refused while a dialog is open off the map screen, while the board is shown,
        // or while any of flags 512, 1024 or 2048 (3584) is set.
        if ((GuiController.dialogShown && !MapScreen.active) || MenuScreen.boardShown || hasFlag(3584)) {
            return false;
        } else {
            boolean moved = false;
            int oldHeading = this.heading;
            // Keys steer only in states 12 and 62 and off the map screen. The diagonal checks come
            // after the single-key checks, so two keys override. For example, keys 3 and 1 set
            // 180, then 270, then finally 225.
            if ((GameState3.currentState == 12 || GameState3.currentState == 62) && !MapScreen.active) {
                if (BaseCanvas.isKeyDown(3) || MapScreen.isKeyHeld(MapScreen.keyCodes[2])) {
                    this.heading = 180;
                    moved = true;
                }

                if (BaseCanvas.isKeyDown(4) || MapScreen.isKeyHeld(MapScreen.keyCodes[3])) {
                    this.heading = 0;
                    moved = true;
                }

                if (BaseCanvas.isKeyDown(1) || MapScreen.isKeyHeld(MapScreen.keyCodes[0])) {
                    this.heading = 270;
                    moved = true;
                }

                if (BaseCanvas.isKeyDown(2) || MapScreen.isKeyHeld(MapScreen.keyCodes[1])) {
                    this.heading = 90;
                    moved = true;
                }

                if ((MapScreen.isKeyHeld(MapScreen.keyCodes[2]) && MapScreen.isKeyHeld(MapScreen.keyCodes[0])) || (BaseCanvas.isKeyDown(3) && BaseCanvas.isKeyDown(1))) {
                    this.heading = 225;
                    moved = true;
                }

                if ((MapScreen.isKeyHeld(MapScreen.keyCodes[3]) && MapScreen.isKeyHeld(MapScreen.keyCodes[0])) || (BaseCanvas.isKeyDown(4) && BaseCanvas.isKeyDown(1))) {
                    this.heading = 315;
                    moved = true;
                }

                if ((MapScreen.isKeyHeld(MapScreen.keyCodes[2]) && MapScreen.isKeyHeld(MapScreen.keyCodes[1])) || (BaseCanvas.isKeyDown(3) && BaseCanvas.isKeyDown(2))) {
                    this.heading = 135;
                    moved = true;
                }

                if ((MapScreen.isKeyHeld(MapScreen.keyCodes[3]) && MapScreen.isKeyHeld(MapScreen.keyCodes[1])) || (BaseCanvas.isKeyDown(4) && BaseCanvas.isKeyDown(2))) {
                    this.heading = 45;
                    moved = true;
                }

                if (moved) {
                    // Manual steering cancels any route, queue and pending slot use.
                    this.stopMovement();
                    GameScreenController.pendingKey = -1;
                    MapScreen.cancelSlotCycle();
                }
            }

            if (this.hasNoRoute()) {
                Actor.spawnCount = BaseCanvas.distance(this.posX - this.targetX, this.posY - this.targetY);
                // Arrival is within the speed-scaled radius. After that, a forced tryMove may
                // approach a newly picked type 1 target that is not in faction 2, even though its
                // position has just been copied into targetX/targetY.
                if (Actor.spawnCount <= Actor.scaleRadius(this.speed)) {
                    this.clearPathBlocked();
                    if (MapScreen.allowAttack && this.lastActionX == -1 && this.lastActionY == -1) {
                        this.setTarget(findNearestTarget(true, 1));
                        if (this.target != null && this.target.type == 1 && ((CombatUnit) this.target).faction != 2) {
                            this.setTarget(this.target.posX, this.target.posY);
                            this.tryMove(BaseCanvas.distance(this.posX - this.target.posX, this.posY - this.target.posY), true);
                        }
                    }

                    this.lastActionX = -1;
                    this.lastActionY = -1;
                    moved = false;
                } else {
                    // Restores speed from the base value read in init, then walks straight at the
                    // destination.
                    this.speed = this.direction;
                    this.moveToward(this.targetX, this.targetY, true);
                    moved = true;
                }
            } else if (this.isOnRoute() || this.isOnActivePath()) {
                if (this.pathIndex < this.activePath.length && inRange(this.activePath[this.pathIndex][0], this.activePath[this.pathIndex][1], Actor.scaleRadius(this.speed))) {
                    // At the last point of a PathFinder leg that sits inside a route, the unit
                    // returns to the route at routeIndex. At the end of the route itself,
                    // everything is cleared and a target may be picked automatically.
                    if (this.pathIndex >= this.activePath.length - 1) {
                        if (this.routeWaypoints != null) {
                            if (this.activePath != this.routeWaypoints) {
                                this.activePath = this.routeWaypoints;
                                this.pathIndex = this.routeIndex;
                            } else {
                                this.routeWaypoints = (int[][]) null;
                                this.routeIndex = 0;
                                this.activePath = (int[][]) null;
                                this.pathIndex = 0;
                                if (MapScreen.allowAttack && this.queuedWaypoints == null && this.lastActionX == -1 && this.lastActionY == -1) {
                                    this.setTarget(findNearestTarget(true, 1));
                                    if (this.target != null && this.target.type == 1 && ((CombatUnit) this.target).faction != 2) {
                                        this.setTarget(this.target.posX, this.target.posY);
                                        this.tryMove(BaseCanvas.distance(this.posX - this.target.posX, this.posY - this.target.posY), true);
                                    }
                                }
                            }
                        } else {
                            this.activePath = (int[][]) null;
                            this.pathIndex = 0;
                        }

                        this.lastActionX = -1;
                        this.lastActionY = -1;
                        moved = false;
                    } else {
                        ++this.pathIndex;
                        // routeIndex advances only while the route itself is being followed, so it
                        // stays valid for resuming after a leg.
                        if (this.activePath == this.routeWaypoints) {
                            ++this.routeIndex;
                        }

                        moved = true;
                    }
                } else {
                    moved = true;
                }

                if (moved) {
                    // After the final point, moved is false, so pathIndex is not used past the end
                    // here.
                    this.moveToward(this.activePath[this.pathIndex][0], this.activePath[this.pathIndex][1], true);
                }
            }

            if (moved) {
                // A turn resets timer, which restarts action 1's 5000 heartbeat; otherwise speed
                // is restored.
                if (oldHeading != this.heading) {
                    this.timer = 0;
                } else {
                    this.speed = this.direction;
                }
            }

            // Moving more than 81920 from the target drops it and re-enables automatic selection.
            if (moved && this.target != null && BaseCanvas.distance(this.posX - this.target.posX, this.posY - this.target.posY) > 81920) {
                this.setTarget(null);
                MapScreen.allowAttack = true;
            }

            return moved;
        }
    }

    /**
     * Steps the position directly with no blocking check, one axis per frame: toFixed(32) - 1
     * horizontally and toFixed(16) - 1 vertically.
     */
    private void handleKeyMove(int mode) {
        switch (mode) {
            case 0:
                if (BaseCanvas.isKeyDown(3)) {
                    this.posX -= BaseCanvas.toFixed(32) - 1;
                } else if (BaseCanvas.isKeyDown(4)) {
                    this.posX += BaseCanvas.toFixed(32) - 1;
                } else if (BaseCanvas.isKeyDown(1)) {
                    this.posY -= BaseCanvas.toFixed(16) - 1;
                } else if (BaseCanvas.isKeyDown(2)) {
                    this.posY += BaseCanvas.toFixed(16) - 1;
                }
            default:
                break;
        }
    }

    /**
     * Returns the nearest candidate that is farther than the current target, falling back to the
     * nearest overall, so repeated calls cycle outward. Example: with candidates at 10, 20 and 30
     * and the current target at 20, the result is the one at 30; with the target at 30 it is the
     * one at 10. Distances are measured from focusActor. Clearing only nulls the field, and the
     * callers here pass the result to setTarget.
     */
    public static Actor findNearestTarget(boolean clearCurrent, int filterMode) {
        PlayerController.targetFilterMode = filterMode;
        PlayerController.previousTarget = GameState3.player.target;
        if (clearCurrent) {
            GameState3.player.target = null;
        }

        int nearestDistance = 0;
        int nextDistance = 0;
        int spare = 0;
        int layer = 3;
        // Mode 8 searches layer 2 instead of layer 3.
        if (PlayerController.targetFilterMode == 8) {
            layer = 2;
        }

        Actor nearest = null;
        Actor next = null;
        Actor current = Actor.layerHeads[layer];
        int currentDistance = 0;
        if (GameState3.player.target != null) {
            currentDistance = BaseCanvas.distance(GameState3.focusActor.posX - GameState3.player.target.posX, GameState3.focusActor.posY - GameState3.player.target.posY);
        }

        // nearest candidate, and the nearest one farther away than the current target
        for (; current != null; current = current.nextInLayer[layer]) {
            if (isTargetCandidate(current)) {
                int dist = BaseCanvas.distance(GameState3.focusActor.posX - current.posX, GameState3.focusActor.posY - current.posY);
                if (nearest == null) {
                    nearest = current;
                    nearestDistance = dist;
                } else if (dist < nearestDistance) {
                    nearestDistance = dist;
                    nearest = current;
                }

                // The current target itself is never chosen as next, because its distance equals
                // currentDistance rather than exceeding it.
                if (next == null && dist > currentDistance) {
                    next = current;
                    nextDistance = dist;
                } else if (dist > currentDistance && dist < nextDistance) {
                    nextDistance = dist;
                    next = current;
                }
            }
        }

        if (next == GameState3.player.target || next == null) {
            next = nearest;
        }

        return next;
    }

    private static boolean isTargetCandidate(Actor candidate) {
        if (candidate == GameState3.player) {
            return false;
        // only types 0, 1, 4 and 6
        } else if ((1L << candidate.type & 0x53L) == 0L) {
            return false;
        } else if (candidate.type == 6 && candidate.params[5] == 0 && candidate.params[3] == 0) {
            return false;
        } else {
            // Modes: 0 uses MapScreen.isAllowed, 1 excludes type 0, 2 accepts all, 3 excludes type
            // 1, 5/6/7 accept type 0 in faction 1/2/0, and 8 accepts type 1 in faction 2. Any
            // other mode accepts nothing.
            if (PlayerController.targetFilterMode == 0) {
                if (MapScreen.isAllowed(candidate)) {
                    return true;
                }
            } else if (PlayerController.targetFilterMode == 1) {
                if (candidate.type != 0) {
                    return true;
                }
            } else {
                if (PlayerController.targetFilterMode == 2) {
                    return true;
                }

                if (PlayerController.targetFilterMode == 3) {
                    if (candidate.type != 1) {
                        return true;
                    }
                } else if (PlayerController.targetFilterMode == 5) {
                    if (candidate.type == 0 && ((CombatUnit)candidate).faction == 1) {
                        return true;
                    }
                } else if (PlayerController.targetFilterMode == 6) {
                    if (candidate.type == 0 && ((CombatUnit)candidate).faction == 2) {
                        return true;
                    }
                } else if (PlayerController.targetFilterMode == 7) {
                    if (candidate.type == 0 && ((CombatUnit)candidate).faction == 0) {
                        return true;
                    }
                } else if (PlayerController.targetFilterMode == 8) {
                    // Mode 8 excludes labels already recorded by markUnreached after a failed path,
                    // so the same unreachable unit is not picked again.
                    if (MapScreen.unreachedLabels != null) {
                        int seen = 0;

                        for (ListNode node = MapScreen.unreachedLabels.head; node != null; node = node.next) {
                            if (candidate.label.equals((String) node.value)) {
                                seen = 1;
                                break;
                            }
                        }

                        if (seen != 0) {
                            return false;
                        }
                    }

                    if (candidate.type == 1 && ((CombatUnit)candidate).faction == 2) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public final void onEvent(Actor source, int event, int x, int y, int code) {
        // Event 10 carries a movement or action code: 1 and 2 restore speed and send the state as
        // packet 200, 0 runs one movement step, 1000/2000/2001 face the target, and other codes
        // from 1000 to 6000 go to onCommand.
        if (event == 10) {
            switch (code) {
                case 2:
                    this.speed = this.direction;
                    Buffers.outSize = this.writeState();
                    Actor.sendMessage((short) 200);
                    break;
                case 1:
                    this.speed = this.direction;
                    Buffers.outSize = this.writeState();
                    Actor.sendMessage((short) 200);
                    break;

                case 0:
                    // onEvent overrides Actor.onEvent, which declares no exception; tick logs it the same way.
                    try {
                    this.handleMovementInput();
                    } catch (UnsupportedEncodingException e) {
                        GameState3.logException(null, e);
                    }
                    break;
                case 1000:
                    this.computeHeading(this.target.posX, this.target.posY);
                    break;
                case 1004:
                    break;
                case 2000:
                    this.computeHeading(this.target.posX, this.target.posY);
                    break;
                case 2001:
                    this.computeHeading(this.target.posX, this.target.posY);
                    break;
                default:
                    if (code >= 1000 && code <= 6000) {
                        this.onCommand(code);
                    }
                    break;
            }
        } else if (event == 18) {
            switch (code) {
                case 1:
                // Codes 1 and 2 send packet 213, then fall into default, whose own send applies
                // only to 1002 and 1504, so each sends once.
                case 2:
                    Buffers.outSize = this.writeState();
                    Actor.sendMessage((short) 213);
                default:
                    if (code == 1002 || code == 1504) {
                        Buffers.outSize = this.writeState();
                        Actor.sendMessage((short) 213);
                    }
                    break;
            }
        } else if (event == 3) {
            // Event 3 sets the path group to the unit's side.
            this.pathGroup = 0 + this.side;
        }
    }

    public final void handleEvent(Actor source, int event, int value) {
        if (!cheatActive) {
            switch (event) {
                case 0:
                    // Only in state 12 with the board hidden. Type 0 sources are always taken.
                    // Others are taken only when auto-selection is allowed or an effect is active,
                    // and only if MapScreen allows them. Taking one locks out auto-selection.
                    if (source != null && GameState3.currentState == 12 && !MenuScreen.boardShown) {
                        if (source.type == 0) {
                            this.setTarget(source);
                            MapScreen.allowAttack = false;
                        } else if ((MapScreen.allowAttack || GameScreenController.effectActive) && MapScreen.isAllowed(source)) {
                            this.setTarget(source);
                            MapScreen.allowAttack = false;
                        }
                    }

                    if (GameScreenController.effectActive) {
                        GameScreenController.effectActive = false;
                    }
                    break;
                case 4:
                    this.advance(0);
                    break;
                case 5:
                    this.advance(502);
                    break;
                case 12:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 48:
                case 49:
                    super.handleEvent(this, event, value);
                    break;
                case 30:
                    int labelId = -1;
                    // A skill whose column 4 is 2 targets the user's own label. Otherwise it
                    // targets the held target, and with no target the id stays -1.
                    if (GameScreenController.skillColumn(this.side, value, 4) == 2) {
                        labelId = GameUiHelper.parseInt(this.label);
                    } else if (this.target != null) {
                        this.computeHeading(this.target.posX, this.target.posY);
                        labelId = GameUiHelper.parseInt(this.target.label);
                        MapScreen.allowAttack = false;
                    }

                    Buffers.outSize = this.readState(value, labelId);
                    Actor.sendMessage((short) 300);
                    if (this.side == 0) {
                        GameUiHelper.playSoundIfEnabled(1, 11, false);
                    } else if (this.side == 1) {
                        GameUiHelper.playSoundIfEnabled(1, 13, false);
                    } else {
                        GameUiHelper.playSoundIfEnabled(1, 12, false);
                    }

                    // value is the skill code (1000–6000), which tick then runs as the action.
                    this.advance(value);
                    GameScreenController.pendingKey = -1;
                    break;
                case 36:
                    this.xpMax = value;
                    break;
                case 37:
                    this.idleTimerB = value;
                    break;
                case 38:
                    this.idleTimerC = value;
                    break;
                case 39:
                    this.money = value;
                    break;
                case 47:
                    // Value 77 is not passed to the base handler. A negative value outside state
                    // 12 schedules 10 steps.
                    if (value != 77) {
                        super.handleEvent(this, event, value);
                    }

                    if (value < 0 && GameState3.currentState != 12) {
                        MapScreen.setPendingSteps(10);
                        break;
                    }
                    break;
                case 50:
                    // Reached from tick when a map name is pending; it queues state 3 with tip 12.
                    GameState.stopFlag = false;
                    GuiController.dialogShown = false;
                    GameController.loadStatus = 2;
                    GameController.tipIndex = 12;
                    GameState3.queueState(3);
                    break;
                case 52:
                    this.ackValue = value;
                    break;
            }
        }

    }

    /**
     * Steps in a straight line toward the target at speed 17920 for at most 51 steps, then puts
     * the position back. It returns true as soon as a step would enter a blocked cell, and false
     * if the target radius is reached or the steps run out. speed is left at 71680, not at its
     * value before the call.
     */
    public final boolean canReachTarget() {
        this.computeHeading(this.target.posX, this.target.posY);
        this.speed = 17920;
        int savedX = this.posX;
        int savedY = this.posY;
        boolean found = false;
        boolean reached = false;
        int steps = 0;
        while (!reached && !this.inRange(this.target.posX, this.target.posY, Actor.scaleRadius(this.speed)) && steps <= 50) {
            ++steps;
            this.updateVelocity();
            if (reached = Actor.isBlocked(BaseCanvas.toPixels(this.posX + this.moveX), BaseCanvas.toPixels(this.posY + this.moveY))) {
                found = true;
                break;
            }

            this.move();
        }

        this.posX = savedX;
        this.posY = savedY;
        this.speed = 71680;
        return found;
    }
}
