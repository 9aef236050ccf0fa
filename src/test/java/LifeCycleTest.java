import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifeCycleTest extends RallyHarness {
   /** Job 14, and the right soft key of job 2: pauseApp, startApp after it, destroyApp. */
   @Test
   public void pauseRestartAndDestroy() {
      startAtMainMenu();
      startSingleRace(0);
      RaceCanvas before = canvas();
      // pauseApp on a running race has to pause the canvas.
      midlet.pauseApp();
      assertTrue(before.isPaused());
      // startApp after a pause keeps the canvas and its loop, and the race waits at its pause menu.
      midlet.startApp();
      sleep(4 * FRAME);
      assertSame(before, canvas());
      assertEquals(110, gameState());
      assertTrue(before.isPaused());
      // A second startApp must not start a second loop thread.
      assertEquals(1, loops());
      // UP from pause item 0 wraps to 2, Quit.
      press(UP, SELECT);
      waitFor("the main menu", () -> screenState() == 15);
      // The right soft key on the main menu leaves the game through destroyApp: the loop is told
      // to stop and the host ends the MIDlet.
      RaceCanvas last = canvas();
      press(SOFT_RIGHT);
      waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
      // stop clears runnerThread.
      assertNull(get(RaceCanvas.class, last, "runnerThread"));
   }
}
