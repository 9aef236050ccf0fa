/*
 * Checks a running race through the harness. It covers the start lights and camera keys, a
 * three-lap drive against the AI cars, and the pause menu with its screen-loss rules. It also
 * covers a single race's finish screens and Retry, and the sounds and vibration that menus,
 * options and lights request. Car records are read as 17 ints per car from carState, and lap times
 * from rankScores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Test;

/**
 * Jobs 9, 10, 11 and 13 of shared/jobs.md: the race, the pause menu, the finish of a single race,
 * and the sound and vibration effects.
 */
public class RaceJobsTest extends RallyHarness {
   @Test
   public void raceStartsWithTheLightsAndIsDrivenAgainstFiveAiCars() {
      startAtMainMenu();
      // Four SELECTs go from the main menu through mode, car and stage select into the race.
      press(SELECT, SELECT, SELECT, SELECT);
      waitFor("the race", () -> screenState() == 0);
      assertEquals(100, gameState());
      assertEquals(5, getInt("cameraMode"));
      waitFor("the lights", () -> gameState() >= 102 && gameState() <= 105);
      waitFor("the green light", () -> gameState() == 110);
      assertEquals(2, getInt("cameraMode"));
      press(KEY_5);
      assertEquals(3, getInt("cameraMode"));
      press(KEY_5);
      assertEquals(2, getInt("cameraMode"));
      boolean[] signSeen = {false};
      drive(() -> {
         // Records a sign code other than 0 and 8 shown while countdown is positive. MakeResources
         // writes signs 5 and 12 before the tight ends.
         signSeen[0] |= getInt("countdown") > 0 && getInt("signCode") != 0 && getInt("signCode") != 8;
         return lap() == 3;
      });
      assertEquals(3, lap());
      assertTrue(signSeen[0]);
      // Entry 47 holds the sum of the three lap times in entries 44 to 46.
      assertTrue(((int[]) get(RaceCanvas.class, null, "rankScores"))[47] > 0);
      // Every AI car has followed the sections over the start line, and the places are all taken.
      Set<Integer> places = new HashSet<Integer>();
      for (int car = 0; car < 6; ++car) {
         // Word 12 packs the place in bits 16 to 18. AI cars must also show at least 1 in bits 19
         // to 21 and a negative word 5.
         int progress = carState()[car * 17 + 12];
         places.add(progress >> 16 & 7);
         if (car > 0) {
            assertTrue("car " + car, (progress >> 19 & 7) >= 1);
            assertTrue(carState()[car * 17 + 5] < 0);
         }
      }
      assertEquals(6, places.size());
   }

   @Test
   public void pauseMenuContinuesRestartsAndQuits() {
      startAtMainMenu();
      press(SELECT, SELECT, SELECT, SELECT);
      waitFor("the race", () -> screenState() == 0 && gameState() == 100);
      // Losing the screen before the race proper pauses, and coming back resumes.
      canvas().hideNotify();
      assertTrue(canvas().isPaused());
      canvas().showNotify();
      assertFalse(canvas().isPaused());
      waitFor("the green light", () -> gameState() == 110);
      // Once racing, regaining the screen leaves the race paused, and a key is needed to resume.
      canvas().hideNotify();
      canvas().showNotify();
      assertTrue(canvas().isPaused());
      press(SOFT_RIGHT);
      assertFalse(canvas().isPaused());
      press(SOFT_LEFT);
      assertTrue(canvas().isPaused());
      assertEquals(0, getInt("pauseItem"));
      press(SOFT_LEFT);
      assertFalse(canvas().isPaused());
      assertEquals(110, gameState());
      // SOFT_LEFT opens the pause menu, and the second item restarts the race from state 100.
      press(SOFT_LEFT, DOWN, SELECT);
      waitFor("the restart", () -> gameState() == 100);
      assertFalse(canvas().isPaused());
      waitFor("the green light", () -> gameState() == 110);
      // UP from item 0 wraps to item 2, which quits to the main menu.
      press(SOFT_LEFT, UP);
      assertEquals(2, getInt("pauseItem"));
      press(SELECT);
      waitFor("the main menu", () -> screenState() == 15);
   }

   @Test
   public void singleRaceFinishShowsPlaceAndLapTimesThenRetriesTheSameTrack() {
      startAtMainMenu();
      startSingleRace(1);
      drive(() -> false);
      // drive returns once the state leaves the driving range; 111 is the finish.
      assertEquals(111, gameState());
      int place = getInt("placing");
      assertEquals(place, carState()[12] >> 16 & 7);
      int[] times = (int[]) get(RaceCanvas.class, null, "rankScores");
      assertTrue(times[44] > 0 && times[45] > 0 && times[46] > 0);
      assertEquals(times[44] + times[45] + times[46], times[47]);
      waitFor("the lap times", () -> gameState() == 113);
      waitFor("Retry or Quit", () -> gameState() == 117);
      // The confirm menu starts on item 0. DOWN then UP returns to it, and SELECT retries the same
      // stage.
      assertEquals(0, getInt("confirmItem"));
      press(DOWN);
      assertEquals(1, getInt("confirmItem"));
      press(UP, SELECT);
      waitFor("the same track again", () -> screenState() == 0 && gameState() == 100);
      assertEquals(1, getInt("stageIndex"));
      assertEquals(2, lap());
   }

   @Test
   public void menuStartLightAndOptionEffectsFollowTheOptions() {
      startAtMainMenu();
      // Each menu move plays the sfxMove tone once, counted by the tone player's plays.
      int plays = (Integer) sound("plays");
      press(DOWN);
      assertEquals(plays + 1, sound("plays"));
      assertSame(get(RaceCanvas.class, null, "sfxMove"), sound("toneData"));
      press(DOWN, SELECT);
      assertEquals(20, screenState());
      // Switching vibration OFF gives no buzz; switching it back ON gives a short one.
      set(DeviceControl.class, null, "vibraFrequency", 0);
      press(SELECT);
      assertEquals(0, vibra("vibraFrequency"));
      press(SELECT);
      assertEquals(50, vibra("vibraFrequency"));
      assertEquals(300L, vibra("vibraDuration"));
      // With sound OFF, moving plays nothing.
      press(DOWN, SELECT);
      assertEquals(1, getInt("soundOff"));
      plays = (Integer) sound("plays");
      press(UP);
      assertEquals(plays, sound("plays"));
      press(DOWN, SELECT);
      assertEquals(0, getInt("soundOff"));
      // From the options item, UP twice reaches item 0, and four SELECTs start a race.
      press(SOFT_RIGHT, UP, UP, SELECT, SELECT, SELECT, SELECT);
      waitFor("the race", () -> screenState() == 0 && gameState() == 100);
      int beforeLights = (Integer) sound("plays");
      waitFor("the green light", () -> gameState() == 110);
      // The lights request four tones; the last is 2000 Hz for 600 ms.
      assertEquals(beforeLights + 4, sound("plays"));
      assertEquals(2000, sound("frequency"));
      assertEquals(600L, sound("duration"));
   }
}
