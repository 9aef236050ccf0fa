import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RallyMIDlet in MicroEmulator's Headless host inside the test's JVM, once a JVM, and acts
 * as a player: key presses on the current Displayable and the host's life-cycle calls. It reads
 * the game's private static state to check what the player would see.
 */
class RallyHarness {
   /**
    * Directions and soft keys take the negative codes -1 to -7. KEY_5 is the character '5', 53.
    */
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int SELECT = -5;
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static final int KEY_5 = 53;
   /**
    * press holds a key 2 * 133 = 266 ms, then waits 133 ms after release.
    */
   static final int FRAME = 133;
   // The helper keeps to SPEED_CAP where the road ahead is straight and slows to CORNER_SPEED.
   static final int SPEED_CAP = 3400;
   static final int CORNER_SPEED = 2400;

   static RallyMIDlet midlet;

   /** Starts the game, or a fresh canvas on a running game, and waits for the main menu. */
   static void startAtMainMenu() {
      // midlet is static, so test classes after the first reuse the host and only restart the
      // canvas.
      if (midlet == null) {
         // 128 by 128 matches the screen step paints on.
         Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "128", "128", "RallyMIDlet"});
         waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof RallyMIDlet);
         midlet = (RallyMIDlet) MIDletBridge.getCurrentMIDlet();
      } else {
         restart();
      }
      waitFor("the main menu", () -> screenState() == 15);
   }

   /** startApp reuses the canvas it made, so this stops and drops it first: a fresh one starts. */
   static void restart() {
      // The old loop has to stop before the canvas is dropped, or two loops run; LifeCycleTest
      // counts them.
      canvas().stop();
      set(RallyMIDlet.class, midlet, "canvas", null);
      midlet.startApp();
   }

   static RaceCanvas canvas() {
      // The cast fails if anything other than the canvas is current.
      return (RaceCanvas) Display.getDisplay(midlet).getCurrent();
   }

   static void press(int... keys) {
      for (int key : keys) {
         // The canvas is read once so the release reaches the one that got the press, even if a
         // new one is shown in between.
         RaceCanvas canvas = canvas();
         canvas.keyPressed(key);
         sleep(2 * FRAME);
         canvas.keyReleased(key);
         sleep(FRAME);
      }
   }

   static void hold(int key) {
      canvas().keyPressed(key);
   }

   static void release(int key) {
      canvas().keyReleased(key);
   }

   static int screenState() {
      return getInt("screenState");
   }

   static int gameState() {
      return getInt("gameState");
   }

   static int getInt(String name) {
      // The game state read here is static, so the owner is null. Number lets byte, short and int
      // fields be read alike.
      return ((Number) get(RaceCanvas.class, null, name)).intValue();
   }

   static Object get(Class<?> type, Object owner, String name) {
      try {
         return field(type, name).get(owner);
      } catch (ReflectiveOperationException e) {
         // A missing or inaccessible field fails the test as an AssertionError.
         throw new AssertionError(e);
      }
   }

   static void set(Class<?> type, Object owner, String name, Object value) {
      try {
         field(type, name).set(owner, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static Field field(Class<?> type, String name) throws NoSuchFieldException {
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   static int[] carState() {
      return (int[]) get(RaceCanvas.class, null, "carState");
   }

   static byte[] trackMap() {
      return (byte[]) get(RaceCanvas.class, null, "trackMap");
   }

   static Actor[] actors() {
      return (Actor[]) get(RaceCanvas.class, null, "actors");
   }

   interface Condition {
      boolean holds();
   }

   static void waitFor(String what, Condition condition) {
      // 1500 tries with 40 ms sleeps gives about a 60-second limit.
      for (int tries = 0; tries < 1500; ++tries) {
         if (condition.holds()) {
            return;
         }
         sleep(40);
      }
      throw new AssertionError("timed out waiting for " + what);
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   /** From the main menu, a single race in the first car on the given stage, up to the green light. */
   static void startSingleRace(int stage) {
      press(SELECT, SELECT, SELECT);
      for (int step = 0; step < stage; ++step) {
         press(RIGHT);
      }
      press(SELECT);
      waitFor("the race", () -> gameState() == 110 && screenState() == 0);
   }

   /** Section record byte for section s, field f. */
   static int section(int s, int f) {
      // 16397 is 16384 cells plus 12 grid bytes plus the count byte. Each record is 9 bytes.
      return trackMap()[16397 + s * 9 + f];
   }

   /** A map pixel from section s's record: fields 0 and 1 the line point, 4 and 5 the aim point. */
   static double pixel(int s, int f) {
      // & 0xff keeps 221 from reading as -35. Times 4 gives a pixel: 221 becomes 884.
      return (section(s, f) & 0xff) * 4;
   }

   /**
    * Drives the player's car round the sections' aim points with the keys, as a player would, until
    * the condition holds or the race leaves the driving states.
    */
   static void drive(Condition until) {
      int steerKey = 0;
      int pedalKey = 0;
      // gameState 111 and above is the finish.
      while (!until.holds() && screenState() == 0 && gameState() < 111) {
         // No keys change while paused.
         if (getBoolean("paused")) {
            sleep(20);
            continue;
         }
         int[] state = carState();
         Actor car = actors()[32];
         int checkpoint = state[12] >> 8 & 0xff;
         double x = car.posX / 256.0;
         double y = car.posY / 256.0;
         // Within 48 pixels of the aim point it aims at the next section. Field 7's top two bits
         // hold the sign, hence 0x3f.
         if (Math.hypot(pixel(checkpoint, 4) - x, pixel(checkpoint, 5) - y) < 48) {
            checkpoint = section(checkpoint, 7) & 0x3f;
         }
         double aimX = pixel(checkpoint, 4);
         double aimY = pixel(checkpoint, 5);
         // state[4] is the heading in 65536ths of a turn: 16384 is pi / 2.
         double error = Math.atan2(aimY - y, aimX - x) - state[4] * Math.PI / 32768;
         // Wrapped to -pi to pi, so an error of 350 degrees steers 10 degrees the other way.
         error = Math.atan2(Math.sin(error), Math.cos(error));
         // A dead band of 0.12 radians, about 7 degrees, stops the keys flickering. With y down, a
         // positive error means turn right.
         steerKey = change(steerKey, error > 0.12 ? RIGHT : error < -0.12 ? LEFT : 0);
         int target = Math.abs(error) < 0.2 ? SPEED_CAP : CORNER_SPEED;
         // Brakes above target + 300 and accelerates below target, coasting in between. At
         // CORNER_SPEED it brakes above 2700.
         pedalKey = change(pedalKey, state[2] > target + 300 ? DOWN : state[2] < target ? UP : 0);
         sleep(30);
      }
      // Both keys are let go so the next step starts with none held.
      change(steerKey, 0);
      change(pedalKey, 0);
   }

   /** Releases the held key and holds the wanted one, where they differ; 0 is no key. */
   static int change(int held, int wanted) {
      if (held != wanted) {
         if (held != 0) {
            release(held);
         }
         if (wanted != 0) {
            hold(wanted);
         }
      }
      return wanted;
   }

   static boolean getBoolean(String name) {
      return (Boolean) get(RaceCanvas.class, null, name);
   }

   static int lap() {
      // The player's lap is in bits 22 to 24 of field 12.
      return carState()[12] >> 22 & 7;
   }

   /** Threads now inside RaceCanvas.run, the game loops. */
   static int loops() {
      int count = 0;
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
         for (StackTraceElement element : stack) {
            // The break counts each thread once even if run appears twice on its stack.
            if (element.getClassName().equals("RaceCanvas") && element.getMethodName().equals("run")) {
               ++count;
               break;
            }
         }
      }
      return count;
   }

   /** Stops the game loop, so that a test can step frames itself. */
   static void stopLoop() {
      canvas().stop();
      // stop can return before the thread leaves run, hence the wait.
      waitFor("the loop to stop", () -> loops() == 0);
   }

   static Graphics screen;

   /** One frame of the stopped loop as run makes it in the race: update, clear the presses, paint. */
   static void step(int frames) {
      if (screen == null) {
         // Same size as the device screen.
         screen = Image.createImage(128, 128).getGraphics();
      }
      for (int frame = 0; frame < frames; ++frame) {
         canvas().updateGame();
         set(RaceCanvas.class, null, "pressedKeys", 0);
         canvas().paint(screen);
      }
   }

   /** The stand-in tone player's or vibrator's last request. */
   static Object sound(String name) {
      return get(Sound.class, get(RaceCanvas.class, null, "soundPlayer"), name);
   }

   static Object vibra(String name) {
      return get(DeviceControl.class, null, name);
   }
}
