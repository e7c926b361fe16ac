/*
 * Runs every actor of a scrolling shooter through one pooled class whose kind field selects its
 * behaviour: the player and helper ship, path-following enemies, bosses and their parts, enemy and
 * player shots, pickups, effects and level triggers. A sprite is filled by activate from a level
 * record or by spawn, set up by initState, then moved and resolved once per frame by update, which
 * dispatches on kind; render draws it and advances its animation. Positions and speeds are 8.8
 * fixed point, so pixel values are shifted left by 8, and hits compare boxes read from the
 * animation set. Static fields carry level-wide state that all sprites share, such as the player
 * reference, boss phase counters, weapon levels, score and the scratch boxes that helpers pass
 * between calls.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	/**
	 * The one player sprite, stored by initState for kind 0; hit checks, aiming, drift and the
	 * helper ship all read it.
	 */
	static Sprite player;
	private int frameTimer = 50;
	/**
	 * Pool slot while in use, -1 when free; update does nothing for a free sprite and activate
	 * refuses one already in use.
	 */
	int slot = -1;
	/**
	 * Index of the level record this sprite came from; it also indexes Game.actorIds, where many
	 * paths set bit 0x400, and Game.entryBoxes for readBox mode 2.
	 */
	int entryIndex;
	private int energy;
	Animation animSet;
	int action;
	private short[] params;
	/**
	 * Set from bit 2 of the level flags; readBox mirrors box tops and bottoms with it, and many
	 * kinds use it to choose moving up or down the screen.
	 */
	private boolean flipX;
	/**
	 * Set from bit 1 of the level flags; it mirrors boxes left to right and negates the X speed
	 * and acceleration that playAction loads.
	 */
	private boolean flipY;
	/**
	 * 8.8 fixed point like posY and the speeds: the pixel column is posX >> 8, so 3072 is 12
	 * pixels.
	 */
	int posX;
	int posY;
	private int velX;
	private int velY;
	private int accX;
	private int accY;
	private int targetX;
	private int targetY;
	/**
	 * Draw layer; resetState sets -1, spawn sets 12 and initState changes it for some kinds.
	 */
	int layer;
	/**
	 * Selects the behaviour in update and initState and indexes Game.levelObjects and
	 * Game.sprites.
	 */
	int kind;
	private int hitFlags;
	/**
	 * Bit 0x10 holds the last frame when an action ends, bit 0x400 is copied into Game.actorIds on
	 * deactivate, and bit 0x4000 makes render remove the sprite once its animation has ended.
	 */
	private int statusFlags;
	/**
	 * Calls of advanceFrame spent on the current frame, compared against frameLength.
	 */
	private int frameTicks;
	private int frameLength;
	/**
	 * Frame id unpacked by loadFrame; it is both drawn and used to find the frame's boxes.
	 */
	int frame;
	/**
	 * Position in the current action's frame list; -1 after a non-holding action has run out.
	 */
	private int frameIndex;
	/**
	 * True once the current action has passed its last frame; most state machines here wait on it
	 * to chain the next action.
	 */
	boolean ended;
	private int ticks;
	/**
	 * Shared box buffer (left, top, right, bottom) filled by readBox; spawnBullet and spawnPair
	 * read it as their spawn point, so the caller's readBox must come just before them.
	 */
	static short[] scratchPos = new short[4];
	/**
	 * Second buffer used by overlaps, the beam and the orb hit tests, so scratchPos is not
	 * overwritten in the middle of a comparison.
	 */
	private static short[] scratchBox = new short[4];
	private int state;
	/**
	 * Updates since the last playAction, which resets it to 0.
	 */
	private int tick;
	/**
	 * Sub-behaviour within a kind, such as an enemy shot's motion model or which part of a boss
	 * this sprite is.
	 */
	private int mode;
	private static byte[][][] shipActionRolls;
	/**
	 * Target y of the helper ship's current move in 8.8, shifted with the scroll each tick.
	 */
	private static int pivotY;
	/**
	 * Forward push in pixels for the orbiting orbs during a dodge, indexed by the player's tick.
	 */
	private static byte[] dodgeOffsets;
	/**
	 * posY of the boss part built with action 0; the other parts store startY - posY as their
	 * offset from it, so that part must be set up first.
	 */
	private static int startY;
	/**
	 * True from the set-up of any kind 13 to 18, false again when the player is set up; it
	 * switches the player, kind 9 and kind 19 into their boss behaviour.
	 */
	private static boolean levelActive;
	/**
	 * Set by finishLevel while a boss dies, so its parts and followers remove themselves.
	 */
	private static boolean roundOver;
	/**
	 * Set when a boss enters a path step flagged in column 6, or when boss 14 or 17 reaches its
	 * post; until then the player drifts without control and ships take no bomb or missile damage.
	 */
	private static boolean canFire;
	/**
	 * Boss 14 tuning; every use reads row 0 and one column.
	 */
	static short[][] boss14Table;
	/**
	 * Ticks boss 14 waits at its post before its first charge.
	 */
	private static int bossDelay;
	/**
	 * Boss 14 returns to its post since the last reset; the fourth starts the aimed-volley phase,
	 * whose shots phase2Count counts.
	 */
	private static int phase1Count;
	private static int phase2Count;
	/**
	 * Per-tick speed of the current boss 14 charge, grown toward a cap; the target and starting
	 * velocity are kept beside it for re-aiming and the rebound.
	 */
	private static int chaseSpeed;
	private static int chaseTargetX;
	private static int chaseTargetY;
	private static int chaseVelX;
	private static int chaseVelY;
	/**
	 * Pool slots of the boss 16 arms in creation order, -1 for a destroyed arm.
	 */
	private static short[] armSlots;
	private static int armCount;
	/**
	 * Boss 16 tuning; every use reads row 0.
	 */
	static short[][] boss16Table;
	/**
	 * Ticks since the last boss 16 arm attack.
	 */
	private static int armTimer;
	/**
	 * Set once boss 16 is at or below 30 percent of its starting health; from then on arms and gun
	 * both stay active.
	 */
	private static boolean lowHealth;
	private static int shotCount;
	/**
	 * Toggled each time boss 15 or 16 loops its path; boss 16 uses it to alternate between arm
	 * attacks and gun fire.
	 */
	private static boolean flip;
	/**
	 * Boss 15 tuning; every use reads row 0.
	 */
	static short[][] boss15Table;
	/**
	 * Vertical gap in pixels between the two shots of a paired volley.
	 */
	private static int dropOffset;
	/**
	 * Three (x, y) pixel offsets from the boss where minions and mines appear, used in turn.
	 */
	private static byte[][] spawnOffsets;
	/**
	 * Boss 15 minion wave: next spawn point, launches this wave, ticks between waves and whether a
	 * wave is running.
	 */
	private static int spawnIndex;
	private static int spawnCount;
	private static int spawnTick;
	private static boolean spawnActive;
	/**
	 * Boss minions alive; deactivate lowers it and launching stops at boss15Table column 14.
	 */
	private static int spawned;
	/**
	 * Boss 15 mine wave, run the same way as the minion wave with its own columns.
	 */
	private static boolean spawnerActive;
	private static int spawnerIndex;
	private static int spawnerTick;
	private static int spawnerCount;
	/**
	 * Boss 17 waypoints as x and camera-relative y pairs in row 0.
	 */
	static short[][] boss17Waypoints;
	static short[][] boss17Table;
	/**
	 * Extra width of the boss 17 beam, grown while its beam mode runs.
	 */
	private static int shakeAmount;
	/**
	 * Boss 17 route: current waypoint, ticks into the leg, ticks the leg lasts, the adjustment
	 * added to the base speed, and the chosen direction.
	 */
	private static int pathIndex;
	private static int pathStepCount;
	private static int pathLength;
	private static int pathSpeedDelta;
	private static boolean pathReverse;
	/**
	 * Boss 18 tuning; every use reads row 0.
	 */
	static short[][] boss18Table;
	/**
	 * Boss 18 volleys fired in the current series, with flags for a series running, the beam sweep
	 * armed and its direction.
	 */
	private static int waveCount;
	private static boolean waveActive;
	private static boolean waveReady;
	private static boolean waveDir;
	/**
	 * Boss 18 timers for mine pairs and aimed bursts, counted up each tick.
	 */
	private static int pairTimer;
	private static int burstTimer;
	private static int waveLength;
	static int combo;
	/**
	 * Position of the last ship destroyed or finishing; kind 20 action 4 effects are pinned there.
	 */
	private static int lastX;
	private static int lastY;
	private int linkId;
	private int delay;
	private int ordinal;
	private int poolIndex;
	/**
	 * For the current dropper: kills among its enemies, those that ran off the end of their path,
	 * and how many are left to launch.
	 */
	private static int droppedCount;
	private static int dropCount;
	private static int dropLimit;
	/**
	 * Two health marks computed by initState; at or below mark n the player takes pose n + 1.
	 */
	private static int[] damageThresholds;
	/**
	 * While true the player ignores further damage and blinks; the player's update clears it 30
	 * ticks later.
	 */
	private static boolean hurtFlag;
	private static int hurtTimer;
	static Sprite cachedSprite;
	static Sprite[] spriteList;
	/**
	 * Row of speedSteps in use, raised by speed pickups up to the last row.
	 */
	static int speedLevel;
	private static byte[][] speedSteps;
	/**
	 * Largest player posY seen, raised as the player moves.
	 */
	static int maxX;
	/**
	 * Dodge phase: MOVE_UP while the dodge goes out, MOVE_DOWN while it comes back, MOVE_NONE
	 * otherwise.
	 */
	private static int moveMode;
	private static int MOVE_NONE;
	private static int MOVE_UP;
	private static int MOVE_DOWN;
	/**
	 * Direction a dodge started with keys 128 or 8192 keeps moving in until a key of the other
	 * direction is seen.
	 */
	private static int dirMode;
	private static int DIR_NONE;
	private static int DIR_UP;
	private static int DIR_DOWN;
	private static short[][] mainGunShots;
	private static byte[][] mainGunOffsets;
	/**
	 * Main gun level, 0 to 4, indexing mainGunShots, mainGunOffsets and mainGunTable; -1 turns it
	 * off.
	 */
	static int mainGunLevel;
	/**
	 * Five extra weapon levels, -1 for off: 0 missile, 1 upper gun, 2 orb count less one, 3 lower
	 * gun, 4 helper ship.
	 */
	static byte[] extraWeapons;
	static int difficultySpeed;
	private static int[] speedTable;
	/**
	 * Pool slot of a related sprite: the dropper that launched an enemy, the mount an arm rides
	 * on, or the target of a homing missile; -1 when none.
	 */
	private int parentSlot;
	/**
	 * Rows per enemy kind at kind - 1: column 0 shot type, 1 to 4 path choices, 5 health, 6 score.
	 */
	static short[][] enemyTable;
	/**
	 * Rows per shot type: column 12 picks the motion model in aimAt, 7 the first action, 0 damage,
	 * 1 speed, 11 score and 13 health; the other columns are timing and acceleration read by each
	 * mode.
	 */
	static short[][] typeTable;
	int health;
	private int typeId;
	/**
	 * Row of Game.paths; each step gives per-tick x and y pixel moves in columns 2 and 3, a
	 * duration in ticks in column 4 and a fire flag in column 6.
	 */
	private int pathId;
	private int pathTick;
	private int pathStep;
	private boolean pathActive;
	private int pathCounter;
	static int bossKills;
	/**
	 * Shots fired in the current firing spell, capped by typeTable column 5.
	 */
	private int pathRepeat;
	/**
	 * Tick counters for the drift model's acceleration and slowing periods.
	 */
	private int moveTick;
	private int decelTick;
	/**
	 * Per-tick 8.8 move for straight and homing motion.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Bombs held, raised by pickups up to 3.
	 */
	static int bombs;
	/**
	 * One flag per pickup type, set after its first-time message on difficulty 0.
	 */
	static boolean[] achieved;
	/**
	 * Weapon tables by level: column 0 speed, 1 firing period in frames, 2 damage.
	 */
	static short[][] mainGunTable;
	static short[][] missileTable;
	static short[][] upperGunTable;
	static short[][] lowerGunTable;
	/**
	 * Helper ship missile damage by level, in row 0.
	 */
	static short[][] shipGunTable;
	/**
	 * Weapon level of a player shot; picks its table row and, for missiles, its set of 24 rotation
	 * actions.
	 */
	private int groupIndex;
	private boolean hasTarget;
	/**
	 * Health a player shot removes from what it hits.
	 */
	private int damage;
	static int totalScore;

	static {
		// per option level: pairs of (action, upper bound of the random roll)
		shipActionRolls = new byte[][][] {
				{ { 0, 25 }, { 3, 60 }, { 4, 90 }, { 2, 100 } },
				{ { 0, 25 }, { 3, 50 }, { 4, 90 }, { 2, 100 } },
				{ { 0, 25 }, { 3, 40 }, { 4, 90 }, { 2, 100 } } };
		// Forward orb push in pixels for player ticks 0 to 6.
		dodgeOffsets = new byte[] { 0, 0, 6, 16, 22, 22, 22 };
		phase1Count = 0;
		phase2Count = 0;
		armSlots = new short[6];
		shotCount = 0;
		flip = false;
		// 74 pixels, used by boss 15 pairs and kind 11 enemies.
		dropOffset = 74;
		spawnOffsets = new byte[][] { { -25, -56 }, { -28, -1 }, { -22, 62 } };
		spawnActive = false;
		spawnerActive = false;
		damageThresholds = new int[2];
		cachedSprite = null;
		spriteList = null;
		// Row n holds (up, down) pixels per tick, so level 1 moves 6 up and 7 down.
		speedSteps = new byte[][] { { 6, 6 }, { 6, 7 }, { 7, 7 }, { 7, 8 }, { 8, 8 } };
		MOVE_NONE = 0;
		MOVE_UP = 1;
		MOVE_DOWN = 2;
		DIR_NONE = 0;
		DIR_UP = 1;
		DIR_DOWN = 2;
		// per main weapon level: pairs of (shot action, angle)
		mainGunShots = new short[][] {
				{ 72, 0 },
				{ 73, 5, 76, 355 },
				{ 74, 10, 72, 0, 75, 350 },
				{ 79, 10, 77, 0, 80, 350 },
				{ 84, 10, 82, 0, 85, 350 } };
		// per main weapon level: pairs of (x, y) spawn offsets
		mainGunOffsets = new byte[][] {
				{ 48, 0 },
				{ 48, -8, 48, 8 },
				{ 48, -8, 48, 0, 48, 8 },
				{ 48, -8, 48, 0, 48, 8 },
				{ 48, -8, 48, 0, 48, 8 } };
		extraWeapons = new byte[5];
		difficultySpeed = 0;
		// Indexed by difficulty, giving 2 up to 12.
		speedTable = new int[] { 2, 4, 6, 8, 10, 12 };
		enemyTable = new short[0][];
		typeTable = new short[0][];
		achieved = new boolean[4];
	}

	/**
	 * Claims this sprite for pool slot slot and, for a non-negative entryIndex, loads it from its
	 * level record; returns false without changes when the sprite is already in use.
	 */
	final boolean activate(int slot, int entryIndex) {
		if (this.slot >= 0) {
			return false;
		}
		this.entryIndex = entryIndex;
		// Motion, flags, params and animSet are cleared first so nothing from the previous use
		// survives; slot is only stored at the end.
		resetState();
		if (entryIndex >= 0) {
			// Record layout after two skipped bytes: kind, action, 4 flag bytes, layer, param
			// length, x and y as 2 bytes each, 8 unread bytes, then the params.
			byte[] data = Game.levelData;
			int off = Game.entryOffsets[entryIndex];
			off += 2;
			kind = data[off++];
			action = data[off++];
			int flags = Game.readInt(data, off, 4);
			off += 4;
			flipY = (flags & 1) != 0;
			flipX = (flags & 2) != 0;
			layer = data[off++];
			// The byte gives the params' length in bytes, so 6 means three 16-bit params.
			int paramCount = data[off++] >> 1;
			params = new short[paramCount];
			// Record coordinates are pixels; the shift makes them 8.8 fixed point.
			posX = Game.readInt(data, off, 2) << 8;
			off += 2;
			posY = Game.readInt(data, off, 2) << 8;
			off += 2;
			// the next 8 bytes are not read
			off += 8;
			if (paramCount > 0) {
				for (int i = 0; i < paramCount; i++) {
					params[i] = (short) Game.readInt(data, off, 2);
					off += 2;
				}
			}
			// animSet has to be in place before playAction, which reads frames and motions from
			// it.
			animSet = Game.levelObjects[kind];
			playAction(action, true);
		}
		this.slot = slot;
		return true;
	}

	/**
	 * Frees the slot and detaches what depends on the sprite; returns false, keeping slot, when it
	 * was already free or while Game.lockIndex is 0 or more.
	 */
	final boolean deactivate() {
		// Flips and animSet are cleared even on the early returns below.
		flipY = false;
		flipX = false;
		if (animSet != null) {
			animSet = null;
		}
		if (slot < 0) {
			return false;
		}
		if ((statusFlags & 0x400) != 0) {
			Game.actorIds[entryIndex] |= 0x400;
		}
		if (Game.lockIndex >= 0) {
			return false;
		}
		// Enemies unhook missiles and linked kind 23 sprites so those stop reading a freed slot.
		if (isEnemy(this)) {
			unlinkTarget(this);
		}
		// Boss minions lower the live count so the boss can launch replacements.
		if (kind == 9 && levelActive) {
			spawned--;
		}
		slot = -1;
		return true;
	}

	/**
	 * Walks the active list from Game.activeHead through Game.nextActive; missiles locked on
	 * target stop steering, and kind 23 sprites linked to its slot get bit 0x4000 so render
	 * removes them once their animation ends.
	 */
	private static void unlinkTarget(Sprite target) {
		short next;
		for (int idx = Game.activeHead; idx >= 0; idx = next) {
			next = Game.nextActive[idx];
			Sprite other = Game.spritePool[idx];
			if (other.kind == 25 && other.mode == 1) {
				if (other.parentSlot == target.slot) {
					other.hasTarget = false;
				}
			} else if (other.kind == 23 && other.linkId == target.slot) {
				other.statusFlags |= 0x4000;
			}
		}
	}

	/**
	 * Takes a sprite from Game.allocSprite and places it as kind at the 8.8 point x, y; action -1
	 * skips playAction, the last argument is ignored, and initState runs last so it sees the
	 * position and action.
	 */
	static Sprite spawn(int kind, int action, int x, int y, boolean unused) {
		Sprite sprite = Game.allocSprite(-1, true);
		sprite.posX = x;
		sprite.posY = y;
		sprite.kind = kind;
		try {
			// An out-of-range kind is caught here instead of ending the spawn.
			sprite.animSet = Game.levelObjects[kind];
		} catch (Exception e) {
		}
		sprite.flipY = false;
		// Default layer; initState overrides it for some kinds.
		sprite.layer = 12;
		if (action != -1) {
			sprite.playAction(action, true);
		}
		sprite.initState();
		return sprite;
	}

	/**
	 * Clears motion, hit and status flags, params and animSet and sets the frame timer back to 50;
	 * always returns true.
	 */
	final boolean resetState() {
		velX = 0;
		velY = 0;
		accX = 0;
		accY = 0;
		layer = -1;
		ticks = 0;
		energy = 0;
		hitFlags = 0;
		statusFlags = 0;
		frameTimer = 50;
		linkId = 0;
		params = null;
		animSet = null;
		return true;
	}

	/**
	 * Copies a box as left, top, right, bottom into box and returns it. which 0 reads the first
	 * and 1 the second of two boxes stored in 8 shorts per frame, mirrored by the flips and offset
	 * by the pixel position through Game.offsetBox; 2 copies the record's box from Game.entryBoxes
	 * as stored. If anything throws, box keeps its earlier contents.
	 */
	private short[] readBox(int which, short[] box) {
		int offset = frame << 3;
		try {
			if (which != 2) {
				System.arraycopy(animSet.boxes, offset + (which == 0 ? 0 : 4), box, 0, 4);
				// Left-right mirroring swaps and negates the edges, so a box from -4 to 10 becomes
				// -10 to 4 and stays ordered.
				if (flipY) {
					short left = box[0];
					box[0] = (short) -box[2];
					box[2] = (short) -left;
				}
				if (flipX) {
					short top = box[1];
					box[1] = (short) -box[3];
					box[3] = (short) -top;
				}
				Game.offsetBox(box, posX >> 8, posY >> 8);
			} else {
				System.arraycopy(Game.entryBoxes, entryIndex << 2, box, 0, 4);
			}
		} catch (Exception e) {
		}
		return box;
	}

	/**
	 * Changes action while keeping the frame position and current motion, unlike playAction, which
	 * restarts at frame 0 and reloads speeds; damage poses and rotation frames use it.
	 */
	private void enterState(int newAction) {
		// Entering action 3, the death pose, during play state 10 also clears the combo, flashes
		// the screen and adds an explosion.
		if (this == player && newAction == 3 && Game.gameState == 10) {
			combo = 0;
			Game.flashScreen();
			spawn(20, 5, posX, posY, false);
		}
		ended = false;
		action = newAction;
		// An action that ran out without holding leaves -1, so it starts from the first frame.
		if (frameIndex == -1) {
			frameIndex = 0;
		}
		frameTicks = 0;
		loadFrame();
	}

	/**
	 * Starts newAction at its first frame and loads its motion: each entry of animSet.motions is
	 * four shorts, X speed, Y speed, X and Y acceleration, with the X pair negated under flipY.
	 * Without an animation set the first read throws before the speeds change, so they keep their
	 * old values; tick is reset either way.
	 */
	final void playAction(int newAction, boolean unused) {
		if (newAction == -1) {
			System.out.println("Unnnnnnnnnnnnnndefinedddddddddddddd");
		}
		ended = false;
		action = newAction;
		frameIndex = 0;
		frameTicks = 0;
		loadFrame();
		try {
			byte motion = animSet.motionIndex[action];
			accY = 0;
			velY = 0;
			velY = animSet.motions[(motion << 2) + 1];
			accY = animSet.motions[(motion << 2) + 3];
			velX = 0;
			accX = 0;
			velX = animSet.motions[motion << 2];
			if (flipY) {
				velX = -velX;
			}
			accX = animSet.motions[(motion << 2) + 2];
			if (flipY) {
				accX = -accX;
			}
		} catch (Exception e) {
		}
		tick = 0;
	}

	/**
	 * Counts one tick on the current frame and moves on once frameLength ticks have passed, so a
	 * length of 3 shows the frame for three calls. Past the last frame it sets ended and returns
	 * 0, then either stays on the last frame (bit 0x10) or sets frameIndex to -1 so the next call
	 * starts the action again.
	 */
	public final int advanceFrame() {
		if (frameTicks >= 0) {
			frameTicks++;
		}
		if (frameTicks < frameLength) {
			return frame;
		}
		frameIndex++;
		try {
			if (frameIndex >= animSet.frameCounts[action]) {
				if ((statusFlags & 0x10) == 0) {
					frameIndex = -1;
				} else {
					frameIndex--;
				}
				ended = true;
				return 0;
			}
		} catch (Exception e) {
		}
		frameTicks = 0;
		loadFrame();
		return frame;
	}

	/**
	 * Each frame is two bytes read as a 16-bit value: the top 11 bits are the frame id and the low
	 * 5 bits its length in ticks, so 0x0143 gives frame 10 lasting 3. A bad index or missing set
	 * leaves frame and frameLength unchanged.
	 */
	private void loadFrame() {
		try {
			int packed = (animSet.frames[action][frameIndex << 1] << 8) + (animSet.frames[action][(frameIndex << 1) + 1] & 0xff);
			frame = packed >> 5;
			frameLength = packed & 0x1f;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws the sprite at its pixel position minus the camera and then advances its animation; it
	 * also applies the scroll, so sprites follow the screen only while being drawn.
	 */
	final void render(Graphics graphics) {
		try {
			// Sprites marked 0x4000 are removed here, before drawing, once their animation has
			// ended.
			if (ended && (statusFlags & 0x4000) != 0) {
				Game.removeSprite(slot);
				return;
			}
			// Kind 32 triggers are never drawn, scrolled or animated.
			if (kind == 32) {
				return;
			}
			// Pickups (24) and the bomb blast (29) keep their screen position instead of
			// scrolling.
			if ((Game.gameState == 10 || Game.gameState == 37 || Game.gameState == 53) && kind != 29 && kind != 24) {
				posY += Game.scrollStep << 8;
			}
			int frame = this.frame;
			if (kind == 0) {
				// blink while hurt
				if (!hurtFlag || tick % 3 == 0) {
					animSet.draw(0, frame, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipY, flipX);
				}
			} else {
				// Beams are drawn before the body; kinds 16, 18, 17 and 23 in their firing states
				// draw one, and drawAimLine also deals its damage.
				if (kind == 16 && mode == 1 && state == 1) {
					drawAimLine(this, 12, posY >> 8, 5, 2, 1);
				} else if (kind == 18 && state == 2) {
					drawAimLine(this, 12, (posY >> 8) + linkId, 5, 2, 1);
				} else if (kind == 17 && mode == 5) {
					readBox(1, scratchPos);
					drawAimLine(this, 12, scratchPos[1], 5 + shakeAmount, 2, 1);
				} else if (kind == 23 && action == 1) {
					drawAimLine(this, 12, posY >> 8, 5, 2, 1);
				}
				animSet.draw(0, frame, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, flipY, flipX);
			}
			// The clip goes back to the full 240 by 320 screen after each draw.
			graphics.setClip(0, 0, 240, 320);
			// Animation advances only in game states 10, 49, 37 and 53; in any other state sprites
			// stay on their frame.
			if (Game.gameState != 10 && Game.gameState != 49 && Game.gameState != 37 && Game.gameState != 53) {
				return;
			}
			advanceFrame();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Runs one tick of behaviour for the sprite's kind; free sprites (slot -1) are skipped.
	 */
	final void update() {
		if (slot == -1) {
			return;
		}
		tick++;
		frameTimer++;
		switch (kind) {
			case 0: {
				// The player does nothing in states 37 and 53.
				if (Game.gameState != 37 && Game.gameState != 53) {
					// While a boss is set up but not yet firing, the player moves by the velY from
					// setPlayerDrift toward screen y 160 and stops once it crosses it; input is
					// ignored and only the death pose goes on below. cameraY + 160 << 8 means
					// (cameraY + 160) << 8, since + binds tighter.
					if (levelActive && !canFire) {
						if (player.velY < 0) {
							if (player.posY > Game.cameraY + 160 << 8) {
								player.posY += player.velY;
							}
						} else if (player.posY < Game.cameraY + 160 << 8) {
							player.posY += player.velY;
						}
						if (player.posY > maxX) {
							maxX = player.posY;
						}
						if (hurtFlag) {
							hurtTimer++;
						}
						if (hurtTimer >= 30) {
							hurtTimer = 0;
							hurtFlag = false;
						}
						if (action != 3) {
							return;
						}
					}
					// Action 10 is the victory pose started by finishLevel; its end moves the game
					// to state 32.
					if (action == 10) {
						if (ended) {
							Game.setState(32);
						}
						break;
					}
					if (hurtFlag && ++hurtTimer >= 30) {
						hurtTimer = 0;
						hurtFlag = false;
					}
					// Death pose: when its animation ends the game moves to state 37; combo 3 is
					// also replaced by 100.
					if (action == 3) {
						hurtFlag = false;
						moveMode = MOVE_NONE;
						if (combo == 3) {
							combo = 100;
						}
						if (ended) {
							Game.setState(37);
							combo = 100;
							break;
						}
					} else {
						// In play state 10, keys 1 or 64 move up and 2 or 4096 down by speedSteps
						// pixels, clamped to 15 and 305 pixels below the camera top. Keys 128 and
						// 8192 move only while a dodge runs, and the dirMode tests stop a locked
						// direction from being applied twice in one tick.
						if (Game.gameState == 10) {
							if (!Game.keyHeld(1) && !Game.keyPressed(1) && !Game.keyHeld(64) && !Game.keyPressed(64)) {
								if (!Game.keyHeld(2) && !Game.keyPressed(2) && !Game.keyHeld(4096) && !Game.keyPressed(4096)) {
									if (!Game.keyPressed(128) && !Game.keyHeld(128)) {
										if ((Game.keyPressed(8192) || Game.keyHeld(8192)) && dirMode != DIR_DOWN && moveMode != MOVE_NONE) {
											posY += speedSteps[speedLevel][1] << 8;
											if (posY >= 305 + Game.cameraY << 8) {
												posY = 305 + Game.cameraY << 8;
											}
										}
									} else if (dirMode != DIR_UP && moveMode != MOVE_NONE) {
										posY -= speedSteps[speedLevel][0] << 8;
										if (posY <= 15 + Game.cameraY << 8) {
											posY = 15 + Game.cameraY << 8;
										}
									}
								} else if (dirMode != DIR_DOWN) {
									posY += speedSteps[speedLevel][1] << 8;
									if (posY >= 305 + Game.cameraY << 8) {
										posY = 305 + Game.cameraY << 8;
									}
								}
							} else if (dirMode != DIR_UP) {
								posY -= speedSteps[speedLevel][0] << 8;
								if (posY <= 15 + Game.cameraY << 8) {
									posY = 15 + Game.cameraY << 8;
								}
							}
							// bomb: damages every enemy and clears enemy bullets
							if ((Game.keyPressed(16) || Game.keyPressed(1048576) || Game.keyPressed(512)) && bombs > 0) {
								// The blast sits at x 120 pixels on the screen centre; every
								// enemy, ships only once the boss can fire, takes 100 damage, and
								// enemies at 0 or below are destroyed.
								bombs--;
								Sprite blast = spawn(29, 0, 30720, Game.cameraY + 160 << 8, false);
								blast.layer = 5;
								combo = 0;
								short next;
								// next is read before any removal so the walk can go on after
								// Game.removeSprite.
								for (int idx = Game.activeHead; idx >= 0; idx = next) {
									next = Game.nextActive[idx];
									Sprite other = Game.spritePool[idx];
									if (isEnemy(other)) {
										if (!isShip(other) || canFire) {
											other.health -= 100;
										}
										if (other.health <= 0) {
											destroy(other);
										} else {
											spawn(20, 2, other.posX, other.posY, false);
										}
									}
									if (other.kind == 22) {
										Game.removeSprite(other.slot);
									} else if (other.kind == 19) {
										if (other.action == 5) {
											spawn(20, 3, other.posX, other.posY, false);
											Game.removeSprite(other.slot);
										} else {
											other.playAction(2, true);
										}
									}
								}
								Game.flashScreen();
							}
							// Keys 1024 or 8 start a dodge from poses 0 to 2: pose p plays action
							// 4 + 2p, so pose 1 plays 6.
							if ((Game.keyPressed(1024) || Game.keyPressed(8)) && action >= 0 && action <= 2) {
								playAction(4 + (action << 1), true);
								moveMode = MOVE_UP;
							}
							// A locked direction keeps moving the player each tick until a key of
							// the other direction is seen.
							if (dirMode == DIR_UP) {
								posY -= speedSteps[speedLevel][0] << 8;
								if (posY <= 15 + Game.cameraY << 8) {
									posY = 15 + Game.cameraY << 8;
								}
								if (Game.keyHeld(2) || Game.keyPressed(2) || Game.keyHeld(4096) || Game.keyPressed(4096) || Game.keyPressed(8192) || Game.keyHeld(8192)) {
									dirMode = DIR_NONE;
								}
							} else if (dirMode == DIR_DOWN) {
								posY += speedSteps[speedLevel][1] << 8;
								if (posY >= 305 + Game.cameraY << 8) {
									posY = 305 + Game.cameraY << 8;
								}
								if (Game.keyHeld(1) || Game.keyPressed(1) || Game.keyHeld(64) || Game.keyPressed(64) || Game.keyPressed(128) || Game.keyHeld(128)) {
									dirMode = DIR_NONE;
								}
							}
							// Keys 128 and 8192 also start a dodge and lock its direction up or
							// down.
							if (action >= 0 && action <= 2) {
								if (!Game.keyPressed(128) && !Game.keyHeld(128)) {
									if (Game.keyPressed(8192) || Game.keyHeld(8192)) {
										playAction(4 + (action << 1), true);
										moveMode = MOVE_UP;
										dirMode = DIR_DOWN;
									}
								} else {
									playAction(4 + (action << 1), true);
									moveMode = MOVE_UP;
									dirMode = DIR_UP;
								}
							}
						}
						// A dodge has two actions: 4, 6 or 8 goes out and, when it ends, the next
						// action comes back; when 5, 7 or 9 ends, pose (action - 4) / 2 returns,
						// so 7 gives pose 1.
						if (action != 4 && action != 6 && action != 8) {
							if ((action == 5 || action == 7 || action == 9) && ended) {
								playAction((action - 4) / 2, true);
								moveMode = MOVE_NONE;
								dirMode = DIR_NONE;
							}
						} else if (ended) {
							playAction(action + 1, true);
							moveMode = MOVE_DOWN;
						}
						// Weapons fire only outside dodges and the death pose, and during a boss
						// only once it can fire.
						if ((action < 3 || action > 9) && (!levelActive || canFire)) {
							fireWeapons();
						}
						if (posY > maxX) {
							maxX = posY;
						}
					}
					return;
				}
				break;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12: {
				// Kind 9 during a boss fight is a minion launched by the kind 15 boss. It glides
				// for poolIndex ticks to its formation slot, then fires on a period taken from
				// boss15Table.
				if (levelActive && kind == 9) {
					// State 1 is a minion killed by destroy; it leaves an explosion.
					if (state == 1) {
						Game.removeSprite(slot);
						spawn(20, 0, posX, posY, false);
						break;
					}
					// poolIndex holds the glide length worked out by setFormation.
					if (tick < poolIndex) {
						posX += stepX;
						posY += stepY;
						break;
					}
					if (ended) {
						// After its entry animation the minion takes a random pose 1 to 3, and
						// tick jumps to 1000, past any shorter glide.
						playAction(Game.random(1, 3), true);
						tick = 1000;
					}
					if (Game.frameCount % boss15Table[0][7] == 0) {
						readBox(1, scratchPos);
						short type = boss15Table[0][8];
						Sprite shot = spawn(22, typeTable[type][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
						shot.typeId = type;
						shot.aimAt(this);
					}
					faceTowardPlayer(this);
					break;
				}
				if (kind == 9) {
					faceTowardPlayer(this);
				}
				switch (state) {
					case 0: {
						// Each tick adds the current path row's columns 2 and 3 as pixel moves,
						// for column 4 ticks per row.
						posX += Game.paths[pathId][pathStep][2] << 8;
						posY += Game.paths[pathId][pathStep][3] << 8;
						readBox(1, scratchPos);
						// A kind 10 carrier keeps its linked kind 23 sprite from spawnPair at its
						// second box; linkId -1 means none.
						if (kind == 10 && linkId != -1) {
							Game.spritePool[linkId].posX = scratchPos[0] << 8;
							Game.spritePool[linkId].posY = scratchPos[1] << 8;
						}
						pathTick++;
						// Once a step flagged for firing starts, the enemy fires at once and then
						// every typeTable column 6 ticks until column 5 shots; kind 12 drops
						// bonuses instead, and column 12 value 5 spawns a linked beam without
						// counting. Shots start from the second box just read into scratchPos.
						if (pathActive) {
							if (pathRepeat >= typeTable[typeId][5]) {
								pathActive = false;
								pathCounter = 0;
							}
							pathCounter++;
							if (pathCounter >= typeTable[typeId][6] && pathActive) {
								if (kind == 12) {
									spawnBonus(this);
									pathCounter = 0;
									pathRepeat++;
								} else if (typeTable[typeId][12] == 5) {
									spawnPair(this);
									pathCounter = 0;
								} else {
									spawnBullet(this);
									pathCounter = 0;
									pathRepeat++;
								}
							}
						}
						if (pathTick >= Game.paths[pathId][pathStep][4]) {
							pathStep++;
							pathTick = 0;
							if (pathStep < Game.paths[pathId].length && Game.paths[pathId][pathStep][6] == 1) {
								pathActive = true;
								// delay keeps typeTable column 2 as the starting height for aimAt
								// mode 7.
								delay = typeTable[typeId][2];
								if (kind == 12) {
									spawnBonus(this);
									pathRepeat++;
								} else if (typeTable[typeId][12] == 5) {
									spawnPair(this);
								} else {
									spawnBullet(this);
									pathRepeat++;
								}
							}
						}
						// Game.pathLoops[pathId] holds a loop start and end step; reaching the end
						// step jumps back to the start.
						if (pathStep == Game.pathLoops[pathId][1]) {
							pathStep = Game.pathLoops[pathId][0];
							pathTick = 0;
						}
						// At the last row the enemy leaves: one from a dropper counts toward
						// dropCount, one from a level record marks it with 0x400.
						if (pathStep >= Game.paths[pathId].length - 1) {
							if (parentSlot != -1) {
								dropCount++;
							} else {
								Game.actorIds[entryIndex] |= 0x400;
							}
							Game.removeSprite(slot);
							return;
						}
						break;
					}
					// State 1 is set by destroy when the enemy is killed; kinds 1, 2, 3, 8, 9 and
					// 10 use explosion 0, the others 1.
					case 1: {
						if (kind != 1 && kind != 2 && kind != 3 && kind != 8 && kind != 9 && kind != 10) {
							spawn(20, 1, posX, posY, false);
						} else {
							spawn(20, 0, posX, posY, false);
						}
						if (parentSlot != -1) {
							// The dropper's last kill, counted against its delay field, leaves a
							// pickup whose mode is its ordinal type, unless ordinal is -1.
							if (++droppedCount == Game.spritePool[parentSlot].delay && Game.spritePool[parentSlot].ordinal != -1) {
								spawn(24, Game.spritePool[parentSlot].ordinal, posX, posY, false).mode = Game.spritePool[parentSlot].ordinal;
							}
							Game.removeSprite(slot);
							return;
						}
						Game.actorIds[entryIndex] |= 0x400;
						Game.removeSprite(slot);
						break;
					}
					default:
						break;
				}
				return;
			}
			case 13: {
				// Boss 13 parts freeze while Game.scrollLocked is true; mode comes from the
				// creating action in initState.
				if (!Game.scrollLocked) {
					switch (mode) {
						case 0:
							// The main part (mode 0) only acts once destroy has set state -1.
							if (state == -1) {
								finishLevel(this);
							}
							break;
						case 1:
							// Mode 1 gun: state 0 waits for a multiple of typeTable column 6
							// ticks, and state 1 plays the firing animation, firing one shot from
							// the second box when it ends.
							switch (state) {
								case -1:
									if (ended && action != 5) {
										playAction(5, true);
									}
									break;
								case 0:
									if (tick % typeTable[typeId][6] == 0 && canFire) {
										state = 1;
										playAction(4, true);
									}
									break;
								case 1:
									if (ended) {
										state = 0;
										playAction(2, true);
										readBox(1, scratchPos);
										Sprite shot = spawn(22, typeTable[typeId][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
										shot.typeId = typeId;
										shot.flipX = flipX;
										shot.aimAt(this);
									}
									break;
								default:
									break;
							}
							if (roundOver) {
								Game.removeSprite(slot);
							}
							break;
						case 2:
							// Mode 2 fires a fan of column 5 shots toward the player's x with
							// target heights column 8 pixels apart: 3 shots and a gap of 10 aim 0,
							// 10 and 20 pixels below the box point.
							if (state == 0 && tick % typeTable[typeId][6] == 0 && canFire) {
								readBox(1, scratchPos);
								for (int n = 0; n < typeTable[typeId][5]; n++) {
									Sprite shot = spawn(22, typeTable[typeId][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
									shot.targetX = player.posX;
									shot.targetY = scratchPos[1] + typeTable[typeId][8] * n << 8;
									shot.typeId = typeId;
									shot.flipX = flipX;
									shot.aimAt(this);
								}
							}
							if (roundOver) {
								Game.removeSprite(slot);
							}
							break;
						default:
							break;
					}
					// Entering a flagged path step sets canFire for the whole boss.
					posX += Game.paths[pathId][pathStep][2] << 8;
					posY += Game.paths[pathId][pathStep][3] << 8;
					pathTick++;
					if (pathTick >= Game.paths[pathId][pathStep][4]) {
						pathStep++;
						pathTick = 0;
						if (pathStep < Game.paths[pathId].length && Game.paths[pathId][pathStep][6] == 1) {
							pathActive = true;
							canFire = true;
						}
					}
					if (pathStep == Game.pathLoops[pathId][1]) {
						pathStep = Game.pathLoops[pathId][0];
						pathTick = 0;
					}
				}
				return;
			}
			case 14:
				updateBoss14(this);
				return;
			case 15: {
				if (state == -1) {
					finishLevel(this);
					break;
				}
				switch (state) {
					// State 1 plays the opening animation, then state 2 runs the minion and mine
					// waves.
					case 1:
						if (ended) {
							state = 2;
							playAction(2, true);
						}
						break;
					case 2: {
						// A new wave starts every boss15Table column 2 ticks after the previous one
						// ends.
						if (!spawnActive && ++spawnTick % boss15Table[0][2] == 0) {
							resetFire();
						}
						// In a wave a minion is launched every boss15Table column 3 frames at the
						// next spawn point, up to column 4 per wave and column 14 alive at once,
						// each with column 6 health.
						if (spawnActive && Game.frameCount % boss15Table[0][3] == 0 && spawned < boss15Table[0][14]) {
							spawned++;
							Sprite minion = spawn(9, 0, posX + (spawnOffsets[spawnIndex][0] << 8), posY + (spawnOffsets[spawnIndex][1] << 8), false);
							minion.health = boss15Table[0][6];
							setFormation(minion, spawnIndex);
							if (++spawnIndex >= 3) {
								spawnIndex = 0;
							}
							if (++spawnCount >= boss15Table[0][4]) {
								spawnActive = false;
								spawnTick = 0;
							}
						}
						updateSpawner(this);
						break;
					}
					default:
						break;
				}
				// Each entry into a flagged step restarts state 1 with action 1, and each loop of
				// the path toggles flip.
				if (!Game.scrollLocked) {
					if (canFire) {
						spawnShots(this);
					}
					posX += Game.paths[pathId][pathStep][2] << 8;
					posY += Game.paths[pathId][pathStep][3] << 8;
					pathTick++;
					if (pathTick >= Game.paths[pathId][pathStep][4]) {
						pathStep++;
						pathTick = 0;
						if (pathStep < Game.paths[pathId].length && Game.paths[pathId][pathStep][6] == 1) {
							pathActive = true;
							canFire = true;
							state = 1;
							playAction(1, true);
						}
					}
					if (pathStep == Game.pathLoops[pathId][1]) {
						pathStep = Game.pathLoops[pathId][0];
						pathTick = 0;
						flip = !flip;
					}
				}
				return;
			}
			case 16:
				updateBoss16(this);
				return;
			case 17:
				updateBoss17(this);
				return;
			case 18:
				updateBoss18(this);
				return;
			case 19: {
				// Actions 2 and 9 follow a bump or hit and remove the sprite when done.
				switch (action) {
					case 2:
					case 9:
						if (ended) {
							Game.removeSprite(slot);
						}
						break;
					case 3:
						// In a boss fight action 3 is a mine launched by boss 18; it turns into
						// action 6 on reaching the bottom edge of the linked turret's first box
						// when flipX is set, or the top edge otherwise.
						if (levelActive) {
							if (linkId != -1) {
								Game.spritePool[linkId].readBox(0, scratchPos);
								if (flipX) {
									if (posY >> 8 >= scratchPos[3]) {
										playAction(6, true);
										faceTowardPlayer(this);
									}
								} else if (posY >> 8 <= scratchPos[1]) {
									playAction(6, true);
									faceTowardPlayer(this);
								}
							}
							break;
						}
						// Outside a boss, action 3 leads into action 4 when it ends.
						if (ended) {
							playAction(4, true);
						}
						break;
					case 4:
					case 12:
					case 14:
						if (ended) {
							if (posY - player.posY >= 25600) {
								playAction(10, true);
								faceTowardPlayer(this);
								break;
							}
							playAction(10, true);
							faceTowardPlayer(this);
						}
						break;
					case 5: {
						// Action 5 is a shot: touching the player costs 1 health, subject to
						// hurtFlag and Game.invincible, and updates the player's pose.
						readBox(1, scratchPos);
						if (player.overlaps(scratchPos) && player.overlaps(scratchPos) && !hurtFlag) {
							if (!Game.invincible) {
								player.health--;
								hurtFlag = true;
							}
							if (player.health > 0) {
								for (int n = damageThresholds.length - 1; n >= 0; n--) {
									if (player.health <= damageThresholds[n]) {
										player.enterState(n + 1);
										break;
									}
								}
							} else {
								player.enterState(3);
								player.statusFlags |= 0x10;
							}
							Game.removeSprite(slot);
							spawn(20, 3, posX, posY, false);
						}
						break;
					}
					case 6:
						if (ended) {
							playAction(7, true);
							// Leftward speed comes from boss15Table column 13.
							velX = -boss15Table[0][13] << 8;
						}
						break;
					case 7:
						if (ended) {
							playAction(8, true);
							velX = -boss15Table[0][13] << 8;
						}
						break;
					case 8:
						// At x 12 pixels the charge ends in action 12 or 14 at random.
						if (posX <= 3072) {
							if (Game.random(0, 1) == 1) {
								playAction(12, true);
								faceTowardPlayer(this);
								break;
							}
							playAction(14, true);
							faceTowardPlayer(this);
						}
						break;
					case 10: {
						// During action 10 a kind 19 action 5 shot leaves the second box on every
						// tick that box is not empty.
						readBox(1, scratchPos);
						if (scratchPos[0] != scratchPos[2] && scratchPos[1] != scratchPos[3]) {
							faceTowardPlayer(spawn(19, 5, scratchPos[0] << 8, scratchPos[1] << 8, false));
						}
						if (ended) {
							playAction(15, true);
							faceTowardPlayer(this);
						}
						break;
					}
					case 15:
						if (ended) {
							// 12800 is 50 pixels: further than that below the player gives action
							// 0, otherwise action 1.
							if (posY - player.posY >= 12800) {
								playAction(0, true);
								faceTowardPlayer(this);
								break;
							}
							playAction(1, true);
							faceTowardPlayer(this);
						}
						break;
					default:
						break;
				}
				// X stops at 12 pixels; flipX decides whether velY moves the sprite up or down.
				posX += velX;
				if (posX <= 3072) {
					posX = 3072;
				}
				if (flipX) {
					posY -= velY;
				} else {
					posY += velY;
				}
				// Touching the player's first box bumps it away with action 2, or pops it with
				// action 9 during a charge.
				if (action != 5 && action != 9 && action != 2) {
					player.readBox(0, scratchPos);
					if (overlaps(scratchPos)) {
						if (action != 8 && action != 7 && action != 6) {
							playAction(2, true);
							if (player.posY < posY) {
								flipX = false;
							} else {
								flipX = true;
							}
						} else {
							playAction(9, true);
						}
					}
				}
				// Leaving through the top or bottom removes it unless in action 3; a record-built
				// one (poolIndex 0) in action 0 or 1 also marks its record.
				if (posY <= Game.cameraY << 8 || posY >= Game.cameraY + 320 << 8) {
					if (action != 3) {
						Game.removeSprite(slot);
					}
					if ((action == 0 || action == 1) && poolIndex == 0) {
						Game.actorIds[entryIndex] |= 0x400;
					}
				}
				return;
			}
			case 20: {
				switch (action) {
					case 4:
						// Action 4 stays pinned to the last destroyed ship.
						posX = lastX;
						posY = lastY;
						break;
					case 7: {
						// Action 7 hurts the player once like a shot and is replaced by a smaller
						// effect.
						readBox(1, scratchPos);
						if (player.overlaps(scratchPos) && !hurtFlag) {
							if (!Game.invincible) {
								player.health--;
								hurtFlag = true;
							}
							if (player.health > 0) {
								for (int n = damageThresholds.length - 1; n >= 0; n--) {
									if (player.health <= damageThresholds[n]) {
										player.enterState(n + 1);
										break;
									}
								}
							} else {
								player.enterState(3);
								player.statusFlags |= 0x10;
							}
							Game.removeSprite(slot);
							spawn(20, 2, scratchPos[0] << 8, posY, false);
						}
						break;
					}
					default:
						break;
				}
				if (ended) {
					Game.removeSprite(slot);
				}
				return;
			}
			case 21: {
				if (ended) {
					Game.removeSprite(slot);
				}
				return;
			}
			case 22: {
				// Enemy shot; mode was set by aimAt from typeTable column 12.
				switch (mode) {
					// Drift model: x falls by velX each tick, velX grows by accX every column 2
					// ticks up to column 4 pixels, and velY, up or down by flipX, shrinks by accY
					// every column 9 ticks down to 0. When the first action (column 7) ends, the
					// next one plays.
					case 0:
						if (ended && action == typeTable[typeId][7]) {
							enterState(action + 1);
						}
						posX -= velX;
						if (velY != 0) {
							if (flipX) {
								posY += velY;
							} else {
								posY -= velY;
							}
						}
						moveTick++;
						if (moveTick >= typeTable[typeId][2]) {
							moveTick = 0;
							velX += accX;
							if (velX >= typeTable[typeId][4] << 8) {
								velX = typeTable[typeId][4] << 8;
							}
						}
						decelTick++;
						if (decelTick >= typeTable[typeId][9]) {
							decelTick = 0;
							velY -= accY;
							if (velY <= 0) {
								velY = 0;
							}
						}
						break;
					case 1:
						// Straight line at the step worked out in aimAt.
						posX += stepX;
						posY += stepY;
						break;
					case 2: {
						// homing shot: steer toward the player and pick the matching rotation frame
						posX -= 512;
						flipX = false;
						posX += stepX;
						posY += stepY;
						int dx = posX - player.posX >> 8;
						int dy = posY - player.posY >> 8;
						int dist;
						int steps;
						// Step count is the distance over the column 1 speed, at least 1: 100
						// pixels at speed 4 gives 25, so each step is a 25th of the offset. The
						// offset runs from the player to the shot, and the quadrant code below
						// fixes the signs.
						if ((steps = ((dist = isqrt(dx * dx + dy * dy)) << 8) / (typeTable[typeId][1] << 8)) == 0) {
							steps = 1;
						}
						stepX = (dx << 8) / steps;
						stepY = (dy << 8) / steps;
						int angle = 0;
						// The ratio |dy| * 256 / distance is searched in Game.sinTable; the first
						// entry reaching it, capped at 89, is the angle within its quadrant.
						int sine = Math.abs((dy << 8) / dist);
						for (int n = 0; n < 90; n++) {
							if (sine <= Game.sinTable[n]) {
								angle = n;
								break;
							}
							if (n == 89) {
								angle = n;
								break;
							}
							if (sine < Game.sinTable[n + 1]) {
								angle = n;
								break;
							}
						}
						// The offset's quadrant turns that into 0 to 359 degrees and forces both
						// step signs toward the player.
						if (dx >= 0) {
							if (dy >= 0) {
								angle = 180 - angle;
								if (stepX > 0) {
									stepX = -stepX;
								}
								if (stepY > 0) {
									stepY = -stepY;
								}
							} else {
								angle += 180;
								if (stepX > 0) {
									stepX = -stepX;
								}
								stepY = Math.abs(stepY);
							}
						} else if (dy >= 0) {
							stepX = Math.abs(stepX);
							if (stepY > 0) {
								stepY = -stepY;
							}
						} else {
							angle = 360 - angle;
							stepX = Math.abs(stepX);
							if (stepY < 0) {
								stepY = -stepY;
							}
						}
						// One rotation action per 15 degrees, so an angle of 200 gives action 12.
						enterState(angle / 15 + 4 - 5);
						break;
					}
					case 3:
						// Mode 3 drifts like mode 0 while in its first action; after that, its
						// landing animation ending removes it.
						if (action == typeTable[typeId][7]) {
							posX -= velX;
							if (velY != 0) {
								if (flipX) {
									posY += velY;
								} else {
									posY -= velY;
								}
							}
							moveTick++;
							if (moveTick >= typeTable[typeId][2]) {
								moveTick = 0;
								velX += accX;
								if (velX >= typeTable[typeId][4] << 8) {
									velX = typeTable[typeId][4] << 8;
								}
							}
							decelTick++;
							if (decelTick >= typeTable[typeId][9]) {
								decelTick = 0;
								velY -= accY;
								if (velY <= 0) {
									velY = 0;
								}
							}
							break;
						}
						if (ended) {
							Game.removeSprite(slot);
						}
						break;
					case 6:
						// Mode 6 walls: action 18 moves right until x 360 pixels, then action 17
						// moves left at typeTable column 2 pixels per tick.
						switch (action) {
							case 17:
								posX -= velX;
								break;
							case 18:
								posX += velX;
								if (posX > 92160) {
									enterState(17);
									velX = typeTable[typeId][2] << 8;
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				// Touching the player deals column 0 damage, at most once per hurt period, and
				// removes the shot.
				readBox(1, scratchPos);
				if (player.overlaps(scratchPos) && !hurtFlag) {
					if (!Game.invincible) {
						player.health -= typeTable[typeId][0];
						hurtFlag = true;
					}
					if (player.health > 0) {
						for (int n = damageThresholds.length - 1; n >= 0; n--) {
							if (player.health <= damageThresholds[n]) {
								player.enterState(n + 1);
								break;
							}
						}
					} else {
						player.enterState(3);
						player.statusFlags |= 0x10;
					}
					Game.removeSprite(slot);
					spawn(20, 2, scratchPos[0] << 8, posY, false);
					break;
				}
				// A shot whose second box reaches x 12 leaves effects and is removed; a mode 3
				// shot in its first action lands there in its next action instead.
				if (scratchPos[0] <= 12) {
					if (mode != 3) {
						if (action == 22) {
							Sprite splash = spawn(20, 7, scratchPos[0] << 8, posY, false);
							splash.layer = 6;
							Game.removeSprite(slot);
							break;
						}
						spawn(21, 0, scratchPos[0] << 8, posY, false);
						spawn(28, Game.random(0, 2), 3072, posY, false);
						Game.removeSprite(slot);
						break;
					}
					if (action == typeTable[typeId][7]) {
						playAction(action + 1, true);
						posX = 3072;
						break;
					}
				} else if ((posX >= 61440 || posY <= Game.cameraY << 8 || posY >= 320 + Game.cameraY << 8 || posX <= 0)
						&& mode != 6) {
					Game.removeSprite(slot);
				}
				return;
			}
			case 23:
				updateFollower(this);
				return;
			case 24: {
				// Mode 100 is the flash left when a pickup is collected; it follows the player's y
				// until its animation ends.
				if (mode == 100) {
					posY = player.posY;
					if (ended) {
						Game.removeSprite(slot);
					}
					break;
				}
				// Pickups move 4 pixels left each tick until they reach or pass x 12.
				if (posX > 3072) {
					posX -= 1024;
				}
				if (posX == 3072) {
					posX = 3072;
				}
				readBox(0, scratchPos);
				// Touching the player's first box collects the pickup and leaves a flash at x 12
				// on the player's row.
				if (player.overlaps(scratchPos)) {
					Sprite pickup = spawn(24, 4, 3072, player.posY, false);
					pickup.layer = 6;
					pickup.mode = 100;
					// Mode picks the bonus: 0 raises mainGunLevel (up to 4), 1 a bomb (up to 3),
					// 2 health (+3, capped at maxHealth), 3 the move speed level.
					switch (mode) {
						case 0:
							if (mainGunLevel < 4) {
								mainGunLevel++;
							}
							// On difficulty 0 the first pickup of each type shows a message and
							// switches to state 51, only while its achieved flag is clear.
							if (Game.difficulty == 0 && !achieved[0]) {
								achieved[0] = true;
								Game.showMessage(Game.texts[105]);
								Game.setState(51);
							}
							break;
						case 1:
							if (bombs < 3) {
								bombs++;
							}
							if (Game.difficulty == 0 && !achieved[1]) {
								achieved[1] = true;
								Game.showMessage(Game.texts[106]);
								Game.setState(51);
							}
							break;
						case 2:
							player.health += 3;
							if (player.health > Game.maxHealth) {
								player.health = Game.maxHealth;
							}
							// After healing, the damage pose is worked out again from the
							// thresholds; above both, a damage pose 1 or 2 goes back to the normal
							// pose 0.
							for (int n = damageThresholds.length - 1; n >= 0; n--) {
								if (player.health <= damageThresholds[n]) {
									player.enterState(n + 1);
									break;
								} else if (n == 0 && (player.action == 1 || player.action == 2)) {
									player.enterState(0);
								}
							}
							if (Game.difficulty == 0 && !achieved[2]) {
								achieved[2] = true;
								Game.showMessage(Game.texts[107]);
								Game.setState(51);
							}
							break;
						case 3:
							if (speedLevel < speedSteps.length - 1) {
								speedLevel++;
							}
							if (Game.difficulty == 0 && !achieved[3]) {
								achieved[3] = true;
								Game.showMessage(Game.texts[108]);
								Game.setState(51);
							}
							break;
						default:
							break;
					}
					Game.removeSprite(slot);
				}
				if (posX >= 61440 || posY <= Game.cameraY << 8 || posY >= 320 + Game.cameraY << 8) {
					Game.removeSprite(slot);
				}
				return;
			}
			case 25: {
				if (slot != -1) {
					// Player shot: mode 0 flies straight, mode 1 steers toward its target while
					// hasTarget holds.
					switch (mode) {
						case 0:
							posX += stepX;
							posY += stepY;
							break;
						case 1:
							posX += stepX;
							posY += stepY;
							if (hasTarget) {
								// steer toward the locked target and pick the matching rotation frame
								int dx = posX - Game.spritePool[parentSlot].posX >> 8;
								int dy = posY - Game.spritePool[parentSlot].posY >> 8;
								int dist;
								int steps;
								// Steers as the enemy homing shot does, with the speed from
								// missileTable and the offset taken as shot minus target.
								if ((steps = ((dist = isqrt(dx * dx + dy * dy)) << 8) / (missileTable[groupIndex][0] << 8)) == 0) {
									steps = 1;
								}
								stepX = (dx << 8) / steps;
								stepY = (dy << 8) / steps;
								int angle = 0;
								int sine = Math.abs((dy << 8) / dist);
								for (int n = 0; n < 90; n++) {
									if (sine <= Game.sinTable[n]) {
										angle = n;
										break;
									}
									if (n == 89) {
										angle = n;
										break;
									}
									if (sine < Game.sinTable[n + 1]) {
										angle = n;
										break;
									}
								}
								if (dx >= 0) {
									if (dy >= 0) {
										angle = 180 - angle;
										if (stepX > 0) {
											stepX = -stepX;
										}
										if (stepY > 0) {
											stepY = -stepY;
										}
									} else {
										angle += 180;
										if (stepX > 0) {
											stepX = -stepX;
										}
										stepY = Math.abs(stepY);
									}
								} else if (dy >= 0) {
									stepX = Math.abs(stepX);
									if (stepY > 0) {
										stepY = -stepY;
									}
								} else {
									angle = 360 - angle;
									stepX = Math.abs(stepX);
									if (stepY < 0) {
										stepY = -stepY;
									}
								}
								// Each weapon level owns 24 rotation actions, so level 1 at 90
								// degrees plays action 30.
								enterState(angle / 15 + groupIndex * 24);
							}
							break;
						default:
							break;
					}
					// The first enemy, breakable enemy shot or charging kind 19 touching the
					// second box is handled; ships lose health only once the boss can fire.
					int idx = Game.activeHead;
					readBox(1, scratchPos);
					short next;
					for (; idx >= 0; idx = next) {
						next = Game.nextActive[idx];
						Sprite other = Game.spritePool[idx];
						if (isEnemy(other)) {
							if (other.overlaps(scratchPos)) {
								if (isShip(other)) {
									if (canFire) {
										other.health -= damage;
									}
								} else {
									other.health -= damage;
									// Non-ship kills outside a boss fight raise bossKills.
									if (other.health <= 0 && !levelActive) {
										bossKills++;
									}
								}
								if (other.health <= 0) {
									destroy(other);
								} else if (mode == 1) {
									spawn(20, 2, posX, posY, false);
								} else {
									spawn(20, 3, posX, posY, false);
								}
								Game.removeSprite(slot);
								return;
							}
						} else if (other.kind == 22) {
							// Only straight shots (mode 0) break enemy shots, and only those in
							// modes 0, 2 and 6 or mode 3 still in its first action.
							if ((other.mode == 0 || other.mode == 2 || other.mode == 3 && other.action == typeTable[other.typeId][7] || other.mode == 6)
									&& mode == 0 && other.overlaps(scratchPos)) {
								other.health -= damage;
								if (other.health <= 0) {
									if (other.mode == 6) {
										spawn(20, 0, posX, posY, false);
									} else {
										spawn(20, 2, posX, posY, false);
									}
									Game.removeSprite(other.slot);
									totalScore += typeTable[other.typeId][11];
								} else {
									spawn(20, 3, posX, posY, false);
								}
								Game.removeSprite(slot);
								return;
							}
						} else if (other.kind == 19 && (other.action == 8 || other.action == 7 || other.action == 6) && other.overlaps(scratchPos)) {
							other.playAction(9, true);
						}
					}
					// Shots live only strictly inside the 240-pixel width and the visible rows.
					if (posX < 61440 && posY > Game.cameraY << 8 && posY < 320 + Game.cameraY << 8 && posX > 0) {
						return;
					}
					Game.removeSprite(slot);
					return;
				}
				return;
			}
			case 26:
				orbitAndHit(this);
				return;
			case 27:
				updateShip(this);
				return;
			case 28: {
				// Rises by Game.driftSpeed pixels each tick and lasts at most 40 ticks.
				posY -= Game.driftSpeed << 8;
				if (posY <= Game.cameraY - 10 << 8 || tick % 40 == 0) {
					Game.removeSprite(slot);
				}
				return;
			}
			case 29: {
				if (ended) {
					Game.removeSprite(slot);
				}
				return;
			}
			case 30: {
				if (ended) {
					Game.removeSprite(slot);
				}
				return;
			}
			case 32:
				updateDropper();
				break;
			default:
				break;
		}
	}

	/**
	 * Sets up a freshly placed sprite for its kind; spawn calls it after the position and action
	 * are set.
	 */
	public final void initState() {
		if (kind < 32) {
			// Kinds below 32 take their image from Game.sprites.
			animSet.image = Game.sprites[kind];
		}
		switch (kind) {
			case 0: {
				// Setting up the player ends any boss state and makes this sprite the player.
				levelActive = false;
				player = this;
				Game.resetPlayer();
				if (Game.gameState != 49) {
					posX = 3072;
				}
				maxX = posY;
				// Starting health is the number in Game.texts at the difficulty index.
				health = Integer.parseInt(Game.texts[Game.difficulty]);
				layer = 11;
				// The marks split maxHealth into thirds: maxHealth 30 gives 20 and 10.
				int step = Game.maxHealth / 3;
				for (int n = 0; n < damageThresholds.length; n++) {
					damageThresholds[n] = Game.maxHealth - step * (n + 1);
				}
				hurtFlag = false;
				hurtTimer = 0;
				moveMode = MOVE_NONE;
				createRing();
				// extraWeapons 4 at -1 means no helper ship.
				if (Game.gameState != 49 && extraWeapons[4] != -1) {
					spawn(27, 0, posX, posY, false);
				}
				dirMode = DIR_NONE;
				return;
			}
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12: {
				layer = 12;
				state = 0;
				// A boss minion keeps the health and glide set by its boss and skips path setup.
				if (levelActive && kind == 9) {
					ordinal = 0;
					break;
				}
				health = enemyTable[kind - 1][5];
				typeId = enemyTable[kind - 1][0];
				// One of the four path choices in enemyTable columns 1 to 4 is picked at random.
				int pathChoice = Game.random(1, 4);
				pathId = enemyTable[kind - 1][pathChoice];
				pathTick = 0;
				pathStep = 0;
				// Column 1 of the first row is the start y relative to the camera; a negative
				// start places the enemy above the screen and sets flipX.
				posY = (Game.paths[pathId][0][1] << 8) + (Game.cameraY << 8);
				if (posY >> 8 < Game.cameraY) {
					flipX = true;
				}
				pathRepeat = 0;
				pathCounter = 0;
				pathActive = false;
				parentSlot = -1;
				linkId = -1;
				return;
			}
			case 13: {
				levelActive = true;
				// Actions 0, 2 and 6 make the main part, a gun and a fan gun as modes 0, 1 and 2;
				// the rest of the setup is shared.
				switch (action) {
					case 0:
						startY = posY;
						mode = 0;
						setPlayerDrift();
						break;
					case 2:
						mode = 1;
						typeId = params[1];
						break;
					case 6:
						mode = 2;
						typeId = params[1];
						break;
					default:
						break;
				}
				health = params[0];
				// Offset from the main part; posX is parked 500 pixels away until the kind 32
				// action 1 trigger brings the part back to its path start less this offset.
				linkId = startY - posY;
				posX += 128000;
				pathId = Integer.parseInt(Game.texts[60]);
				state = 0;
				roundOver = false;
				canFire = false;
				pathStep = 0;
				pathTick = 0;
				pathRepeat = 0;
				pathCounter = 0;
				Game.actorIds[entryIndex] |= 0x400;
				return;
			}
			case 14: {
				levelActive = true;
				mode = 0;
				// Boss 14 starts at x 290 pixels, beyond the 240-pixel width, and slides in.
				posX = 74240;
				posY = Game.cameraY + 160 << 8;
				health = params[0];
				state = 0;
				bossDelay = boss14Table[0][0];
				canFire = false;
				roundOver = false;
				Game.actorIds[entryIndex] |= 0x400;
				setPlayerDrift();
				return;
			}
			case 15: {
				levelActive = true;
				linkId = 0;
				posX += 128000;
				pathId = Integer.parseInt(Game.texts[61]);
				state = 0;
				roundOver = false;
				canFire = false;
				pathStep = 0;
				pathTick = 0;
				pathRepeat = 0;
				pathCounter = 0;
				health = params[0];
				Game.actorIds[entryIndex] |= 0x400;
				setPlayerDrift();
				// resetFire clears the wave counters and the next line leaves the wave off, so
				// state 2 starts the first one after boss15Table column 2 ticks.
				resetFire();
				spawnActive = false;
				spawned = 0;
				return;
			}
			case 16: {
				levelActive = true;
				// Action 0 is boss 16's body, 10 an arm, and any other action a mount that creates
				// an arm at its second box.
				switch (action) {
					case 0:
						startY = posY;
						mode = 0;
						setPlayerDrift();
						health = params[0];
						Game.actorIds[entryIndex] |= 0x400;
						armCount = 0;
						armTimer = 0;
						flip = false;
						lowHealth = false;
						break;
					case 10:
						mode = 1;
						health = boss16Table[0][4];
						// Each arm takes the next of the six armSlots entries; more than six
						// would overflow the array.
						armSlots[armCount] = (short) slot;
						poolIndex = armCount;
						armCount++;
						break;
					default: {
						mode = 2;
						readBox(1, scratchPos);
						Sprite arm = spawn(16, 10, scratchPos[0] << 8, scratchPos[1] << 8, false);
						arm.parentSlot = slot;
						Game.actorIds[entryIndex] |= 0x400;
						break;
					}
				}
				linkId = startY - posY;
				posX += 128000;
				pathId = Integer.parseInt(Game.texts[62]);
				state = 0;
				roundOver = false;
				canFire = false;
				pathStep = 0;
				pathTick = 0;
				pathRepeat = 0;
				pathCounter = 0;
				return;
			}
			case 17: {
				state = 0;
				levelActive = true;
				mode = 0;
				health = params[0];
				canFire = false;
				roundOver = false;
				Game.actorIds[entryIndex] |= 0x400;
				setPlayerDrift();
				pathIndex = 0;
				pathStepCount = 0;
				pathSpeedDelta = 0;
				return;
			}
			case 18: {
				levelActive = true;
				// Boss 18: action 0 the main turret (mode 0), 2 and 3 the beam parts in modes 2
				// and 1.
				switch (action) {
					case 0:
						startY = posY;
						mode = 0;
						setPlayerDrift();
						break;
					case 2:
						mode = 2;
						break;
					case 3:
						mode = 1;
						break;
					default:
						break;
				}
				health = params[0];
				linkId = startY - posY;
				posX += 128000;
				pathId = Integer.parseInt(Game.texts[63]);
				state = 0;
				roundOver = false;
				canFire = false;
				Game.actorIds[entryIndex] |= 0x400;
				pathStep = 0;
				pathTick = 0;
				pathRepeat = 0;
				pathCounter = 0;
				waveCount = 0;
				waveActive = false;
				waveReady = false;
				// Both timers start at 1, so the first mine pair comes when pairTimer reaches
				// boss18Table column 10.
				pairTimer = 1;
				burstTimer = 1;
				return;
			}
			case 19: {
				if (spawnerIndex == 1) {
					layer = 13;
				} else {
					layer = 9;
				}
				// Outside a boss, a kind 19 that is not a shot comes from a level record and
				// starts at x 12 pixels; poolIndex 0 marks that case.
				if (!levelActive && action != 5) {
					poolIndex = 0;
					posX = 3072;
					Game.actorIds[entryIndex] |= 0x400;
					return;
				}
				poolIndex = 1;
				break;
			}
			case 22: {
				layer = 13;
				moveTick = 0;
				decelTick = 0;
				return;
			}
			case 23:
				return;
			case 24:
				return;
			case 25: {
				stepX = 0;
				stepY = 0;
				hasTarget = false;
				parentSlot = -1;
				return;
			}
			case 27: {
				if (Game.gameState != 49) {
					chooseShipAction(this);
				}
				return;
			}
			case 28: {
				layer = 1;
				return;
			}
			case 29:
				return;
			case 32: {
				tick = 0;
				switch (action) {
					case 0:
						// Dropper params: kind offset, total enemies, the pickup left by the last
						// kill, and the launch period in ticks.
						linkId = params[0];
						delay = params[1];
						ordinal = params[2];
						poolIndex = params[3];
						droppedCount = 0;
						dropCount = 0;
						dropLimit = delay;
						return;
					case 1: {
						// Action 1 releases the scroll, brings the parked boss parts back and
						// shows a kind 30 effect at the screen centre.
						Game.scrollLocked = false;
						Game.scrollStep = 0;
						Game.scrollOffset = 0;
						Game.driftSpeed = 0;
						Game.actorIds[entryIndex] |= 0x400;
						Game.removeSprite(slot);
						short next;
						for (int idx = Game.activeHead; idx >= 0; idx = next) {
							next = Game.nextActive[idx];
							Sprite other = Game.spritePool[idx];
							if (other.kind == 13 || other.kind == 16 || other.kind == 15 || other.kind == 18) {
								// Undoes the 500-pixel park and restores each part's offset from
								// the main part.
								other.posX -= 128000;
								other.posY = (Game.paths[other.pathId][0][1] << 8) + (Game.cameraY << 8);
								other.posY -= other.linkId;
							}
						}
						spawn(30, 0, Game.cameraX + 120 << 8, Game.cameraY + 160 << 8, false);
						return;
					}
					case 2: {
						short type = params[0];
						short count = params[1];
						// Action 2 builds a column of count walls spaced evenly down the 320-pixel
						// screen: 3 walls sit 80, 160 and 240 pixels down, at x 180.
						int spacing = 320 / (count + 1);
						for (int n = 0; n < count; n++) {
							Sprite wall = spawn(22, 18, 46080, Game.cameraY + spacing * (n + 1) << 8, false);
							wall.velX = typeTable[type][1] << 8;
							wall.typeId = type;
							wall.mode = 6;
							wall.health = typeTable[type][13];
							wall.layer = 8;
						}
						Game.actorIds[entryIndex] |= 0x400;
						Game.removeSprite(slot);
						return;
					}
					default:
						return;
				}
			}
			default:
				break;
		}
	}

	/**
	 * Picks the helper ship's next action from the weighted rolls in shipActionRolls for its
	 * level.
	 */
	private static void chooseShipAction(Sprite ship) {
		int roll = Game.random(0, 100);
		byte level = extraWeapons[4];
		int choice = 0;
		// The roll must lie between the previous and current upper bounds; for level 0 a roll of
		// 70 lies in 60 to 89 and gives action 4. A roll at or above the last bound matches
		// nothing and keeps the first entry.
		for (int n = 0; n < shipActionRolls[level].length; n++) {
			if (n > 0) {
				if (roll < shipActionRolls[level][n][1] && roll >= shipActionRolls[level][n - 1][1]) {
					choice = n;
					break;
				}
			} else if (roll >= 0 && roll < shipActionRolls[level][n][1]) {
				choice = n;
				break;
			}
		}
		ship.mode = 0;
		ship.playAction(shipActionRolls[level][choice][0], true);
		// Moves (0, 2, 3) get a new pivot; firing (4) becomes a move back when the ship is 100
		// pixels or more from the screen centre.
		switch (ship.action) {
			case 0:
			case 2:
			case 3:
				chooseShipPivot(ship);
				return;
			case 4:
				if ((ship.posY >> 8) - (Game.cameraY + 160) >= 100) {
					ship.playAction(3, true);
					ship.flipX = false;
					chooseShipPivot(ship);
					return;
				}
				if ((ship.posY >> 8) - (Game.cameraY + 160) <= -100) {
					ship.playAction(3, true);
					ship.flipX = true;
					chooseShipPivot(ship);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Picks a target y a random 0 to 150 pixels below the screen centre and sets the ship moving
	 * toward it, 6 pixels a tick for action 0 and 4 otherwise, with flipX true when moving down.
	 */
	private static void chooseShipPivot(Sprite ship) {
		int offset = Game.random(0, 150);
		if ((pivotY = Game.cameraY + 160 + offset << 8) >= ship.posY) {
			ship.flipX = true;
			if (ship.action == 0) {
				ship.velY = 1536;
				return;
			}
			ship.velY = 1024;
			return;
		}
		ship.flipX = false;
		if (ship.action == 0) {
			ship.velY = -1536;
			return;
		}
		ship.velY = -1024;
	}

	/**
	 * Runs the helper ship: mode 0 plays an action, mode 1 chooses the next one and mode 2 follows
	 * the player's victory pose; it also bumps kind 19 sprites it touches.
	 */
	private static void updateShip(Sprite ship) {
		if (Game.gameState == 49) {
			return;
		}
		if (ship.mode == 0) {
			switch (ship.action) {
				case 0:
				case 2:
				case 3:
					// The pivot scrolls with the screen so the move ends at the same screen point.
					pivotY += Game.scrollStep << 8;
					// Within 6 pixels of the pivot, or when action 2 ends, the move is done.
					if (Math.abs(ship.posY - pivotY >> 8) <= 6) {
						ship.mode = 1;
						break;
					}
					if (ship.action == 2 && ship.ended) {
						ship.mode = 1;
					}
					break;
				case 4: {
					ship.readBox(1, scratchPos);
					if (scratchPos[0] != scratchPos[2]) {
						// While its second box is not empty, the firing action launches a homing
						// missile of the ship's level each tick, aimed by findTarget.
						Sprite shot = spawn(25, extraWeapons[4] * 24, scratchPos[0] << 8, scratchPos[1] << 8, false);
						shot.groupIndex = extraWeapons[4];
						findTarget(shot);
						shot.mode = 1;
						shot.damage = shipGunTable[0][shot.groupIndex];
					}
					if (ship.ended) {
						ship.mode = 1;
					}
					break;
				}
				case 5:
					if (ship.ended) {
						ship.mode = 1;
					}
					break;
				default:
					break;
			}
		} else if (ship.mode == 1) {
			chooseShipAction(ship);
		}
		if (ship.action != 4) {
			short next;
			for (int idx = Game.activeHead; idx >= 0; idx = next) {
				next = Game.nextActive[idx];
				Sprite other = Game.spritePool[idx];
				// Touching a kind 19 outside its shot and charge actions knocks it back and makes
				// the ship flinch (action 5) facing away from it.
				if (other.kind == 19 && other.action != 5 && other.action != 8 && ship.action != 9 && ship.action != 2) {
					ship.readBox(0, scratchPos);
					if (other.overlaps(scratchPos)) {
						other.playAction(2, true);
						if (ship.posY < other.posY) {
							ship.flipX = false;
						} else {
							ship.flipX = true;
						}
						ship.playAction(5, true);
						ship.mode = 0;
						break;
					}
				}
			}
		}
		if (ship.action != 1 && player.action == 10) {
			ship.playAction(1, true);
			ship.mode = 2;
		}
		ship.posY += ship.velY;
		// The ship is removed when the player enters the death pose.
		if (player.action == 3) {
			Game.removeSprite(ship.slot);
		}
	}

	/**
	 * Places sprite on a circle round the 8.8 centre at angle degrees: the offsets are 25 times
	 * the Game.sinTable and Game.cosTable entries for the angle folded into 0 to 89, and the
	 * quadrant sets their signs. At 120 degrees the folded angle is 60; x gains and y loses.
	 */
	private static void placeOnCircle(Sprite sprite, int centerX, int centerY, int angle) {
		int quadrant = angle / 90 + 1;
		int rem = angle % 90;
		switch (quadrant) {
			case 2:
				// In quadrants 2 and 4 the angle is mirrored, and 90 maps to 89 so the index stays
				// below 90.
				if ((rem = 90 - rem) == 90) {
					rem = 89;
				}
				break;
			case 4:
				if ((rem = 90 - rem) == 90) {
					rem = 89;
				}
				break;
			default:
				break;
		}
		sprite.posX = Game.sinTable[rem] * 25;
		sprite.posY = Game.cosTable[rem] * 25;
		switch (quadrant) {
			case 1:
				sprite.posX = centerX + sprite.posX;
				sprite.posY = centerY + sprite.posY;
				return;
			case 2:
				sprite.posX = centerX + sprite.posX;
				sprite.posY = centerY - sprite.posY;
				return;
			case 3:
				sprite.posX = centerX - sprite.posX;
				sprite.posY = centerY - sprite.posY;
				return;
			case 4:
				sprite.posX = centerX - sprite.posX;
				sprite.posY = centerY + sprite.posY;
				break;
			default:
				break;
		}
	}

	/**
	 * Turns an orb 20 degrees a tick round a point 15 pixels ahead of the player and destroys the
	 * first enemy shot its first box touches, adding the shot's score; the orb itself stays.
	 */
	private static void orbitAndHit(Sprite orb) {
		orb.linkId += 20;
		if (orb.linkId >= 360) {
			orb.linkId -= 360;
		}
		int centerX = player.posX + 3840;
		int centerY = player.posY;
		// When the player has control, the centre already includes this tick's up or down step for
		// keys 1 and 2.
		if (!levelActive || canFire) {
			if (!Game.keyHeld(1) && !Game.keyPressed(1)) {
				if (Game.keyHeld(2) || Game.keyPressed(2)) {
					centerY += speedSteps[speedLevel][1] << 8;
				}
			} else {
				centerY -= speedSteps[speedLevel][0] << 8;
			}
		}
		// While dodging, the centre is pushed forward along dodgeOffsets, then pulled back in
		// reverse.
		if (moveMode == MOVE_UP) {
			if (player.tick < dodgeOffsets.length) {
				centerX += dodgeOffsets[player.tick] << 8;
			}
		} else if (moveMode == MOVE_DOWN && player.tick < dodgeOffsets.length) {
			centerX += dodgeOffsets[dodgeOffsets.length - player.tick - 1] << 8;
		}
		placeOnCircle(orb, centerX, centerY, orb.linkId);
		int idx = Game.activeHead;
		orb.readBox(0, scratchPos);
		short next;
		for (; idx >= 0; idx = next) {
			next = Game.nextActive[idx];
			Sprite other = Game.spritePool[idx];
			if (other.kind == 22 && other.mode != 6) {
				boolean hit;
				// An empty orb box never hits.
				if (scratchPos[0] != scratchPos[2] || scratchPos[1] != scratchPos[3]) {
					other.readBox(1, scratchBox);
					if (scratchBox[0] < scratchPos[2] && scratchBox[1] < scratchPos[3] && scratchBox[2] > scratchPos[0] && scratchBox[3] > scratchPos[1]) {
						hit = true;
					} else {
						hit = false;
					}
				} else {
					hit = false;
				}
				if (hit) {
					// Shots in modes 0, 2 and first-action 3 leave effect 2, the rest effect 3.
					if (other.mode != 0 && other.mode != 2 && (other.mode != 3 || other.action != typeTable[other.typeId][7])) {
						spawn(20, 3, orb.posX, orb.posY, false);
					} else {
						spawn(20, 2, orb.posX, orb.posY, false);
					}
					Game.removeSprite(other.slot);
					totalScore += typeTable[other.typeId][11];
					return;
				}
			}
		}
		if (player.action == 3 || player.action == 10) {
			Game.removeSprite(orb.slot);
		}
	}

	/**
	 * Runs each tick of a dying boss: it records the position and sets roundOver, clears enemy
	 * shots, missiles, minions and kind 19 sprites on the first tick, and when the death animation
	 * ends adds the bonus from Game.texts, removes the boss and starts the player's held victory
	 * pose.
	 */
	private static void finishLevel(Sprite boss) {
		lastX = boss.posX;
		lastY = boss.posY;
		roundOver = true;
		// destroy's playAction reset tick to 0, so the first update after it sees 1.
		if (boss.tick == 1) {
			combo = 0;
			short next;
			for (int idx = Game.activeHead; idx >= 0; idx = next) {
				next = Game.nextActive[idx];
				Sprite other = Game.spritePool[idx];
				if (other.kind == 22 || other.kind == 25 || other.kind == 9 || other.kind == 19) {
					Game.removeSprite(other.slot);
				}
			}
		}
		if (boss.ended) {
			totalScore += Integer.parseInt(Game.texts[70 + Game.difficulty]);
			Game.removeSprite(boss.slot);
			player.playAction(10, true);
			player.statusFlags |= 0x10;
			hurtFlag = false;
		}
	}

	/**
	 * Points the player's velY toward the screen centre at its up or down speed; the player's
	 * update then moves it until it crosses the centre.
	 */
	private static void setPlayerDrift() {
		if (player.posY >= Game.cameraY + 160 << 8) {
			player.velY = -(speedSteps[speedLevel][0] << 8);
			return;
		}
		player.velY = speedSteps[speedLevel][1] << 8;
	}

	/**
	 * Boss 14 modes: 0 slides in to x 160 and arms the fight, 1 waits bossDelay ticks, 2 charges
	 * at the player's earlier position, 3 plays a hit animation before the rebound in 4, 7 and 8
	 * back off to the right, 5 sweeps vertically firing, 6 returns to the centre and 9 fires aimed
	 * volleys.
	 */
	private static void updateBoss14(Sprite boss) {
		if (boss.state == -1) {
			finishLevel(boss);
			return;
		}
		switch (boss.mode) {
			case 0:
				if (!Game.scrollLocked) {
					// 1280 is 5 pixels a tick and 40960 is x 160.
					boss.posX -= 1280;
				}
				if (boss.posX <= 40960) {
					boss.posX = 40960;
					boss.mode = 1;
					boss.tick = 0;
					canFire = true;
				}
				break;
			case 1:
				if (boss.tick >= bossDelay) {
					computeAim(boss);
					boss.mode = 2;
				}
				break;
			case 2: {
				// The charge is re-aimed each tick at the stored target with a speed that grows by
				// column 2 while below column 3. Speeds are whole pixels: an offset of (-30, -40)
				// at speed 4 gives 3200 steps and moves of -2 and -3 pixels.
				int dx = chaseTargetX - boss.posX >> 8;
				int dy = chaseTargetY - boss.posY >> 8;
				int steps = (isqrt(dx * dx + dy * dy) << 8) / chaseSpeed;
				boss.velX = (dx << 8) / steps << 8;
				boss.velY = (dy << 8) / steps << 8;
				if (chaseSpeed < boss14Table[0][3]) {
					chaseSpeed += boss14Table[0][2];
				}
				break;
			}
			case 3:
				// After the hit animation the boss rebounds with the charge's x speed reversed and
				// its y speed kept.
				if (boss.ended) {
					boss.mode = 4;
					boss.enterState(0);
					boss.velX = -chaseVelX;
					boss.velY = chaseVelY;
				}
				break;
			case 4: {
				// A rebound meeting the top or bottom edge backs off (mode 7); getting back to x
				// 160 starts another charge, and the fourth such return switches to aimed volleys.
				boss.readBox(0, scratchPos);
				if (boss.velY < 0) {
					if (scratchPos[1] <= Game.cameraY) {
						boss.mode = 7;
						boss.playAction(3, true);
						phase1Count = 0;
					}
				} else if (scratchPos[3] >= Game.cameraY + 320) {
					boss.mode = 7;
					boss.playAction(3, true);
					phase1Count = 0;
				}
				if (boss.posX >= 40960) {
					if (++phase1Count >= 4) {
						phase2Count = 0;
						boss.mode = 9;
						boss.playAction(2, true);
						break;
					}
					boss.mode = 2;
					boss.playAction(0, true);
					computeAim(boss);
				}
				break;
			}
			case 5: {
				// Sweeping, the boss fires as it goes and turns back at either edge.
				boss.readBox(0, scratchPos);
				if (boss.velY < 0) {
					if (scratchPos[1] <= Game.cameraY) {
						boss.mode = 6;
						boss.velY = -boss.velY;
						break;
					}
					fireBurst(boss, false, false);
					break;
				}
				if (scratchPos[3] >= Game.cameraY + 320) {
					boss.mode = 6;
					boss.velY = -boss.velY;
					break;
				}
				fireBurst(boss, true, false);
				break;
			}
			case 6:
				if (boss.velY < 0) {
					if (boss.posY <= Game.cameraY + 160 << 8) {
						boss.mode = 2;
						boss.playAction(0, true);
						computeAim(boss);
					}
					break;
				}
				if (boss.posY >= Game.cameraY + 160 << 8) {
					boss.mode = 2;
					boss.playAction(0, true);
					computeAim(boss);
				}
				break;
			case 7:
				if (boss.ended) {
					boss.playAction(4, true);
					// Backing off moves right at column 1 pixels; at x 160 the sweep starts,
					// moving up when below the centre and down otherwise, with both shot types
					// fired at once.
					boss.velX = boss14Table[0][1] << 8;
					boss.mode = 8;
				}
				break;
			case 8:
				if (boss.posX >= 40960) {
					boss.mode = 5;
					boss.playAction(4, true);
					boss.velY = boss14Table[0][4] << 8;
					if (boss.posY > Game.cameraY + 160 << 8) {
						boss.velY = -boss.velY;
						fireBurst(boss, false, true);
						break;
					}
					fireBurst(boss, true, true);
				}
				break;
			case 9:
				// Mode 9 fires a column 9 shot every column 10 ticks and charges again after
				// column 11 of them.
				if (boss.tick % boss14Table[0][10] == 0) {
					boss.readBox(1, scratchPos);
					short type = boss14Table[0][9];
					Sprite shot = spawn(22, typeTable[type][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
					shot.typeId = type;
					shot.aimAt(boss);
					if (++phase2Count >= boss14Table[0][11]) {
						boss.mode = 2;
						boss.playAction(0, true);
						phase1Count = 0;
						computeAim(boss);
					}
				}
				break;
			default:
				break;
		}
		// During a charge, touching the player deals column 12 damage and ends the charge in mode
		// 3 with action 5.
		if (fireBurstCheck(boss, boss14Table[0][12]) && boss.mode == 2) {
			boss.mode = 3;
			boss.playAction(5, true);
			Game.flashScreen();
			spawn(20, 2, boss.posX, boss.posY, false);
			phase1Count = 0;
		}
		boss.posX += boss.velX;
		boss.posY += boss.velY;
		// A charge reaching x 12 pixels stops there with action 1.
		if (boss.posX <= 3072 && boss.mode == 2) {
			boss.posX = 3072;
			boss.mode = 3;
			boss.playAction(1, true);
			Game.flashScreen();
		}
	}

	/**
	 * Fires shot type column 5 every column 6 ticks and type column 7 every column 8 ticks from
	 * the second box, or both at once when force is set; down sets each shot's flipX.
	 */
	private static void fireBurst(Sprite boss, boolean down, boolean force) {
		if (boss.tick % boss14Table[0][6] == 0 || force) {
			boss.readBox(1, scratchPos);
			short type = boss14Table[0][5];
			Sprite shot = spawn(22, typeTable[type][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
			shot.typeId = type;
			shot.flipX = down;
			shot.aimAt(boss);
		}
		if (boss.tick % boss14Table[0][8] == 0 || force) {
			boss.readBox(1, scratchPos);
			short type = boss14Table[0][7];
			Sprite shot = spawn(22, typeTable[type][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
			shot.typeId = type;
			shot.flipX = down;
			shot.aimAt(boss);
		}
	}

	/**
	 * Aims a new charge at the player's current position at the starting speed and keeps that
	 * velocity for the rebound in mode 4.
	 */
	private static void computeAim(Sprite boss) {
		chaseSpeed = boss14Table[0][1];
		chaseTargetX = player.posX;
		chaseTargetY = player.posY;
		int dx = chaseTargetX - boss.posX >> 8;
		int dy = chaseTargetY - boss.posY >> 8;
		int steps = (isqrt(dx * dx + dy * dy) << 8) / chaseSpeed;
		boss.velX = (dx << 8) / steps << 8;
		boss.velY = (dy << 8) / steps << 8;
		chaseVelX = boss.velX;
		chaseVelY = boss.velY;
	}

	/**
	 * Deals amount damage when the source's second box meets the player's first box and the player
	 * is not already hurt, updates the pose, and returns true for any such contact, invincible or
	 * not.
	 */
	private static boolean fireBurstCheck(Sprite source, int amount) {
		source.readBox(1, scratchPos);
		if (player.overlaps(scratchPos) && !hurtFlag) {
			if (!Game.invincible) {
				player.health -= amount;
				hurtFlag = true;
			}
			if (player.health > 0) {
				for (int n = damageThresholds.length - 1; n >= 0; n--) {
					if (player.health <= damageThresholds[n]) {
						player.enterState(n + 1);
						return true;
					}
				}
				return true;
			}
			player.enterState(3);
			player.statusFlags |= 0x10;
			return true;
		}
		return false;
	}

	/**
	 * Boss 16: mode 0 is the body, mode 1 the arms and other modes the mounts; every part leaves
	 * once roundOver is set.
	 */
	private static void updateBoss16(Sprite enemy) {
		if (enemy.state == -1) {
			switch (enemy.mode) {
				case 0:
					finishLevel(enemy);
					return;
				case 1: {
					if (roundOver) {
						Game.removeSprite(enemy.slot);
						return;
					}
					// A destroyed arm frees its armSlots entry so picks skip it.
					armSlots[enemy.poolIndex] = -1;
					Game.removeSprite(enemy.slot);
					break;
				}
				default:
					if (roundOver) {
						Game.removeSprite(enemy.slot);
						return;
					}
					break;
			}
		}
		if (roundOver) {
			Game.removeSprite(enemy.slot);
			return;
		}
		if (!Game.scrollLocked) {
			behaviour: switch (enemy.mode) {
				case 0:
					// 30 percent in integer maths: params[0] 100 gives 30 and 15 gives 3.
					if (enemy.health <= enemy.params[0] / 10 * 3) {
						lowHealth = true;
					}
					if (flip || lowHealth) {
						// While arms are active, one attacks every column 0 + 1 ticks.
						if (armTimer < boss16Table[0][0]) {
							armTimer++;
						} else {
							armTimer = 0;
							// pick a random arm, skipping destroyed ones
							int pick = Game.random(0, 5);
							boolean found = true;
							// The scan moves forward and wraps; coming back to pick means every
							// arm is gone, so flip is cleared.
							if (armSlots[pick] == -1) {
								int n = pick;
								while (armSlots[n] == -1) {
									if (++n >= 6) {
										n = 0;
									}
									if (n == pick) {
										found = false;
										break;
									}
								}
								pick = n;
							}
							if (found) {
								Sprite arm = Game.spritePool[armSlots[pick]];
								arm.state = 2;
								arm.playAction(11, true);
							} else {
								flip = false;
							}
						}
					}
					// Gun states: 0 opens with action 1 unless the arm phase runs, 3 waits for it
					// to open, 4 fires, 5 closes back to 0; states 3 and 4 go on to the checks
					// below.
					switch (enemy.state) {
						case 0:
							if (flip && !lowHealth || !canFire) {
								break behaviour;
							}
							enemy.state = 3;
							enemy.playAction(1, true);
							break behaviour;
						case 3:
							if (enemy.ended) {
								enemy.state = 4;
								enemy.playAction(2, true);
								shotCount = 0;
							}
							break;
						case 4:
							break;
						case 5:
							if (enemy.ended) {
								enemy.state = 0;
								enemy.playAction(0, true);
							}
							break behaviour;
						default:
							break behaviour;
					}
					if (flip && !lowHealth) {
						enemy.state = 5;
						enemy.playAction(3, true);
						break;
					}
					// One column 2 shot every column 3 ticks; tick is reset so the period
					// restarts.
					if (enemy.tick % boss16Table[0][3] == 0) {
						shotCount++;
						enemy.tick = 0;
						enemy.readBox(1, scratchPos);
						short type = boss16Table[0][2];
						Sprite shot = spawn(22, typeTable[type][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
						shot.typeId = type;
						shot.aimAt(enemy);
					}
					break;
				case 1: {
					// Arms ride on their mount's second box: after an attack (state 2) they wait
					// column 1 ticks in state 1, then idle in action 10.
					Game.spritePool[enemy.parentSlot].readBox(1, scratchPos);
					enemy.posX = scratchPos[0] << 8;
					enemy.posY = scratchPos[1] << 8;
					switch (enemy.state) {
						case 1:
							if (enemy.delay < boss16Table[0][1]) {
								enemy.delay++;
								break;
							}
							enemy.state = 0;
							enemy.playAction(10, true);
							break;
						case 2:
							if (enemy.ended) {
								enemy.state = 1;
								enemy.delay = 0;
							}
							break;
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
			// Arms do not follow the path; each loop of the path toggles flip.
			if (enemy.mode != 1) {
				enemy.posX += Game.paths[enemy.pathId][enemy.pathStep][2] << 8;
				enemy.posY += Game.paths[enemy.pathId][enemy.pathStep][3] << 8;
				enemy.pathTick++;
				if (enemy.pathTick >= Game.paths[enemy.pathId][enemy.pathStep][4]) {
					enemy.pathStep++;
					enemy.pathTick = 0;
					if (enemy.pathStep < Game.paths[enemy.pathId].length && Game.paths[enemy.pathId][enemy.pathStep][6] == 1) {
						enemy.pathActive = true;
						canFire = true;
					}
				}
				if (enemy.pathStep == Game.pathLoops[enemy.pathId][1]) {
					enemy.pathStep = Game.pathLoops[enemy.pathId][0];
					enemy.pathTick = 0;
					flip = !flip;
				}
			}
		}
	}

	private static void drawAimLine(Sprite source, int unusedX, int lineY, int width, int unusedA, int unusedB) {
		// the beam runs from the source to x = 12; its edges hurt the player
		player.readBox(0, scratchBox);
		int x = 12;
		for (int n = 0; n < 3; n++) {
			int side = 0;
			while (side < 2) {
				int y;
				if (side == 0) {
					y = lineY - (width + 2 + 1) / 2;
				} else {
					y = lineY + (width + 2 + 1) / 2;
				}
				if ((scratchBox[0] == scratchBox[2] && scratchBox[1] == scratchBox[3] || scratchBox[0] >= x || scratchBox[2] <= x
						|| scratchBox[1] >= y || scratchBox[3] <= y) || hurtFlag) {
					side++;
					continue;
				}
				if (!Game.invincible) {
					player.health--;
					hurtFlag = true;
				}
				if (player.health > 0) {
					for (int i = damageThresholds.length - 1; i >= 0; i--) {
						if (player.health <= damageThresholds[i]) {
							player.enterState(i + 1);
							break;
						}
					}
					break;
				}
				player.enterState(3);
				player.statusFlags |= 0x10;
				break;
			}
			x += 5;
		}
		int fromX = source.posX >> 8;
		// Only the y values subtract the camera.
		int fromY = (source.posY >> 8) - Game.cameraY;
		int toY = lineY - Game.cameraY;
		// MIDP setColor takes 0xRRGGBB, so the width core lines are white; the outermost edge line
		// on each side uses one colour and the inner two another.
		Game.graphics.setColor(16777215);
		int offset = 0 - width / 2;
		for (int n = 0; n < width; n++) {
			Game.graphics.drawLine(fromX, fromY + offset, 12, toY + offset);
			offset++;
		}
		int upper = 0 - (width / 2 + 2 + 1);
		int lower = width / 2 + 2 + 1;
		for (int n = 0; n < 3; n++) {
			if (n < 1) {
				Game.graphics.setColor(13395660);
			} else {
				Game.graphics.setColor(16764159);
			}
			Game.graphics.drawLine(fromX, fromY + upper, 12, toY + upper);
			Game.graphics.drawLine(fromX, fromY + lower, 12, toY + lower);
			upper++;
			lower--;
		}
	}

	/**
	 * Fires two shots, dropOffset pixels apart, on the boss15Table column 1 period. They curve up
	 * or down as the path moves.
	 */
	private static void spawnShots(Sprite boss) {
		if (Game.frameCount % boss15Table[0][1] == 0) {
			boss.readBox(1, scratchPos);
			short type = boss15Table[0][0];
			Sprite shot = spawn(22, typeTable[type][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
			shot.typeId = type;
			boolean down;
			// Shots curve down when the current path row moves down.
			if (Game.paths[boss.pathId][boss.pathStep][3] > 0) {
				down = true;
			} else {
				down = false;
			}
			shot.flipX = down;
			shot.aimAt(boss);
			scratchPos[1] += dropOffset;
			Sprite second = spawn(22, typeTable[type][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
			second.typeId = type;
			second.flipX = down;
			second.aimAt(boss);
		}
	}

	/**
	 * Starts a new minion wave from the first spawn point.
	 */
	private static void resetFire() {
		spawnIndex = 0;
		spawnActive = true;
		spawnCount = 0;
		spawnTick = 0;
	}

	/**
	 * Sets a minion gliding to a point 35 pixels left and 40 above, level with, or 40 below its
	 * spawn point. At boss15Table column 9 speed 3, slot 0 is 54 pixels away by isqrt, giving 18
	 * steps of -497 and -568; poolIndex keeps the step count, and flipX is set when moving down.
	 */
	private static void setFormation(Sprite sp, int slotIdx) {
		int offsetX = 0;
		int offsetY = 0;
		switch (slotIdx) {
			case 0:
				offsetX = -35;
				offsetY = -40;
				break;
			case 1:
				offsetX = -35;
				offsetY = 0;
				break;
			case 2:
				offsetX = -35;
				offsetY = 40;
				break;
			default:
				break;
		}
		int toX = (sp.posX >> 8) + offsetX;
		int toY = (sp.posY >> 8) - Game.cameraY + offsetY;
		int fromX = sp.posX >> 8;
		int fromY = (sp.posY >> 8) - Game.cameraY;
		int dx = toX - fromX;
		int dy = toY - fromY;
		int steps = (isqrt(dx * dx + dy * dy) << 8) / (boss15Table[0][9] << 8);
		sp.stepX = (dx << 8) / steps;
		sp.stepY = (dy << 8) / steps;
		if (fromY - toY >= 0) {
			sp.flipX = false;
		} else {
			sp.flipX = true;
		}
		sp.poolIndex = steps;
	}

	/**
	 * Mine waves: after boss15Table column 10 idle ticks a wave starts and drops a kind 19 every
	 * column 11 frames at the next spawn point, column 12 per wave.
	 */
	private static void updateSpawner(Sprite boss) {
		if (!spawnerActive && ++spawnerTick % boss15Table[0][10] == 0) {
			spawnerIndex = 0;
			spawnerActive = true;
			spawnerTick = 0;
			spawnerCount = 0;
		}
		if (spawnerActive && Game.frameCount % boss15Table[0][11] == 0) {
			Sprite mine = spawn(19, 6, boss.posX + (spawnOffsets[spawnerIndex][0] << 8), boss.posY + (spawnOffsets[spawnerIndex][1] << 8), false);
			faceTowardPlayer(mine);
			if (++spawnerIndex >= 3) {
				spawnerIndex = 0;
			}
			if (++spawnerCount >= boss15Table[0][12]) {
				spawnerActive = false;
				spawnerTick = 0;
			}
		}
	}

	/**
	 * Boss 17 flies waypoint legs (mode 0) to its firing waypoint, hovers (1) and every column 2
	 * ticks picks a gun run (2) or a beam (4, growing in 5); mode 3 waits column 5 ticks before
	 * flying on. Contact deals column 10 damage.
	 */
	private static void updateBoss17(Sprite shooter) {
		if (shooter.state == -1) {
			finishLevel(shooter);
			return;
		}
		switch (shooter.mode) {
			case 0:
				if (!Game.scrollLocked) {
					nextWaypoint(shooter);
					if (shooter.mode == 0) {
						shooter.posX += shooter.stepX;
						shooter.posY += shooter.stepY;
						pathStepCount++;
					}
				}
				break;
			case 1:
				if (shooter.tick % boss17Table[0][2] == 0) {
					if (Game.random(0, 1) == 1) {
						shooter.mode = 2;
						shooter.playAction(0, true);
						break;
					}
					shooter.mode = 4;
					shooter.playAction(5, true);
				}
				break;
			case 2:
				switch (shooter.action) {
					case 0:
						if (shooter.ended) {
							shooter.playAction(3, true);
							// The direction and the shot type are chosen together.
							if (Game.random(0, 1) == 0) {
								pathReverse = true;
								shooter.typeId = boss17Table[0][3];
							} else {
								pathReverse = false;
								shooter.typeId = boss17Table[0][4];
							}
							shooter.pathCounter = 0;
							shooter.pathRepeat = 0;
							shooter.delay = typeTable[shooter.typeId][2];
						}
						break;
					case 1:
						if (shooter.ended) {
							shooter.playAction(2, true);
							shooter.mode = 3;
						}
						break;
					case 3:
						if (shooter.pathRepeat < typeTable[shooter.typeId][5]) {
							shooter.pathCounter++;
							if (shooter.pathCounter >= typeTable[shooter.typeId][6]) {
								// spread the shots evenly over the shooter's height
								shooter.readBox(1, scratchPos);
								// A box 60 pixels tall with 5 shots puts shot 2 at 24 pixels from
								// the top, or from the bottom when column 3 is negative.
								int span = scratchPos[3] - scratchPos[1];
								short shots = typeTable[shooter.typeId][5];
								if (typeTable[shooter.typeId][3] < 0) {
									scratchPos[1] = (short) (scratchPos[3] - span * shooter.pathRepeat / shots);
								} else {
									scratchPos[1] = (short) (scratchPos[1] + span * shooter.pathRepeat / shots);
								}
								spawnBullet(shooter);
								shooter.pathCounter = 0;
								shooter.pathRepeat++;
							}
							break;
						}
						shooter.playAction(1, true);
						break;
					default:
						break;
				}
				break;
			case 3:
				if (shooter.tick % boss17Table[0][5] == 0) {
					nextWaypoint(shooter);
					shooter.mode = 0;
				}
				break;
			case 4:
				if (shooter.ended) {
					shooter.mode = 5;
					shooter.playAction(6, true);
					shakeAmount = boss17Table[0][11];
				}
				break;
			case 5:
				// The beam widens by column 12 per tick from column 11 until it reaches column 13.
				if ((shakeAmount += boss17Table[0][12]) >= boss17Table[0][13]) {
					if (Game.random(0, 1) == 1) {
						shooter.mode = 2;
						shooter.playAction(0, true);
						break;
					}
					shooter.playAction(2, true);
					shooter.mode = 3;
				}
				break;
			default:
				break;
		}
		if (fireBurstCheck(shooter, boss17Table[0][10])) {
			spawn(20, 2, shooter.posX, shooter.posY, false);
		}
	}

	/**
	 * Chooses the next waypoint once the step count for the current leg runs out. Column 0 of
	 * boss17Table is the waypoint where the boss stops to fire.
	 */
	private static void nextWaypoint(Sprite shooter) {
		// when the current waypoint is reached, head for the next one
		if (pathStepCount == pathLength) {
			// The route starts by snapping to waypoint 0; waypoints are x and camera-relative y
			// pairs.
			if (pathIndex == 0) {
				shooter.posX = boss17Waypoints[0][pathIndex << 1] << 8;
				shooter.posY = boss17Waypoints[0][(pathIndex << 1) + 1] + Game.cameraY << 8;
			}
			// Arriving at the firing waypoint while flying hands over to mode 1 and arms the
			// fight.
			if (pathIndex == boss17Table[0][0] && shooter.mode == 0) {
				shooter.mode = 1;
				shooter.tick = 0;
				canFire = true;
				return;
			}
			int next;
			// Past the firing waypoint the route runs backward, from it to the last waypoint,
			// unless pathReverse; forward runs wrap back to the firing waypoint.
			if (!pathReverse && pathIndex >= boss17Table[0][0]) {
				if (pathIndex == boss17Table[0][0]) {
					next = boss17Waypoints[0].length / 2 - 1;
				} else {
					next = pathIndex - 1;
				}
				if (pathIndex == boss17Table[0][0] + 1) {
					// Speed changes at the four waypoints after the firing one and the four at the
					// end with opposite signs, so a full lap brings pathSpeedDelta back to where
					// it was.
					pathSpeedDelta -= boss17Table[0][6];
				} else if (pathIndex == boss17Table[0][0] + 2) {
					pathSpeedDelta -= boss17Table[0][7];
				} else if (pathIndex == boss17Table[0][0] + 3) {
					pathSpeedDelta -= boss17Table[0][8];
				} else if (pathIndex == boss17Table[0][0] + 4) {
					pathSpeedDelta -= boss17Table[0][9];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 4) {
					pathSpeedDelta += boss17Table[0][9];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 3) {
					pathSpeedDelta += boss17Table[0][8];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 2) {
					pathSpeedDelta += boss17Table[0][7];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 1) {
					pathSpeedDelta += boss17Table[0][6];
				}
			} else {
				if ((next = pathIndex + 1) >= boss17Waypoints[0].length / 2) {
					next = boss17Table[0][0];
				}
				if (pathIndex == boss17Table[0][0] + 1) {
					pathSpeedDelta += boss17Table[0][6];
				} else if (pathIndex == boss17Table[0][0] + 2) {
					pathSpeedDelta += boss17Table[0][7];
				} else if (pathIndex == boss17Table[0][0] + 3) {
					pathSpeedDelta += boss17Table[0][8];
				} else if (pathIndex == boss17Table[0][0] + 4) {
					pathSpeedDelta += boss17Table[0][9];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 4) {
					pathSpeedDelta -= boss17Table[0][9];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 3) {
					pathSpeedDelta -= boss17Table[0][8];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 2) {
					pathSpeedDelta -= boss17Table[0][7];
				} else if (pathIndex == boss17Waypoints[0].length / 2 - 1) {
					pathSpeedDelta -= boss17Table[0][6];
				}
			}
			int fromX = shooter.posX >> 8;
			int fromY = shooter.posY >> 8;
			short toX = boss17Waypoints[0][next << 1];
			int toY = boss17Waypoints[0][(next << 1) + 1] + Game.cameraY;
			int dx = toX - fromX;
			int dy = toY - fromY;
			// A leg lasts the distance over (column 1 + pathSpeedDelta) ticks, at least 1: 100
			// pixels at speed 5 gives 20.
			if ((pathLength = (isqrt(dx * dx + dy * dy) << 8) / (boss17Table[0][1] + pathSpeedDelta << 8)) == 0) {
				pathLength = 1;
			}
			shooter.stepX = (dx << 8) / pathLength;
			shooter.stepY = (dy << 8) / pathLength;
			pathIndex = next;
			pathStepCount = 0;
		}
	}

	/**
	 * Boss 18: the main turret (mode 0) launches mine pairs, aimed bursts and volleys, and when a
	 * volley series ends it sets waveReady; the beam parts (modes 1 and 2) then attach a kind 23
	 * follower, wait for its animation and sweep their beam offset for waveLength ticks.
	 */
	private static void updateBoss18(Sprite turret) {
		if (turret.state == -1) {
			switch (turret.mode) {
				case 0:
					finishLevel(turret);
					return;
				default:
					break;
			}
		}
		if (roundOver && turret.mode != 0) {
			Game.removeSprite(turret.slot);
			return;
		}
		if (!Game.scrollLocked) {
			switch (turret.mode) {
				case 0:
					// A mine pair leaves 30 pixels ahead of the turret, one each way, linked to it
					// by slot.
					if (pairTimer % boss18Table[0][10] == 0 && canFire) {
						Sprite upper = spawn(19, 3, turret.posX + 7680, turret.posY, false);
						upper.flipX = false;
						upper.linkId = turret.slot;
						Sprite lower = spawn(19, 3, turret.posX + 7680, turret.posY, false);
						lower.flipX = true;
						lower.linkId = turret.slot;
						pairTimer = 1;
					}
					if (burstTimer % boss18Table[0][12] == 0 && canFire) {
						turret.readBox(1, scratchPos);
						turret.typeId = boss18Table[0][11];
						Sprite shot = spawn(22, typeTable[turret.typeId][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
						shot.typeId = turret.typeId;
						shot.layer = 8;
						// A burst shot curves against the current path direction.
						if (Game.paths[turret.pathId][turret.pathStep][3] > 0) {
							shot.flipX = false;
						} else {
							shot.flipX = true;
						}
						shot.aimAt(turret);
						burstTimer = 1;
					}
					pairTimer++;
					burstTimer++;
					switch (turret.state) {
						case 0:
							// State 0 waits column 1 ticks; state 1 fires volleys of column 2
							// bullets from the second box every column 3 frames, column 4 volleys
							// in all.
							if (turret.tick % boss18Table[0][1] == 0 && canFire && !waveActive) {
								waveActive = true;
								turret.tick = 0;
								turret.state = 1;
							}
							break;
						case 1:
							if (turret.action == 1 && turret.ended) {
								turret.playAction(0, true);
							}
							if (waveActive && Game.frameCount % boss18Table[0][3] == 0) {
								turret.readBox(1, scratchPos);
								turret.typeId = boss18Table[0][0];
								for (int n = 0; n < boss18Table[0][2]; n++) {
									spawnBullet(turret);
								}
								waveCount++;
								turret.playAction(1, true);
							}
							if (waveCount >= boss18Table[0][4]) {
								waveCount = 0;
								waveActive = false;
								turret.state = 0;
								turret.playAction(0, true);
								if (Game.random(0, 1) == 0) {
									waveDir = true;
								} else {
									waveDir = false;
								}
								waveReady = true;
								turret.tick = 0;
								// Game.frameCount is reset, so the beam parts' frame checks count
								// from the end of the volleys.
								Game.frameCount = 0;
								// The sweep lasts column 6 / column 7 ticks: 60 and 3 give 20
								// ticks covering 60 pixels.
								waveLength = boss18Table[0][6] / boss18Table[0][7];
							}
							break;
						default:
							break;
					}
					break;
				case 1:
				case 2:
					if (turret.state != -1) {
						switch (turret.state) {
							case 0:
								if (waveReady && Game.frameCount % boss18Table[0][5] == 0) {
									turret.readBox(1, scratchPos);
									Sprite beam = spawn(23, 0, scratchPos[0] << 8, scratchPos[1] << 8, false);
									// delay cross-links the part and its follower by slot.
									turret.delay = beam.slot;
									beam.delay = turret.slot;
									turret.state = 3;
								}
								break;
							case 2:
								if (turret.tick >= waveLength) {
									waveReady = false;
									turret.state = 0;
									break;
								}
								// linkId is the beam's y offset that render adds for kind 18 in
								// state 2.
								if (waveDir) {
									turret.linkId -= boss18Table[0][7];
									break;
								}
								turret.linkId += boss18Table[0][7];
								break;
							case 3:
								if (turret.delay != -1 && Game.spritePool[turret.delay].ended) {
									Game.removeSprite(Game.spritePool[turret.delay].slot);
									turret.state = 2;
									turret.tick = 0;
									turret.linkId = 0;
								}
								break;
							default:
								break;
						}
					}
					break;
				default:
					break;
			}
			// Every mode follows the path.
			turret.posX += Game.paths[turret.pathId][turret.pathStep][2] << 8;
			turret.posY += Game.paths[turret.pathId][turret.pathStep][3] << 8;
			turret.pathTick++;
			if (turret.pathTick >= Game.paths[turret.pathId][turret.pathStep][4]) {
				turret.pathStep++;
				turret.pathTick = 0;
				if (turret.pathStep < Game.paths[turret.pathId].length && Game.paths[turret.pathId][turret.pathStep][6] == 1) {
					turret.pathActive = true;
					canFire = true;
					turret.tick = 0;
				}
			}
			if (turret.pathStep == Game.pathLoops[turret.pathId][1]) {
				turret.pathStep = Game.pathLoops[turret.pathId][0];
				turret.pathTick = 0;
			}
		}
	}

	/**
	 * Sets flipX when the sprite is level with or above the player, else clears it.
	 */
	private static void faceTowardPlayer(Sprite sprite) {
		if (sprite.posY <= player.posY) {
			sprite.flipX = true;
			return;
		}
		sprite.flipX = false;
	}

	/**
	 * Kinds 1 to 18 except 12 count as enemies for shots, bombs and targeting.
	 */
	private static boolean isEnemy(Sprite sprite) {
		if (sprite.kind >= 1 && sprite.kind <= 18 && sprite.kind != 12) {
			return true;
		}
		return false;
	}

	private static boolean isShip(Sprite sprite) {
		if (sprite.kind >= 13 && sprite.kind <= 18) {
			return true;
		}
		return false;
	}

	/**
	 * Ships not already dying get state -1, a death animation and usually an explosion, after
	 * which finishLevel or their boss code takes over; other enemies get state 1 and add their
	 * enemyTable score.
	 */
	private static void destroy(Sprite sprite) {
		if (isShip(sprite)) {
			if (sprite.state != -1) {
				// Kind 13 detaches dependants only for its main part.
				if (sprite.kind != 13) {
					sprite.state = -1;
					unlinkTarget(sprite);
				}
				lastX = sprite.posX;
				lastY = sprite.posY;
				switch (sprite.kind) {
					case 13:
						sprite.state = -1;
						if (sprite.mode == 0) {
							unlinkTarget(sprite);
							sprite.playAction(1, true);
							spawn(20, 4, sprite.posX, sprite.posY, false);
							return;
						}
						sprite.playAction(5, true);
						return;
					case 14:
						spawn(20, 8, sprite.posX, sprite.posY, false);
						sprite.playAction(6, true);
						return;
					case 15:
						spawn(20, 4, sprite.posX, sprite.posY, false);
						sprite.playAction(4, true);
						return;
					case 16:
						if (sprite.mode == 0) {
							spawn(20, 8, sprite.posX, sprite.posY, false);
							sprite.playAction(12, true);
							return;
						}
						return;
					case 17:
						spawn(20, 11, sprite.posX, sprite.posY, false);
						sprite.playAction(5, true);
						return;
					case 18:
						if (sprite.mode == 0) {
							sprite.playAction(5, true);
							spawn(20, 4, sprite.posX, sprite.posY, false);
							return;
						}
						sprite.playAction(4, true);
						break;
					default:
						break;
				}
				return;
			}
		} else {
			sprite.state = 1;
			totalScore += enemyTable[sprite.kind - 1][6];
		}
	}

	/**
	 * Launches kind 1 + linkId every poolIndex ticks until delay have gone, and leaves once all
	 * were killed or ran out their path: delay 5 with 3 killed and 2 escaped ends it. It scrolls
	 * itself, since render returns early for kind 32.
	 */
	private void updateDropper() {
		switch (action) {
			case 0:
				if (tick % poolIndex == 0 && dropLimit != 0) {
					Sprite enemy = spawn(1 + linkId, 0, posX, posY, false);
					enemy.parentSlot = slot;
					dropLimit--;
				}
				if (dropCount + droppedCount == delay) {
					Game.actorIds[entryIndex] |= 0x400;
					Game.removeSprite(slot);
				}
				posY += Game.scrollStep << 8;
				break;
			default:
				break;
		}
	}

	/**
	 * Creates 1 to 3 orbs, one more than extraWeapons 2: 180 degrees apart for two, and 120 for
	 * three.
	 */
	static Sprite[] createRing() {
		int spacing;
		if (extraWeapons[2] == 2) {
			spacing = 120;
		} else {
			spacing = 180;
		}
		Sprite[] ring = new Sprite[extraWeapons[2] + 1];
		for (int n = 0; n <= extraWeapons[2]; n++) {
			ring[n] = spawn(26, 0, player.posX, player.posY, false);
			// linkId holds each orb's angle.
			ring[n].linkId = n * spacing;
			placeOnCircle(ring[n], player.posX + 3840, player.posY, ring[n].linkId);
		}
		return ring;
	}

	/**
	 * Fires every enabled player weapon on the period in its own table. Entries of -1 in
	 * mainGunLevel or extraWeapons are turned off.
	 */
	private static void fireWeapons() {
		// The player's second box gives the muzzle point.
		player.readBox(1, scratchPos);
		if (mainGunLevel != -1 && Game.frameCount % mainGunTable[mainGunLevel][1] == 0) {
			for (int n = 0; n < mainGunShots[mainGunLevel].length; n += 2) {
				// Shots are placed by mainGunOffsets from the player's second box and given angles
				// from mainGunShots, for example 5 and 355 for a slight spread.
				Sprite shot = spawn(25, mainGunShots[mainGunLevel][n], scratchPos[0] + mainGunOffsets[mainGunLevel][n] << 8, scratchPos[1] + mainGunOffsets[mainGunLevel][n + 1] << 8, false);
				shot.mode = 0;
				shot.groupIndex = mainGunLevel;
				shot.damage = mainGunTable[mainGunLevel][2];
				setVelocityByAngle(shot, mainGunShots[mainGunLevel][n + 1], mainGunTable[mainGunLevel][0]);
			}
		}
		if (extraWeapons[0] != -1 && Game.frameCount % missileTable[extraWeapons[0]][1] == 0) {
			// Missiles leave from (28, -12) and use 24 rotation actions per level; the side guns
			// leave from (26, -21) at 30 degrees and (26, 21) at 330, both with action 87 + level.
			Sprite missile = spawn(25, extraWeapons[0] * 24, scratchPos[0] + 28 << 8, scratchPos[1] - 12 << 8, false);
			missile.groupIndex = extraWeapons[0];
			findTarget(missile);
			missile.mode = 1;
			missile.damage = missileTable[missile.groupIndex][2];
		}
		if (extraWeapons[1] != -1 && Game.frameCount % upperGunTable[extraWeapons[1]][1] == 0) {
			Sprite shot = spawn(25, 87 + extraWeapons[1], scratchPos[0] + 26 << 8, scratchPos[1] - 21 << 8, false);
			shot.mode = 0;
			shot.groupIndex = extraWeapons[1];
			shot.damage = upperGunTable[shot.groupIndex][2];
			setVelocityByAngle(shot, 30, upperGunTable[shot.groupIndex][0]);
		}
		if (extraWeapons[3] != -1 && Game.frameCount % lowerGunTable[extraWeapons[3]][1] == 0) {
			Sprite shot = spawn(25, 87 + extraWeapons[3], scratchPos[0] + 26 << 8, scratchPos[1] + 21 << 8, false);
			shot.mode = 0;
			shot.groupIndex = extraWeapons[3];
			shot.damage = lowerGunTable[shot.groupIndex][2];
			setVelocityByAngle(shot, 330, lowerGunTable[shot.groupIndex][0]);
		}
	}

	/**
	 * Turns every extra weapon off.
	 */
	static void clearWeapons() {
		for (int n = 0; n < extraWeapons.length; n++) {
			extraWeapons[n] = -1;
		}
	}

	/**
	 * Sets every extra weapon to level 0 and loads difficultySpeed from speedTable for the
	 * difficulty.
	 */
	static void resetWeapons() {
		for (int n = 0; n < extraWeapons.length; n++) {
			extraWeapons[n] = 0;
		}
		difficultySpeed = speedTable[Game.difficulty];
	}

	private static void spawnBonus(Sprite source) {
		// The first param is both the pickup's action and its mode, so its look matches its
		// effect.
		short bonus = source.params[0];
		Sprite item = spawn(24, bonus, source.posX, source.posY, false);
		item.mode = bonus;
	}

	/**
	 * Creates a kind 23 at the scratchPos point and links it to source both ways, so a kind 10
	 * carrier moves it and updateFollower watches the carrier.
	 */
	private static void spawnPair(Sprite source) {
		Sprite beam = spawn(23, 0, scratchPos[0] << 8, scratchPos[1] << 8, false);
		source.linkId = beam.slot;
		beam.linkId = source.slot;
		beam.typeId = source.typeId;
	}

	/**
	 * Fires source's shot type from scratchPos, which the caller must have filled; kind 11 adds a
	 * second shot dropOffset pixels away, above when flipX is set, leaving scratchPos moved.
	 */
	private static void spawnBullet(Sprite source) {
		Sprite shot = spawn(22, typeTable[source.typeId][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
		shot.typeId = source.typeId;
		shot.flipX = source.flipX;
		shot.aimAt(source);
		if (source.kind == 11) {
			if (source.flipX) {
				scratchPos[1] -= dropOffset;
			} else {
				scratchPos[1] += dropOffset;
			}
			Sprite second = spawn(22, typeTable[source.typeId][7], scratchPos[0] << 8, scratchPos[1] << 8, false);
			second.typeId = source.typeId;
			second.flipX = source.flipX;
			second.aimAt(source);
		}
	}

	/**
	 * Sets the shot's motion from typeTable column 12: 1 aims straight at the player, 4 at targetX
	 * and targetY, 7 and 8 at points on x 12, 0 and 3 drift with acceleration and 2 homes. Modes
	 * 0, 2 and 3 also take column 13 health so player shots can break them; other values leave the
	 * shot unchanged.
	 */
	private void aimAt(Sprite shooter) {
		if (typeTable[typeId][12] == 1) {
			int dx = player.posX - posX >> 8;
			int dy = player.posY - posY >> 8;
			// An offset of (120, 50) is 121 pixels by isqrt; at speed 3 that gives 40 steps of 768
			// and 320, that is 3 and 1.25 pixels.
			int steps = (isqrt(dx * dx + dy * dy) << 8) / (typeTable[typeId][1] << 8);
			stepX = (dx << 8) / steps;
			stepY = (dy << 8) / steps;
			mode = 1;
			return;
		}
		if (typeTable[typeId][12] == 0) {
			accX = typeTable[typeId][3] << 8;
			velX = typeTable[typeId][1] << 8;
			accY = typeTable[typeId][10] << 8;
			velY = typeTable[typeId][8] << 8;
			mode = 0;
			health = typeTable[typeId][13];
			return;
		}
		if (typeTable[typeId][12] == 2) {
			stepX = 0;
			stepY = 0;
			mode = 2;
			health = typeTable[typeId][13];
			return;
		}
		if (typeTable[typeId][12] == 3) {
			accX = typeTable[typeId][3] << 8;
			velX = typeTable[typeId][1] << 8;
			accY = typeTable[typeId][10] << 8;
			velY = typeTable[typeId][8] << 8;
			mode = 3;
			health = typeTable[typeId][13];
			return;
		}
		if (typeTable[typeId][12] == 4) {
			int dx = targetX - posX >> 8;
			int dy = targetY - posY >> 8;
			int steps = (isqrt(dx * dx + dy * dy) << 8) / (typeTable[typeId][1] << 8);
			stepX = (dx << 8) / steps;
			stepY = (dy << 8) / steps;
			mode = 1;
			return;
		}
		if (typeTable[typeId][12] == 7) {
			int dx = 12 - (posX >> 8);
			// Mode 7 aims shooter.delay pixels below the camera top at x 12 and moves that aim by
			// column 3 for the next shot, so successive shots sweep.
			int dy = shooter.delay + Game.cameraY - (posY >> 8);
			int steps = (isqrt(dx * dx + dy * dy) << 8) / (typeTable[typeId][1] << 8);
			stepX = (dx << 8) / steps;
			stepY = (dy << 8) / steps;
			mode = 1;
			shooter.delay += typeTable[typeId][3];
			return;
		}
		if (typeTable[typeId][12] == 8) {
			int toY = Game.random(0, 320) + Game.cameraY;
			int dx = 12 - (posX >> 8);
			int dy = toY - (posY >> 8);
			int steps = (isqrt(dx * dx + dy * dy) << 8) / (typeTable[typeId][1] << 8);
			stepX = (dx << 8) / steps;
			stepY = (dy << 8) / steps;
			mode = 1;
		}
	}

	/**
	 * Kind 23 follows a host: in a boss, the beam part whose slot is in delay; otherwise the enemy
	 * in linkId, playing its opening and then, in action 1, riding that enemy's second box until
	 * tick equals column 5, when it clears the enemy's link and leaves. It goes when its host is
	 * killed or the round ends.
	 */
	private static void updateFollower(Sprite follower) {
		switch (follower.action) {
			case 0:
				if (levelActive) {
					if (roundOver) {
						Game.removeSprite(follower.slot);
						return;
					}
					if (Game.spritePool[follower.delay].state == -1) {
						Game.removeSprite(follower.slot);
						return;
					}
					if (follower.delay != -1) {
						follower.posX = Game.spritePool[follower.delay].posX;
						follower.posY = Game.spritePool[follower.delay].posY;
						return;
					}
					break;
				}
				if (Game.spritePool[follower.linkId].state == 1) {
					Game.removeSprite(follower.slot);
					return;
				}
				if (follower.ended) {
					follower.playAction(1, true);
					return;
				}
				break;
			case 1: {
				if (Game.spritePool[follower.linkId].state == 1) {
					Game.removeSprite(follower.slot);
					return;
				}
				Game.spritePool[follower.linkId].readBox(1, scratchPos);
				follower.posX = scratchPos[0] << 8;
				follower.posY = scratchPos[1] << 8;
				if (follower.tick == typeTable[follower.typeId][5]) {
					Game.spritePool[follower.linkId].linkId = -1;
					Game.removeSprite(follower.slot);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Sets a straight step of speed pixels at angle degrees, counter-clockwise from the right with
	 * y growing downward, so 90 moves up. Right angles give exact shifted speeds; others use
	 * Game.sinTable for both parts, so 30 degrees gives stepY = -sinTable[30] * speed and stepX =
	 * sinTable[60] * speed. Angles outside 0 to 359 leave the steps as they were.
	 */
	private static void setVelocityByAngle(Sprite sprite, int angle, int speed) {
		if (angle == 0) {
			sprite.stepX = speed << 8;
			sprite.stepY = 0;
			return;
		}
		if (angle == 90) {
			sprite.stepX = 0;
			sprite.stepY = -speed << 8;
			return;
		}
		if (angle == 180) {
			sprite.stepX = -speed << 8;
			sprite.stepY = 0;
			return;
		}
		if (angle == 270) {
			sprite.stepX = 0;
			sprite.stepY = speed << 8;
			return;
		}
		if (angle > 0 && angle < 90) {
			sprite.stepY = -(Game.sinTable[angle] * speed);
			sprite.stepX = Game.sinTable[90 - angle] * speed;
			return;
		}
		if (angle > 90 && angle < 180) {
			int rem = 180 - angle;
			sprite.stepY = -(Game.sinTable[rem] * speed);
			sprite.stepX = -(Game.sinTable[90 - rem] * speed);
			return;
		}
		if (angle > 180 && angle < 270) {
			angle -= 180;
			sprite.stepY = Game.sinTable[angle] * speed;
			sprite.stepX = -(Game.sinTable[90 - angle] * speed);
			return;
		}
		if (angle > 270 && angle < 360) {
			int rem = 360 - angle;
			sprite.stepY = Game.sinTable[rem] * speed;
			sprite.stepX = Game.sinTable[90 - rem] * speed;
		}
	}

	private static boolean findTarget(Sprite shot) {
		// lock onto the nearest visible, living enemy
		int idx = Game.activeHead;
		int nearest = -1;
		int best = 0;
		short next;
		for (; idx >= 0; idx = next) {
			next = Game.nextActive[idx];
			Sprite other = Game.spritePool[idx];
			if (isEnemy(other)) {
				if (other.posX < 61440 && other.posY > Game.cameraY << 8 && other.posY < 320 + Game.cameraY << 8 && other.posX > 0) {
					if (other.state != -1) {
						other.readBox(0, scratchPos);
						// Enemies with an empty first box are skipped; best 0 means none found
						// yet.
						if (scratchPos[0] != scratchPos[2] || scratchPos[1] != scratchPos[3]) {
							int dx = other.posX - shot.posX >> 8;
							int dy = other.posY - shot.posY >> 8;
							int dist = isqrt(dx * dx + dy * dy);
							if (best == 0 || dist < best) {
								best = dist;
								nearest = idx;
							}
						}
					}
				}
			}
		}
		// Both starting steps get the same value, distance over speed, and steering in update
		// corrects the direction on the next tick: 90 pixels at speed 6 gives 15 steps of 1536.
		if (nearest != -1) {
			shot.parentSlot = nearest;
			int steps;
			if ((steps = best / missileTable[shot.groupIndex][0]) == 0) {
				steps = 1;
			}
			shot.stepX = (best << 8) / steps;
			shot.stepY = (best << 8) / steps;
			shot.hasTarget = true;
			return true;
		}
		// With no target the missile flies straight right at its speed.
		shot.stepX = missileTable[shot.groupIndex][0] << 8;
		shot.stepY = 0;
		shot.hasTarget = false;
		return false;
	}

	/**
	 * True when this sprite's first box and box overlap with positive area; touching edges and an
	 * empty box given do not count.
	 */
	private boolean overlaps(short[] box) {
		if (box[0] == box[2] && box[1] == box[3]) {
			return false;
		}
		readBox(0, scratchBox);
		if (scratchBox[0] < box[2] && scratchBox[1] < box[3] && scratchBox[2] > box[0] && scratchBox[3] > box[1]) {
			return true;
		}
		return false;
	}

	/**
	 * Binary search for a square root: for 4 and for 6 upward it returns the smallest n with n * n
	 * at least value, so 10 gives 4 and 100 gives 10; 0, 1, 2, 3 and 5 give 2.
	 */
	private static int isqrt(int value) {
		int low = 1;
		int high = value / 2;
		while (low + 1 < high) {
			int mid;
			if ((mid = (low + high) / 2) * mid < value) {
				low = mid;
				continue;
			}
			high = mid;
		}
		return low + 1;
	}

	/**
	 * Builds count rows of shorts from Game.texts lines starting at startIndex, each a
	 * comma-separated list, so "3,5,-2" gives {3, 5, -2}. Only the whole line is trimmed, so a
	 * space beside a comma makes Integer.parseInt throw.
	 */
	static short[][] parseTable(int startIndex, int count) {
		short[][] table = new short[count][];
		int from = 0;
		for (int row = 0; row < count; row++) {
			String line = Game.texts[startIndex + row];
			line = line.trim();
			int fields = 0;
			int comma;
			// The first pass counts commas to size the row.
			for (; (comma = line.indexOf(",", from)) != -1; from = comma + 1) {
				fields++;
			}
			fields++;
			table[row] = new short[fields];
			int pos = 0;
			int col = 0;
			for (; (comma = line.indexOf(",", pos)) != -1; pos = comma + 1) {
				String value = line.substring(pos, comma);
				table[row][col] = (short) Integer.parseInt(value);
				col++;
			}
			String value = line.substring(pos, line.length());
			table[row][col] = (short) Integer.parseInt(value);
			// from is reset so the next row counts from its own start.
			from = 0;
		}
		return table;
	}
}
