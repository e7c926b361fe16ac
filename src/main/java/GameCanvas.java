import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full screen. Its thread runs the activation notice while GameOrder.state is 0 to 4,
 * then the game, about every 50 ms, and key events become key bits.
 */
final class GameCanvas extends Canvas implements Runnable {
	private static boolean running;
	// GameOrder's own bits: 0x10 FIRE, 0x20 left soft key, 0x40 right soft key
	private int orderKeys;

	GameCanvas() {
		setFullScreenMode(true);
		GameOrder.state = 0;
		Game.load();
		running = true;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			try {
				tick();
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each frame aims at 50 ms. A tick that runs longer is followed at once by the next,
			// with no sleep.
			long wait = 50 - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * One frame of logic: the activation notice, or the game and its menu choices.
	 */
	synchronized void tick() {
		// States 0 to 4 belong to the activation notice. There, keys go to GameOrder and the game
		// does not tick.
		if (GameOrder.state >= 0 && GameOrder.state <= 4) {
			int result = GameOrder.handleKeys(orderKeys);
			// Both key sets are cleared so a press on the notice does not carry into the game.
			orderKeys = 0;
			Game.pressedKeys = 0;
			// Result 6 opens the menu and -2 stops the loop.
			if (result == 6) {
				Game.setState(0);
			} else if (result == -2) {
				running = false;
			}
			return;
		}
		switch (Game.tick()) {
			case 3:
				new PlatformLinkThread(this).start();
				break;
			case 4:
				running = false;
				RA.instance.destroyApp(true);
				break;
			default:
				break;
		}
	}

	protected synchronized void paint(Graphics g) {
		if (GameOrder.state >= 0 && GameOrder.state <= 4) {
			GameOrder.paint(g);
		} else {
			Game.paint(g);
		}
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		Game.keys |= bit;
		Game.pressedKeys |= bit;
		// Only FIRE and the two soft keys reach GameOrder.
		if (bit == 16) {
			orderKeys |= 0x10;
		} else if (bit == 1 << 17) {
			orderKeys |= 0x20;
		} else if (bit == 1 << 18) {
			orderKeys |= 0x40;
		}
	}

	protected synchronized void keyReleased(int keyCode) {
		// Release clears only the held bit. A press stays in pressedKeys until the next tick.
		Game.keys &= ~keyBit(keyCode);
	}

	/**
	 * NUM1 to NUM9 give 1 << (keyCode - 44), NUM0 1 << 20, the soft keys 1 << 17 and 1 << 18, and
	 * the game actions UP 1, DOWN 2, LEFT 4, RIGHT 8 and FIRE 16.
	 */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			// KEY_NUM1 is 49, so NUM1 gives 1 << 5 and NUM9 gives 1 << 13. These bits clash with
			// no other key bit.
			return 1 << (keyCode - 44);
		}
		if (keyCode == KEY_NUM0) {
			return 1 << 20;
		}
		if (keyCode == -6) {
			return 1 << 17;
		}
		if (keyCode == -7) {
			return 1 << 18;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
			default:
				return 0;
		}
	}

	/**
	 * Frees every object and ends the MIDlet.
	 */
	static void releaseActors() {
		running = false;
		for (int i = 0; i < Game.spritePool.length; i++) {
			// removeSprite ignores slots that are already free.
			Game.removeSprite(i);
		}
		RA.instance.destroyApp(true);
	}
}
