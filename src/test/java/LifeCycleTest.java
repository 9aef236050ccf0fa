import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifeCycleTest extends RallyHarness {
   /** Job 14, and the right soft key of job 2: pauseApp, startApp after it, destroyApp. */
   @Test
   public void pauseRestartAndDestroy() {
      startAtMainMenu();
      assertEquals(1, loops());
      RaceCanvas before = canvas();
      midlet.pauseApp();
      assertTrue(before.isPaused());
      midlet.startApp();
      waitFor("a new canvas", () -> canvas() != before);
      waitFor("the main menu", () -> screenState() == 15);
      sleep(4 * FRAME);
      assertEquals(1, loops());
      // The right soft key on the main menu leaves the game through destroyApp: the loop is told
      // to stop and the host ends the MIDlet.
      RaceCanvas last = canvas();
      press(SOFT_RIGHT);
      waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
      assertNull(get(RaceCanvas.class, last, "runnerThread"));
   }
}
