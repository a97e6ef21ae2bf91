/**
 * Game-world objects kept in four intrusive doubly linked lists, one per layer, through
 * per-instance next/prev/linked arrays and the static layerHeads. An actor is built by create or
 * init and linked into a layer; markActive also puts it in layer 2, where updateLayerActive runs
 * its timer, type-specific behaviour, velocity and movement each frame, while tickSprites advances
 * animations and updateLayer calls act to draw. setState picks a frame-table row from pathGroup
 * and the action id, and that row sets the animation, duration, speed and follow-up action;
 * advance(-2) deactivates and removes the actor. Positions are fixed-point, and layer 3 is kept
 * sorted by getDepth. Static encoders fill the shared Buffers.requestBuffer, which sendMessage
 * copies into a queued packet.
 */
class Actor {
	/**
	 * List heads for layers 0 to 3. Layer 3 stays sorted by ascending getDepth, the others keep
	 * insertion order, and layer 2 holds the actors markActive has activated.
	 */
	static Actor[] layerHeads = new Actor[4];
	
	/**
	 * Pixel extents (left, up, right, down) that updateBounds gives every type 0 actor instead of
	 * measuring its frame.
	 */
	public static final int[] defaultLayers = { 11, 10, 11, 5 };
	
	/**
	 * Index into GameState3.frameTable selecting this actor's action rows, or -1 when it has none;
	 * findPathIndex then always returns -1.
	 */
	int pathGroup = -1;
	/**
	 * Row of frameTable[pathGroup] for the current action, or -1. pathValue reads columns 1
	 * (animation), 2 (duration), 3 (speed) and 4 (follow-up action) of it.
	 */
	int pathStep = -1;
	/**
	 * Time since the last setState, grown by BaseCanvas.frameDelta in updateTimer.
	 */
	int timer;
	int tint;
	/**
	 * Per-layer links; an actor can sit in several layers at once, using a separate slot of each
	 * array per layer.
	 */
	Actor[] nextInLayer = new Actor[4];
	Actor[] prevInLayer = new Actor[4];
	boolean[] linked = new boolean[4];
	
	String label;
	int type;
	int variant;
	/**
	 * Spawn record filled by init: type, raw pixel x, raw pixel y, status, start animation.
	 * attachSprite reads it and sets it to null once a real sprite is shown, and it skips all work
	 * after that, so nothing reads it again.
	 */
	int[] stats;
	/**
	 * World position in fixed-point units; init converts the pixel spawn values with
	 * BaseCanvas.toFixed, and code elsewhere shifts right by 8 to get pixels.
	 */
	int posX;
	int posY;
	/**
	 * Depth base cached by getDepth; -1 forces a recompute, which resetAction triggers.
	 */
	int cachedDepth;
	int action;
	int targetX;
	int targetY;
	static int[] scratch = new int[4];
	/**
	 * Collision box as offsets from posX/posY in fixed-point units, left/top normally negative;
	 * offsetBounds turns it into world coordinates.
	 */
	int[] bounds = new int[4];
	/**
	 * Shared result buffer of offsetBounds, overwritten by every call, so a returned array must be
	 * used before the next call.
	 */
	static int[] transformBuf = new int[4];
	int velX;
	int velY;
	/**
	 * Per-tick displacement: velX/velY scaled by scaleRadius in updateVelocity and added to the
	 * position by move.
	 */
	int moveX;
	int moveY;
	/**
	 * Heading in degrees; setFacing tests it modulo 360 against 90 and 270, and setVelocity
	 * converts it with toByteAngle.
	 */
	int heading;
	int speed;
	/**
	 * Bit flags: 8 hides the actor from act, 0x2000000 marks it active in layer 2, 0x4000000 is
	 * set when deactivate removes it, and 65536/131072/262144/524288 choose the depth band in
	 * getDepth.
	 */
	int status;
	/**
	 * Per-type data; its layout is set by init and resetAction and read by the matching update and
	 * draw methods.
	 */
	int[] params;
	Button sprite;
	static Actor lastSpawned;
	static int spawnCount;
	// Dropped with the map (GameController.releaseLoadedData); nothing else uses it.
	static Object actorMap;
	
	/**
	 * Actor this one is attached to; followParent, act and updateFollower read its position, flags
	 * or bounds.
	 */
	public Actor parent;
	
	static void tickSprites(int layer) {
		// next is read before animate so the walk does not depend on what happens to this actor's
		// links during the update.
		Actor actor = layerHeads[layer];

		while (actor != null) {
			Actor next = actor.nextInLayer[layer];
			if (actor.sprite != null) {
				actor.animate();
			}
			actor = next;
		}
	}
	
	static final void updateLayer(int layer) {
		Actor actor = layerHeads[layer];

		// Unlike tickSprites, the successor is read after act, so act must not unlink the actor
		// from this layer.
		while (actor != null) {
			actor.act();
			actor = actor.nextInLayer[layer];
		}
	}
	
	static void processAll() {
		for (int i = 0; i < 4; i++) {
			clearLayer(i);
		}
		
	}
	
	/**
	 * Unlinks the head again and again; each unlink moves layerHeads[layer] to the successor, so
	 * the loop ends with the list empty.
	 */
	static void clearLayer(int layer) {
		while (layerHeads[layer] != null) {
			layerHeads[layer].unlink(layer);
		}
		
	}
	
	/**
	 * On layers 0 to 2 isBefore is always true, so the walk reaches the end and the actor is
	 * appended. On layer 3 it stops at the first actor whose depth is at least the new one's,
	 * keeping ascending order. Example: depths 10, 20, 30 and a new depth 20 stop the walk at the
	 * existing 20, inserting between 10 and 20.
	 */
	static void link(Actor actor, int layer) {
		actor.linked[layer] = true;
		Actor prev = null;
		Actor cur;
		for (cur = layerHeads[layer]; cur != null && isBefore(actor, cur, layer); cur = cur.nextInLayer[layer]) {
			prev = cur;
		}
		// When the walk stops on the actor itself or just after it, no links are changed.
		if (actor != prev && actor != cur) {
			actor.prevInLayer[layer] = prev;
			actor.nextInLayer[layer] = cur;
			if (prev == null) {
				layerHeads[layer] = actor;
			} else {
				prev.nextInLayer[layer] = actor;
			}
			if (cur != null) {
				cur.prevInLayer[layer] = actor;
			}
			return;
		} else {
			return;
		}
	}
	
	/**
	 * True means a should go after b. On layer 3 that holds only while a is deeper than b; equal
	 * depths return false, so the new actor goes in front of actors of the same depth.
	 */
	static final boolean isBefore(Actor a, Actor b, int layer) {
		if (layer == 3 && a.getDepth() <= b.getDepth()) {
			return false;
		} else {
			return true;
		}
	}
	
	static void updateLayerActive(int layer) {
		// Runs one frame for each active actor on a layer, normally layer 2.
		CombatUnit unit = null;
		Actor next;
		for (Actor cur = layerHeads[layer]; cur != null; cur = next) {
			// Saved first because tick can end the actor through advance(-2), and deactivate then
			// unlinks it from layer 2 and clears its links.
			next = cur.nextInLayer[layer];

			if ((cur.status & 0x2000000) == 0) continue;

			cur.tick();
			cur.updateVelocity();
			// Non-player actors move freely. The player moves freely only during actions 1002 and
			// 1504; any other action goes through tile collision.
			if (cur != GameState3.player) {
				cur.move();
			}
			if (cur == GameState3.player) {
				if (cur.action == 1002 || cur.action == 1504) {
					cur.move();
				} else {
					cur.moveWithCollision();
				}
			}
			if (cur instanceof CombatUnit) {
				unit = (CombatUnit) cur;
				unit.updateFollowers();
			}
		}
	}
	
	final void unlink(int layer) {
		// With no predecessor the actor can only be the head; the extra check leaves the head
		// alone when this actor is not in the list.
		if (prevInLayer[layer] != null) {
			prevInLayer[layer].nextInLayer[layer] = nextInLayer[layer];
		} else if (layerHeads[layer] == this) {
			layerHeads[layer] = nextInLayer[layer];
		}
		if (nextInLayer[layer] != null) {
			nextInLayer[layer].prevInLayer[layer] = prevInLayer[layer];
		}
		// Clearing the flag and both links lets link insert the actor again later.
		linked[layer] = false;
		nextInLayer[layer] = null;
		prevInLayer[layer] = null;
		
	}
	
	final void unlinkAll() {
		for (int i = 0; i < linked.length; i++) {
			if (linked[i]) {
				unlink(i);
			}
		}
		
	}
	
	/**
	 * Expected params by type: type 3 is {variant, animation, x, y, status, palette}; type 4 is
	 * {x, y, label string id, countdown}; type 6 is {seven values kept in this.params, label
	 * string id, x, y}. Other types only log an error and keep zeroed fields.
	 */
	public void init(int type, int[] params) {
		this.type = type;
		label = "";
		stats = new int[5];
		switch (this.type) {
		default:
			GameState3.logException("params or m_type wrong when actor initialize", (Exception) null);
			break;
		case 3:
			variant = params[0];
			stats[4] = params[1];
			status = params[4];
			posX = params[2];
			posY = params[3];
			this.params = new int[1];
			this.params[0] = params[5];
			break;
		case 4:
			label = BaseCanvas.getStringTable(2).get(params[2]);
			posX = params[0];
			posY = params[1];
			variant = 2;
			this.params = new int[1];
			this.params[0] = params[3];
			break;
		case 6:
			label = BaseCanvas.getStringTable(2).get(params[7]);
			posX = params[8];
			posY = params[9];
			variant = 6;
			this.params = new int[7];
			this.params[0] = params[0];
			this.params[1] = params[1];
			this.params[2] = params[2];
			this.params[3] = params[3];
			this.params[4] = params[4];
			this.params[5] = params[5];
			this.params[6] = params[6];
			break;
		}
		// Pixel coordinates go into stats before posX/posY become fixed-point, because
		// attachSprite builds the sprite from stats[3] and stats[4] and from toPixels of the
		// position.
		stats[0] = this.type;
		stats[1] = posX;
		stats[2] = posY;
		posX = BaseCanvas.toFixed(posX);
		posY = BaseCanvas.toFixed(posY);
		stats[3] = status;
		// Queues the sprite this actor needs before attachSprite looks for it; until it loads, a
		// placeholder is shown.
		registerCounter(this.type, variant);
		attachSprite();
		
	}
	
	/**
	 * Adds a sprite id to a request list once, for kind 1 (actor sprites) or kind 3 (plugin
	 * sprites); kind 0 and any other kind do nothing.
	 */
	static void registerCounter(int kind, int value) {
		switch(kind) {
		case 0:
			return;
		case 1:
			int typeIndex = GameState3.npcSpriteId(value, 1);
			Integer integer = new Integer(typeIndex);
			if (!GameState3.actorSpriteRequests.contains(integer)) {
				GameState3.actorSpriteRequests.addElement(integer);
			}
			break;
		case 3:
			integer = new Integer(value);
			if (!GameState3.pluginSpriteRequests.contains(integer)) {
				int index;
				// typeIndex is the group the plugin sprite belongs to, found from the sprite's
				// position in pluginSpriteIds.
				typeIndex = GameController.findIndexBelow(index = GameState3.indexOfShort(GameState3.pluginSpriteIds, value));
				boolean found = false;
				int count = 0;
				// pluginTypeCounts holds (typeIndex, count) pairs; items of one type are kept together in pluginSpriteRequests
				for (int i = 0; i < GameState3.pluginTypeCount; i++) {
					// count sums group sizes up to and including the matching group, so the insert
					// lands at the end of that group. Example: pairs (5,2),(7,3) and type 7 give
					// count 5, insertion at index 5, and the pair becomes (7,4).
					int id = GameState3.pluginTypeCounts[i * 2];
					count += GameState3.pluginTypeCounts[i * 2 + 1];
					if (id == typeIndex) {
						found = true;
						GameState3.pluginSpriteRequests.insertElementAt(integer, count);
						GameState3.pluginTypeCounts[i * 2 + 1]++;
						break;
					}
				}
				
				// For an unseen type, a new (type, 1) pair is appended to pluginTypeCounts. This assumes
				// pluginTypeCounts has room for pluginTypeCount + 1 pairs.
				if (!found) {
					GameState3.pluginTypeCounts[GameState3.pluginTypeCount * 2] = typeIndex;
					GameState3.pluginTypeCounts[GameState3.pluginTypeCount * 2 + 1] = 1;
					GameState3.pluginSpriteRequests.addElement(integer);
					GameState3.pluginTypeCount++;
				}
			}
		default:
			break;
		}
	}
	
	/**
	 * Called every tick for type 3 through tick, so the placeholder uiSprites[8] is swapped out
	 * once the requested sprite has loaded. Any actor already showing a real frame skips the whole
	 * body.
	 */
	void attachSprite() {
		if (sprite == null || sprite.sprite == GameState3.uiSprites[8]) {
			Sprite frame;
			switch (type) {
			default:
				frame = GameState3.uiSprites[variant];
				break;
			case 0:
				// Type 0 has only two body sprites, chosen by the parity of variant.
				frame = GameState3.bodySprites[variant % 2];
				break;
			case 1:
				// A loaded sprite is looked up by the same npcSpriteId key that registerCounter
				// requested; the placeholder is used only when there is no sprite at all yet.
				if ((frame = (Sprite) GameState3.actorSprites.get(new Integer(GameState3.npcSpriteId(variant, 1)))) == null && sprite == null) {
					frame = GameState3.uiSprites[8];
				}

				break;
			case 3:
				if ((frame = (Sprite) GameState3.pluginSprites.get( new Integer(variant))) == null && sprite == null) {
					frame = GameState3.uiSprites[8];
				}
			}
			if (frame != null) {
				if (sprite == null) {
					sprite = new Button(frame, BaseCanvas.toPixels(posX), BaseCanvas.toPixels(posY));
					// The low two bits of the spawn status become the sprite's draw flags; bit 1
					// is the one setFlipped sets.
					sprite.flags = stats[3] & 3;
					if(sprite != null) {
						sprite.setAnimation(stats[4], -1);
					}
				} else {
					sprite.setSprite(frame);
					sprite.setAnimation(stats[4], -1);
					// A replaced frame can have a different size, so the collision box is measured
					// again.
					updateBounds();
				}
			}
			if (type == 0) {
				setFacing(stats[4], -1);
			}
			// Facing is applied only when the sprite has at least two groups past the current
			// animation id.
			if (type == 1 && sprite.getAnimationId() + 1 < sprite.sprite.getGroupCount() && sprite.getAnimationId() + 2 < sprite.sprite.getGroupCount()) {
				setFacing(stats[4], -1);
			}
			// Once a real frame is showing, attachSprite will not run its body again, so the spawn
			// record is released.
			if (sprite != null && sprite.sprite != null && sprite.sprite != GameState3.uiSprites[8]) {
				stats = null;
			}
		}
	}
	
	/**
	 * Resets an actor for (re)entry into play: fresh per-type params, frame 0, depth recompute,
	 * and a re-run of the current action through setState.
	 */
	public final void resetAction() {
		cachedDepth = -1;
		switch (type) {
		case 8:
			sprite.setAnimation(2, -1);
			break;
		case 9:
			sprite.setAnimation(2, -1);
			params = new int[1];
			// Type 9's lifetime countdown, reduced by updateTimedSimple.
			params[0] = 300000;
			break;
		case 4:
			sprite.setAnimation(0, -1);
			break;
		case 10:
			params = new int[3];
			break;
		case 5:
		case 15:
		case 16:
		case 17:
			params = new int[7];
			break;
		case 11:
		case 12:
		case 13:
			params = new int[3];
			// updateSpell switches on params[0], so the spell type is stored in the array itself.
			params[0] = type;
			break;
		case 14:
			// Type 14 needs eleven slots: params[6..10] hold the spawn step vector, counter, limit
			// and arm flag used in updateSpell.
			params = new int[11];
			params[0] = type;
			break;
		case 6:
			sprite.setAnimation(params[2], -1);
		case 7:
		default:
			break;
		}
		if (sprite != null) {
			sprite.setFrameIndex(0);
			sprite.frameElapsed = 0;
			onEvent(this, 3, 0, 0, type);
			// Re-entering the same action raises no event 18 but still resets timer, pathStep and
			// speed and raises event 10.
			setState(action);
			updateBounds();
		}
		
	}
	
	/**
	 * Type 0 uses the fixed defaultLayers box; other types measure the current frame with
	 * applyTransform, which leaves bounds unchanged when there is no sprite or animation.
	 */
	final void updateBounds() {
		if (type == 0) {
			setBounds(defaultLayers);
		} else {
			applyTransform(bounds);
		}
		
	}
	
	final void move() {
		posX += moveX;
		posY += moveY;
		
	}
	
	/**
	 * Converts pixel extents {left, up, right, down} into bounds. With status bit 1 set, left and
	 * right swap. Example: {4,10,12,5} gives [-4,-10,12,5] in pixels unflipped and [-12,-10,4,5]
	 * flipped, each scaled by toFixed.
	 */
	public final void setBounds(int[] is) {
		if (!hasFlag(1) ) {
			bounds[0] = -BaseCanvas.toFixed((is)[0]);
			bounds[1] = -BaseCanvas.toFixed((is)[1]);
			bounds[2] = BaseCanvas.toFixed((is)[2]);
			bounds[3] = BaseCanvas.toFixed((is)[3]);
		} else {
			bounds[0] = -BaseCanvas.toFixed((is)[2]);
			bounds[1] = -BaseCanvas.toFixed((is)[1]);
			bounds[2] = BaseCanvas.toFixed((is)[0]);
			bounds[3] = BaseCanvas.toFixed((is)[3]);
		}
		
	}
	
	/**
	 * Rebuilds velX/velY from speed and heading, then scales them to this tick's step so a heading
	 * change made this tick takes effect at once.
	 */
	final void updateVelocity() {
		setVelocity(speed, BaseCanvas.toByteAngle(heading));
		moveX = scaleRadius(velX);
		moveY = scaleRadius(velY);
		
	}
	
	/**
	 * Frame step for one active actor: sprite retry for type 3, the frame-table timer, then the
	 * behaviour for its type. Types not listed do nothing more.
	 */
	void tick() {
		if ((status & 0x2000000) == 0) {
			return;
		}
		if (type == 3) {
			attachSprite();
		}
		updateTimer();
		switch (type) {
		default:
		case 0:
		case 1:
		case 2:
		case 3:
		case 8:
		case 15:
		case 16:
		case 17:
			return;
		case 4:
			updateTimed();
			return;
		case 5:
			followParent();
			return;
		case 9:
			updateTimedSimple();
			return;
		case 11:
		case 12:
		case 13:
		case 14:
			updateSpell();
			return;
		case 7:
			followTarget();
			return;
		case 10:
			updateFollower();
			break;
		}
		
	}
	
	/**
	 * Type 5 behaviour: an effect that may stick to or home in on its parent, waits params[0],
	 * then plays its animation, looping only when params[1] is non-zero, and ends when the
	 * animation finishes or params[1] runs out.
	 */
	public final void followParent() {
		// Bit 0x20000000 is set below on arrival, so the effect ends one tick after reaching its
		// parent.
		if (hasFlag(536870912)) {
			advance(-2);
		} else {
			if (hasFlag(2097152)) {
				if (parent != null) {
					posX = parent.posX;
					posY = parent.posY;
					// With none of the depth-band flags 983040 set, the extra unit makes getDepth
					// one more than a parent in the same band, so layer 3 puts the effect just
					// after its parent.
					if (!hasFlag(983040)) {
						posY++;
					}
				} else {
					advance(-2);
				}
				if (parent != null) {
					// 0x4000000 is the bit deactivate(true) sets, so the effect ends once its
					// parent has been removed.
					if (parent.hasFlag(67108864)) {
						advance(-2);
					}
					if (parent.hasFlag(8)) {
						setFlag(8);
					}
				}
			}
			// End of the start delay: the timer restarts, so the duration check below counts
			// params[1] from here, and the hidden bit 8 is cleared.
			if(params[0] > 0 && timer >= params[0]) {
				timer = 0;
				params[0] = 0;
				if (params[1] == 0) {
					sprite.setAnimation(sprite.getAnimationId(), 1, true);
				} else {
					sprite.setAnimation(sprite.getAnimationId(), -1, true);
				}
				clearFlag(8);
				
			}
			if (params[0] <= 0 && hasFlag(4194304) && parent != null) {
				computeHeading(parent.posX, parent.posY);
				speed = 76800;
				// Snaps to the parent once the remaining distance is no more than one tick's
				// travel at this speed, instead of overshooting.
				if (speed > 0 && inRange(parent.posX, parent.posY, scaleRadius(speed))) {
					speed = 0;
					posX = parent.posX;
					posY = parent.posY;
					setFlag(536870912);
				}
			}
			if (sprite.isAnimationDone() || params[1] > 0 && timer >= params[0] + params[1]) {
				advance(-2);
			}
		}
		
	}
	
	/**
	 * Type 7 marker that sits on the player's current target; its palette is 1 only when the
	 * target is a type 0 or type 1 unit with faction 2, and 0 otherwise.
	 */
	public final void followTarget() {
		if (GameState3.player.target != null) {
			posX = GameState3.player.target.posX;
			posY = GameState3.player.target.posY;
			if (GameState3.player.target.type == 0 || GameState3.player.target.type == 1) {
				if (((CombatUnit) GameState3.player.target).faction == 2) {
					sprite.sprite.setPalette(1);
					
				} else {
					sprite.sprite.setPalette(0);
				}
			} else {
				sprite.sprite.setPalette(0);
			}
		}
		return;
	}
	
	/**
	 * Handles spell types 11 to 14 (held in params[0]). params[1] is a start delay and params[2] a
	 * run time counted after that delay, because the timer restarts and params[1] becomes 0 when
	 * the delay ends.
	 */
	public final void updateSpell() {
		if(hasFlag(536870912)) {
			advance(-2);
		} else {
			if (params[1] > 0 && timer >= params[1]) {
				timer = 0;
				params[1] = 0;
				clearFlag(8);
				switch (params[0]) {
				case 11:
					// Type 11 shakes the camera for its run time; shakeTime is reset when it ends.
					GameState3.shakeCamera(2, 0);
					break;
				case 14:
					params[10] = 1;
					break;
				}
				
			}
			if (params[0] == 14) {
				if (params[10] == 1) {
					// Type 14 spawns one effect per tick along the step vector (params[6],
					// params[7]) pixels, shifted into fixed-point, while params[8] < params[9] +
					// 2. Example: params[8] starting at 0 with params[9] = 3 spawns five effects
					// at steps 0 to 4, then ends on the sixth tick.
					if (params[8] < params[9] + 2) {
						lastSpawned = GameState3.spawnEffect(5, GameState3.indexOfShort(GameState3.spriteIds, 100), null, posX + (params[6] * params[8] << 8), posY + (params[7] * params[8] << 8));
						// an empty sprite slot spawns nothing
						if (lastSpawned != null) {
							lastSpawned.heading = heading;
							lastSpawned.sprite.setAnimation(params[3], 1);
						}
						params[8]++;
					} else {
						advance(-2);
					}
				}
			} else if (params[2] > 0 && timer >= params[1] + params[2]) {
				if(params[0] == 11) {
					GameState3.shakeTime = 0;
				}
				advance(-2);
			}
		}
	}
	
	/**
	 * Type 4 countdown in params[0]; on expiry the actor ends and GameState.ready is cleared,
	 * which makes encodeString show its loading message.
	 */
	public final void updateTimed() {
		params[0] -= BaseCanvas.frameDelta;
		if(params[0] <= 0) {
			advance(-2);
			GameState.ready = false;
		}
	}
	
	public final void updateTimedSimple() {
		params[0] -= BaseCanvas.frameDelta;
		if (params[0] <= 0) {
			advance(-2);
		}
	}
	
	/**
	 * Type 10 behaviour: sets bounds relative to this actor's own position. While the parent is
	 * visible, or while the params[2] grace countdown runs, bounds cover the focus actor's box
	 * widened by 1000 pixels on each side; after that they copy the parent's bounds.
	 */
	public final void updateFollower() {
		if (!GameUiHelper.overlapsView(parent.offsetBounds(parent.bounds))) {
			if (params[2] > 0) {
				params[2] -= BaseCanvas.frameDelta;
				bounds[0] = GameState3.focusActor.posX + GameState3.focusActor.bounds[0] - posX + BaseCanvas.toFixed(-1000);
				bounds[1] = GameState3.focusActor.posY + GameState3.focusActor.bounds[1] - posY + BaseCanvas.toFixed(-1000); 
				bounds[2] = GameState3.focusActor.posX + GameState3.focusActor.bounds[2] - posX + BaseCanvas.toFixed(1000);
				bounds[3] = GameState3.focusActor.posY + GameState3.focusActor.bounds[3] - posY + BaseCanvas.toFixed(1000);
				
			} else {
				params[2]= 0;
				bounds[0] = parent.bounds[0];
				bounds[1] = parent.bounds[1];
				bounds[2] = parent.bounds[2];
				bounds[3] = parent.bounds[3];
			}
		} else {
			// A visible parent zeroes the grace countdown, so only a non-zero value set elsewhere
			// starts it.
			params[2] = 0;
			bounds[0] = GameState3.focusActor.posX + GameState3.focusActor.bounds[0] - posX + BaseCanvas.toFixed(-1000);
			bounds[1] = GameState3.focusActor.posY + GameState3.focusActor.bounds[1] - posY + BaseCanvas.toFixed(-1000); 
			bounds[2] = GameState3.focusActor.posX + GameState3.focusActor.bounds[2] - posX + BaseCanvas.toFixed(1000);
			bounds[3] = GameState3.focusActor.posY + GameState3.focusActor.bounds[3] - posY + BaseCanvas.toFixed(1000);
		}
	}
	
	final void animate() {
		sprite.update(BaseCanvas.frameDelta);
	}
	
	/**
	 * Switches to an action and applies its frame-table row. Column 1 is an animation id or a
	 * code: -2 hides, -3 unhides, -4 keeps the current animation. Action -2 ends and removes the
	 * actor.
	 */
	void advance(int action) {
		setState(action);
		if (pathStep != -1) {
			int next = pathValue(1) * 1;
			int dir;
			// Plays once (1) when the row ends on animation completion (duration 0 with a
			// follow-up) or has a negative duration; otherwise loops (-1).
			if(pathValue(2) == 0 && pathValue(4) != -1 || pathValue(2) < 0) {
				dir = 1;
			} else {
				dir = -1;
			}
			if (next == -2) {
				status |= 8;
			} else if ((status & 8) != 0 && next >= 0) {
				setFacing(next, dir);
			} else if (next == -3) {
				status &= ~8;
			} else if (next != -4) {
				setFacing(next, dir); 
			}

		}
		if (action == -2) {
			if (pathStep == -1) {
				status |= 8;
			}
			deactivate(true);
			// Clears status bits 4592, which include the 32 and 4096 bits setState manages for the
			// player.
			clearFlag(4592); 
		}
		
	}
	
	/**
	 * Linear search of the action group for the row whose column 0 equals the action id; -1 when
	 * there is no group or no row.
	 */
	final int findPathIndex(int value) {
		if (pathGroup == -1) {
			return -1;
		}
		for (int i = 0; i < GameState3.frameTable[pathGroup].length; i++) {
			if(GameState3.frameTable[pathGroup][i][0] == value) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Event 18 carries the old action and fires only on a change; event 10 fires before action is
	 * updated, so handlers still see the old value in this.action.
	 */
	public final void setState(int newAction) {
		if(action != newAction) {
			onEvent(this, 18, posX, posY, action);
		}
		// Bit 32 marks the player's special actions; leaving or re-entering one turns it into bit
		// 4096.
		if (hasFlag(32)) {
			clearFlag(32);
			setFlag(4096);
		}
		if(newAction == -3) {
			tint = 3276820;
		} else {
			tint = 0;
		}
		if (this == GameState3.player && (newAction == 1002 || newAction == 1004 || newAction == 1504)) {
			setFlag(32);
			tint = -1996554240;
		}
		timer = 0;
		pathStep = findPathIndex(newAction);
		if (pathStep != -1) {
			// Row speed is in pixels and becomes fixed-point; an action with no row stops the
			// actor.
			setSpeed(BaseCanvas.toFixed(pathValue(3)));
		} else {
			setSpeed(0);
		}
		onEvent(this, 10, posX, posY, newAction);
		action = newAction;
	}
	
	public void onEvent(Actor source, int event, int x, int y, int value) {
	}
	
	/**
	 * Events 0, 4 and 7 are ignored; deactivate(true) sends event 8.
	 */
	public void handleEvent(Actor source, int event, int value) {
		if (event == 0) {
			return;
		}
		if (event == 7) {
			return;
		}
		if (event == 4) {
			return;
		}
		if(event == 8 && type == 10) {
			BaseCanvas.getStringTable(2).get((params[0]));
			BaseCanvas.getStringTable(2).get((params[1]));
		}
	}
	
	/**
	 * Advances the timer and, when the current row has a follow-up action, moves to it once the
	 * row is done. A non-zero duration counts as done by the timer; a zero duration, or having no
	 * row, counts as done when the animation finishes. Example: duration 500 and follow-up 1002
	 * call advance(1002) once timer reaches 500.
	 */
	public final void updateTimer() {
		boolean reached = false;
		timer += BaseCanvas.frameDelta;
		if (pathStep != -1 && pathValue(2) != 0) {
			if (timer >= pathValue(2)) {
				reached = true;
			}
		} else if (sprite != null && sprite.isAnimationDone()) {
			reached = true;
		}
		if (reached && pathStep != -1 && pathValue(4) != -1) {
			advance(pathValue(4));
		}
		
	}
	
	/**
	 * Needs both pathGroup and pathStep valid; every caller checks pathStep != -1 first.
	 */
	final int pathValue(int index) {
		return GameState3.frameTable[pathGroup][pathStep][index];
	}
	
	/**
	 * Draws the actor unless status bit 8 hides it: places the sprite on screen, applies per-type
	 * palette and offsets, then draws either the label or the sprite.
	 */
	public void act() {
		if ((status & 8) != 0) {
			return;
		}
		if (sprite != null) {
			updateScreenPos();

			if (type == 3) {
				sprite.sprite.setPalette(params[0]);
			} else if (type == 5 || type == 15 || type == 16 || type == 17) {
				sprite.sprite.setPalette(params[6]);
				// Types 5 and 15 to 17 take a pixel offset from params[3]/params[4] and a lift
				// from params[2].
				sprite.x += params[3];
				sprite.y += params[4];
				if (params[2] != 0) {
					sprite.y -= params[2];
				}
				int layoutIndex;
				int[] offsets;
				// When attached to a type 0 unit with a valid layout and no depth-band flag, the
				// effect also follows that unit's movement offsets; types 5 and 17 sit 24 pixels
				// lower than 15 and 16.
				if (parent != null && (hasFlag(2097152) || type == 15 || type == 16 || type == 17) && !hasFlag(983040) && parent.type == 0
						&& (layoutIndex = ((CombatUnit) parent).layoutId) >= 0 && (offsets = ((CombatUnit) parent).getMoveOffsets(layoutIndex)) != null) {
					sprite.x += offsets[0];
					if (type == 15 || type == 16) {
						sprite.y += offsets[1];
					} else if (type == 17 || type == 5) {
						sprite.y += offsets[1] + 24;
					}
				}
			}
			if (type == 10) {
				drawLabel();
			} else {
				sprite.draw();
			}
		}
		
	}
	
	/**
	 * Only type 6 draws a name, params[0] as a string id, above the sprite by the height of frame
	 * 0. The colour follows params[5], params[3] and params[6], and the text is outlined when this
	 * actor is the player's target; combinations not matched draw nothing.
	 */
	public void drawStatusBar() {
		if (type == 6) {
			if (params[5] == 1) {
				if (params[3] == 0) {
					if (this == GameState3.player.target) {
						GameUiHelper.drawOutlinedText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -15990784, -45490,
								sprite.x, sprite.y - sprite.sprite.getHeight(0), 3);
					} else {
						GameUiHelper.drawColoredText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -15990784, sprite.x,
								sprite.y - sprite.sprite.getHeight(0), 3);
					}
				} else if (params[6] == 1) {
					if (this == GameState3.player.target) {
						GameUiHelper.drawOutlinedText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -16762266, -12544005,
								sprite.x, sprite.y - sprite.sprite.getHeight(0), 3);
					} else {
						GameUiHelper.drawColoredText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -16762266,
								sprite.x, sprite.y - sprite.sprite.getHeight(0), 3);
					}
				} else if (params[6] == 0) {
					if (this == GameState3.player.target) {
						GameUiHelper.drawOutlinedText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -12566721, -4604995,
								sprite.x, sprite.y - sprite.sprite.getHeight(0), 3);
					} else {
						GameUiHelper.drawColoredText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -12566721, sprite.x,
								sprite.y - sprite.sprite.getHeight(0), 3);
					}
				}
			} else if (params[5] == 2 && params[3] == 0) {
				if (this == GameState3.player.target) {
					GameUiHelper.drawOutlinedText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -15990784, -45490,
							sprite.x, sprite.y - sprite.sprite.getHeight(0), 3);
				} else {
					GameUiHelper.drawColoredText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -15990784, sprite.x,
							sprite.y - sprite.sprite.getHeight(0), 3);
				}
			} else if (params[3] == 1) {
				if (this == GameState3.player.target) {
					GameUiHelper.drawOutlinedText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -16762266, -12544005,
							sprite.x, sprite.y - sprite.sprite.getHeight(0), 3);
				} else {
					GameUiHelper.drawColoredText(BaseCanvas.graphics, BaseCanvas.getStringTable(2).get(params[0]), -16762266, sprite.x,
							sprite.y - sprite.sprite.getHeight(0), 3);
				}
			}
		}
		
	}
	
	public final void updateScreenPos() {
		// World pixels minus camera and map offset give screen pixels.
		int x = BaseCanvas.toPixels(posX) - GameState3.cameraX - GameState3.mapOffsetX;
		int y = BaseCanvas.toPixels(posY) - GameState3.cameraY - GameState3.mapOffsetY;
		sprite.setPosition(x, y);
		
	}
	
	public final void setTarget(int x, int y) {
		targetX = x;
		targetY = y;
		
	}
	
	/**
	 * Heading toward a fixed-point point, computed on pixel deltas; a zero delta keeps the old
	 * heading.
	 */
	final void computeHeading(int x, int y) {
		int dx = x - posX >> 8;
		int dy = y - posY >> 8;
		if (dx != 0 || dy != 0) {
			heading = BaseCanvas.toHeading(BaseCanvas.atan2Of(dx, dy));
		}
		
	}
	
	final void moveToward(int x, int y, boolean z) {
		computeHeading(x, y);
		// Re-applies the running animation through setFacing so the sprite flip follows the new
		// heading.
		if(z && sprite != null && sprite.getFrameCount() >= 1 && !sprite.isAnimationDone()) {
			setFacing(sprite.getAnimationId() / 1 * 1, sprite.loopMode);
		}
		
	}
	
	public final boolean inRange(int x, int y, int range) {
		if(BaseCanvas.distance(posX - x, posY - y)<= range) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Depth for layer 3 ordering: a band base from the depth flags plus posY. With H the map
	 * height in fixed-point, the bases are 0 (65536), H (262144), 2H (524288), 3H (no flag) and 4H
	 * (131072), tested in that order. Example: with no flag at posY y the depth is 3H + y.
	 */
	final int getDepth() {
		if (cachedDepth < 0) {
			if (hasFlag(65536)) {
				cachedDepth = 0;
			} else if (hasFlag(262144)) {
				cachedDepth = BaseCanvas.toFixed(GameState3.mapHeight);
			} else if (hasFlag(524288)) {
				cachedDepth = BaseCanvas.toFixed(GameState3.mapHeight) << 1;
			} else if (hasFlag(131072)) {
				cachedDepth = BaseCanvas.toFixed(GameState3.mapHeight) << 2;
			} else {
				cachedDepth = (BaseCanvas.toFixed(GameState3.mapHeight) << 2) - BaseCanvas.toFixed(GameState3.mapHeight);
			}
		}
		return cachedDepth + posY;
		
	}
	
	/**
	 * Returns posX moved amount units along the heading; the shift by 8 removes the scale of the
	 * trig value.
	 */
	public final int getScreenX(int amount) {
		return posX + (amount * GameUiHelper.cosDegrees(heading) >> 8);
	}
	
	public final int getScreenY(int amount) {
		return posY + (amount * GameUiHelper.sinDegrees(heading) >> 8);
	}
	
	public final void setFlipped(boolean z) {
		if (z) {
			sprite.flags |= 1;
		} else {
			sprite.flags &= ~1;
		}
		
	}
	
	/**
	 * Scales a speed by GameState3.fps with fixed-point multiplication, giving the per-tick step
	 * used by movement and range checks.
	 */
	static final int scaleRadius(int r) {
		return BaseCanvas.mulFixed(r, GameState3.fps);
	}
	
	/**
	 * True if any bit of the mask is set, so multi-bit masks such as 983040 mean any one of them.
	 */
	final boolean hasFlag(int mask) {
		if ((status & mask) != 0) {
			return true; 
		} else {
			return false;
		}
	}
	
	final void setFlag(int mask) {
		status |= mask;
	}
	
	final void clearFlag(int mask) {
		status &= ~mask;
	}
	
	final void toggleFlag(int mask) {
		if (hasFlag(mask)) {
			clearFlag(mask);
		} else {
			setFlag(mask);
		}
	}
	
	public final void resetVelocity() {
		velX = velY = 0;
		
	}
	
	/**
	 * Negative animation ids are ignored. Headings strictly between 90 and 270 flip the sprite;
	 * exactly 90 or 270 keep the current flip.
	 */
	public final void setFacing(int value, int offset) {
		if (value < 0) {
			return;
		}
		int i = heading % 360;
		sprite.setAnimation(value + 0, offset);
		if (i > 90 && i < 270) {
			setFlipped(true);
		} else if (i == 90 || i == 270) {
			
		} else {
			setFlipped(false);
		}
	}
	
	public final void setSpeed(int r) {
		// A negative speed is stored without recomputing velX/velY.
		if (r >= 0) {
			setVelocity(r, BaseCanvas.toByteAngle(heading));
		} else {
			speed = r;
		}
	}
	
	public final void setVelocity(int r, int angle) {
		speed = r;
		// Components come from the byte angle; the shift by 8 removes the trig scale.
		velX = r * BaseCanvas.cosOf(angle) >> 8;
		velY = r * BaseCanvas.sinOf(angle) >> 8;
		
	}
	
	final void markActive() {
		// Skips actors that are already active (0x2000000) or carry 0x8000000, so layer 2 never
		// gets the same actor twice; activation clears the removed bit 0x4000000.
		if ((status & 0xa000000) == 0) {
			status |= 0x2000000;
			status &= 0xfbffffff; 
			link(this, 2);
		}
	}
	
	/**
	 * Leaves layer 2 and clears the active bit; with z it also marks the actor removed, raises
	 * event 8, unregisters it and drops any player or controller references to it.
	 */
	final void deactivate(boolean z) {
		if ((status & 0x2000000) != 0) {
			unlink(2);
		}
		if (z) {
			status |= 0x4000000;
			handleEvent(this, 8, 0);
			GameUiHelper.unregisterEntity(this);
			removeFromGame();
		}
		status &= 0xfdffffff;
		
	}
	
	public final void removeFromGame() {
		if (GameState3.player.target == this) {
			GameState3.player.setTarget(null);
			if (GameScreenController.pendingKey != -1) {
				GameScreenController.pendingKey = -1;
			}
			MapScreen.cancelSlotCycle();
		}
		if (PlayerController.actionTarget == this) {
			PlayerController.setActionTarget(null);
			
		}
		
	}
	
	/**
	 * Takes pixel coordinates. A point is free only when its tile value is 0 and it lies at least
	 * 16 pixels inside every map edge.
	 */
	public static boolean isBlocked(int x, int y) {
		if(GameUiHelper.getTileValue(x, y) == 0 && x >= 16 && x <= GameState3.mapWidth - 16 && y >= 16 && y <= GameState3.mapHeight - 16) {
			return false;
		} else { 
			return true;
		}
	}
	
	/**
	 * Moves this tick's step unless the destination is blocked. When blocked, the player's route
	 * is recomputed, to its target when it has no route or to the current waypoint when it has
	 * one, and the actor slides half a speed step in +y when moving horizontally and in +x when
	 * moving vertically, if that cell is free.
	 */
	public final void moveWithCollision() {
		if (speed == 0) {
			return;
		}
		boolean blocked;
		if (PlayerController.cheatFlag) {
			blocked = false;
		} else {
			blocked = isBlocked(BaseCanvas.toPixels(posX + moveX), BaseCanvas.toPixels(posY + moveY));
		}
		if (!blocked) {
			move();
			return;
		}
		int scaled;
		if (GameState3.player.hasNoRoute()) {
			GameState3.player.findPathTo(GameState3.player.posX >> 8, GameState3.player.posY >> 8, GameState3.player.targetX >> 8, GameState3.player.targetY >> 8);
		} else if (GameState3.player.hasActivePath()) {
			GameState3.player.findPathTo(GameState3.player.posX >> 8, GameState3.player.posY >> 8, GameState3.player.activePath[GameState3.player.pathIndex][0] >> 8, GameState3.player.activePath[GameState3.player.pathIndex][1] >> 8);
		}
		scaled = scaleRadius(speed >> 1);
		if (moveX != 0 && !isBlocked(BaseCanvas.toPixels(posX), BaseCanvas.toPixels(posY + scaled))) {
			moveToward(posX, posY + scaleRadius(speed >> 1), true);
			posY += scaleRadius(speed >> 1);
		}
		if (moveY != 0 && !isBlocked(BaseCanvas.toPixels(posX + scaled), BaseCanvas.toPixels(posY))) {
			moveToward(posX + scaleRadius(speed >> 1), posY, true);
			posX += scaleRadius(speed >> 1);
		}
		
	}
	
	/**
	 * Builds an actor from spawn params and links it into the given layer; it is not active until
	 * markActive.
	 */
	public static Actor create(int type, int layer, int[] params) {
		Actor actor = new Actor();
		actor.init(type, params);
		link(actor, layer);
		return actor;
	}
	
	/**
	 * Measures the current frame's box into is and converts it to fixed-point; returns null and
	 * leaves is unchanged when there is no sprite or no animation.
	 */
	final int[] applyTransform(int[] is) {
		if (sprite != null && sprite.getAnimationId() >= 0) {
			if (sprite.frameElapsed >= 0) {
				sprite.sprite.measureFrame(is, sprite.getAnimationId(), sprite.frameIndex, 0, 0, sprite.flags);
			} else if (sprite.getAnimationId() >= 0) {
				sprite.sprite.measureFrameModules(is, sprite.getAnimationId(), 0, 0, sprite.flags);
			} else if (sprite.frameIndex >= 0) {
				sprite.sprite.measureFrame(is, sprite.frameIndex, 0, 0, sprite.flags);
			}
			for (int i = 0; i < 4; i++) {
				(is)[i] = BaseCanvas.toFixed((is)[i]);
			}
			return is;
		} else {
			return null;
		}
	}
	
	final int[] offsetBounds(int[] is) {
		transformBuf[0] = posX + (is)[0];
		transformBuf[1] = posY + (is)[1];
		transformBuf[2] = posX + (is)[2];
		transformBuf[3] = posY + (is)[3];
		return transformBuf;
	}
	
	/**
	 * Sends the first Buffers.outSize bytes of the shared requestBuffer, so the payload is
	 * whatever the last encoder wrote there.
	 */
	public static void sendMessage(short opcode) {
		Packet packet = new Packet(opcode);
		int size = Buffers.outSize;
		packet.payload = new byte[size];
		System.arraycopy(Buffers.requestBuffer, 0, packet.payload, 0, size);
		BaseCanvas.connection.queueMessage(packet);
		
	}
	
	/**
	 * Writes x and y as pixel shorts, then speed and heading as bytes, from offset 0 of
	 * requestBuffer; returns the end offset.
	 */
	public final int writeState() {
		int pos;
		pos = BaseCanvas.writeShort(Buffers.requestBuffer,  0, (short) BaseCanvas.toPixels(posX));
		pos = BaseCanvas.writeShort(Buffers.requestBuffer,  pos, (short) BaseCanvas.toPixels(posY));
		pos = BaseCanvas.writeByte(Buffers.requestBuffer, pos, (byte) BaseCanvas.toPixels(speed));
		return pos = BaseCanvas.writeByte(Buffers.requestBuffer, pos, (byte) BaseCanvas.toByteAngle(heading));
	}
	
	public static int encodeString(String text) {
		
		// Shows the loading message while GameState.ready is false.
		if (!GameState.ready) {
			GuiController.showLoadingMessage(GameUiHelper.getText(37), 165);
			GuiController.dialogShown = true;
		}
		try {
			byte[] s = null;
			s = text.getBytes("UTF-8");
			return BaseCanvas.writeBytes(Buffers.requestBuffer, 0, s);
		} catch (Exception e) {
			GameState3.logException("", e);
			return 0;
		}
	}
	
	/**
	 * Writes count (int), value (short), pixel x and y (ints) and the byte heading from offset 0;
	 * returns the end offset, or 0 if the first write throws.
	 */
	public final int readState(int value, int count) {
		int pos;
		
		try {
			pos = BaseCanvas.writeInt(Buffers.requestBuffer, 0, count);
		} catch (Exception e) {
			GameState3.logException("", e);
			return 0;
		}
		pos = BaseCanvas.writeShort(Buffers.requestBuffer, pos, (short) value);
		pos = BaseCanvas.writeInt(Buffers.requestBuffer, pos, BaseCanvas.toPixels(posX));
		pos = BaseCanvas.writeInt(Buffers.requestBuffer, pos, BaseCanvas.toPixels(posY));
		return pos = BaseCanvas.writeByte(Buffers.requestBuffer, pos, (byte) BaseCanvas.toByteAngle(heading));
	}
	
	public static int encodeShort(int value) {
		return BaseCanvas.writeShort(Buffers.requestBuffer, 0, (short) value);
	}
	
	public static int encodeTwoInts(int first, int second) {
		int pos;
		pos = BaseCanvas.writeInt(Buffers.requestBuffer, 0, first);
		return pos = BaseCanvas.writeInt(Buffers.requestBuffer, pos, second);
	}
	
	/**
	 * Draws two centred lines of text for type 10: params[0] on top and params[1] 18 pixels lower,
	 * starting 55 pixels above the actor and kept at least 33 pixels from the top and clear of the
	 * bottom margin.
	 */
	public final void drawLabel() {
		String text;
		int x = BaseCanvas.toPixels(posX) - GameState3.cameraX - GameState3.mapOffsetX;
		int y = BaseCanvas.toPixels(posY) - GameState3.cameraY - GameState3.mapOffsetY - 55;
		text = BaseCanvas.getStringTable(2).get(params[1]);
		if (y < 33) {
			y = 33;
		} else if (text.trim().endsWith("")) {
			if (y + 35 - 18 > GameState3.screenHeight - 30) {
				y = GameState3.screenHeight - 30 - 35 + 18;
			}
		} else if (y + 35 > GameState3.screenHeight - 30) {
			y = GameState3.screenHeight - 30 - 35;
		}
		GameState3.textBuffer = BaseCanvas.getStringTable(2).get(params[0]);
		int width = BaseCanvas.textWidth(GameState3.textBuffer);
		// Clamps the centre so half the text width stays on screen; the second line starts from
		// this clamped x and is clamped again for its own width.
		if (x - (width >> 1) < 0) {
			x = width >> 1;
		} else if (x + (width >> 1) > GameState3.screenWidth) {
			x = GameState3.screenWidth - (width >> 1);
		}
		GameUiHelper.drawOutlinedText(BaseCanvas.graphics, GameState3.textBuffer, -256, -16777216, x, y + 2, 17);
		int nameWidth = BaseCanvas.textWidth(text);
		if (x - (nameWidth >> 1) < 0) {
			x = nameWidth >> 1;
		} else if (x + (nameWidth >> 1) > GameState3.screenWidth) {
			x = GameState3.screenWidth - (nameWidth >> 1);
		}
		GameUiHelper.drawOutlinedText(BaseCanvas.graphics, text, -256, -16777216, x, y + 2 + 18, 17);
		
	}
}
