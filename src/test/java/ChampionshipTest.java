/*
 * Plays a whole championship through the harness, driving each of the four stages with the helper
 * and checking car 0's points and all six cars' standings after each stage. Between stages the
 * test either picks Next Stage or, once, quits to the main menu and resumes with Continue. After
 * the fourth stage it goes to the podium and then back to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 12 of shared/jobs.md: the four stages in turn, points and standings, Next Stage, Quit and
 * Continue, then the podium and back to the title.
 */
public class ChampionshipTest extends RallyHarness {
   /**
    * Points by placing, indexed from 0. The assertion on place keeps the index within these four
    * entries.
    */
   static final int[] POINTS = {9, 6, 3, 1};

   @Test
   public void fourStagesScoreThenThePodium() {
      startAtMainMenu();
      press(SELECT, DOWN, SELECT);
      assertEquals(17, screenState());
      assertEquals(3, getInt("retryCount"));
      press(SELECT);
      int total = 0;
      for (int stage = 0; stage < 4; ++stage) {
         waitFor("the race", () -> screenState() == 0 && gameState() == 110);
         assertEquals(stage, getInt("stageIndex"));
         // Cars' records are 17 ints apart; word 15 holds the points in its low byte and the rank
         // in bits 8 to 10.
         int before = carState()[15] & 0xff;
         drive(() -> false);
         waitFor("the standings", () -> gameState() >= 116);
         int place = getInt("placing");
         assertTrue("place " + place, place <= 3);
         assertEquals(before + POINTS[place], carState()[15] & 0xff);
         // Each stage hands out 9 + 6 + 3 + 1 = 19 points, so after stage n all six cars together
         // hold 19(n + 1).
         total += 19;
         int sum = 0;
         int ranks = 0;
         for (int car = 0; car < 6; ++car) {
            sum += carState()[car * 17 + 15] & 0xff;
            // Each rank sets one bit, so 63 (bits 0 to 5) means six different ranks with no two
            // cars sharing one.
            ranks |= 1 << (carState()[car * 17 + 15] >> 8 & 7);
         }
         assertEquals(total, sum);
         assertEquals(63, ranks);
         assertEquals(stage + 1, getInt("championshipStage"));
         if (stage == 1) {
            // Quit after the second stage, then Continue from the mode menu.
            assertEquals(116, gameState());
            // The second item quits. The next loop pass then expects stageIndex 2, which shows the
            // championship survived the quit.
            press(DOWN, SELECT);
            waitFor("the main menu", () -> screenState() == 15);
            press(SELECT, DOWN);
            assertEquals(2, getInt("menuMode"));
            press(SELECT);
         } else if (stage < 3) {
            assertEquals(116, gameState());
            press(SELECT);
         }
      }
      // The fourth stage gets no Next Stage press; it ends in state 119 instead of 116.
      assertEquals(119, gameState());
      press(SELECT);
      waitFor("the podium", () -> screenState() == 30);
      int rank = carState()[15] >> 8 & 7;
      assertTrue("rank " + rank, rank <= 2);
      press(SELECT);
      assertEquals(14, screenState());
      waitFor("the main menu", () -> screenState() == 15);
   }
}
