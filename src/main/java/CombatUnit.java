/**
 * Game unit built from a server int array in one of two layouts (type 0 and type 1). Each frame it
 * runs an action state machine in tick(), reacts to numbered events in handleEvent and onEvent,
 * and draws itself in act() with equipment and layout overlays. init reads the array, converts map
 * coordinates to fixed point, and queues the sprite sheets it needs in GameState3's request
 * vectors; the drawing code later looks those sheets up again and borrows GameState3.activeSprite
 * as a shared scratch sprite. Followers in a MessageQueue are moved with the unit and later
 * released. The tint field means different things under flags 16, 64 and 4096/32, so only one of
 * those effects should own it at a time.
 */
public class CombatUnit extends Actor {
   String name;
   String altLabel;
   int altColor;
   String subLabel;
   int subColor;
   /**
    * Picks the extra line drawName shows above a type 0 unit's name: 2 draws subLabel, 1 draws
    * altLabel, any other value draws nothing.
    */
   byte kind;
   /**
    * Passed with every equipment id to equipLook, so the same id can resolve to different sheets,
    * palettes or frames per unit.
    */
   int seed;
   /**
    * Used as the palette for type 0 units in flushPrimary, and chooses the hit sound in event 43.
    */
   int team;
   /**
    * Becomes pathGroup for type 0 units on event 3 phase 0, and picks the icon in
    * drawTargetMarker.
    */
   int side;
   int hp;
   int hpMax;
   int mp;
   int mpMax;
   int xp;
   int level;
   /**
    * Drives name colour, visibility and attackability; a faction 2 unit that is the player's
    * current target also gets the camera shakes and special death effects.
    */
   int faction;
   /**
    * Three equipment ids, type 0 only; 0 marks an empty slot. Slot 2 also supplies the attachment
    * points in getSpriteOffsets.
    */
   int[] spawnIds;
   /**
    * Layout passed to updateSprite, drawEffect and applyMoveDelta; values of 0 or below turn those
    * off.
    */
   int layoutId;
   public Actor target;
   /**
    * Heading applied on event 18 phase 2; -1 means none is pending.
    */
   int pendingSprite;
   /**
    * Fixed-point speed from event 41. Several states copy it back into speed when the unit resumes
    * moving.
    */
   int direction;
   /**
    * Frame of uiSprites[1] drawn by drawTargetMarker; used only when it is above 0 and below that
    * sheet's frame count.
    */
   int iconIndex;
   // Slot byte of packet -401.
   int slot;
   /**
    * Actors attached to this unit: updateFollowers moves them each frame, and clearTargets and
    * cancelMoves release them.
    */
   MessageQueue followers;
   /**
    * Ticked with BaseCanvas.frameDelta in tick() for types 0 and 1.
    */
   BuffTimers buffTimers;

   /**
    * Builds and initialises the unit before calling link, so link always receives a fully
    * populated actor.
    */
   public static Actor create(int unitType, int slot, int[] data) {
      CombatUnit unit;
      (unit = new CombatUnit()).init(unitType, data);
      link(unit, slot);
      return unit;
   }

   /**
    * Reads a fixed index layout: data[1] is the numeric label and data[2] a name index in string
    * table 2. Type 0 reads indices 3 to 23; type 1 reads 3 to 12, 15 and 17. Any other type gets
    * only the common fields below, and its variant stays at its default.
    */
   public final void init(int unitType, int[] data) {
      this.type = unitType;
      this.name = BaseCanvas.getStringTable(2).get(data[2]);
      this.label = GameUiHelper.intToString(data[1]);
      switch(this.type) {
      case 0:
         this.seed = data[3];
         this.team = data[4];
         this.side = data[5];
         this.level = data[6];
         this.posX = data[7];
         this.posY = data[8];
         this.faction = data[9];
         this.hp = data[10];
         this.hpMax = data[11];
         this.mp = data[12];
         this.mpMax = data[13];
         this.spawnIds = new int[3];
         this.spawnIds[0] = data[14];
         this.spawnIds[1] = data[15];
         this.spawnIds[2] = data[16];
         // Sprite requests are queued as soon as the three ids are known, before the sprite is
         // attached at the end of init.
         this.registerSpawns();
         this.variant = data[17];
         BaseCanvas.getStringTable(2).get(data[18]);
         this.altLabel = BaseCanvas.getStringTable(2).get(data[19]);
         this.altColor = data[20];
         this.subLabel = BaseCanvas.getStringTable(2).get(data[21]);
         this.subColor = data[22];
         this.kind = (byte)data[23];
         break;
      case 1:
         this.level = data[3];
         this.team = data[4];
         this.posX = data[5];
         this.posY = data[6];
         this.faction = data[7];
         this.hp = data[8];
         this.hpMax = data[9];
         this.mp = data[10];
         this.mpMax = data[11];
         this.variant = data[12];
         this.iconIndex = data[17];
         // params[2] and params[3] start at -1, which case 2 of tick() treats as "no waypoint".
         this.params = new int[4];
         this.params[0] = GameState3.npcLook(this.variant, 2);
         this.params[1] = GameState3.npcLook(this.variant, 3);
         this.params[2] = -1;
         this.params[3] = -1;
         // Only the low 8 bits of data[15] are used; for example 0x1A3 is read as 0xA3 before
         // toHeading converts it.
         this.heading = BaseCanvas.toHeading(data[15] & 255);
      }

      // stats records the type, the raw map position and the status, captured before the
      // fixed-point conversion below changes posX and posY.
      this.stats = new int[5];
      this.stats[0] = this.type;
      this.stats[1] = this.posX;
      this.stats[2] = this.posY;
      // From here on posX and posY are fixed point, while stats[1] and stats[2] keep the original
      // map units.
      this.posX = BaseCanvas.toFixed(this.posX);
      this.posY = BaseCanvas.toFixed(this.posY);
      this.stats[3] = this.status;
      this.stats[4] = 0;
      this.followers = new MessageQueue();
      this.buffTimers = new BuffTimers();
      registerCounter(this.type, this.variant);
      this.attachSprite();
   }

   /**
    * For each non-zero equipment id, asks equipLook for field 1 (the sheet id) and queues it once;
    * the contains check stops repeated spawns from adding the same sheet twice.
    */
   public final void registerSpawns() {
      for(int i = 0; i < 3; ++i) {
         if (this.spawnIds[i] != 0) {
            int spriteId = GameState3.equipLook(this.spawnIds[i], 1, this.seed);
            Integer key = new Integer(spriteId);
            if (!GameState3.actorSpriteRequests.contains(key)) {
               GameState3.actorSpriteRequests.addElement(key);
            }
         }
      }

   }

   /**
    * Queues the layout's sheet from layoutLook field 1. If any of fields 4 to 6 is set, it also
    * queues the next sheet id, which drawEffectLayers paints from. The unit is always reset to
    * action 0, even when effectId is 0 or negative.
    */
   public final void registerPickup(int effectId) {
      if (effectId > 0) {
         int effectSprite;
         if ((effectSprite = GameState3.layoutLook(effectId, 1)) != -1) {
            Integer key = new Integer(effectSprite);
            if (!GameState3.mapSpriteRequests.contains(key)) {
               GameState3.mapSpriteRequests.addElement(key);
            }

            // extra layers are drawn from the following sprite sheet
            if (GameState3.layoutLook(effectId, 4) != -1 || GameState3.layoutLook(effectId, 5) != -1 || GameState3.layoutLook(effectId, 6) != -1) {
               key = new Integer(effectSprite + 1);
               if (!GameState3.mapSpriteRequests.contains(key)) {
                  GameState3.mapSpriteRequests.addElement(key);
               }
            }
         }
      }

      this.advance(0);
   }

   /**
    * Each follower gets cachedDepth -1 and is passed to link with 1 and then 2. Unlike
    * cancelMoves, the followers stay in the queue.
    */
   public final void clearTargets() {
      if (this.followers != null && this.followers.size != 0) {
         for(ListNode node = this.followers.head; node != null; node = node.next) {
            Actor follower;
            (follower = (Actor)node.value).cachedDepth = -1;
            link(follower, 1);
            link(follower, 2);
         }

      }
   }

   /**
    * Each follower is advanced to action -2 before the queue is emptied, so no follower is dropped
    * without being told. Event 8 calls this.
    */
   public final void cancelMoves() {
      if (this.followers != null && this.followers.size != 0) {
         for(ListNode node = this.followers.head; node != null; node = node.next) {
            Actor follower;
            (follower = (Actor)node.value).advance(-2);
         }

         this.followers.clear();
      }
   }

   /**
    * The sprite, timer and buff timers are updated before the action switch, so every state sees
    * this frame's timer. Actions: -3 runs the removal effects set in onEvent phase -3, 1 waits, 2
    * walks to the target, 5000 waits for its animation, and 1000 to 6000 are skills.
    */
   public void tick() {
      this.attachSprite();
      this.updateTimer();
      if (this.type == 0 || this.type == 1) {
         this.buffTimers.tick(BaseCanvas.frameDelta);
      }

      switch(this.action) {
      case -3:
         if (this.hasFlag(64)) {
            // low 16 bits count frames, high 16 bits accumulate the rise
            int frames = this.tint & '\uffff';
            int rise = (this.tint & -65536) >> 16;
            // Starting from tint 0, successive frames give rises of 1, 3, 6, 10, so the upward
            // drift speeds up each frame.
            ++frames;
            int total = rise + frames;
            this.tint = frames & '\uffff' | total << 16 & -65536;
            // The unit leaves this state once the rise reaches twice GameState3.screenHeight, or
            // after 4000 timer units, whichever comes first.
            if (total >= GameState3.screenHeight * 2 || this.timer >= 4000) {
               this.advance(-2);
            }
         }

         if (this.hasFlag(128)) {
            // Starting from the -61440 set in onEvent, speed goes to -81920, then -102400, and so
            // on, growing by 20480 a tick until the 2000 timer limit.
            this.speed -= 20480;
            if (this.timer >= 2000) {
               this.advance(-2);
            }
         }

         if (this.hasFlag(256)) {
            // Flipping flag 8 every tick alternates its state frame by frame until the timer
            // passes 500.
            this.toggleFlag(8);
            if (this.timer > 500) {
               this.advance(-2);
               return;
            }
         }
         break;
      case 1:
         // After 5000 timer units the unit picks up its stored direction speed again; it sets it
         // every tick while it stays in action 1.
         if (this.timer >= 5000) {
            this.speed = this.direction;
            return;
         }
         break;
      case 2:
         // The arrival radius grows with speed, so a fast unit stops farther out instead of
         // stepping past the target.
         if (this.inRange(this.targetX, this.targetY, scaleRadius(this.speed))) {
            if (this.type == 1) {
               // A type 1 unit with a queued waypoint in params[2..3] walks on to it, and the
               // slots are reset to -1 so it is used only once.
               if (this.params[2] != -1 && this.params[3] != -1) {
                  this.targetX = this.params[2];
                  this.targetY = this.params[3];
                  this.params[2] = -1;
                  this.params[3] = -1;
                  this.moveToward(this.targetX, this.targetY, true);
                  return;
               }

               // Snapping onto the target removes the leftover distance before the unit goes idle.
               this.posX = this.targetX;
               this.posY = this.targetY;
               this.advance(0);
               return;
            }

            this.posX = this.targetX;
            this.posY = this.targetY;
            this.advance(0);
            return;
         }

         this.moveToward(this.targetX, this.targetY, true);
         return;
      case 5000:
         if (this.sprite == null || !this.sprite.isAnimationDone()) {
            return;
         }

         this.advance(0);
         return;
      default:
         // Only actions 1002 and 1504 do anything in handleSkillUse; other values in this range
         // fall through with no effect.
         if (this.action >= 1000 && this.action <= 6000) {
            this.handleSkillUse();
         }
      }

   }

   /**
    * Chases the target at a fixed 71680, set again each tick so other speed changes do not stick.
    * On arrival the unit goes idle and, if it is the player, sends message 213. Until then the
    * player sends message 200 every 1250 timer units, resetting the timer each time. writeState
    * must fill Buffers.outSize before each sendMessage.
    */
   public final void handleSkillUse() {
      switch(this.action) {
      case 1002:
      case 1504:
         this.computeHeading(this.targetX, this.targetY);
         this.speed = 71680;
         if (this.inRange(this.targetX, this.targetY, scaleRadius(this.speed))) {
            this.advance(0);
            if (this == GameState3.player) {
               Buffers.outSize = this.writeState();
               sendMessage((short)213);
            }
         } else if (this == GameState3.player && this.timer >= 1250) {
            Buffers.outSize = this.writeState();
            sendMessage((short)200);
            this.timer = 0;
         }
      default:
      }
   }

   /**
    * Copies flag 8 to each follower and places it at the unit's position, one fixed-point step
    * lower in y.
    */
   public final void updateFollowers() {
      if (this.followers != null && this.followers.size != 0) {
         ListNode node = this.followers.head;

         while(node != null) {
            Actor follower = (Actor)node.value;
            if (this.hasFlag(8)) {
               follower.setFlag(8);
            } else {
               follower.clearFlag(8);
            }

            follower.posX = this.posX;
            follower.posY = this.posY + 1;
            // Case 15 falls through to 16 and then to default, and the list advances only in
            // default. Every follower type therefore reaches node = node.next, and type 15 gets
            // all three steps.
            switch(follower.type) {
            case 15:
               // For type 15 followers this overrides the flag 8 just copied: it is set only while
               // the unit is idle. The unit's mirroring is copied too.
               if (this.action == 0) {
                  follower.setFlag(8);
               } else {
                  follower.clearFlag(8);
               }

               follower.sprite.flags = this.sprite.flags;
            case 16:
               // params[3] and params[4] are cleared first so the attachment offsets do not build
               // up from frame to frame. Followers of these types need params of at least length
               // 5.
               follower.params[3] = 0;
               follower.params[4] = 0;
               int[] offsets;
               if ((offsets = this.getSpriteOffsets()) != null) {
                  follower.params[3] += offsets[0];
                  follower.params[4] += offsets[1];
               }
            default:
               node = node.next;
            }
         }

      }
   }

   /**
    * After the base transition, the animation is chosen again from layoutId, so action changes
    * show up while a layout is active.
    */
   final void advance(int nextAction) {
      super.advance(nextAction);
      this.updateSprite(this.layoutId);
   }

   /**
    * Moves the sprite by the first point pair of the layout's attachment data, after drawEffect
    * has already drawn the layout at the unshifted position.
    */
   public final void applyMoveDelta(int layout) {
      if (layout > 0) {
         int[] offsets;
         if ((offsets = this.getMoveOffsets(layout)) != null) {
            this.sprite.x += offsets[0];
            this.sprite.y += offsets[1];
         }
      }

   }

   /**
    * Actions 1 and 2 use animation 3 and all others use animation 2, keeping the current loop
    * mode. A layout of 0 or below leaves the animation untouched.
    */
   public final void updateSprite(int layout) {
      if (layout > 0) {
         if (this.action == 1 || this.action == 2) {
            this.sprite.setAnimation(3, this.sprite.loopMode);
            return;
         }

         this.sprite.setAnimation(2, this.sprite.loopMode);
      }

   }

   /**
    * Loads equipment slot 2's sheet into the shared activeSprite, then reads the collision points
    * for the module flags of the unit's current animation and frame. Module offsets are added, and
    * x is negated for sprite.flags 1, y for flags 2. Example: point (3, 4), module offset (10,
    * -20), flags 1 gives (-13, -16). Returns x,y pairs, or null when there is no slot 2 item,
    * sheet or points.
    */
   public final int[] getSpriteOffsets() {
      if (this.spawnIds != null && this.spawnIds[2] != 0 && (spawnCount = GameState3.equipLook(this.spawnIds[2], 1, this.seed)) != -1 && (GameState3.activeSprite = GuiController.createSprite(2, spawnCount)) != null) {
         GameState3.activeSprite.setFrame(GameState3.equipLook(this.spawnIds[2], 3, this.seed));
         int[] points;
         if ((points = GameState3.activeSprite.getCollisionRects(GameState3.activeSprite.getModuleFlags(this.sprite.getAnimationId(), this.sprite.frameIndex))) != null) {
            for(int i = 0; i < points.length; i += 2) {
               points[i] += GameState3.activeSprite.getModuleX(this.sprite.getAnimationId(), this.sprite.frameIndex);
               points[i + 1] += GameState3.activeSprite.getFrameModuleY(this.sprite.getAnimationId(), this.sprite.frameIndex);
               if (this.sprite.flags == 1) {
                  points[i] = -points[i];
               } else if (this.sprite.flags == 2) {
                  points[i + 1] = -points[i + 1];
               }
            }

            return points;
         }
      }

      return null;
   }

   public final int[] getMoveOffsets(int layout) {
      if (layout > 0 && (spawnCount = GameState3.layoutLook(layout, 1)) != -1 && (GameState3.activeSprite = GuiController.createSprite(9, spawnCount)) != null) {
         // The unit's animation id minus 2 maps the animations 2 and 3 chosen by updateSprite onto
         // the layout sheet's animations 0 and 1.
         int frame = this.sprite.getAnimationId() - 2;
         int anim = this.sprite.frameIndex;
         GameState3.activeSprite.setFrame(GameState3.layoutLook(layout, 0));
         int[] points;
         if ((points = GameState3.activeSprite.getCollisionRects(GameState3.activeSprite.getModuleFlags(frame, anim))) != null) {
            for(int i = 0; i < points.length; i += 2) {
               // Blend 1 mirrors x before the module offset is added, and the unit's own flags can
               // mirror it again. Example: x 5 with module x 8 and blend 1 gives 3, then flags 1
               // gives -3.
               if (GameState3.activeSprite.getBlend(frame, anim) == 1) {
                  points[i] = -points[i] + GameState3.activeSprite.getModuleX(frame, anim);
               } else {
                  points[i] += GameState3.activeSprite.getModuleX(frame, anim);
               }

               if (GameState3.activeSprite.getBlend(frame, anim) == 2) {
                  points[i + 1] = -points[i + 1] + GameState3.activeSprite.getFrameModuleY(frame, anim);
               } else {
                  points[i + 1] += GameState3.activeSprite.getFrameModuleY(frame, anim);
               }

               if (this.sprite.flags == 1) {
                  points[i] = -points[i];
               } else if (this.sprite.flags == 2) {
                  points[i + 1] = -points[i + 1];
               }
            }

            return points;
         }
      }

      return null;
   }

   /**
    * Resets the animation first for every command. Commands 1002 and 1504 need a non-null target,
    * whose position becomes the chase point.
    */
   public final void onCommand(int command) {
      this.sprite.setAnimation(-1, 1);
      switch(command) {
      case 1002:
      case 1504:
         this.targetX = this.target.posX;
         this.targetY = this.target.posY;
         this.speed = 71680;
      default:
      }
   }

   /**
    * Dispatches on event codes. 0 reacts to another actor, 8 drops followers, 12 is death, 30
    * starts an action, 31 to 35 and 40 set stats, 41 sets direction, 42 sets or clears flags 1024
    * and 512, and 43 to 49 show floating text.
    */
   public void handleEvent(Actor source, int event, int value) {
      String text;
      switch(event) {
      case 0:
         if (this.action == 0) {
            // An idle unit moves toward the actor that raised the event; while waiting on an
            // animation (5000) it calls moveToward with false instead.
            this.moveToward(source.posX, source.posY, true);
            return;
         }

         if (this.action == 5000) {
            this.moveToward(source.posX, source.posY, false);
            return;
         }
         break;
      case 8:
         this.cancelMoves();
         return;
      case 12:
         // 2056 sets flags 2048 and 8 together; 2048 stops drawSprites painting equipment over the
         // body.
         this.setFlag(2056);
         this.advance(0);
         // The null parent check means the tombstone is spawned only once, however many times
         // death is reported.
         if (this.parent == null) {
            lastSpawned = GameState3.spawnEffect(8, 2, new StringBuffer().append("TOMBSTONE").append(this.label).toString(), this.posX, this.posY);
            lastSpawned.sprite.setAnimation(2, -1);
            if (GameState3.player.target == this) {
               GameState3.player.setTarget(this);
            }

            MapScreen.allowAttack = true;
            this.parent = lastSpawned;
         }

         GameUiHelper.playSoundIfEnabled(1, 16, false);
         return;
      case 30:
         if (this.type == 0) {
            // Type 0 only changes action; other types first send event 0 to their target and head
            // toward it.
            this.advance(value);
            return;
         }

         if (GameState3.player == this.target) {
            lastSpawned = GameState3.player;
         } else {
            lastSpawned = this.target;
         }

         if (lastSpawned != null) {
            lastSpawned.handleEvent(this, 0, 0);
            this.moveToward(lastSpawned.posX, lastSpawned.posY, false);
         }

         this.advance(value);
         return;
      case 31:
         // hp is kept at 0 or above; for example a value of -5 is stored as 0.
         this.hp = value;
         if (this.hp > 0) {
            return;
         }

         this.hp = 0;
         return;
      case 32:
         this.mp = value;
         return;
      case 33:
         this.hpMax = value;
         return;
      case 34:
         this.mpMax = value;
         return;
      case 35:
         this.xp = value;
         return;
      case 40:
         this.level = value;
         GameState3.postEvent(38, this, null);
         return;
      case 41:
         // Only the low 8 bits are converted. The new speed applies straight away only if the unit
         // is already moving; otherwise it waits for the next state that copies direction into
         // speed.
         this.direction = BaseCanvas.toFixed(value & 255);
         if (this.speed != 0) {
            this.setSpeed(this.direction);
            return;
         }
         break;
      case 42:
         if (value == 1) {
            // This checks the player's hp, not this unit's. Value 1 only takes effect
            // while the player has some left.
            if (GameState3.player.hp <= 0) {
               return;
            }

            this.advance(0);
            this.setFlag(1024);
            if (this == GameState3.player) {
               GameScreenController.cancelPending();
               return;
            }
         } else {
            if (value == 2) {
               this.advance(0);
               this.setFlag(512);
               if (this == GameState3.player) {
                  GameScreenController.cancelPending();
               }

               return;
            }

            // 1536 clears flags 1024 and 512 together, so any value other than 1 or 2 ends both
            // states.
            this.clearFlag(1536);
         }

         return;
      case 43:
         // Example: value 30 shows as "-30" for the player and ":-30" for others. Others are
         // placed on the side away from the player, shifted -150 when the player is to the right.
         String amount = String.valueOf(-value);
         if (this == GameState3.player) {
            GameState3.addEffect(this, amount, GameState3.timelineStart, 1200, 0, 1, 0, 0, 0, -60);
         } else if (GameState3.player.posX > this.posX) {
            GameState3.addEffect(this, new StringBuffer().append(":").append(amount).toString(), GameState3.timelineStride, 1200, 1, 0, 0, 20, -150, -70);
         } else {
            GameState3.addEffect(this, new StringBuffer().append(":").append(amount).toString(), GameState3.timelineStride, 1200, 1, 0, 0, 20, 150, -70);
         }

         // Teams 0 and 2 play sound 19, teams 1 and 3 sound 20, teams 4 and 5 none, and any other
         // team sound 23.
         if (this.team != 2 && this.team != 0) {
            if (this.team != 1 && this.team != 3) {
               if (this.team != 4 && this.team != 5) {
                  GameUiHelper.playSoundIfEnabled(1, 23, false);
               }
            } else {
               GameUiHelper.playSoundIfEnabled(1, 20, false);
            }
         } else {
            GameUiHelper.playSoundIfEnabled(1, 19, false);
         }

         BaseCanvas.log("\ufffd\ufffd\ufffd\ufffd");
         if (GameState3.player.target != null && GameState3.player.target == this && this.faction == 2) {
            GameState3.shakeCamera(2, 400);
            return;
         }
         break;
      case 44:
         if (this != GameState3.player && this.faction != 1) {
            if (GameState3.player.posX > this.posX) {
               GameState3.addEffect(this, "M", GameState3.timelineLength, 1200, 1, 0, 0, 20, -150, -70);
            } else {
               GameState3.addEffect(this, "M", GameState3.timelineLength, 1200, 1, 0, 0, 20, 150, -70);
            }
         } else {
            GameState3.addEffect(this, "M", GameState3.timelineStart, 1200, 1, 1, 0, 0, 0, -60);
         }

         // Flag 16 with tint 0 starts the three-frame recoil that act() draws.
         if (GameState3.player.target != null && GameState3.player.target == this && this.faction == 2 || this == GameState3.player) {
            this.setFlag(16);
            this.tint = 0;
         }

         BaseCanvas.log("\u03b4\ufffd\ufffd\ufffd\ufffd");
         return;
      case 45:
         if (this == GameState3.player || this.faction == 1) {
            GameState3.addEffect(this, "R", GameState3.timelineStart, 1200, 1, 1, 0, 0, 0, -60);
         } else if (GameState3.player.posX > this.posX) {
            GameState3.addEffect(this, "R", GameState3.timelineLength, 1200, 1, 0, 0, 20, -150, -70);
         } else {
            GameState3.addEffect(this, "R", GameState3.timelineLength, 1200, 1, 0, 0, 20, 150, -70);
         }

         BaseCanvas.log("\ufffd\u05bf\ufffd");
         return;
      case 46:
         if (this == GameState3.player || this.faction == 1) {
            GameState3.addEffect(this, "A", GameState3.timelineStart, 1200, 1, 1, 0, 0, 0, -60);
         } else if (GameState3.player.posX > this.posX) {
            GameState3.addEffect(this, "A", GameState3.timelineLength, 1200, 1, 0, 0, 20, -150, -70);
         } else {
            GameState3.addEffect(this, "A", GameState3.timelineLength, 1200, 1, 0, 0, 20, 150, -70);
         }

         return;
      case 47:
         if (value >= 0) {
            // A value of 0 or more is shown with a plus sign; a negative value shows its absolute
            // value, placed like a hit number.
            text = new StringBuffer().append("+").append(String.valueOf(value)).toString();
            GameState3.addEffect(this, text, GameState3.timelineStart, 1200, 0, 3, 0, -5, 0, -50);
         } else {
            text = String.valueOf(-value);
            if (this == GameState3.player || this.faction == 1) {
               GameState3.addEffect(this, text, GameState3.timelineStart, 1200, 0, 1, 0, 0, 0, -60);
            } else if (GameState3.player.posX > this.posX) {
               GameState3.addEffect(this, text, GameState3.timelineStride, 1200, 1, 0, 0, 20, -150, -70);
            } else {
               GameState3.addEffect(this, text, GameState3.timelineStride, 1200, 1, 0, 0, 20, 150, -70);
            }
         }

         if (this == GameState3.player) {
            BaseCanvas.log(new StringBuffer().append("\ufffd\u0735\ufffd\ufffd\u02fa\ufffd").append(text).toString());
         }
         break;
      case 48:
         if (value >= 0) {
            text = new StringBuffer().append("+").append(String.valueOf(value)).toString();
         } else {
            // A negative value is never shown over the player.
            if (this == GameState3.player) {
               return;
            }

            text = String.valueOf(value);
         }

         GameState3.addEffect(this, text, GameState3.timelineStart, 1200, 0, 2, 0, 5, 0, -50);
         return;
      case 49:
         GameState3.showInfo(new StringBuffer().append("+").append(value).append(GameUiHelper.getText(651)).toString());
         return;
      }

   }

   /**
    * Event 10 is keyed by action phase, 18 applies a pending heading, and 3 chooses the path
    * group. Phases of event 10 outside the listed cases and outside 1000 to 6000 are ignored.
    */
   public void onEvent(Actor source, int event, int data, int extra, int phase) {
      if (event == 10) {
         switch(phase) {
         case -3:
            if (GameState3.player.target != null && GameState3.player.target == this && this.faction == 2) {
               int roll;
               // Only the player's faction 2 target can roll a special exit: 995 and up sets flag
               // 128 (falling speed), 989 to 994 sets flag 64 (rising drift), and lower rolls or
               // any other unit set flag 256 (blinking).
               if ((roll = BaseCanvas.random(0, 1000)) >= 989) {
                  if (roll >= 995) {
                     this.setFlag(128);
                  } else {
                     this.setFlag(64);
                  }

                  this.speed = -61440;
                  GameState3.shakeCamera(2, 400);
               } else {
                  this.setFlag(256);
                  this.setFacing(0, -1);
               }
            } else {
               this.setFlag(256);
               this.setFacing(0, -1);
            }

            this.removeFromGame();
            return;
         case 0:
         case 20:
            this.resetVelocity();
            return;
         case 1:
            this.setVelocity(this.direction, BaseCanvas.toByteAngle(this.heading));
            // When the unit is 160 or more from its target it jumps there. Otherwise the target is
            // pushed ahead by 5000 units of current velocity, and speed is set to cover the new
            // distance in that time; for example, a projected distance of 100 gives speed 20.
            spawnCount = BaseCanvas.distance(this.targetX - this.posX, this.targetY - this.posY);
            if (spawnCount >= 160) {
               this.posX = this.targetX;
               this.posY = this.targetY;
               return;
            }

            this.targetX += this.velX * 5000 / 1000;
            this.targetY += this.velY * 5000 / 1000;
            spawnCount = BaseCanvas.distance(this.targetX - this.posX, this.targetY - this.posY);
            this.speed = spawnCount * 1000 / 5000;
            this.computeHeading(this.targetX, this.targetY);
            return;
         case 2:
            if (this.type == 1) {
               // A type 0 unit with no stored direction falls back to a default speed of 20480.
               this.speed = this.direction;
            } else if (this.direction == 0) {
               this.speed = 20480;
            } else {
               this.speed = this.direction;
            }

            return;
         }

         if (phase >= 1000 && phase <= 6000) {
            this.onCommand(phase);
         }
      } else if (event == 18) {
         switch(phase) {
         case 2:
            if (this.pendingSprite != -1) {
               this.heading = this.pendingSprite;
               this.pendingSprite = -1;
            }
         default:
         }
      } else if (event == 3) {
         switch(phase) {
         case 0:
            if (this.hp <= 0) {
               // Death here creates the tombstone and stores it in parent, so its label can be
               // copied on the next line.
               this.handleEvent(null, 12, 0);
               this.parent.label = this.label;
            }

            // The unit's group of action steps (Actor.pathGroup, GameState3.frameTable): the side
            // for type 0, 4 for type 1; resetAction's setState then finds the current step in it.
            this.pathGroup = 0 + this.side;
            return;
         case 1:
            // Type 1 units always use path group 4, whatever their side.
            this.pathGroup = 4;
         default:
         }
      }

   }

   /**
    * Recolours the shared sheet just before drawing: type 1 uses the npcLook palette in params[0],
    * type 0 its team.
    */
   public final void flushPrimary() {
      if (this.type == 1) {
         this.sprite.sprite.setPalette(this.params[0]);
      } else if (this.type == 0) {
         this.sprite.sprite.setPalette(this.team);
      }

   }

   /**
    * Type 1 only: selects the sheet frame from params[1], which init filled from npcLook field 3.
    */
   public final void flushSecondary() {
      if (this.type == 1) {
         this.sprite.sprite.setFrame(this.params[1]);
      }

   }

   /**
    * Units with status bit 8 draw nothing. The draw order is the shadow, the layout effect, the
    * body shifted by applyMoveDelta, and then the equipment overlays. endBlend runs on every path
    * through the method after the status check.
    */
   public final void act() {
      if ((this.status & 8) != 0) {
         return;
      }

      if (this.sprite != null) {
         if (GameState3.currentState != 27) {
            this.updateScreenPos();
         }

         if (this.hasFlag(64)) {
            // The sprite is lifted by the rise stored in tint's high 16 bits, while the shadow
            // below adds it back so it stays on the ground.
            this.sprite.y -= (this.tint & -65536) >> 16;
         }

         if (this.hasFlag(16)) {
            if (BaseCanvas.blendMode != 0) {
               BaseCanvas.beginBlend(5);
            }

            BaseCanvas.blendColor = 1426063360;
            // Recoil: tint counts 1, 2, 3, and the sprite is pushed back by one, two and then
            // three steps of the velocity computed at speed 100, after which the flag clears. The
            // real speed is saved and restored so the unit's movement does not change.
            ++this.tint;
            int savedSpeed = this.speed;
            this.speed = 100;
            this.updateVelocity();
            this.speed = savedSpeed;
            this.sprite.y -= this.moveY * this.tint;
            this.sprite.x -= this.moveX * this.tint;
            if (this.tint > 2) {
               this.tint = 0;
               this.clearFlag(16);
            }
         }

         if (this.hasFlag(4128)) {
            if (BaseCanvas.blendMode != 0) {
               BaseCanvas.beginBlend(5);
            }

            // With flag 32, tint is used directly as the blend colour. Flag 4096 alone lasts one
            // frame, since tint reaches 1 and the flag is cleared at once.
            if (this.hasFlag(32)) {
               BaseCanvas.blendColor = this.tint;
            } else {
               ++this.tint;
               if (this.tint >= 1) {
                  this.tint = 0;
                  this.clearFlag(4096);
               }
            }
         }

         int shadowY = this.sprite.y;
         if (this.hasFlag(64)) {
            shadowY += (this.tint & -65536) >> 16;
         }

         if (GameState3.uiSprites[7] != null) {
            GameState3.uiSprites[7].paintFrameAt(BaseCanvas.graphics, 0, this.sprite.x, shadowY - 4, 0);
         }

         // Palette and frame are set even for hidden units, but only visible ones draw the layout,
         // body and equipment.
         boolean visible = this.isVisibleToPlayer();
         this.flushPrimary();
         this.flushSecondary();
         if (visible) {
            this.updateSprite(this.layoutId);
            this.drawEffect(this.layoutId);
            this.applyMoveDelta(this.layoutId);
            this.sprite.draw();
         }

         if (!this.hasFlag(2048) && visible) {
            this.drawSprites();
         }
      }

      BaseCanvas.endBlend(5);
   }

   public final boolean isVisibleToPlayer() {
      boolean visible;
      // The setting read from settingsWord picks who is shown. At 0 everyone is. Type 1 units are
      // shown if they are faction 2 or the setting is 2; the player and party members always; type
      // 0 units when the setting is 1; units of any other type always. Example: setting 1 hides a
      // faction 0 type 1 non-party unit.
      if (MapScreen.getMaskedBits(GameMenus.settingsWord, 1, 6) == 0) {
         visible = true;
      } else if (this.type == 1 && (this.faction == 2 || MapScreen.getMaskedBits(GameMenus.settingsWord, 1, 6) == 2)) {
         visible = true;
      } else if (this == GameState3.player || MenuScreen.isPartyMember(this.label) || this.type == 0 && MapScreen.getMaskedBits(GameMenus.settingsWord, 1, 6) == 1) {
         visible = true;
      } else if (this.type != 1 && this.type != 0) {
         visible = true;
      } else {
         visible = false;
      }

      return visible;
   }

   public final boolean isAttackable() {
      // Party members can never be attacked. Otherwise setting 0 allows any unit, 1 only units
      // outside faction 2, and 2 only faction 2.
      return !MenuScreen.isPartyMember(this.label) && (MapScreen.getMaskedBits(GameMenus.settingsWord, 3, 24) == 0 || this.faction != 2 && MapScreen.getMaskedBits(GameMenus.settingsWord, 3, 24) == 1 || this.faction == 2 && MapScreen.getMaskedBits(GameMenus.settingsWord, 3, 24) == 2);
   }

   public final void drawName() {
      if (this.type == 1 || this.type == 0) {
         int textColor = -1;
         int outlineColor = -1;
         // offsetBounds fills Actor.transformBuf, whose y entry (index 1) places the name. Type 1
         // units are lifted 10 pixels; type 0 units 43, or 29 minus the layout point's y when a
         // layout is present (a point y of -30 gives 59).
         this.offsetBounds(this.bounds);
         int offsetY = 0;
         int[] offsets;
         if (this.type == 1) {
            offsetY += 5;
         } else {
            offsetY = 38;
            if (this.layoutId >= 0 && (offsets = this.getMoveOffsets(this.layoutId)) != null) {
               offsetY = -offsets[1] + 24;
            }
         }

         offsetY += 5;
         if (this == GameState3.player) {
            textColor = -16193296;
            outlineColor = -16568524;
         } else if (this.faction == 2) {
            if ((this.status & 8) != 0) {
               this.updateScreenPos();
            }

            textColor = -47289;
            outlineColor = -13762560;
         } else if (this.faction == 1) {
            if ((this.status & 8) != 0) {
               this.updateScreenPos();
            }

            textColor = -256;
            outlineColor = -16777216;
         } else if (this.faction == 0) {
            textColor = -615424;
            outlineColor = -12374528;
         }

         // The player and the player's target get outlined text, and everyone else plain text. The
         // second label sits one font height higher.
         if (this != GameState3.player && this != GameState3.player.target) {
            GameUiHelper.drawColoredText(BaseCanvas.graphics, this.name, textColor, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY, 3);
         } else {
            GameUiHelper.drawOutlinedText(BaseCanvas.graphics, this.name, textColor, outlineColor, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY, 3);
         }

         if (this.type == 0) {
            if (this.kind == 2) {
               if (this != GameState3.player && this != GameState3.player.target) {
                  GameUiHelper.drawColoredText(BaseCanvas.graphics, this.subLabel, this.subColor, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY - BaseCanvas.getFontHeight() - 0, 3);
               } else {
                  GameUiHelper.drawOutlinedText(BaseCanvas.graphics, this.subLabel, this.subColor, -16777216, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY - BaseCanvas.getFontHeight() - 0, 3);
               }
            } else if (this.kind == 1) {
               if (this == GameState3.player || this == GameState3.player.target) {
                  GameUiHelper.drawOutlinedText(BaseCanvas.graphics, this.altLabel, this.altColor, -16777216, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY - BaseCanvas.getFontHeight() - 0, 3);
               } else {
                  GameUiHelper.drawColoredText(BaseCanvas.graphics, this.altLabel, this.altColor, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY - BaseCanvas.getFontHeight() - 0, 3);
               }
            }
         }

      }
   }

   /**
    * Type 1 only. The marker is raised a further 22 pixels for the player, the player's target, or
    * when bit 11 of the settings is clear. The iconIndex frame is painted only when
    * drawIconForType returns false and the index is valid.
    */
   final void drawTargetMarker() {
      if (this.type == 1) {
         int offsetY = 0;
         this.offsetBounds(this.bounds);
         offsetY += 5;
         if (this == GameState3.player || this == GameState3.player.target || MapScreen.getBit(GameMenus.settingsWord, 11) == 0) {
            offsetY += 22;
         }

         if (this.type == 1 && !GameUiHelper.drawIconForType(this.side, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY + GameState3.uiSprites[1].getHeight(3)) && this.iconIndex > 0 && this.iconIndex < GameState3.uiSprites[1].getFrameCount()) {
            GameState3.uiSprites[1].paintFrameAt(BaseCanvas.graphics, this.iconIndex, this.sprite.x, BaseCanvas.toPixels(Actor.transformBuf[1]) - GameState3.cameraY - offsetY, 0);
         }

      }
   }

   final void drawSprites() {
      // Units drawn with uiSprites[8] get no equipment overlays.
      if (this.sprite.sprite == GameState3.uiSprites[8]) {
         return;
      }

      // Each filled slot is painted with the body's own animation, frame, position and mirroring,
      // so equipment follows it exactly; equipLook fields 1, 2 and 3 give the sheet, palette and
      // frame. Slot 2 is blended under flag 4096 or 32 when no blend is already active.
      for(int i = 0; i < 3; ++i) {
         if (this.spawnIds != null && this.spawnIds[i] != 0) {
            spawnCount = GameState3.equipLook(this.spawnIds[i], 1, this.seed);
            if (spawnCount != -1 && (GameState3.activeSprite = GuiController.createSprite(2, spawnCount)) != null) {
               GameState3.activeSprite.setPalette(GameState3.equipLook(this.spawnIds[i], 2, this.seed));
               GameState3.activeSprite.setFrame(GameState3.equipLook(this.spawnIds[i], 3, this.seed));
               spawnCount = this.sprite.getAnimationId();
               if (i == 2) {
                  if (BaseCanvas.blendMode == 0 && this.hasFlag(4128)) {
                     BaseCanvas.beginBlend(5);
                  }

                  GameState3.activeSprite.paintFrame(BaseCanvas.graphics, spawnCount, this.sprite.frameIndex, this.sprite.x, this.sprite.y, this.sprite.flags);
                  if (BaseCanvas.blendMode == 0 && this.hasFlag(4128)) {
                     BaseCanvas.endBlend(5);
                  }
               } else {
                  GameState3.activeSprite.paintFrame(BaseCanvas.graphics, spawnCount, this.sprite.frameIndex, this.sprite.x, this.sprite.y, this.sprite.flags);
               }
            }
         }
      }

      if (this.sprite.getAnimationId() % 1 == 1) {
         if (this.spawnIds != null && this.spawnIds[0] != 0) {
            spawnCount = GameState3.equipLook(this.spawnIds[0], 1, this.seed);
            if (spawnCount == -1) {
               if (this.side == 0 || this.side == 1) {
                  spawnCount = 1800;
               } else {
                  spawnCount = 1800;
               }

               spawnCount = GameState3.equipLook(spawnCount, 1, this.seed);
            }

            if ((GameState3.activeSprite = GuiController.createSprite(2, spawnCount)) != null) {
               GameState3.activeSprite.setPalette(GameState3.equipLook(this.spawnIds[0], 2, this.seed));
               GameState3.activeSprite.setFrame(GameState3.equipLook(this.spawnIds[0], 3, this.seed));
               GameState3.activeSprite.paintFrame(BaseCanvas.graphics, this.sprite.getAnimationId(), this.sprite.frameIndex, this.sprite.x, this.sprite.y, this.sprite.flags);
            }

         }
      }
   }

   /**
    * Paints the layout sheet from layoutLook fields 1 to 3, using animation 0 while idle and 1
    * otherwise, then its extra layers.
    */
   public final void drawEffect(int layout) {
      if (this.sprite.sprite == GameState3.uiSprites[8]) {
         return;
      }

      if (layout > 0 && (spawnCount = GameState3.layoutLook(layout, 1)) != -1) {
         if ((GameState3.activeSprite = GuiController.createSprite(9, spawnCount)) != null) {
            GameState3.activeSprite.setPalette(GameState3.layoutLook(layout, 2));
            GameState3.activeSprite.setFrame(GameState3.layoutLook(layout, 3));
            GameState3.activeSprite.paintFrame(BaseCanvas.graphics, this.action == 0 ? 0 : 1, this.sprite.frameIndex, this.sprite.x, this.sprite.y, this.sprite.flags);
         }

         this.drawEffectLayers(layout);
      }

   }

   /**
    * Fields 4 to 6 each give a base animation in the next sheet id, which registerPickup queued,
    * plus 1 when not idle. Fields that return -1 are skipped.
    */
   public final void drawEffectLayers(int layout) {
      int baseSprite = GameState3.layoutLook(layout, 1);

      for(int slot = 4; slot <= 6; ++slot) {
         if ((spawnCount = GameState3.layoutLook(layout, slot)) != -1 && (GameState3.activeSprite = GuiController.createSprite(9, baseSprite + 1)) != null) {
            GameState3.activeSprite.paintFrame(BaseCanvas.graphics, spawnCount + (this.action == 0 ? 0 : 1), this.sprite.frameIndex, this.sprite.x, this.sprite.y, this.sprite.flags);
         }
      }

   }
}
