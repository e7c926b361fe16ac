import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state and loop: the text table and the tables loaded from it, the level
 * entries, the object pool, the camera, keys, and the menu (0), play (10), message (51), level
 * clear (32) and game over (37) states.
 */
final class Game {
	// Start rows in the text table. Rows 0 to 2 hold player health per difficulty, 60 to 63 the
	// boss path ids, 70 to 72 the boss score per difficulty and 105 to 108 the pickup messages.
	private static final int SPEED_ROW = 3;
	private static final int ENEMY_ROW = 10;
	private static final int TYPE_ROW = 22;
	private static final int TYPE_ROWS = 16;
	private static final int WEAPON_ROW = 40;
	private static final int BOSS_ROW = 49;
	private static final int ANIMATION_ROW = 110;
	private static final int PATH_ROW = 120;
	private static final int PATH_ROWS = 12;
	private static final int POOL_SIZE = 256;
	private static final int LEVELS = 6;
	/**
	 * The FIRE bit or the left soft key bit from GameCanvas.keyBit.
	 */
	private static final int CONFIRM = 16 | 1 << 17;
	private static final String[] MENU = { "简单", "普通", "困难", "更多游戏", "退出游戏" };

	static int gameState;
	static String[] texts;
	static Sprite[] spritePool;
	static short[] nextActive;
	static int activeHead = -1;
	static int lockIndex = -1;
	static byte[] levelData;
	static int[] entryOffsets;
	static int[] actorIds;
	static short[] entryBoxes;
	static Animation[] levelObjects;
	static Image[] sprites;
	static short[][][] paths;
	static short[][] pathLoops;
	static int[] sinTable;
	static int[] cosTable;
	static int cameraX;
	static int cameraY;
	static int scrollStep;
	static int scrollOffset;
	static int driftSpeed;
	static boolean scrollLocked;
	static int frameCount;
	static int difficulty;
	static int maxHealth;
	static boolean invincible;
	static Graphics graphics;
	static int keys;
	static int pressedKeys;
	static int level;
	static int menuIndex;
	private static int flash;
	private static String message;
	private static Random random = new Random();

	/**
	 * Reads the text table, its tables, animations, images and paths, and fills the pool.
	 */
	static void load() {
		String table = "";
		try {
			table = new String(readResource("/texts.txt"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The last row needs no trailing newline, so the count starts at 1. For example, "a\nb"
		// gives 2 rows.
		int count = 1;
		for (int n = table.indexOf('\n'); n != -1; n = table.indexOf('\n', n + 1)) {
			count++;
		}
		texts = new String[count];
		int from = 0;
		for (int row = 0; row < count; row++) {
			int end = table.indexOf('\n', from);
			if (end == -1) {
				end = table.length();
			}
			// Trim also drops a "\r" left by CRLF line ends.
			texts[row] = table.substring(from, end).trim();
			from = end + 1;
		}
		Sprite.enemyTable = Sprite.parseTable(ENEMY_ROW, 12);
		Sprite.typeTable = Sprite.parseTable(TYPE_ROW, TYPE_ROWS);
		Sprite.mainGunTable = Sprite.parseTable(WEAPON_ROW, 5);
		Sprite.missileTable = Sprite.parseTable(WEAPON_ROW + 5, 1);
		Sprite.upperGunTable = Sprite.parseTable(WEAPON_ROW + 6, 1);
		Sprite.lowerGunTable = Sprite.parseTable(WEAPON_ROW + 7, 1);
		Sprite.shipGunTable = Sprite.parseTable(WEAPON_ROW + 8, 1);
		Sprite.boss14Table = Sprite.parseTable(BOSS_ROW, 1);
		Sprite.boss15Table = Sprite.parseTable(BOSS_ROW + 1, 1);
		Sprite.boss16Table = Sprite.parseTable(BOSS_ROW + 2, 1);
		Sprite.boss17Waypoints = Sprite.parseTable(BOSS_ROW + 3, 1);
		Sprite.boss17Table = Sprite.parseTable(BOSS_ROW + 4, 1);
		Sprite.boss18Table = Sprite.parseTable(BOSS_ROW + 5, 1);
		// A path row holds its loop start and end, then seven values per step.
		short[][] rows = Sprite.parseTable(PATH_ROW, PATH_ROWS);
		paths = new short[PATH_ROWS][][];
		pathLoops = new short[PATH_ROWS][];
		for (int id = 0; id < PATH_ROWS; id++) {
			pathLoops[id] = new short[] { rows[id][0], rows[id][1] };
			// Integer division drops a short tail. For example, 23 values give 2 loop values and 3
			// steps.
			paths[id] = new short[(rows[id].length - 2) / 7][7];
			for (int step = 0; step < paths[id].length; step++) {
				System.arraycopy(rows[id], 2 + step * 7, paths[id][step], 0, 7);
			}
		}
		short[] firstRows = Sprite.parseTable(ANIMATION_ROW, 1)[0];
		// Kinds from firstRows.length up stay null.
		levelObjects = new Animation[33];
		sprites = new Image[32];
		for (int kind = 0; kind < firstRows.length; kind++) {
			levelObjects[kind] = new Animation(firstRows[kind]);
			try {
				// A failed image load leaves that kind's image null and loading goes on.
				sprites[kind] = Image.createImage("/" + kind + ".png");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The tables hold 0 to 90 degrees scaled by 256, truncated. Angle 0 gives sin 0 and cos
		// 256.
		sinTable = new int[91];
		cosTable = new int[91];
		for (int angle = 0; angle <= 90; angle++) {
			sinTable[angle] = (int) (Math.sin(Math.toRadians(angle)) * 256);
			cosTable[angle] = (int) (Math.cos(Math.toRadians(angle)) * 256);
		}
		spritePool = new Sprite[POOL_SIZE];
		nextActive = new short[POOL_SIZE];
		for (int i = 0; i < POOL_SIZE; i++) {
			spritePool[i] = new Sprite();
		}
		activeHead = -1;
		gameState = 0;
	}

	/**
	 * If the resource is missing or a read fails, the exception is printed and the bytes read so
	 * far are returned, possibly none.
	 */
	private static byte[] readResource(String name) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	/**
	 * Reads a big-endian number of the given byte count.
	 */
	static int readInt(byte[] data, int off, int bytes) {
		int value = 0;
		for (int n = 0; n < bytes; n++) {
			// The & 0xff stops sign extension. For example, bytes 0x01 0x02 give 258.
			value = value << 8 | data[off + n] & 0xff;
		}
		return value;
	}

	/**
	 * Random number from lo to hi, both included.
	 */
	static int random(int lo, int hi) {
		// hi must not be below lo, or nextInt gets a bound of zero or less and throws.
		return lo + random.nextInt(hi - lo + 1);
	}

	static boolean keyHeld(int bit) {
		return (keys & bit) != 0;
	}

	/**
	 * True when the key was pressed since the last tick.
	 */
	static boolean keyPressed(int bit) {
		return (pressedKeys & bit) != 0;
	}

	static void setState(int state) {
		gameState = state;
	}

	static void showMessage(String text) {
		message = text;
	}

	static void flashScreen() {
		flash = 2;
	}

	static void resetPlayer() {
		// Text rows 0 to 2 hold the health for each difficulty.
		maxHealth = Integer.parseInt(texts[difficulty]);
	}

	/**
	 * Moves a box by x, y.
	 */
	static void offsetBox(short[] box, int x, int y) {
		box[0] += x;
		box[1] += y;
		box[2] += x;
		box[3] += y;
	}

	/**
	 * Takes a free object, activates it for the level entry (or none for -1) and puts it at the
	 * head of the live list.
	 */
	static Sprite allocSprite(int entryIndex, boolean unused) {
		for (int i = 0; i < POOL_SIZE; i++) {
			// A negative slot marks a free object.
			if (spritePool[i].slot < 0) {
				spritePool[i].activate(i, entryIndex);
				// The new object goes in front of the head, so a list walk already under way this
				// tick does not reach it.
				nextActive[i] = (short) activeHead;
				activeHead = i;
				return spritePool[i];
			}
		}
		return null;
	}

	/**
	 * Frees the object in slot and unlinks it from the live list. Its own nextActive is left, so a
	 * loop standing on it walks on.
	 */
	static void removeSprite(int slot) {
		// If deactivate returns false the object was already free, so removing it twice does
		// nothing.
		if (slot == -1 || !spritePool[slot].deactivate()) {
			return;
		}
		if (activeHead == slot) {
			activeHead = nextActive[slot];
			return;
		}
		// The list links one way only, so finding the predecessor means walking from the head.
		for (int idx = activeHead; idx >= 0; idx = nextActive[idx]) {
			if (nextActive[idx] == slot) {
				nextActive[idx] = nextActive[slot];
				return;
			}
		}
	}

	/**
	 * Starts a game at a difficulty from 0 to 2 on level 1.
	 */
	static void newGame(int newDifficulty) {
		difficulty = newDifficulty;
		Sprite.totalScore = 0;
		Sprite.bombs = 3;
		Sprite.mainGunLevel = 0;
		Sprite.speedLevel = 0;
		for (int n = 0; n < Sprite.achieved.length; n++) {
			Sprite.achieved[n] = false;
		}
		Sprite.resetWeapons();
		startLevel(1);
	}

	/**
	 * Empties the pool, loads the level file and spawns the player.
	 */
	static void startLevel(int number) {
		for (int i = 0; i < POOL_SIZE; i++) {
			spritePool[i].deactivate();
		}
		activeHead = -1;
		level = number;
		levelData = readResource("/level" + number + ".bin");
		// The first two bytes hold the entry count.
		int count = readInt(levelData, 0, 2);
		entryOffsets = new int[count];
		actorIds = new int[count];
		entryBoxes = new short[count << 2];
		// An entry is id 2, kind 1, action 1, flags 4, layer 1, param bytes 1, x 2, y 2, box 8,
		// then its params.
		int off = 2;
		for (int i = 0; i < count; i++) {
			entryOffsets[i] = off;
			actorIds[i] = readInt(levelData, off, 2);
			for (int n = 0; n < 4; n++) {
				// The four box values start at byte 14 of the entry, two bytes each.
				entryBoxes[(i << 2) + n] = (short) readInt(levelData, off + 14 + (n << 1), 2);
			}
			// The param byte count sits at byte 9. A count of 6 puts the next entry 28 bytes on.
			// The byte is signed, so counts above 127 go negative.
			off += 22 + levelData[off + 9];
		}
		cameraX = 0;
		cameraY = 0;
		frameCount = 0;
		scrollLocked = true;
		scrollOffset = 0;
		scrollStep = Integer.parseInt(texts[SPEED_ROW]);
		driftSpeed = Integer.parseInt(texts[SPEED_ROW + 1]);
		// Positions are in 1/256 pixel, so 3072 and 160 << 8 are 12 and 160 pixels.
		Sprite.spawn(0, 0, 3072, 160 << 8, false);
		setState(10);
	}

	private static boolean isAlive(int entryIndex) {
		for (int idx = activeHead; idx >= 0; idx = nextActive[idx]) {
			if (spritePool[idx].entryIndex == entryIndex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One tick of the current state. Returns the menu item chosen on this tick, or -1; items 0 to
	 * 2 start a game here, and the canvas acts on 3 (more games) and 4 (exit).
	 */
	static int tick() {
		int chosen = -1;
		switch (gameState) {
			case 0:
				// Up is UP (1) or NUM2 (64), and down is DOWN (2) or NUM8 (4096). Adding length -
				// 1 wraps upward without going negative.
				if (keyPressed(1 | 64)) {
					menuIndex = (menuIndex + MENU.length - 1) % MENU.length;
				} else if (keyPressed(2 | 4096)) {
					menuIndex = (menuIndex + 1) % MENU.length;
				} else if (keyPressed(CONFIRM)) {
					chosen = menuIndex;
					if (chosen < 3) {
						newGame(chosen);
					}
				}
				break;
			case 10:
			case 37:
				// Entries come alive in file order once their box top is within the screen.
				for (int i = 0; i < entryOffsets.length; i++) {
					// An id with bit 0x400 is never spawned here. isAlive keeps one live object
					// per entry and walks the live list for every entry each tick.
					if ((actorIds[i] & 0x400) == 0 && entryBoxes[(i << 2) + 1] < cameraY + 320 && !isAlive(i)) {
						allocSprite(i, true).initState();
					}
				}
				short next;
				for (int idx = activeHead; idx >= 0; idx = next) {
					// next is read before update, so an object that frees itself still leaves the
					// walk a way on.
					next = nextActive[idx];
					spritePool[idx].update();
				}
				cameraY += scrollStep;
				frameCount++;
				// Game over keeps the world moving until confirm.
				if (gameState == 37 && keyPressed(CONFIRM)) {
					setState(0);
				}
				break;
			case 51:
				if (keyPressed(CONFIRM)) {
					setState(10);
				}
				break;
			case 32:
				// Confirm goes on to the next level, and after the last one back to the menu.
				if (keyPressed(CONFIRM) && level < LEVELS) {
					startLevel(level + 1);
				} else if (keyPressed(CONFIRM)) {
					setState(0);
				}
				break;
			default:
				break;
		}
		// Cleared every tick, so a press counts for one tick only.
		pressedKeys = 0;
		return chosen;
	}

	/**
	 * Draws the live objects by layer, the score line, the state's overlay and the flash.
	 */
	static void paint(Graphics g) {
		graphics = g;
		// The screen is a fixed 240 by 320.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setFont(Font.getFont(0, 0, 8));
		if (gameState == 0) {
			for (int n = 0; n < MENU.length; n++) {
				g.setColor(n == menuIndex ? 0xffff00 : 0xffffff);
				g.drawString(MENU[n], 120, 100 + n * 30, Graphics.HCENTER | Graphics.TOP);
			}
			return;
		}
		// Layers are drawn from 0 to 15, so later layers cover earlier ones. An object on a layer
		// outside 0 to 15 is never drawn.
		for (int layer = 0; layer < 16; layer++) {
			short next;
			for (int idx = activeHead; idx >= 0; idx = next) {
				next = nextActive[idx];
				if (spritePool[idx].layer == layer) {
					spritePool[idx].render(g);
				}
			}
		}
		g.setColor(0xffffff);
		g.drawString("分数 " + Sprite.totalScore + "  生命 " + Sprite.player.health + "  炸弹 " + Sprite.bombs, 2, 2, Graphics.LEFT | Graphics.TOP);
		String overlay = gameState == 51 ? message : gameState == 32 ? "过关" : gameState == 37 ? "游戏结束" : null;
		if (overlay != null) {
			g.setColor(0xffff00);
			g.drawString(overlay, 120, 150, Graphics.HCENTER | Graphics.TOP);
			g.drawString("确认", 2, 300, Graphics.LEFT | Graphics.TOP);
		}
		// flashScreen sets 2, so the white fill covers two paints.
		if (flash > 0) {
			flash--;
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
		}
	}
}
