import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RallyMIDlet extends MIDlet {
	private RaceCanvas canvas = null;

	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		notifyDestroyed();
	}

	public void pauseApp() {
		// Skips pausing when already paused, so repeated pauseApp calls leave the canvas state
		// unchanged.
		if (canvas != null && canvas.isPaused() == false) {
			canvas.pause();
		}
	}

	public void startApp() {
		System.gc();
		
		// startApp runs again after each resume, so the canvas is made once and then reused: a
		// paused game comes back where it was.
		if (canvas == null) {
			canvas = new RaceCanvas (this);
			canvas.start();
		}
		Display.getDisplay (this).setCurrent (canvas);		
	}
}
