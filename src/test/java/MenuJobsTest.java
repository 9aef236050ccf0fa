/*
 * Drives the menus of a freshly started canvas with key presses and reads RaceCanvas's private
 * statics to check which screen and item each press reaches. The checks cover menu wrap-around,
 * scroll limits, option toggles, the mode menu's Continue item, the car slide and the stage
 * choice. Each test first brings the game to the main menu, so no test depends on another's end
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 1 to 8 of shared/jobs.md: start, the menus, help, options, about, mode, car and stage
 * select, each from the main menu of a freshly started canvas.
 */
public class MenuJobsTest extends RallyHarness {
   @Test
   public void startLoadsTheMenusThenShowsTheTitleThenTheMainMenu() {
      startAtMainMenu();
      RaceCanvas before = canvas();
      // Stops and drops the canvas just checked, so the loop below sees the startup screens from
      // the beginning.
      restart();
      List<Integer> seen = new ArrayList<Integer>();
      // Polls every 5 ms and records each screen state only when it differs from the last one
      // recorded.
      while (screenState() != 15) {
         if (seen.isEmpty() || seen.get(seen.size() - 1) != screenState()) {
            seen.add(screenState());
         }
         sleep(5);
      }
      assertTrue(canvas() != before);
      // The loading screen (10) may pass between two looks; the title (14) holds for seconds.
      assertTrue(seen.toString(), seen.equals(java.util.Arrays.asList(10, 14)) || seen.equals(java.util.Arrays.asList(14)));
      // The title frame must hold 128 by 128 pixels, the size of the first image in the object
      // sprite area.
      Frame title = ((Frame[]) get(RaceCanvas.class, null, "frames"))[42];
      assertEquals(128 * 128, title.pixels.length);
      assertEquals(0, getInt("mainMenuItem"));
   }

   @Test
   public void mainMenuWrapsAndOpensEachItem() {
      startAtMainMenu();
      // UP from item 0 wraps to the last item, 3, and DOWN wraps back to 0.
      press(UP);
      assertEquals(3, getInt("mainMenuItem"));
      press(DOWN);
      assertEquals(0, getInt("mainMenuItem"));
      // The screen each main-menu item opens, by item. SOFT_RIGHT returns from each, and DOWN
      // moves on to the next item.
      int[] screens = {16, 21, 20, 19};
      for (int item = 0; item < 4; ++item) {
         assertEquals(item, getInt("mainMenuItem"));
         press(SELECT);
         assertEquals(screens[item], screenState());
         press(SOFT_RIGHT);
         assertEquals(15, screenState());
         press(DOWN);
      }
   }

   @Test
   public void helpScrollsWithinItsBoundsAndGoesBack() {
      startAtMainMenu();
      press(DOWN, SELECT);
      assertEquals(21, screenState());
      assertEquals(0, getInt("scrollOffset"));
      // Holding the key keeps scrolling until scrollOffset reaches 120. Three more frames held
      // show that it stops at 120 and at 0.
      hold(DOWN);
      waitFor("the end of the text", () -> getInt("scrollOffset") == 120);
      sleep(3 * FRAME);
      release(DOWN);
      assertEquals(120, getInt("scrollOffset"));
      hold(UP);
      waitFor("the top of the text", () -> getInt("scrollOffset") == 0);
      sleep(3 * FRAME);
      release(UP);
      assertEquals(0, getInt("scrollOffset"));
      press(SOFT_RIGHT);
      assertEquals(15, screenState());
   }

   @Test
   public void optionsSwitchVibrationAndSound() {
      startAtMainMenu();
      press(DOWN, DOWN, SELECT);
      assertEquals(20, screenState());
      press(SELECT);
      assertEquals(1, getInt("vibrationOff"));
      press(SELECT);
      assertEquals(0, getInt("vibrationOff"));
      press(DOWN, SELECT);
      assertEquals(1, getInt("soundOff"));
      press(SELECT);
      assertEquals(0, getInt("soundOff"));
      // Where the phone has no vibrator the constructor keeps vibration OFF and the toggle is ignored.
      set(RaceCanvas.class, null, "vibrationAvailable", false);
      set(RaceCanvas.class, null, "vibrationOff", 1);
      // Vibration is turned off with no vibrator. The finally block restores both statics, because
      // the one MIDlet is shared by every test in the JVM.
      try {
         press(UP, SELECT);
         assertEquals(0, getInt("optionsItem"));
         assertEquals(1, getInt("vibrationOff"));
      } finally {
         set(RaceCanvas.class, null, "vibrationAvailable", true);
         set(RaceCanvas.class, null, "vibrationOff", 0);
      }
      press(SOFT_RIGHT);
      assertEquals(15, screenState());
   }

   @Test
   public void aboutReturnsOnConfirmOrBack() {
      startAtMainMenu();
      // UP from item 0 wraps to About. SELECT and SOFT_LEFT both return from it.
      press(UP, SELECT);
      assertEquals(19, screenState());
      press(SELECT);
      assertEquals(15, screenState());
      press(SELECT);
      assertEquals(19, screenState());
      press(SOFT_LEFT);
      assertEquals(15, screenState());
   }

   @Test
   public void modeMenuOffersContinueOnlyDuringAChampionship() {
      startAtMainMenu();
      press(SELECT);
      assertEquals(16, screenState());
      // With no championship running, the items run 0 and 1 only. After one starts, DOWN from 1
      // reaches 2 and then wraps to 0.
      press(DOWN, DOWN);
      assertEquals(0, getInt("menuMode"));
      press(UP);
      assertEquals(1, getInt("menuMode"));
      // Choosing Championship starts one; back from car select, Continue is on offer.
      press(SELECT);
      assertEquals(17, screenState());
      assertEquals(0, getInt("championshipStage"));
      press(SOFT_RIGHT);
      assertEquals(16, screenState());
      press(DOWN);
      assertEquals(2, getInt("menuMode"));
      press(DOWN);
      assertEquals(0, getInt("menuMode"));
      press(SOFT_RIGHT);
      assertEquals(15, screenState());
   }

   @Test
   public void carSelectTurnsAndSlidesBetweenTheSixCars() {
      startAtMainMenu();
      press(SELECT, SELECT);
      assertEquals(17, screenState());
      // A change in turnPhase shows the car on display is turning on its own.
      int phase = getInt("turnPhase");
      waitFor("the car to turn", () -> getInt("turnPhase") != phase);
      assertEquals(0, getInt("carIndex"));
      // The key is held by hand so the slide can be seen under way before it is released.
      canvas().keyPressed(RIGHT);
      waitFor("the slide", () -> getInt("scrollOffset") > 0);
      canvas().keyReleased(RIGHT);
      waitFor("the slide to end", () -> getInt("scrollOffset") == 0);
      assertEquals(1, getInt("carIndex"));
      // Two LEFTs from car 1 wrap 1 to 0 to 5.
      press(LEFT);
      waitFor("the slide to end", () -> getInt("scrollOffset") == 0);
      press(LEFT);
      waitFor("the slide to end", () -> getInt("scrollOffset") == 0);
      assertEquals(5, getInt("carIndex"));
      assertEquals("  Carroler", ((String[]) get(RaceCanvas.class, null, "CAR_NAMES"))[getInt("carIndex")]);
      press(SOFT_RIGHT);
      assertEquals(16, screenState());
   }

   @Test
   public void stageSelectWrapsAndStartsTheChosenStage() {
      startAtMainMenu();
      // Three SELECTs lead from the main menu through mode and car select to stage select.
      press(SELECT, SELECT, SELECT);
      assertEquals(18, screenState());
      press(RIGHT, RIGHT, RIGHT);
      assertEquals(3, getInt("trackIndex"));
      press(RIGHT);
      assertEquals(0, getInt("trackIndex"));
      press(LEFT);
      assertEquals(3, getInt("trackIndex"));
      press(SELECT);
      waitFor("the race", () -> screenState() == 0);
      assertEquals(3, getInt("stageIndex"));
      // The track data holds 16384 map cells and then the stage block. After six grid pairs (12
      // bytes), byte 16396 is the section count, which MakeResources writes as 16.
      assertEquals(16, trackMap()[16396]);
      assertTrue(gameState() >= 100);
   }
}
