import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the game canvas once and starts the canvas thread.
 */
public final class RA extends MIDlet {
	static RA instance;
	private GameCanvas canvas;

	public RA() {
		instance = this;
	}

	protected void startApp() {
		// startApp can run again after a pause. The null check keeps one canvas and one thread.
		if (canvas == null) {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
