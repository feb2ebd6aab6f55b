/*
 * MIDlet entry point: the constructor shows the game screen and starts its thread right away, and
 * quitGame releases images, clears the display and ends the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	private GameScreen screen = new GameScreen(this);

	/**
	 * The only constructor
	 */
	public GameMIDlet() {
		Display.getDisplay(this).setCurrent(screen);
		screen.startGameThread();
	}

	public void pauseApp() {
	}

	public void startApp() {
	}

	public void quitGame() {
		screen.releaseImages();
		Display.getDisplay(this).setCurrent(null);
		destroyApp(true);
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

}
