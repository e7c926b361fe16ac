import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in a headless MicroEmulator in the test's JVM and drives its canvas.
 */
final class Harness {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int[] ENEMIES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18 };
	private static Graphics screen;
	static GameCanvas canvas;

	/**
	 * Starts the suite from its JAD and returns its canvas.
	 */
	static GameCanvas start() throws Exception {
		// This is cleared so the wait below sees the new MIDlet rather than the last run's.
		RA.instance = null;
		// The system class loader shares Game and GameOrder statics with the test. The memory
		// store lasts only as long as the JVM.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/shooter.jad", "RA" });
		// The wait for the canvas is at most 100 × 20 ms = 2 s.
		for (int n = 0; n < 100 && (RA.instance == null || !(Display.getDisplay(RA.instance).getCurrent() instanceof GameCanvas)); n++) {
			Thread.sleep(20);
		}
		canvas = (GameCanvas) Display.getDisplay(RA.instance).getCurrent();
		// An off-screen 240 by 320 image is the paint target.
		screen = Image.createImage(240, 320).getGraphics();
		return canvas;
	}

	/**
	 * Sets a private int field of an object, for a state the pool may leave behind.
	 */
	static void set(Sprite sprite, String field, int value) throws Exception {
		java.lang.reflect.Field f = Sprite.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(sprite, value);
	}

	static Sprite find(int kind) {
		for (int idx = Game.activeHead; idx >= 0; idx = Game.nextActive[idx]) {
			if (Game.spritePool[idx].kind == kind) {
				return Game.spritePool[idx];
			}
		}
		return null;
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet() == RA.instance;
	}

	/**
	 * Ticks and paints the canvas count times, as its own thread does.
	 */
	static void step(int count) {
		// Holding the canvas lock keeps its own thread's synchronized tick from running between
		// these steps.
		synchronized (canvas) {
			for (int n = 0; n < count; n++) {
				canvas.tick();
				canvas.paint(screen);
			}
		}
	}

	static void press(int keyCode) {
		// The press sets pressedKeys, the tick reads it, and the release clears only the held bit.
		canvas.keyPressed(keyCode);
		step(1);
		canvas.keyReleased(keyCode);
	}

	/**
	 * Writes the activation record and lets the notice's own check find it, which opens the menu.
	 */
	static void activated() throws Exception {
		synchronized (canvas) {
			RecordStore store = RecordStore.openRecordStore("buyGame", true);
			// Record 1 is added on the first write and overwritten after that.
			if (store.getNumRecords() == 0) {
				store.addRecord(new byte[] { 1 }, 0, 1);
			} else {
				store.setRecord(1, new byte[] { 1 }, 0, 1);
			}
			store.closeRecordStore();
			// State 0 makes the notice run its record check again on the next tick.
			GameOrder.state = 0;
			step(1);
		}
	}

	/**
	 * Goes back to the menu and starts a new game with a difficulty item.
	 */
	static void newGame(int item) {
		synchronized (canvas) {
			Game.setState(0);
		}
		choose(item);
	}

	/**
	 * On the menu, moves down to an item and confirms it.
	 */
	static void choose(int item) {
		// NUM8 moves down and wraps, so every item is reached.
		while (Game.menuIndex != item) {
			press(Canvas.KEY_NUM8);
		}
		press(LEFT_SOFT);
	}

	/**
	 * One play tick that steers the player toward the y of the first live object of a kind in
	 * kinds, holding 2 or 8 as a player would.
	 */
	static void chase(int[] kinds) {
		synchronized (canvas) {
			Sprite target = null;
			for (int idx = Game.activeHead; idx >= 0 && target == null; idx = Game.nextActive[idx]) {
				Sprite sprite = Game.spritePool[idx];
				for (int n = 0; n < kinds.length; n++) {
					// Only objects left of x 240 pixels (240 << 8) are chased.
					if (sprite.kind == kinds[n] && sprite.posX < 240 << 8) {
						target = sprite;
					}
				}
			}
			// Both keys are released first so at most one direction is held.
			canvas.keyReleased(Canvas.KEY_NUM2);
			canvas.keyReleased(Canvas.KEY_NUM8);
			// A band of 1024, which is 4 pixels, keeps the player from jittering around the
			// target.
			if (target != null && target.posY < Sprite.player.posY - 1024) {
				canvas.keyPressed(Canvas.KEY_NUM2);
			} else if (target != null && target.posY > Sprite.player.posY + 1024) {
				canvas.keyPressed(Canvas.KEY_NUM8);
			}
			step(1);
		}
	}
}
