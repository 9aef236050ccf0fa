import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. A race on stage 0 is loaded through the game, then its loop is
 * stopped and each test steps the frames itself, so that nothing depends on timing.
 */
public class RulesTest extends RallyHarness {
   /**
    * Taken once after loading. Every test starts from its own clone, so a map changed by roadWith
    * never carries into the next test.
    */
   static byte[] stageMap;

   @BeforeClass
   public static void loadARace() {
      startAtMainMenu();
      press(SELECT, SELECT, SELECT, SELECT);
      waitFor("the race", () -> screenState() == 0);
      // From here frames advance only through step, so each assertion sees an exact frame count.
      stopLoop();
      stageMap = trackMap().clone();
   }

   @Before
   public void resetTheRace() {
      set(RaceCanvas.class, null, "trackMap", stageMap.clone());
      set(RaceCanvas.class, null, "menuMode", 0);
      set(RaceCanvas.class, null, "screenState", 0);
      set(RaceCanvas.class, null, "pressedKeys", 0);
      set(RaceCanvas.class, null, "heldKeys", 0);
      RaceCanvas.resetRace();
      canvas().resume();
   }

   static void toGreenLight() {
      // Gives up after 200 frames, so the assertion below fails rather than the loop hanging.
      for (int frame = 0; frame < 200 && gameState() != 110; ++frame) {
         step(1);
      }
      assertEquals(110, gameState());
   }

   static void tap(int key) {
      canvas().keyPressed(key);
      // The key is down for exactly one stepped frame and is released after it.
      step(1);
      canvas().keyReleased(key);
   }

   /** Puts car at (x, y) pixels, moving (vx, vy) in 1/256 pixel a frame. */
   static void place(int car, double x, double y, int vx, int vy) {
      // Positions are in 1/256 pixel, so x 79.5 gives 20352. Car n is actor 32 + n and owns the 17
      // ints of carState from n * 17.
      actors()[32 + car].posX = (int) (x * 256);
      actors()[32 + car].posY = (int) (y * 256);
      carState()[car * 17 + 0] = vx;
      carState()[car * 17 + 1] = vy;
   }

   /** A map of road (tile 9) with one cell at (8, 8) pixels times cell of the given code. */
   static void roadWith(int cell, int code) {
      byte[] map = stageMap.clone();
      // 16384 cells make a 128 by 128 map of 8-pixel cells. A cell's index is row * 128 + column,
      // so 10 * 128 + 10 covers pixels 80 to 87 on both axes.
      Arrays.fill(map, 0, 16384, (byte) 9);
      map[cell] = (byte) code;
      set(RaceCanvas.class, null, "trackMap", map);
   }

   @Test
   public void wallsBounceThePlayerBackAndHalfTilesSplitOnTheirDiagonal() {
      // A wall cell at column 10, row 10 (pixels 80 to 87); the car drives into it from x 79.5.
      roadWith(10 * 128 + 10, 1);
      // 1024 is 4 pixels a frame, which would carry the car from 79.5 to 83.5, inside the wall.
      place(0, 79.5, 84, 1024, 0);
      RaceCanvas.stepCar(0);
      assertEquals((int) (79.5 * 256), actors()[32].posX);
      assertEquals(84 * 256, actors()[32].posY);
      assertEquals(-394, carState()[0]);
      assertEquals(394, carState()[1]);
      assertEquals(100, vibra("vibraFrequency"));
      assertSame(get(RaceCanvas.class, null, "sfxWall"), sound("toneData"));
      // Half tiles: code, local x, local y, on track. A car at rest off track is bounced.
      int[][] cases = {{4, 6, 1, 1}, {4, 1, 6, 0}, {5, 1, 6, 1}, {5, 6, 1, 0}, {6, 6, 6, 1}, {6, 1, 1, 0}, {7, 1, 1, 1}, {7, 6, 6, 0}};
      for (int[] test : cases) {
         // Cell 12, 12 starts at pixel 96, so 96 + local + 0.5 puts the car at the centre of that
         // pixel of the half tile.
         roadWith(12 * 128 + 12, test[0]);
         place(0, 96 + test[1] + 0.5, 96 + test[2] + 0.5, 0, 0);
         RaceCanvas.stepCar(0);
         // Only the off-track half bounces, and it turns a resting car's x velocity into 394.
         assertEquals(Arrays.toString(test), test[3] == 1 ? 0 : 394, carState()[0]);
      }
   }

   @Test
   public void withinGripTheVelocityTurnsOntoTheHeadingOnADiagonalToo() {
      roadWith(0, 9);
      // A first frame on the road sets the surface grip; then the car heads at 45 degrees while
      // it travels at 40.
      place(0, 100.5, 100.5, 0, 0);
      RaceCanvas.stepCar(0);
      // Headings wrap at 65536, so 8192 is 45 degrees.
      carState()[4] = 8192;
      // (784, 658) is about 1024 long, or 4 pixels a frame, at about 40 degrees. Within grip one
      // frame turns it onto 45 degrees, where x and y match.
      place(0, 100.5, 100.5, 784, 658);
      RaceCanvas.stepCar(0);
      assertTrue(Math.abs(carState()[0] - carState()[1]) <= 2);
   }

   @Test
   public void carContactPushesTheOtherCarWithHalfTheImpulse() {
      roadWith(0, 9);
      // Set directly to 110, the state toGreenLight waits for, without stepping any frames.
      RaceCanvas.gameState = 110;
      // The player drives into a car at rest 10 pixels ahead.
      place(0, 100.5, 100.5, 512, 0);
      place(1, 110.5, 100.5, 0, 0);
      RaceCanvas.stepCar(0);
      // 512 is 2 pixels a frame. The player keeps under 64 of it, the other car takes over 200,
      // and nothing goes sideways.
      assertTrue(carState()[0] < 64);
      assertTrue(carState()[17] > 200);
      assertEquals(0, carState()[18]);
      assertEquals(50, vibra("vibraFrequency"));
      assertSame(get(RaceCanvas.class, null, "sfxBump"), sound("toneData"));
      // A car driving into the player at rest pushes the player.
      place(0, 100.5, 100.5, 0, 0);
      place(1, 110.5, 100.5, -512, 0);
      RaceCanvas.stepCar(0);
      assertTrue(carState()[0] < -200);
      assertTrue(carState()[17] > -64);
   }

   /** Section s's line point moved by 6 pixels along the direction of travel, times side. */
   static double[] acrossLine(int s, int side) {
      // The offset is perpendicular to (dx, dy) and 6 pixels long. For (3, 4) and side 1 the point
      // moves by (4.8, -3.6).
      double dx = section(s, 2);
      double dy = section(s, 3);
      double length = Math.hypot(dx, dy);
      return new double[]{pixel(s, 0) + side * 6 * dy / length, pixel(s, 1) - side * 6 * dx / length};
   }

   /** Moves the player to the side of section s's line and runs a frame. */
   static void moveTo(int s, int side) {
      double[] point = acrossLine(s, side);
      // The car is at rest, so only the placement crosses the line, and the stepped frame lets the
      // game see it.
      place(0, point[0], point[1], 0, 0);
      step(1);
   }

   static void driveLap() {
      for (int s = 1; s < 16; ++s) {
         moveTo(s, -1);
         moveTo(s, 1);
      }
      moveTo(0, -1);
      moveTo(0, 1);
   }

   static int crossings() {
      // Start-line crossings are bits 19 to 21 of car slot 12, and the next checkpoint is bits 8
      // to 15.
      return carState()[12] >> 19 & 7;
   }

   static int checkpoint() {
      return carState()[12] >> 8 & 0xff;
   }

   @Test
   public void checkpointsCountLapsAndRockingOverTheLineGainsNone() {
      toGreenLight();
      moveTo(0, -1);
      moveTo(0, 1);
      assertEquals(1, crossings());
      assertEquals(2, lap());
      assertEquals(1, checkpoint());
      // Backing over the line takes crossings and checkpoint back to 0, and crossing again
      // restores lap 2, not 3.
      moveTo(0, -1);
      assertEquals(0, crossings());
      assertEquals(0, checkpoint());
      moveTo(0, 1);
      assertEquals(1, crossings());
      assertEquals(2, lap());
      // Section 2 carries road sign 12.
      for (int s = 1; s < 16; ++s) {
         moveTo(s, -1);
         moveTo(s, 1);
         if (s == 2) {
            assertEquals(12, getInt("signCode"));
            assertEquals(3072, getInt("countdown"));
         }
      }
      moveTo(0, -1);
      moveTo(0, 1);
      assertEquals(3, lap());
      // Crossing the start line again without the sections leaves lap 3.
      moveTo(0, -1);
      moveTo(0, 1);
      assertEquals(3, lap());
      driveLap();
      assertEquals(4, lap());
      driveLap();
      // The full lap after lap 4 ends the race in state 111.
      assertEquals(111, gameState());
      assertTrue(carState()[5] < 0);
      int[] times = (int[]) get(RaceCanvas.class, null, "rankScores");
      assertTrue(times[44] > 0 && times[45] > 0 && times[46] > 0);
      // The three entries must add up to the fourth.
      assertEquals(times[44] + times[45] + times[46], times[47]);
   }

   @Test
   public void headingBackAcrossTheLineRaisesTheWrongWaySign() {
      toGreenLight();
      step(2);
      assertEquals(0, getInt("signCode"));
      // Adds half a turn and keeps 16 bits, so 16384 becomes 49152.
      carState()[4] = carState()[4] + 32768 & 0xffff;
      step(2);
      assertEquals(8, getInt("signCode"));
      assertTrue(getInt("countdown") > 0);
   }

   @Test
   public void rankingGoesByCrossingsThenCheckpointThenDistance() {
      toGreenLight();
      // Per car: start-line crossings, next checkpoint, pixels before its line.
      int[][] progress = {{1, 3, 100}, {1, 3, 20}, {2, 1, 50}, {1, 0, 50}, {0, 9, 50}, {1, 8, 50}};
      for (int car = 0; car < 6; ++car) {
         int[] p = progress[car];
         // Side is -distance / 6 in integer division, so 100, 20 and 50 put the car 96, 18 and 48
         // pixels before the line.
         double[] point = acrossLine(p[1], -p[2] / 6);
         place(car, point[0], point[1], 0, 0);
         carState()[car * 17 + 5] = 0;
         // Same packing as crossings() and checkpoint(). The rank is read back from bits 16 to 18.
         carState()[car * 17 + 12] = p[1] | p[1] << 8 | p[0] << 19 | 2 << 22;
      }
      step(1);
      // More crossings rank first (car 2). At equal crossings and checkpoint, the car nearer the
      // line leads: car 1 at 18 pixels is ahead of car 0 at 96.
      int[] expected = {4, 3, 0, 1, 5, 2};
      for (int car = 0; car < 6; ++car) {
         assertEquals("car " + car, expected[car], carState()[car * 17 + 12] >> 16 & 7);
      }
   }

   /** Championship slot 15 of each car: model, no grid slot, the given points. */
   static void championship(int stage, int... points) {
      set(RaceCanvas.class, null, "menuMode", 1);
      set(RaceCanvas.class, null, "championshipStage", stage);
      for (int car = 0; car < 6; ++car) {
         // Points are the low byte, the standing rank bits 8 to 10 and the model from bit 11, so
         // car 2 with 9 points is 4105.
         carState()[car * 17 + 15] = car << 11 | points[car];
         // Rank bits 16 to 18 of slot 12 are set to the car index, so the race order is car order.
         carState()[car * 17 + 12] = carState()[car * 17 + 12] & ~0x70000 | car << 16;
      }
   }

   static void toState(int state) {
      RaceCanvas.gameState = state;
      set(RaceCanvas.class, null, "stateTimer", 256);
   }

   @Test
   public void championshipPointsAndStandings() {
      toGreenLight();
      championship(0, 5, 0, 9, 3, 1, 1);
      // Places follow car order: 1st to 4th score 9, 6, 3 and 1.
      toState(114);
      step(1);
      assertEquals(115, gameState());
      // 5 + 9, 0 + 6, 9 + 3 and 3 + 1; fifth and sixth score nothing.
      int[] points = {14, 6, 12, 4, 1, 1};
      // Standings go by points. Cars 4 and 5 tie at 1 and here keep car order.
      int[] ranks = {0, 2, 1, 3, 4, 5};
      step(24);
      for (int car = 0; car < 6; ++car) {
         assertEquals(points[car], carState()[car * 17 + 15] & 0xff);
         assertEquals(ranks[car], carState()[car * 17 + 15] >> 8 & 7);
      }
      assertEquals(116, gameState());
      assertEquals(1, getInt("championshipStage"));
      // After the fourth stage the dialog leads to the podium, whichever item an earlier dialog
      // left chosen.
      set(RaceCanvas.class, null, "championshipStage", 3);
      set(RaceCanvas.class, null, "confirmItem", 1);
      toState(115);
      step(1);
      assertEquals(119, gameState());
      assertEquals(0, getInt("confirmItem"));
      assertEquals(4, getInt("championshipStage"));
   }

   @Test
   public void retriesThenGameOverEndsTheChampionship() {
      toGreenLight();
      championship(2, 0, 0, 0, 0, 0, 0);
      set(RaceCanvas.class, null, "retryCount", 2);
      set(RaceCanvas.class, null, "placing", 4);
      toState(113);
      step(1);
      // Placing 4 does not qualify, and the retry count drops from 2 to 1 as Retry or Quit opens.
      assertEquals(117, gameState());
      assertEquals(1, getInt("retryCount"));
      // Quit is chosen at Retry or Quit, the stage is continued and lost again: Game Over.
      tap(DOWN);
      assertEquals(1, getInt("confirmItem"));
      tap(SELECT);
      assertEquals(11, screenState());
      set(RaceCanvas.class, null, "screenState", 0);
      toState(113);
      step(1);
      // With 1 retry left, the next loss goes to Game Over (118) instead of the dialog.
      assertEquals(118, gameState());
      tap(SELECT);
      assertEquals(11, screenState());
      assertEquals(-1, getInt("championshipStage"));
      // A qualifying place goes on to the points; a single race always offers Retry.
      set(RaceCanvas.class, null, "screenState", 0);
      set(RaceCanvas.class, null, "placing", 3);
      toState(113);
      step(1);
      assertEquals(114, gameState());
      set(RaceCanvas.class, null, "menuMode", 0);
      set(RaceCanvas.class, null, "placing", 5);
      toState(113);
      step(1);
      assertEquals(117, gameState());
      tap(SELECT);
      assertEquals(7, screenState());
   }

   @Test
   public void angleOfEachQuadrant() {
      // 256 units make a turn: (0, 256) is 64, a quarter, and (181, -181) is 224, an eighth short
      // of a full turn.
      int[][] cases = {{256, 0, 0}, {0, 256, 64}, {0, -256, 192}, {181, -181, 224}, {-50, 251, 72}, {-256, 0, 128}, {-251, -50, 136},
            {-181, -181, 160}};
      for (int[] test : cases) {
         assertEquals(Arrays.toString(test), test[2], RaceCanvas.angleOf(test[0], test[1]));
      }
   }

   @Test
   public void integerSqrtFloorsAndGivesZeroBelowZero() {
      assertEquals(0, RaceCanvas.integerSqrt(0));
      assertEquals(9, RaceCanvas.integerSqrt(99));
      assertEquals(256, RaceCanvas.integerSqrt(65536));
      // 46340 squared is 2147395600, while 46341 squared would pass Integer.MAX_VALUE.
      assertEquals(46340, RaceCanvas.integerSqrt(Integer.MAX_VALUE));
      assertEquals(0, RaceCanvas.integerSqrt(-5));
   }

   @Test
   public void formatTimePadsEachField() {
      // 123456 splits as 123456 / 6000 = 20, 3456 / 100 = 34 and 56 left.
      assertEquals("20:34:56", RaceCanvas.formatTime(123456));
      assertEquals("01:01:05", RaceCanvas.formatTime(6105));
      // Minutes are not capped at two digits, so 600000 gives 100.
      assertEquals("100:00:00", RaceCanvas.formatTime(600000));
   }

   @Test
   public void resampleFrameScalesPixelsAndOffset() {
      Frame source = new Frame();
      source.width = 4;
      source.height = 2;
      source.offset = -4;
      source.pixels = new short[]{1, 2, 3, 4, 5, 6, 7, 8};
      // Scale 256 is one to one. 128 halves width, height and offset and keeps every second pixel
      // of the first row.
      Frame half = RaceCanvas.resampleFrame(source, 128, 0);
      assertEquals(2, half.width);
      assertEquals(1, half.height);
      assertEquals(-2, half.offset);
      assertEquals("[1, 3]", Arrays.toString(half.pixels));
      Frame twice = RaceCanvas.resampleFrame(source, 512, 0);
      assertEquals(8, twice.width);
      assertEquals(4, twice.height);
      // 512 repeats each pixel twice across and each row twice down.
      assertEquals("[1, 1, 2, 2, 3, 3, 4, 4, 1, 1, 2, 2, 3, 3, 4, 4]", Arrays.toString(Arrays.copyOf(twice.pixels, 16)));
   }
}
