/*
 * Models one kind of game object whose behaviour depends on its type: the player (type 0), field
 * units that fight the player (types 1–4), and tile-bound objects such as types 5, 7, 8, 9 and 11.
 * Each tick think() clears hasMoved, calls the handler for the current byte state and then counts
 * stateTicks; handlers change behaviour only through setState. Movement goes from moveTowardPoint
 * or a direct tryMove, through tryStep, into checkVerticalBlock or checkHorizontalBlock, with
 * stepSize shared across these calls. Positions are packed longs with x in the high 32 bits and y
 * in the low 32 bits. The static fieldUnitCount is raised in the constructor and lowered in
 * onRelease.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit extends GameObject {
	/**
	 * Set only when handleHunt sends a unit to roam on its 3% branch; it triples the roam time
	 * from 10 to 30 ticks, and handleRoam clears it on exit.
	 */
	private boolean enraged;
	/**
	 * Step counter advanced by countCooldown, at most once per call. It drives animation frames
	 * and the blinking in paint. Type 6 units start it at -1.
	 */
	private int cooldownSteps;
	private int lastCooldownTime;
	/**
	 * Cleared at the start of each think() and set by a successful tryMove, so it only reports
	 * movement made this tick.
	 */
	public boolean hasMoved;
	public byte state;
	/**
	 * Ticks since the last real state change. setState resets it before think() increments it, so
	 * a handler sees 1 on its first tick after a switch made inside think().
	 */
	public int stateTicks;
	/**
	 * One direction bit. Bits 1 and 4 are vertical (tryStep tests dir & 5), and bits 2 and 8 are
	 * horizontal. pickMoveMask returns 2 when the unit has a smaller x than the player.
	 */
	public byte moveMask;
	/**
	 * Keeps only the last horizontal bit, 2 or 8, which chooses the sprite half and the facing
	 * index.
	 */
	public byte lastMoveMask;
	/**
	 * Fixed-point distance per step. tryMove ramps it by 4096 toward computeStep(), and
	 * getDirectionTo shrinks it so a step does not overshoot the target.
	 */
	public int stepSize = 4096;
	public long target;
	public int pathDirection;
	public int lastAttackTime;
	/**
	 * The cooldownSteps value at the last paint; paint returns early while the two are equal.
	 */
	public int lastDrawnState;
	/**
	 * Two-way link with a type 7 unit. acceptsOverlap sets both sides, and onRelease and
	 * decayShock clear both.
	 */
	public Unit partner;
	/**
	 * Signed vertical offset added in paint. decayShock moves it one step toward zero per call.
	 */
	public int shockTicks;
	public Barracks squad;
	/**
	 * -1 means no color; paint then uses palette column 5.
	 */
	public byte colorId = -1;
	public static int fieldUnitCount = 0;
	// Minimum time between two shots, indexed by unit type - 1.
	public static final int[] fireIntervals = { 1066, 1280, 853, 426 };

	/**
	 * Takes its first state from stat 4. A nonzero state marks the object throttled, the same rule
	 * setState applies.
	 */
	public Unit(Main gm, byte kind) {
		super(gm, (byte) 5, kind);
		state = (byte) lookupStat(4);
		if (state != 0) {
			throttled = true;
		}
		if (isFieldUnit()) {
			fieldUnitCount++;
		}
	}

	public static final Unit create(Main gm, byte kind, int tileX,
			int tileY, boolean jitter) {
		return create(gm, kind, tileX,
				tileY, 0, 0, jitter);
	}

	/**
	 * Places the unit at cellToFixed of the tile plus the raw offsets. Kind 6 also gets the color
	 * from Main.gateColor(12) and a cooldownSteps of -1.
	 */
	public static final Unit create(Main gm, byte kind, int tileX,
			int tileY, int offsetX, int offsetY,
			boolean jitter) {
		Unit entity;
		(entity = new Unit(gm, kind))
				.moveTo(Main.packPoint(Main.cellToFixed(tileX) + offsetX,
						Main.cellToFixed(tileY) + offsetY));
		if (jitter) {
			entity.jitterTick();
		}
		if (kind == 6) {
			entity.colorId = Main.gateColor((byte) 12);
			entity.cooldownSteps = -1;
		}
		return entity;
	}

	/**
	 * Only the player (type 0) triggers the unit that unitAt returns for kind 8 at the entered
	 * tile; a unit never triggers itself.
	 */
	public final void onTileEnter(int tx, int ty) {
		Unit switchUnit;
		if ((switchUnit = game.unitAt(tx, ty, 8, -1)) != null && switchUnit != this
				&& type == 0) {
			switchUnit.onSteppedOn(this);
		}
	}

	public final void onTileLeave(int tx, int ty) {
		Unit switchUnit;
		if ((switchUnit = game.unitAt(tx, ty, 8, -1)) != null && switchUnit != this
				&& type == 0) {
			switchUnit.onSteppedOff();
		}
	}

	public final boolean isSelectable() {
		if (isFieldUnit()) {
			return true;
		}
		return false;
	}

	/**
	 * Type 8 and field units are never removable; every other type is.
	 */
	public final boolean isRemovable() {
		if (type == 8) {
			return false;
		}
		if (!isFieldUnit()) {
			return true;
		}
		return false;
	}

	/**
	 * The player's tile coordinates are read before release(). The player drops pickups with (3,
	 * 1) and leaves tile 21, which useTile later treats as a checkpoint pickup. Every unit leaves
	 * a kind 0 object at its position. The player adds three more, 24576 units lower: one below it
	 * and one on each side.
	 */
	public final void onDestroy() {
		if (this == game.player) {
			int tx = getTileX();
			int ty = getTileY();
			dropPickups(3, 1);
			game.setTileAt(tx, ty, (byte) 21);
			game.redrawTile(tx, ty);
		} else {
			dropPickups(1, 0);
		}
		release();
		GameObject.create(game, (byte) 0, position, variant);
		if (this == game.player) {
			int px = (int) (position >> 32);
			int py = (int) (position & 4294967295L);
			GameObject.create(game, (byte) 0,
					Main.packPoint(px, py + 24576), variant);
			GameObject.create(game, (byte) 0,
					Main.packPoint(px - 24576, py + 24576), variant);
			GameObject.create(game, (byte) 0,
					Main.packPoint(px + 24576, py + 24576), variant);
		}
		if (this == game.player) {
			game.deathTime = currentTick();
		}
	}

	/**
	 * Uses stat 0 as the draw-order key unless that stat is -1.
	 */
	public final int getSortKey() {
		int sortKey;
		if ((sortKey = lookupStat(0)) == -1) {
			return super.getSortKey();
		}
		return sortKey;
	}

	public final void updateOnScreen() {
		// The player and type 12 are always treated as on screen. This also gives them the
		// on-screen rates in getThrottleInterval.
		if (type == 0 || type == 12) {
			onScreen = true;
		} else {
			super.updateOnScreen();
		}
	}

	/**
	 * Resets movement so the unit faces down (moveMask 4) with a horizontal facing of 8. A player
	 * respawned in state 6, 7 or 37 continues with 9, 10 or 38; any other state becomes 1.
	 * stateTicks is zeroed afterwards, because setState skips the reset when the state is
	 * unchanged.
	 */
	public final void onSpawn() {
		enraged = false;
		moveMask = 4;
		lastMoveMask = 8;
		stepSize = 4096;
		hasMoved = false;
		cooldownSteps = 0;
		lastCooldownTime = 0;
		refreshVariant();
		if (type == 0) {
			if (state == 6) {
				setState((byte) 9);
			} else if (state == 7) {
				setState((byte) 10);
			} else if (state == 37) {
				setState((byte) 38);
			} else {
				setState((byte) 1);
			}
			game.resetPlayerState();
		}
		stateTicks = 0;
	}

	/**
	 * Undoes the bookkeeping of creation: the squad's spawnCount, the partner link on both sides,
	 * and fieldUnitCount.
	 */
	public final void onRelease() {
		if (squad != null) {
			squad.spawnCount--;
		}
		if (partner != null) {
			partner.partner = null;
			partner = null;
		}
		if (isFieldUnit()) {
			fieldUnitCount--;
		}
	}

	public final void draw() {
		if (type == 0) {
			drawPlayer();
			return;
		}
		if (isFieldUnit()) {
			drawFieldUnit();
			return;
		}
		// A type 8 unit is hidden when its tile or the tile below is a step tile. Types 8, 7, 5
		// and 9 still advance cooldownSteps each draw, and paint uses that counter to blink.
		if (type == 8) {
			int tx = getTileX();
			int ty = getTileY();
			if (!Main.isStepTile(game.tileAt(tx, ty))
					&& !Main.isStepTile(game.tileAt(tx, ty + 1))) {
				drawSwitch();
			}
			getCooldownTick();
			return;
		}
		if (type == 7) {
			game.drawPit(this);
			getCooldownTick();
			return;
		}
		if (type == 5) {
			game.drawBlock(this);
			getCooldownTick();
			return;
		}
		if (type == 9) {
			game.drawPlate(this);
			getCooldownTick();
			return;
		}
		if (type == 11) {
			drawShadow();
		}
	}

	public final void drawFieldUnit() {
		int frame = getFrame();
		int frameIndex = getFrameIndex(frame);
		game.playAnim(this, frame, frameIndex, getFrameOffset(),
				game.getTick());
	}

	public final void drawSwitch() {
		game.showEmote(this, 66, state == 33 ? 1 : 0);
	}

	/**
	 * The pulse from sinScaled widens the ellipse and moves the sprite. For a pulse of 4 the arc
	 * starts at screenX-6 with width 11 and height 5, and the sprite is drawn at screenY-2.
	 */
	public final void drawShadow() {
		int pulse = Main.sinScaled(game.getTick() / 3, 5);
		int screenX = getScreenX();
		int screenY = getScreenY();
		game.graphics.setColor(2245717);
		game.graphics.fillArc(screenX - 5 - (pulse / 2) + 1, screenY,
				(pulse + 10) - 3, (pulse / 2) + 3, 0, 360);
		game.drawSprite(this, 30, 0, -1, -1, screenX, screenY + pulse - 6);
	}

	/**
	 * Returns 2 when the unit's x is smaller than the player's, and 8 otherwise, including equal
	 * x.
	 */
	private final int pickMoveMask() {
		int playerX = (int) (game.player.position >> 32);
		if (((int) (position >> 32)) - playerX < 0) {
			return 2;
		}
		return 8;
	}

	/**
	 * Together with stateRangeEnd and stateFrameBase this maps states to frames. Type 1 maps
	 * states 24–26 to frames 34–36, and types 2–4 map states 40–46 onto their base frame plus 0–6.
	 */
	public final int stateRangeStart() {
		if (type == 1) {
			return 24;
		}
		return 40;
	}

	public final int stateRangeEnd() {
		if (type == 1) {
			return 26;
		}
		return 46;
	}

	public final int stateFrameBase() {
		if (type == 2 || type == 3) {
			return 38;
		}
		if (type == 4) {
			return 45;
		}
		if (type == 1) {
			return 34;
		}
		return -1;
	}

	public final int defaultFrame() {
		if (type == 1) {
			return 35;
		}
		return stateFrameBase();
	}

	public final int animDelay() {
		return lookupStat(5);
	}

	public final void think() {
		hasMoved = false;
		dispatchState();
		stateTicks++;
	}

	/**
	 * States not listed here, such as 0, 33 and 34, do nothing per tick.
	 */
	private final void dispatchState() {
		if (state == 1) {
			handleWalkArrival();
			return;
		}
		if (state == 27) {
			handlePaused();
			return;
		}
		if (state == 18) {
			handleCamp();
			return;
		}
		if (state == 29) {
			followPartner();
			return;
		}
		if (state == 32) {
			handleRemoval();
			return;
		}
		if (state == 40) {
			handleHunt();
			return;
		}
		if (state == 41) {
			handleRoam();
			return;
		}
		if (state == 42) {
			handleAim();
			return;
		}
		if (state == 43) {
			handleDodge();
			return;
		}
		if (state == 44) {
			handleShoot();
			return;
		}
		if (state == 45) {
			handleFlee();
			return;
		}
		if (state == 25 || state == 46) {
			handleWake();
			return;
		}
		if (state == 26) {
			handleVolley();
			return;
		}
		if (state == 23) {
			handleRest();
			return;
		}
		if (state == 24) {
			handleStall();
			return;
		}
		if (state == 6) {
			handleEnterDoor();
			return;
		}
		if (state == 9) {
			handleWander();
			return;
		}
		if (state == 7) {
			handleExitLevel();
			return;
		}
		if (state == 10) {
			handleGather();
			return;
		}
		if (state == 37) {
			handleStep();
			return;
		}
		if (state == 38) {
			handleFollowPath();
			return;
		}
		if (state == 12) {
			drift(2);
			return;
		}
		if (state == 13) {
			drift(8);
			return;
		}
		if (state == 39) {
			handleWaitForTurn();
		}
	}

	/**
	 * Only state 1 inspects the tile under the unit; every other state just refreshes onScreen.
	 */
	public final void onFrame() {
		if (state == 1) {
			useTile();
			return;
		}
		updateOnScreen();
	}

	/**
	 * Returns the interval used while throttled: 50 for the player, 150 for type 6, and otherwise
	 * 70 on screen or 500 off screen.
	 */
	public final int getThrottleInterval() {
		if (type == 0) {
			return 50;
		}
		if (type == 6) {
			return 150;
		}
		if (onScreen) {
			return 70;
		}
		return 500;
	}

	public final boolean isPassable() {
		return false;
	}

	/**
	 * Stat 1 scaled by 4096. Movement code halves this value again to get the extent from the
	 * centre, so it is the full width.
	 */
	public final int getHalfWidth() {
		return lookupStat(1) << 12;
	}

	public final int getHalfHeight() {
		return lookupStat(2) << 12;
	}

	/**
	 * Decides how this unit reacts to overlapping another object and whether to allow it. Shots
	 * may not overlap the player. A type 6 unit blocks when its color is active; in state 3 it
	 * blocks units whose stat 7 is 0. In other states, if stat 6 is set and the bodies overlap,
	 * this unit is destroyed. Type 7, 8 and 9 units always block. A type 5 unit records a push in
	 * moveMask's direction and allows the overlap.
	 */
	public final boolean acceptsOverlap(GameObject entity) {
		Unit unit;
		if (entity instanceof Shot) {
			if (type == 0) {
				return false;
			}
		} else if (entity instanceof Unit) {
			if ((unit = (Unit) entity).type == 6) {
				if (game.isColorActive(unit.colorId)) {
					return false;
				}
				if (unit.state == 3) {
					if (lookupStat(7) == 0) {
						return false;
					}
				} else if (lookupStat(6) != 0
						&& overlapsAt(unit, position, 0)) {
					onDestroy();
					return false;
				}
			} else if (unit.type == 7) {
				// Even when linking succeeds the overlap is refused. The unit instead follows its
				// new partner in state 29.
				if (Main.isOpenTile(game.tileAt(unit.getTileX(), unit
						.getTileY()))) {
					if (game.isColorActive(unit.colorId)
							&& unit.partner == null) {
						partner = unit;
						unit.partner = this;
						setState((byte) 29);
						return false;
					}
					return false;
				} else {
					return false;
				}
			} else if (unit.type == 8) {
				return false;
			} else if (unit.type == 5) {
				game.markPush(getTileX(), getTileY(), moveMask);
			} else if (unit.type == 9) {
				return false;
			} else if (this == game.player
					&& unit.type == 11) {
				// The message id works out to tile code + 20; for example, tile 5 gives message
				// 25.
				game.showMessage(
								(43 + game
										.tileAt(unit.getTileX(), unit.getTileY())) - 23,
								true);
				unit.release();
				return false;
			}
		}
		return true;
	}

	public final boolean isBlocking() {
		return true;
	}

	/**
	 * Draws a small indicator rectangle for types 5, 9, 7 and 8 only, and only when cooldownSteps
	 * has changed since the last paint. When lit, the palette row alternates between 0 and 1 with
	 * each step, so it blinks; when unlit it uses row 2. Type 7 uses the raw y minus 12 per level
	 * of its ground tile.
	 */
	public final void paint(Graphics graphics) {
		int height;
		int width;
		int offsetY;
		int offsetX;
		if (type == 5) {
			width = 10;
			height = 6;
			offsetX = -5;
			offsetY = -6;
		} else if (type == 9) {
			width = 12;
			height = 2;
			offsetX = -6;
			offsetY = 14;
		} else if (type == 7) {
			width = 8;
			height = 17;
			offsetX = -4;
			offsetY = -3;
		} else {
			if (type != 8) {
				return;
			}
			width = 12;
			height = 12;
			offsetX = -6;
			offsetY = -6;
		}
		if (cooldownSteps == lastDrawnState) {
			return;
		}
		lastDrawnState = cooldownSteps;
		int x = offsetX
				+ Main.toScreen((int) (position >> 32));
		int y = offsetY
				+ (type == 7 ? Main
						.toScreen((int) (position & 4294967295L))
						- (Main.tileLevel(groundTile()) * 12) + shockTicks
						: getScreenY() + shockTicks);
		byte color = colorId == -1 ? (byte) 5 : colorId;
		// Lit means: a type 9 unit needs the key of its color, a type 8 unit needs to be pressed
		// (state 33), and the rest need their color active.
		boolean lit = type == 9 ? game
				.hasKeyOfColor(colorId)
				: type == 8 ? state == 33 : game
						.isColorActive(colorId);
		graphics.setColor(lit ? Colors.palette[lastDrawnState % 2][color]
				: Colors.palette[2][color]);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Setting the current state again is a no-op, so stateTicks keeps counting. Only state 0
	 * leaves the object unthrottled.
	 */
	public final void setState(byte b) {
		if (state == b) {
			return;
		}
		state = b;
		stateTicks = 0;
		throttled = b != 0;
	}

	/**
	 * Sends a shot back. The player can do this only while swinging and at least 200 ticks after
	 * the previous deflect. Other units can only while in state 23 or 26. Type 1 adds ±40..49
	 * degrees 90% of the time; others add -20..19 degrees half the time. For example, an angle of
	 * 30 with deflection 45 becomes 255. The shot's previous target, if mobile, starts dodging.
	 * Its target becomes this unit, so the early check blocks a second deflect by the same unit.
	 */
	public final boolean hitByMissile(Shot missile) {
		int deflection;
		if (missile.target == this) {
			return false;
		}
		if (this == game.player) {
			int now = currentTick();
			if (!game.isSwinging()
					|| (now - game.lastDeflectTime) < 200) {
				return false;
			}
			game.lastDeflectTime = now;
		} else if (!isRetreating()) {
			return false;
		}
		missile.ignoreTarget = true;
		if (type == 1) {
			deflection = Main.randomInt(100) < 90 ? ((Main
					.randomInt(10) + 40) * (Main.randomInt(2) == 0 ? 1 : -1))
					: 0;
		} else {
			deflection = Main.randomInt(100) < 50 ? (Main.randomInt(40) - 20)
					: 0;
		}
		missile.angle = (((missile.angle + 180) + deflection) % 360);
		if (missile.target instanceof Unit) {
			Unit unit;
			if ((unit = (Unit) missile.target).isMobile()) {
				unit.setState((byte) 43);
			}
		}
		missile.target = this;
		return true;
	}

	public final int getFacingIndex() {
		if (lastMoveMask == 2) {
			return 0;
		}
		return 1;
	}

	/**
	 * Units in state 23 or 26 ignore hits. The player loses energy, field units are destroyed, and
	 * other types are unaffected.
	 */
	public final void onMissileHit(Shot missile) {
		if (isRetreating()) {
			return;
		}
		if (type == 0) {
			game.loseEnergy();
		} else if (isFieldUnit()) {
			onDestroy();
		}
	}

	public final void onSwingHit() {
		if (isRetreating()) {
			return;
		}
		onDestroy();
	}

	public final boolean isRetreating() {
		if (state != 23 && state != 26) {
			return false;
		}
		return true;
	}

	/**
	 * Stat 3 is a percentage of 4096. On mud the value is halved, rounded down to a multiple of
	 * 4096, and kept at least 4096. For example, 300 gives 12288, which becomes 4096 on mud, and
	 * 400 gives 16384, which becomes 8192.
	 */
	private final int computeStep() {
		int step = (lookupStat(3) * 4096) / 100;
		if (Main.isMudTile(groundTile())) {
			int halved = (((step / 2) / 4096) * 4096);
			step = 4096 > halved ? 4096
					: halved;
		}
		return step;
	}

	/**
	 * Slides 5461 units per tick along dir's x component and releases itself when stateTicks
	 * reaches 11, after 11 moves totalling 60071.
	 */
	private final void drift(int i) {
		if (stateTicks == 11) {
			release();
			return;
		}
		setPosition(Main.packPoint(
				(int) (position >> 32) + (Main.dirX(i) * 5461),
				(int) (position & 4294967295L)));
	}

	private final void handlePaused() {
		if (game.isKeyDown(8)) {
			game.pressMenuKey();
			game.clearKeyBit(8);
		}
	}

	/**
	 * Sliding is off when the target tile is a step tile exactly one level above the unit's
	 * current level. When facing up (1) under a digit tile whose item index (code - 48) is not
	 * owned, the player is turned to face down and message 55 is shown.
	 */
	private final void handleWalkArrival() {
		int dir;
		if ((dir = game.readDirectionKey()) != 0) {
			byte tile;
			tryMove(dir, !Main.isStepTile(tile = game.tileAt(getTileX()
					+ Main.dirX(dir),
					getTileY() + Main
							.dirY(dir)))
					|| Main.tileLevel(tile) != Main.variantOf(variant) + 1);
			game.followCamera(game.player.position);
		}
		if (game.isKeyDown(8)) {
			game.pressMenuKey();
			game.clearKeyBit(8);
		}
		if (game.isKeyDown(9)) {
			game.swing();
			game.clearKeyBit(9);
		}
		byte tileAbove = game.tileAt(getTileX(), getTileY() - 1);
		if (moveMask == 1 && Main.isDigitCode(tileAbove)
				&& !game.hasItem(tileAbove - 48)) {
			setMoveMask(4);
			game.showMessage(55, true);
		}
	}

	/**
	 * Acts on the player, not on this unit. A new direction changes the player's facing, returns
	 * it to state 1 and clears the keys. The same direction, or key 8 or 9, also returns to state
	 * 1.
	 */
	private final void handleCamp() {
		int dir;
		boolean done = false;
		if ((dir = game.readDirectionKey()) != 0) {
			if (dir == game.getFacing()) {
				done = true;
			} else {
				game.setFacing(dir);
				game.player.setState((byte) 1);
				game.clearKeys();
			}
		} else if (game.isKeyDown(9)
				|| game.isKeyDown(8)) {
			done = true;
		}
		if (!done) {
			return;
		}
		game.player.setState((byte) 1);
		game.clearKeys();
	}

	/**
	 * Waits until the unit is on screen and shockTicks is zero. Type 1 then rests with its step
	 * counter reset, and the others start hunting.
	 */
	private final void handleWake() {
		if (onScreen) {
			if (shockTicks != 0) {
				return;
			}
			if (type == 1) {
				cooldownSteps = 0;
				setState((byte) 23);
			} else {
				setState((byte) 40);
			}
		}
	}

	/**
	 * Within 60*4096 of the player on both axes, a unit with the same variant roams 10% of the
	 * time and otherwise aims. A unit with a different variant has a 3% chance to roam enraged.
	 * Otherwise it walks toward the active player.
	 */
	private final void handleHunt() {
		if (onScreen) {
			if (isThreatNear()) {
				if (variant == game.player.variant) {
					if (Main.randomInt(100) < 10) {
						setState((byte) 41);
					} else {
						setState((byte) 42);
					}
					return;
				} else if (Main.randomInt(100) < 3) {
					setState((byte) 41);
					enraged = true;
					return;
				}
			}
			if (game.player.active) {
				moveTowardPoint(game.player.position);
			}
		}
	}

	/**
	 * Picks a random target, each coordinate within about ±2^30, on its first tick. The state ends
	 * early when the player is visible, or after 10 ticks (30 when enraged).
	 */
	private final void handleRoam() {
		if (onScreen) {
			if (stateTicks == 1) {
				target = Main.packPoint(
						Main.randomInt(Integer.MAX_VALUE) - 1073741823,
						Main.randomInt(Integer.MAX_VALUE) - 1073741823);
			}
			if (isPlayerVisible()) {
				setState((byte) 40);
				return;
			}
			if (stateTicks > ((enraged ? 3 : 1) * 10)) {
				if (isThreatNear()) {
					setState((byte) 42);
				} else {
					setState((byte) 40);
				}
				enraged = false;
				return;
			}
			moveTowardPoint(target);
		}
	}

	/**
	 * Keeps facing the player. It returns to hunting if sight is lost, and shoots once the player
	 * has been visible for 2 ticks.
	 */
	private final void handleAim() {
		if (onScreen) {
			setMoveMask(pickMoveMask());
			if (!isPlayerVisible()) {
				setState((byte) 40);
			} else if (stateTicks >= 2) {
				setState((byte) 44);
			}
		}
	}

	/**
	 * Checks in priority order: beyond 80*4096 it returns to hunting; within 40*4096 it flees with
	 * 10% chance; after 30 ticks it usually goes back to aiming; otherwise it fires when its
	 * interval allows.
	 */
	private final void handleShoot() {
		if (onScreen) {
			setMoveMask(pickMoveMask());
			if (isFarAway()) {
				setState((byte) 40);
			} else if (isCloseTo()
					&& Main.randomInt(100) < 10) {
				setState((byte) 45);
			} else if (stateTicks >= 30) {
				if (Main.randomInt(100) < 10) {
					setState((byte) 44);
				} else {
					setState((byte) 42);
				}
			} else {
				tryFireMissile();
			}
		}
	}

	/**
	 * For up to 5 ticks it moves toward the point Main.negatePoint gives for the player's
	 * position, then hunts again.
	 */
	private void handleFlee() {
		if (onScreen) {
			if (stateTicks > 5) {
				setState((byte) 40);
			} else {
				moveTowardPoint(Main
						.negatePoint(game.player.position));
			}
		}
	}

	/**
	 * Targets a point 409600 away at 90 degrees to either side of the direction toward the player.
	 * The boosted stepSize of 40960 applies only until tryMove clamps it to computeStep after a
	 * successful step.
	 */
	private final void handleDodge() {
		if (onScreen) {
			if (stateTicks == 1) {
				target = packOffset(Main.angleOf(Main.subtractPoints(
						game.player.position, position))
						+ ((Main.randomInt(2) == 0 ? 1 : -1) * 90), 409600);
				stepSize = 40960;
			}
			if (stateTicks > 8) {
				setState((byte) 40);
			}
			moveTowardPoint(target);
		}
	}

	/**
	 * Walks up until blocked, then enters the first room of the ground tile's index (groundTile()
	 * - 48).
	 */
	private final void handleEnterDoor() {
		stepSize = 4096;
		if (tryMove(1, false)) {
			return;
		}
		int room = game.firstRoomOf(groundTile() - 48);
		game.enterRoom((byte) room, false);
	}

	private final void handleExitLevel() {
		stepSize = 4096;
		if (tryMove(1, false)) {
			return;
		}
		game.setHallDoor(game.hallDoorOf(game.levelIndex));
		game.enterRoom((byte) 0, false);
	}

	/**
	 * After 12 ticks, once it is off tile 47 and its y is in the lower half of the 65536-unit
	 * span, it walks down and returns to state 1.
	 */
	private final void handleWander() {
		stepSize = 4096;
		tryMove(4, false);
		if (stateTicks > 12
				&& groundTile() != 47
				&& Main.yOf(position) % 65536 > 32768) {
			setState((byte) 1);
		}
		if (game.isKeyDown(8)) {
			game.pressMenuKey();
			game.clearKeyBit(8);
		}
	}

	/**
	 * Like handleWander, but it leaves once off a digit tile. In level 0 it then waits in state 39
	 * instead of returning to state 1.
	 */
	private final void handleGather() {
		stepSize = 4096;
		tryMove(4, false);
		if (stateTicks > 12
				&& !Main
						.isDigitCode(groundTile())
				&& Main.yOf(position) % 65536 > 32768) {
			if (game.levelIndex == 0) {
				setState((byte) 39);
			} else {
				setState((byte) 1);
			}
		}
	}

	private final void handleFollowPath() {
		stepSize = 4096;
		// Chooses the direction opposite the edge only on the first tick, then keeps it. The walk
		// ends after 12 ticks on any tile that is not a door.
		if (stateTicks == 0) {
			pathDirection = Main.oppositeDir(game.edgeDirectionAt(getTileX(),
					getTileY()));
		}
		tryMove(pathDirection, true);
		if (stateTicks <= 12
				|| Tile.isDoor(game
						.tileAt(getTileX(), getTileY()))) {
			return;
		}
		setState((byte) 1);
	}

	private final void handleStep() {
		stepSize = 4096;
		if (stateTicks == 0) {
			pathDirection = game.edgeDirectionAt(getTileX(), getTileY());
		}
		// Enters the room of targetDoor - 16 when the step is blocked or after 19 ticks.
		if (!tryMove(pathDirection, true) || stateTicks > 19) {
			byte tile = game.roomOfDoor(game.targetDoor - 16);
			game.enterRoom(tile, false);
		}
	}

	/**
	 * Keeps facing the player. After 20 ticks a visible player leads to a stall 30% of the time
	 * and a volley otherwise; with no player visible there is a 4% chance per tick to stall.
	 */
	private final void handleRest() {
		if (onScreen) {
			setMoveMask(pickMoveMask());
			if (stateTicks > 20) {
				if (isPlayerVisible()) {
					if (Main.randomInt(100) < 30) {
						setState((byte) 24);
					} else {
						setState((byte) 26);
					}
				} else if (Main.randomInt(100) < 4) {
					setState((byte) 24);
				}
			}
		}
	}

	private final void handleVolley() {
		if (onScreen) {
			if (stateTicks > 40) {
				if (Main.randomInt(100) < 10) {
					setState((byte) 26);
				} else {
					setState((byte) 23);
				}
			} else {
				tryFireMissile();
			}
		}
	}

	private final void handleStall() {
		if (onScreen) {
			setMoveMask(pickMoveMask());
			if (stateTicks > 50) {
				setState((byte) 23);
			}
		}
	}

	/**
	 * Stays in state 29 and becomes a rider once moveTowardPoint reports no move, either because
	 * it reached the partner or because it is blocked.
	 */
	private final void followPartner() {
		if (onScreen && !moveTowardPoint(partner.position)) {
			game.addRider(this);
			refreshVariant();
		}
	}

	private final void handleRemoval() {
		if (onScreen) {
			game.removeRider(this);
		}
	}

	/**
	 * Waits until no message is active, then runs action 30 and returns to state 1.
	 */
	private final void handleWaitForTurn() {
		if (game.activeMessage == -1) {
			GameFlow.performAction(30);
			setState((byte) 1);
		}
	}

	private final void tryFireMissile() {
		// fireIntervals is indexed by type - 1, so this holds only for types 1–4. lastAttackTime
		// changes only when Shot.create returns a shot, so a failed create tries again on the next
		// tick.
		if ((currentTick() - lastAttackTime) >= fireIntervals[type - 1]) {
			Shot missile;
			if ((missile = Shot.create(game, this, position,
					game.player.position)) != null) {
				// Moves the new shot 20480 units along its own angle from the unit's position.
				missile.setPosition(missile.packOffset(missile.angle, 20480));
				lastAttackTime = currentTick();
			}
		}
	}

	/**
	 * The player dies here once energy is 0 or less. A digit ground tile opens a door only if the
	 * matching item is owned, and ground 47 starts the level exit. Doors keep their own code as
	 * targetDoor, while traps map to code - 22; for example, trap 40 gives 18. walkOffIfDone runs
	 * on every path except death.
	 */
	private final void useTile() {
		if (game.energy <= 0) {
			onDestroy();
			return;
		}
		int tx = getTileX();
		int ty = getTileY();
		byte groundTile = groundTile();
		if (Main.isDigitCode(groundTile)) {
			if (game.hasItem(groundTile - 48)) {
				setState((byte) 6);
			}
		} else if (groundTile == 47) {
			setState((byte) 7);
		} else {
			byte cellTile = game.tileAt(tx, ty);
			if (Tile.isDoor(cellTile)
					|| Tile.isTrap(cellTile)) {
				game.targetDoor = (Tile
						.isDoor(cellTile) ? (int) cellTile
						: (16 + cellTile) - 38);
				setState((byte) 37);
			} else if (Tile
					.isPickup(cellTile)) {
				if (cellTile == 14) {
					game.addScore(150);
				} else if (cellTile == 13) {
					game.addScore(300);
				} else if (cellTile == 21) {
					game.setCheckpoint(game.levelIndex);
					game.gold += 600;
					// The score grows by the whole accumulated gold, not just the 600 added here.
					game.addScore(game.gold);
				}
				game.setTileAt(tx, ty, (byte) 0);
				game.redrawTile(tx, ty);
			} else if (cellTile == 22) {
				game.setTileAt(tx, ty, (byte) 0);
				game.showMessage(68, true);
				game.levelDone = true;
			}
		}
		game.walkOffIfDone();
	}

	/**
	 * Presses when the key of its color is owned. Otherwise, when the player steps on a colored
	 * unit, it shows message 56 + colorId.
	 */
	public final void onSteppedOn(Unit unit) {
		if (game.hasKeyOfColor(colorId)) {
			press();
			return;
		}
		if (unit != game.player || colorId == -1) {
			return;
		}
		game.showMessage(
						56 + colorId, true);
	}

	public final void onSteppedOff() {
		if (game.areGatesDown(colorId)) {
			return;
		}
		popUp();
	}

	/**
	 * Pressing twice has no effect. When the color is active, it records the tick, the color and
	 * index 0 as pending on the game.
	 */
	public final void press() {
		if (state == 33) {
			return;
		}
		setState((byte) 33);
		if (!game.isColorActive(colorId)) {
			return;
		}
		game.pendingTime = game.getTick();
		game.pendingColor = colorId;
		game.pendingIndex = 0;
	}

	public final void popUp() {
		setState((byte) 34);
	}

	public final boolean isFieldUnit() {
		if (type >= 1 && type <= 4) {
			return true;
		}
		return false;
	}

	public final boolean isMobile() {
		if (type >= 2 && type <= 4) {
			return true;
		}
		return false;
	}

	/**
	 * The animation's frames are split into two halves by facing. For example, with 8 frames
	 * facing left (index 1) while walking and a step count of 6, the index is 4 + 6 % 4 = 6. The
	 * step counter advances only while moving.
	 */
	private final void drawPlayer() {
		boolean swinging = game.isSwinging();
		int frame = swinging ? 12 : 11;
		int half = game.frameCount(frame) / 2;
		int frameIndex = getFacingIndex() * half;
		if (swinging) {
			frameIndex += game.swingFrame;
		} else if (hasMoved) {
			frameIndex += getCooldownTick() % half;
		}
		game.playAnim(this, frame, frameIndex, -1, 0);
		if (swinging) {
			game.advanceSwing();
		}
	}

	/**
	 * Mobile units standing still use idle frame 47 (type 4) or 40. Otherwise the frame comes from
	 * the state range, such as type 4 in state 42 giving 45 + 2 = 47, or from defaultFrame.
	 */
	public final int getFrame() {
		if (isMobile() && !hasMoved) {
			return type == 4 ? 47
					: 40;
		}
		int rangeStart = stateRangeStart();
		int rangeEnd = stateRangeEnd();
		if (state >= rangeStart
				&& state <= rangeEnd) {
			return stateFrameBase()
					+ (state - stateRangeStart());
		}
		return defaultFrame();
	}

	public final int getFrameOffset() {
		return -1;
	}

	public final boolean isWaking() {
		if (state != 25 && state != 46) {
			return false;
		}
		return true;
	}

	/**
	 * The step count modulo half the frame count picks the frame, shifted into the second half
	 * when facing 2. For example, 6 frames and step 7 give 1, or 4 when facing 2.
	 */
	public final int getFrameIndex(int frame) {
		int delay = animDelay();
		int half = (game.frameCount(frame) / 2);
		int frameIndex = (countCooldown(delay) % half);
		if (lastMoveMask == 2) {
			frameIndex += half;
		}
		return frameIndex;
	}

	private final int getCooldownTick() {
		return countCooldown(lookupStat(5));
	}

	/**
	 * Advances by at most one per call, however much time has passed. A delay of 0 or less
	 * advances on every call.
	 */
	private final int countCooldown(int i) {
		int currentTick;
		if ((currentTick = currentTick()) - lastCooldownTime >= i) {
			lastCooldownTime = currentTick;
			cooldownSteps++;
		}
		return cooldownSteps;
	}

	public final void setMoveMask(int i) {
		moveMask = (byte) i;
		if (moveMask == 2 || moveMask == 8) {
			lastMoveMask = moveMask;
		}
	}

	/**
	 * A successful step clamps stepSize to computeStep, or raises it by 4096 toward it; a failed
	 * step lowers it by 4096 but not below 4096. With computeStep 12288, for example, successes go
	 * 4096, 8192, 12288. The unit turns to dir even when the step fails.
	 */
	public final boolean tryMove(int dir, boolean slide) {
		if (dir == 0) {
			return false;
		}
		boolean moved;
		if ((moved = tryStep(dir, slide))) {
			hasMoved = true;
			int step = computeStep();
			if (stepSize > step) {
				stepSize = step;
			}
			if (stepSize < step) {
				stepSize += 4096;
			}
		} else if (stepSize > 4096) {
			stepSize -= 4096;
		}
		setMoveMask(dir);
		return moved;
	}

	/**
	 * Shrinks stepSize to any nonzero axis distance smaller than it, so the next step lands on the
	 * target. For example, dx 3000 with stepSize 8192 becomes 3000. It returns the direction bits
	 * of both axes.
	 */
	private final int getDirectionTo(int targetX, int targetY) {
		int x = (int) (position >> 32);
		int y = (int) (position & 4294967295L);
		int dx;
		if ((dx = x - targetX) < 0) {
			dx = -dx;
		}
		int dy;
		if ((dy = y - targetY) < 0) {
			dy = -dy;
		}
		if (dx > 0 && dx < stepSize) {
			stepSize = dx;
		}
		if (dy > 0 && dy < stepSize) {
			stepSize = dy;
		}
		return Main.directionBits(targetX - x, targetY - y);
	}

	// Moves one step in dir; when a corner blocks, either snaps to the cell edge
	// or, if sliding is allowed, slides sideways toward the free side.
	private final boolean tryStep(int dir, boolean slide) {
		// When blocked, it first moves only up to the body's edge in the current cell, at the cell
		// centre plus (32768 - half size). If already at that edge, sliding picks the free side.
		// For example, tileX 3, half width 8192 and moving right targets x 253952, and from 250000
		// the slide step is 3952. The destination is still checked with isBlockedAt.
		if (slide) {
			setMoveMask(dir);
		}
		int x = (int) (position >> 32);
		int y = (int) (position & 4294967295L);
		int nx = x;
		int ny = y;
		int halfWidth = getHalfWidth() / 2;
		int halfHeight = getHalfHeight() / 2;
		if ((dir & 5) != 0) {
			int freeDir = checkVerticalBlock(dir, stepSize);
			if (freeDir == dir) {
				nx = x + (Main.dirX(dir) * stepSize);
				ny = y + (Main.dirY(dir) * stepSize);
			} else {
				int dirY = Main.dirY(dir);
				int edgeY = ((getTileY()
						* 65536) + 32768) + (dirY * (32768 - halfHeight));
				if ((dirY * (edgeY - ny)) <= 0) {
					if (!slide || freeDir == 0) {
						return false;
					}
					int dirX = Main.dirX(freeDir);
					int distance = ((getTileX()
							* 65536) + 32768) + (dirX * (32768 - halfWidth)) - nx;
					int step = computeStep();
					if (distance < 0) {
						distance = -distance;
					}
					stepSize = step < distance ? step : distance;
					return tryStep(freeDir, false);
				}
				ny = edgeY;
			}
		} else {
			int freeDir = checkHorizontalBlock(dir, stepSize);
			if (freeDir == dir) {
				nx = x
						+ (Main.dirX(dir) * stepSize);
				ny = y
						+ (Main.dirY(dir) * stepSize);
			} else {
				int dirX = Main.dirX(dir);
				int edgeX = ((getTileX()
						* 65536) + 32768) + (dirX * (32768 - halfWidth));
				if ((dirX * (edgeX - nx)) <= 0) {
					if (!slide || freeDir == 0) {
						return false;
					}
					int dirY = Main.dirY(freeDir);
					int distance = ((getTileY()
							* 65536) + 32768) + (dirY * (32768 - halfHeight)) - ny;
					int step = computeStep();
					if (distance < 0) {
						distance = -distance;
					}
					stepSize = step < distance ? step : distance;
					return tryStep(freeDir, false);
				}
				nx = edgeX;
			}
		}
		long point = Main.packPoint(nx, ny);
		if (isBlockedAt(point)) {
			return false;
		}
		setPosition(point);
		refreshVariant();
		return true;
	}

	/**
	 * Probes reach plus half the height ahead. It returns dir when the probe stays in the same row
	 * or nothing blocks, and 0 when the probe is outside the level or both corners are blocked.
	 * When only the left corner blocks it returns 2, and when only the right blocks it returns 8,
	 * naming the side to slide toward. The -1 keeps an exactly aligned body from counting the next
	 * column.
	 */
	public final int checkVerticalBlock(int dir, int reach) {
		int x = (int) (position >> 32);
		int y = (int) (position & 4294967295L);
		int width = getHalfWidth();
		int height = getHalfHeight();
		int tileY = getTileY();
		int ny = y + (Main.dirY(dir) * ((height / 2) + reach));
		if (!game.isPointInLevel(Main.packPoint(x, ny))) {
			return 0;
		}
		int row;
		if ((row = ny / CELL_SCALE) == tileY) {
			return dir;
		}
		int left = (x - (width / 2)) / CELL_SCALE;
		int hits = game.blocksUnit(this, left, row, x, ny, variant) ? 1 : 0;
		int right = ((x + (width / 2)) - 1) / CELL_SCALE;
		if (hits == 0 && left == right) {
			return dir;
		}
		switch (hits | (game.blocksUnit(this, right, row, x, ny, variant) ? 2 : 0)) {
		case 1:
			return 2;
		case 2:
			return 8;
		case 3:
			return 0;
		default:
			return dir;
		}
	}

	/**
	 * Same probe on the x axis: a blocked top corner gives 4, a blocked bottom corner gives 1, and
	 * both give 0.
	 */
	public final int checkHorizontalBlock(int dir, int reach) {
		int x = (int) (position >> 32);
		int y = (int) (position & 4294967295L);
		int width = getHalfWidth();
		int height = getHalfHeight();
		int tileX = getTileX();
		int nx = x + (Main.dirX(dir) * ((width / 2) + reach));
		if (!game.isPointInLevel(Main.packPoint(nx, y))) {
			return 0;
		}
		int column;
		if ((column = nx / CELL_SCALE) == tileX) {
			return dir;
		}
		int top = (y - (height / 2)) / CELL_SCALE;
		int hits = game.blocksUnit(this, column, top, nx, y, variant) ? 1 : 0;
		int bottom = ((y + (height / 2)) - 1) / CELL_SCALE;
		if (hits == 0 && top == bottom) {
			return dir;
		}
		switch (hits | (game.blocksUnit(this, column, bottom, nx, y, variant) ? 2 : 0)) {
		case 1:
			return 4;
		case 2:
			return 1;
		case 3:
			return 0;
		default:
			return dir;
		}
	}

	/**
	 * Returns false at the target (no direction bits) or when blocked. moveMask is rotated until
	 * it matches one wanted bit. If the move fails and the other wanted axis is a single bit, the
	 * unit turns to it for the next tick.
	 */
	public final boolean moveTowardPoint(long point) {
		int dirs = getDirectionTo((int) (point >> 32),
				(int) (point & 4294967295L));
		if (dirs == 0) {
			return false;
		}
		while ((dirs & moveMask) == 0) {
			setMoveMask(Main.rotateDir(moveMask));
		}
		boolean moved;
		int rest;
		if (!(moved = tryMove(moveMask, true)) && (rest = (dirs & ~moveMask)) != 0
				&& Main.isSingleBit(rest)) {
			setMoveMask(rest);
		}
		return moved;
	}

	// Bisects the segment recursively (up to four levels) and checks the midpoints.
	private final boolean isSightBlocked(int depth, int x1, int y1, int x2,
			int y2) {
		int level = depth;
		if (++level > 4) {
			return false;
		}
		int midX = (x1 + x2) / 2;
		int midY = (y1 + y2) / 2;
		if (game.isLineBlocked(midX / CELL_SCALE,
				midY / CELL_SCALE, midX, midY, variant)) {
			return true;
		}
		if (isSightBlocked(level, x1, y1,
				midX, midY)) {
			return true;
		}
		if (isSightBlocked(level, midX, midY,
				x2, y2)) {
			return true;
		}
		return false;
	}

	/**
	 * Gives up early when Shot.isOutOfRange rejects the two variants, then samples the line to the
	 * player.
	 */
	private final boolean isPlayerVisible() {
		GameObject player = game.player;
		int playerX = (int) (player.position >> 32);
		int playerY = (int) (player.position & 4294967295L);
		int x = (int) (position >> 32);
		int y = (int) (position & 4294967295L);
		if (Shot.isOutOfRange(variant + 2048, player.variant)) {
			return false;
		}
		if (isSightBlocked(0, playerX, playerY, x, y)) {
			return false;
		}
		return true;
	}

	private final boolean isThreatNear() {
		return isWithin(60);
	}

	private final boolean isCloseTo() {
		return isWithin(40);
	}

	/**
	 * Uses a square test with strict bounds on each axis; for example, i = 60 means both |dx| and
	 * |dy| are under 245760.
	 */
	private final boolean isWithin(int i) {
		int range = i * 4096;
		long playerPosition = game.player.position;
		int dx = (int) (position >> 32) - ((int) (playerPosition >> 32));
		int dy = (int) (position & 4294967295L)
				- ((int) (playerPosition & 4294967295L));
		if ((dx < 0 ? -dx : dx) < range && (dy < 0 ? -dy : dy) < range) {
			return true;
		}
		return false;
	}

	/**
	 * True when either axis is more than 327680 (80*4096) from the player.
	 */
	private final boolean isFarAway() {
		long playerPosition = game.player.position;
		int dx = (int) (position >> 32) - ((int) (playerPosition >> 32));
		int dy = (int) (position & 4294967295L)
				- ((int) (playerPosition & 4294967295L));
		if ((dx < 0 ? -dx : dx) <= 327680 && (dy < 0 ? -dy : dy) <= 327680) {
			return false;
		}
		return true;
	}

	/**
	 * At zero it returns the partner to its stat 4 state, unlinks both sides and enters removal
	 * state 32. Otherwise it moves one step toward zero, so 3 becomes 2 and -2 becomes -1, and
	 * copies the value to the partner.
	 */
	public final void decayShock() {
		if (shockTicks == 0) {
			Unit other;
			if ((other = partner) != null) {
				other.setState((byte) other.lookupStat(4));
				other.partner = null;
			}
			setState((byte) 32);
			partner = null;
			return;
		}
		shockTicks += -shockTicks
				/ (shockTicks < 0 ? -shockTicks : shockTicks);
		if (partner != null) {
			partner.shockTicks = shockTicks;
		}
	}
}
