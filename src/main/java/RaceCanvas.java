/*
 * Runs a six-car lap race game on a Nokia full-screen canvas. A thread started by start() loops in
 * run(). Each pass steps the menu, loading or race state chosen by screenState, clears the
 * one-frame key bits, repaints, and pads the frame to 133 ms. paint() maps screenState to a
 * drawScreen layout. During a race, updateGame sets each car's control bits from keys or from
 * checkpoint following, calls stepCar, ranks the cars, then refreshes updateCamera and
 * buildScaleTable for drawing. All state is static and shared, and loadTrack must run before
 * resetRace, which must run before updateGame.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class RaceCanvas extends FullCanvas implements Runnable {

   public static final int TURN_LIMIT = 1536;
   /**
    * A computer car brakes above this speed when it is within 80 map pixels of its target point
    * and still turning toward it. Speeds are velocity magnitudes in 1/256 map pixel per frame,
    * because stepCar adds the velocity to positions that are shifted right by 8 to get map pixels.
    */
   private static final int SLIDE_SPEED = 1704;
   /**
    * A computer car that is turning toward its target still accelerates while its speed is below
    * this value. Above it, and outside the braking case, the car coasts while turning.
    */
   private static final int SLOW_SPEED = 1536;
   /**
    * Angles used as SINE_TABLE indexes run 256 per turn, so adding a quarter turn to an index
    * reads the cosine instead of the sine. For example, index 0 plus 64 reads the peak value 256,
    * the cosine of 0.
    */
   private static final int QUARTER_TURN = 64;
   /**
    * Half a turn in the same 256-per-turn units. drawScreen uses it as the start of the third
    * quadrant when choosing backdrop tiles, and angleOf uses it as the base angle for the
    * lower-left octants.
    */
   private static final int HALF_TURN = 128;
   private static final int SCREEN_HALF = 128;
   /**
    * drawScreen projects an actor only if its offset from the camera is within 131072 = 512 × 256
    * on both axes, which is 512 map pixels, and only if its depth along the view is positive and
    * below this value.
    */
   private static final int SEARCH_RANGE = 131072;
   /**
    * Converts steering into heading change. Each frame the heading grows by steer × 1280 ×
    * speedFactor / 65536, in 65536-per-turn units. With steer 512 at the full speedFactor of 256
    * that is 2560, about 14 degrees per frame.
    */
   private static final int STEER_GAIN = 1280;
   private static final int ENGINE_BLOCK = 50;
   private static final int UNIT = 256;
   /**
    * Screen y of the top of the 32-row ground strip. The constructor sets it from the canvas
    * height, and drawScreen also uses it as the line that the backdrop tiles sit on.
    */
   private static int TRACK_VIEW_TOP = 0;
   // Sine table (256 steps), followed by arctangent steps, surface grip, car parameters and track outlines.
   private static final int[] SINE_TABLE = new int[]{0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132,
         137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223,
         226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256,
         256, 256, 255, 255, 254, 253, 252, 251, 250, 248, 247, 245, 243, 241, 239, 237, 234, 231, 229, 226, 223,
         220, 216, 213, 209, 206, 202, 198, 194, 190, 185, 181, 177, 172, 167, 162, 157, 152, 147, 142, 137, 132,
         126, 121, 115, 109, 104, 98, 92, 86, 80, 74, 68, 62, 56, 50, 44, 38, 31, 25, 19, 13, 6, 0, -6, -13, -19,
         -25, -31, -38, -44, -50, -56, -62, -68, -74, -80, -86, -92, -98, -104, -109, -115, -121, -126, -132,
         -137, -142, -147, -152, -157, -162, -167, -172, -177, -181, -185, -190, -194, -198, -202, -206, -209,
         -213, -216, -220, -223, -226, -229, -231, -234, -237, -239, -241, -243, -245, -247, -248, -250, -251,
         -252, -253, -254, -255, -255, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -251, -250,
         -248, -247, -245, -243, -241, -239, -237, -234, -231, -229, -226, -223, -220, -216, -213, -209, -206,
         -202, -198, -194, -190, -185, -181, -177, -172, -167, -162, -157, -152, -147, -142, -137, -132, -126,
         -121, -115, -109, -104, -98, -92, -86, -80, -74, -68, -62, -56, -50, -44, -38, -31, -25, -19, -13, -6,
         0, 1, 1, 2, 3, 3, 4, 4, 5, 6, 6, 7, 8, 8, 9, 10, 10, 11, 12, 12, 13, 14, 14, 15, 16, 16, 17, 18, 18, 19,
         20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 28, 28, 29, 30, 31, 32, 174, 89, 81, 76, 25, 51, 102, 25, 174,
         115, 76, 51, 87, 25, 102, 25, 174, 128, 38, 76, 51, 51, 81, 25, 174, 102, 76, 51, 81, 25, 102, 25, 217,
         3271, 256, 409, 260, 2949, 217, 388, 217, 3916, 202, 368, 242, 3640, 163, 388, 307, 2949, 181, 368, 174,
         4608, 163, 388, 6571847, 5587029, 5199175, 4214607, 4669540, 4219961, 152176911, 420743699, 488118548,
         489233688, 523050281, 523837229, 574234682, 588587833, 504242965, 168697358, 34801421, 35783187,
         86311458, 86574373, 36439337, 36766252, 120849202, 187959092, 272174133, 322506809, 406131768,
         238029875, 389025328, 439686960, 557194038, 690692406, 690563371, 438904872, 405412138, 388503337,
         338105895, 304682023, 254087465, 304156453, 371266081, 421861154, 722606629, 688728850, 118302989,
         68551698, 102237206, 102434328, 69010971, 70190109, 238617647, 406392377, 489887801, 540220723,
         557261108, 607789367, 691217466, 657271091, 556607277, 489431084, 355277869, 304747821, 589834029,
         371729192, 304748072, 170136106, 169937444, 220072481, 253627678, 354619166, 572724515, 622797347,
         622404895, 555230232, 488382744, 404495644, 320280604, 202838807, 118426647, 319755031, 118428174,
         68290319, 135661590, 119146263, 102827547, 170133025, 170330660, 120195623, 120588074, 154273584,
         204605746, 271453234, 271257646, 203886635, 203754535, 270732580, 287183138, 337318174, 421205019,
         454891803, 488315677, 605756699, 639181851, 588588569, 303309589, 169611796, 152504603};
   private final int CANVAS_HEIGHT;
   private final int CANVAS_WIDTH;
   /**
    * run keeps looping only while this field still refers to the thread executing it. stop clears
    * it, start replaces it, and volatile makes either write visible to the running loop without
    * locking.
    */
   private volatile Thread runnerThread = null;
   /**
    * The sfx byte arrays are tone sequences handed to Sound.init with format 1 and played once.
    * This one plays when the player's car is pushed back from the track edge.
    */
   private static final byte[] sfxWall = new byte[]{2, 74, 58, 64, 4, 0, 15, 42, -126, 52, 49, 68, -109, -95, -102, 0, 0};
   /**
    * Played on car-to-car contact involving car 0, but only while gameState is 110, so contacts
    * during the result screens stay silent.
    */
   private static final byte[] sfxBump = new byte[]{2, 74, 58, 64, 4, 0, 17, 42, -125, 52, 73, 74, 27, -94, -118, -48, 0};
   /**
    * stepCar plays its effects only while this is at or below zero. updateGame lowers it by 256 on
    * every frame from state 110 on.
    */
   private static int sfxCooldown = 0;
   /**
    * Played whenever a menu cursor moves up or down or the car selection changes.
    */
   private static final byte[] sfxMove = new byte[]{2, 74, 58, 64, 4, 0, 9, 42, -126, 112, 45, 0, 0};
   /**
    * One shared Sound object for every effect and beep. Each use calls init on it with new data
    * before play.
    */
   private static Sound soundPlayer = null;
   /**
    * Played when a menu choice is confirmed, and also when the race is paused from the racing
    * state.
    */
   private static final byte[] sfxSelect = new byte[]{2, 74, 58, 64, 4, 0, 17, 42, -125, -112, 73, 88, 26, -126, 14, 64, 0};
   /**
    * Played when backing out of a menu, and when the pause menu is left with a back key.
    */
   private static final byte[] sfxBack = new byte[]{2, 74, 58, 64, 4, 0, 15, 42, 106, 8, 57, 4, -107, -127, -56, 0, 0};
   /**
    * Index in frames of the first backdrop tile. loadTrack sets it after the car sprites, so it
    * depends on how many car frames were built.
    */
   private static int backdropBase = 0;
   /**
    * RGB colour filled above the backdrops on the race screen. loadTrack derives it from the first
    * pixel of the first backdrop tile.
    */
   private static int backgroundColor = 0;
   private static int backdropOrder = 0;
   /**
    * Direction from the camera to the viewed car, in 256-per-turn units, computed as
    * angleOf(cameraCos, cameraSin). updateCamera chooses each car's sprite view relative to it.
    */
   private static int cameraAngle = 0;
   /**
    * Eye height set per camera mode: 40 for modes 2, 4 and 5, 75 for mode 3, and 56 for mode 6.
    * buildScaleTable and the sprite projection in drawScreen both scale with it.
    */
   private static int cameraHeight = 0;
   /**
    * The car the camera follows and whose lap and place the HUD shows. resetRace sets it to 0.
    */
   private static byte viewCar = 0;
   /**
    * cameraCos and cameraSin form the unit vector, times 256, from the camera to the viewed car.
    * They keep their last values when the camera lands exactly on the car.
    */
   private static int cameraSin = 0;
   private static int cameraCos = 0;
   /**
    * Camera placement used by updateCamera. Mode 2 sits 20 pixels behind, mode 3 30 behind and
    * higher, mode 4 30 ahead, mode 5 orbits at chaseDistance, and mode 6 stays at a point set by
    * updateGame.
    */
   private static byte cameraMode = 0;
   /**
    * Camera position, in the same 1/256 map pixel units as actor positions.
    */
   private static int cameraX = 0;
   private static int cameraY = 0;
   /**
    * A 16-bit angle, 65536 per turn, at which mode 5 places the camera around the car. updateGame
    * adds 1024 on every race frame, which makes a full orbit every 64 frames.
    */
   private static int chaseAngle = 0;
   /**
    * Remaining swing of the start-of-race camera. It starts at 32768, half a turn, and falls by
    * 1792 per frame to 0.
    */
   private static int chaseTimer = 0;
   /**
    * Orbit radius in map pixels. resetRace sets it from the spread of the starting grid plus 60,
    * and the intro shrinks it by 6 per frame down to 20.
    */
   private static int chaseDistance = 0;
   private static final String CAR_NAME_FARGUS = "  Fargus";
   private static final String CAR_NAME_LOCUST = "  Locust";
   private static final String CAR_NAME_IMPRESSER = " Impresser";
   private static final String CAR_NAME_SPRITE = "  Sprite";
   private static final String CAR_NAME_REAKTOR = "  Reaktor";
   private static final String CAR_NAME_CARROLER = "  Carroler";
   /**
    * Number of ints per car in carState, so car c's fields start at index c × 17.
    */
   private static final int CARS_STRIDE = 17;
   /**
    * Indexed by car model 0-5. This matches the model field in bits 11-13 of each car's slot 15
    * and the order of the car sprites. The leading spaces position the name in the car select box,
    * and the standings call trim() on it.
    */
   private static final String[] CAR_NAMES = new String[]{CAR_NAME_FARGUS, CAR_NAME_LOCUST, CAR_NAME_IMPRESSER, CAR_NAME_SPRITE, CAR_NAME_REAKTOR, CAR_NAME_CARROLER};
   // 17 ints per car: velocity x/y, speed, steering, heading, control flags, heading cos/sin,
   // steer limit, thrust, top speed, grip, lap progress, previous x/y, championship data, model.
   private static int[] carState = null;
   /**
    * Set to -1 when no championship is running, 0-3 for the next stage to race, and 4 once all
    * four stages are done. The mode menu offers Continue only while it is 0 or more.
    */
   private static int championshipStage = 0;
   /**
    * Opponent index 1-5. loadTrack loads sprites for only two models, the player's and this car's,
    * and resetRace gives that second set to every opponent.
    */
   private static int rivalCar = 0;
   private static Actor[] actors = null;
   /**
    * Next free slot in frames while loadTrack appends images. After loading, it marks the end of
    * the loaded frames.
    */
   private static int frameCursor = 0;
   private static Frame[] frames = null;
   /**
    * One past the last used actor slot: 38 plus the number of scenery objects read for the stage.
    * It bounds drawScreen's projection loop.
    */
   private static int actorLimit = 0;
   /**
    * Race phase. 100 is the intro camera swing, 101-105 the start lights, 110 racing, 111-115 the
    * result screens, and 116-119 the end-of-race choices.
    */
   public static int gameState = 0;
   /**
    * Player's place, 0 for first, taken from car 0 on each racing frame. The result screens read
    * it after the finish.
    */
   private static int placing = 0;
   /**
    * Read by the game thread and by drawScreen. pause and resume write it under the canvas lock.
    */
   private static volatile boolean paused = false;
   /**
    * Holds one bit per key that is currently down. keyReleased clears the bit.
    */
   private static int heldKeys = 0;
   /**
    * Holds one bit per key pressed since the last frame. run clears it after each step, so a tap
    * released before the next frame still registers exactly once.
    */
   private static int pressedKeys = 0;
   private static Font fontLarge = null;
   private static byte previousCar = 0;
   private static byte previousMode = 0;
   /**
    * Stage 0-3 for loadTrack to load, or -1 for the title assets.
    */
   public static int stageIndex = 0;
   /**
    * Championship lives. It starts at 3, and drawScreen takes one away each time the player
    * finishes fifth or sixth.
    */
   private static int retryCount = 0;
   private static int mainMenuItem = 0;
   /**
    * Shared ints. Entries 0-31 hold the ground row scales, 32-43 hold (car, squared distance)
    * pairs sorted into running order, 44-46 hold the lap times, and 47 the total. Times are in
    * units of 1/100 of a hundredth of a second.
    */
   private static int[] rankScores = null;
   private static Font fontMedium = null;
   /**
    * Car model highlighted on the car select screen, 0-5, wrapping at both ends.
    */
   private static byte carIndex = 0;
   /**
    * Drops by 256 per frame and wraps to 1075 below zero, giving a five-frame cycle of 1075, 819,
    * 563, 307 and 51. Highlighted text is drawn while it exceeds 460, so it is lit for 3 of every
    * 5 frames.
    */
   private static int blinkTimer = 0;
   /**
    * Serves two screens. On car select it is the slide in 1/256 pixel, where ±32768 is one
    * 128-pixel slot. On the help screen it is the scroll position in pixels, 0-120.
    */
   private static int scrollOffset = 0;
   private static byte trackIndex = 0;
   /**
    * Car-select rotation phase, 0-11. drawScreen draws phases 7-11 as mirrored copies of views
    * 5-1.
    */
   private static int turnPhase = 0;
   private static int turnTimer = 0;
   private final RallyMIDlet midlet;
   private static int musicTick = 0;
   /**
    * Lagged copy of the viewed car's heading, used by camera modes 2-4 so the chase camera turns
    * more smoothly than the car.
    */
   private static int smoothAngle = 0;
   private static int optionsItem = 0;
   private static int pauseItem = 0;
   /**
    * A 128 × 32 buffer of 444-format pixels holding the ground strip, rebuilt on every race frame
    * by drawScreen.
    */
   private static short[] groundPixels = null;
   private static int confirmItem = 0;
   /**
    * Seeded with a fixed value, so the grid order, the rival and the branch choices repeat for
    * identical input from launch to launch.
    */
   private static Random rng = null;
   /**
    * Phase timer lowered by 256 per frame. A value of 6144 lasts 24 frames, 2304 lasts 9, and 1152
    * lasts 5.
    */
   private static int stateTimer = 0;
   private static byte[][] spriteRows = null;
   private static Font fontSmall = null;
   private static int soundOff = 0;
   /**
    * Set to 0 for a single race, 1 for a new championship, and 2 to continue a championship. Every
    * value above 0 is treated as championship play.
    */
   private static int menuMode = 0;
   private static StringBuffer timeBuffer = null;
   /**
    * Colour lookup used only inside loadTrack. Bank 0 is at 0-255 and bank 1 at 256-511, both
    * already converted to 16-bit pixels, and the array is released when loading ends.
    */
   private static short[] palette = null;
   private static byte[] spriteStarts = null;
   /**
    * Top-level screen. run advances it and paint maps it to a layout. 0 is the race, 4-7 race
    * setup and loading, 10-13 title-asset loading, 14 the title, 15-21 the menus, and 30 the
    * podium.
    */
   private static int screenState = 0;
   private long titleStartTime;
   /**
    * Bytes 0-16383 are the tile map, indexed row × 128 + column. Bytes 16384-16395 hold six start
    * positions, 16396 the checkpoint count, and from 16397 come nine-byte checkpoint records, up
    * to 64 of them.
    */
   private static byte[] trackMap = null;
   /**
    * Holds 64 texels (8 × 8) per tile value, indexed tile × 64 + row × 8 + column. Entries 0-63
    * are never filled and stay zero.
    */
   private static short[] shadeLut = null;
   /**
    * Time left to show the sign in signCode, lowered by 256 per race frame. After the finish it is
    * reused as a blink timer.
    */
   private static int countdown = 0;
   /**
    * Sign from the last checkpoint crossed, made of bit 3 plus a 3-bit symbol. The value 8 on its
    * own is also set for the facing-backwards warning.
    */
   private static int signCode = 0;
   /**
    * State 10 loads the title assets, then run moves on to the title screen.
    */
   private static final int INITIAL_SCREEN = 10;
   /**
    * Cleared when the constructor's probe finds no vibration support. The options screen then
    * refuses to switch vibration on.
    */
   private static boolean vibrationAvailable = true;
   private static int vibrationOff = 0;

   /**
    * Caches the canvas size and creates the fonts, random generator and sound object. It then
    * probes vibration, sizes carState for six cars and starts in state 10, so run loads the title
    * assets before anything is drawn from frames.
    */
   RaceCanvas(RallyMIDlet midlet) {
      this.midlet = midlet;
      this.CANVAS_WIDTH = this.getWidth();
      this.CANVAS_HEIGHT = this.getHeight();
      rng = new Random(1970L);
      // Face 0 and style 0 with sizes 8, 0 and 16 are the MIDP system face in plain style, at
      // small, medium and large size.
      fontSmall = Font.getFont(0, 0, 8);
      fontMedium = Font.getFont(0, 0, 0);
      fontLarge = Font.getFont(0, 0, 16);
      soundPlayer = new Sound(256, 256L);
      soundPlayer.setGain(255);
      // vibrate(0, 0) is a probe. It returns false only when startVibra throws
      // IllegalStateException, and vibration is then marked unavailable and switched off.
      if (!vibrate(0, 0)) {
         vibrationAvailable = false;
         vibrationOff = 1;
      }

      TRACK_VIEW_TOP = this.CANVAS_HEIGHT - 32;
      carState = new int[6 * CARS_STRIDE];
      championshipStage = -1;
      screenState = INITIAL_SCREEN;
   }

   /**
    * Advances one car by one frame from the control bits in its slot 5. It updates steering and
    * heading, re-splits the velocity between heading and travel direction according to grip,
    * applies thrust or brake, moves the car's actor and reads the tile under it. For car 0 only,
    * it also handles walls and contact with the other five cars. updateGame sets the control bits
    * before each call.
    */
   public static final void stepCar(int car) {
      int base = car * CARS_STRIDE;
      int flags = carState[base + 5];
      int steer = carState[base + 3];
      int heading = carState[base + 4];
      // Steering authority from 0 to 256, reaching 256 at speed 683 and staying there. A car at
      // speed 341 gets 127, which halves both its turn rate and its self-centering.
      int speedFactor = (Math.min(carState[base + 2], 683) << 8) / 683;
      // Flag bits: 1 accelerate, 2 brake, 4 steer left, 8 steer right, 0x10 spinning, and bit 31
      // for computer control.
      if ((flags & 4) != 0) {
         // During a spin, a held direction acts only if it opposes the current steer, so the
         // driver can counter-steer but not deepen the spin. Each frame moves steer 171 toward the
         // key's side. Once steer is back inside the limit in slot 8, the spin ends and steer is
         // clamped to that limit.
         if ((flags & 0x10) == 0 || steer > 0) {
            steer -= 171;
            if (steer <= carState[base + 8]) {
               flags &= ~0x10;
               steer = Math.max(steer, -carState[base + 8]);
            }
         }
      } else if ((flags & 8) != 0) {
         if ((flags & 0x10) == 0 || steer < 0) {
            steer += 171;
            if (steer >= -carState[base + 8]) {
               flags &= ~0x10;
               steer = Math.min(steer, carState[base + 8]);
            }
         }
      } else {
         // With no steering key, steer returns toward 0 by 171 scaled by speedFactor, so a stopped
         // car keeps its wheels turned. Entering the limit window here also ends a spin.
         int recenter = 171 * speedFactor >> 8;
         if (steer > 0) {
            steer -= recenter;
            if (steer <= carState[base + 8]) {
               flags &= ~0x10;
               steer = Math.max(steer, 0);
            }
         } else {
            steer += recenter;
            if (steer >= -carState[base + 8]) {
               flags &= ~0x10;
               steer = Math.min(steer, 0);
            }
         }
      }

      // Heading is a 16-bit angle, and adding 65536 before masking keeps a negative sum in range.
      // Example: heading 100 with steer -512 at speedFactor 256 gives 100 - 2560 = -2460, which
      // becomes 63076 after adding 65536 and masking.
      carState[base + 4] = heading + (steer * STEER_GAIN * speedFactor >> 16) + 65536 & 0xffff;
      int angle = carState[base + 4];
      // The table has 256 steps per turn, so the heading's top 8 bits index it. Slots 6 and 7 keep
      // cos and sin times 256 for the rest of this frame and for updateGame's tests.
      carState[base + 6] = SINE_TABLE[(angle >> 8) + QUARTER_TURN & 0xff];
      carState[base + 7] = SINE_TABLE[angle >> 8];
      // Speed is the velocity magnitude. A spin that has slowed below 537 ends here, with steer
      // reset to 0.
      int speed = integerSqrt(carState[base + 0] * carState[base + 0] + carState[base + 1] * carState[base + 1]);
      if (speed < 537 && (flags & 0x10) != 0) {
         flags &= ~0x10;
         steer = 0;
      }

      carState[base + 2] = speed;
      // Adding 1 before dividing stops a stationary car from dividing by zero. dirX and dirY then
      // form the travel direction times 256, and both are 0 when the car is still.
      speed++;
      int dirX = (carState[base + 0] << 8) / speed;
      int dirY = (carState[base + 1] << 8) / speed;
      // forward is the cosine between travel direction and heading, times 256; below 0 the car is
      // moving backwards. sideways is the size of their sine, 0 when the car travels along its
      // heading.
      int forward = dirX * carState[base + 6] + dirY * carState[base + 7] >> 8;
      int sideways = Math.abs(dirX * carState[base + 7] - dirY * carState[base + 6] >> 8);
      // Slot 11 packs the base grip in bits 0-8, the surface grip in bits 9-17 and the surface
      // drag in bits 18-26. The drag is taken off the speed on every frame.
      int dragged = Math.max(speed - (carState[base + 11] >> 18 & 0x1ff), 0);
      int forwardSpeed = dragged * forward >> 8;
      // Holding a steering key while forward speed is under 512 also sets the accelerate bit. This
      // applies to computer drivers as well as the player.
      if ((flags & 0xc) != 0 && forwardSpeed < 512) {
         flags |= 1;
      }

      int sideSpeed = dragged * sideways >> 8;
      int grip = carState[base + 11] >> 9 & 0x1ff;
      int aligned;
      // At most grip's worth of sideways speed is turned onto the heading each frame. Example:
      // dragged 1000 at sideways 128 (30 degrees) gives sideSpeed 500. With grip 100, aligned is
      // 100 × 256 / 128 = 200, so 200 follows the heading and 800 keeps the old direction, and the
      // car slides. sideways must be above 0 here, because sideSpeed exceeds a grip that is never
      // negative.
      if (sideSpeed > grip) {
         aligned = (grip << 8) / sideways;
      } else {
         aligned = dragged;
      }

      // Moving forwards, the aligned part follows the heading. Moving backwards, it follows the
      // reverse heading, so reversing uses the same blend.
      if (forward >= 0) {
         carState[base + 0] = aligned * carState[base + 6] + (dragged - aligned) * dirX >> 8;
         carState[base + 1] = aligned * carState[base + 7] + (dragged - aligned) * dirY >> 8;
      } else {
         carState[base + 0] = aligned * -carState[base + 6] + (dragged - aligned) * dirX >> 8;
         carState[base + 1] = aligned * -carState[base + 7] + (dragged - aligned) * dirY >> 8;
         // Travelling more than about 149 degrees off the heading (cosine below -220/256) at over
         // 537 starts a spin. Steer jumps to six times the limit in its current direction, and the
         // player's car vibrates.
         if (forward < -220 && (dragged > 537 && (flags & 0x10) == 0)) {
            flags |= 0x10;
            if (steer < 0) {
               steer = -(carState[base + 8] * 6);
            } else {
               steer = carState[base + 8] * 6;
            }

            if (car == 0) {
               vibrate(5, 350);
            }
         }
      }

      int thrust = carState[base + 9];
      if ((flags & 1) != 0) {
         // Acceleration adds thrust along the heading only while forward speed is below the top
         // speed in slot 10.
         if (forwardSpeed < carState[base + 10]) {
            carState[base + 0] += thrust * carState[base + 6] >> 8;
            carState[base + 1] += thrust * carState[base + 7] >> 8;
         }
      } else if ((flags & 2) != 0) {
         // Braking pushes against the heading by up to twice the thrust, but the cap is 512 +
         // forwardSpeed. Moving forward the full 2 × thrust applies, and at a reverse speed of 512
         // the push reaches 0, so reversing tops out near 512. Example: thrust 40 at forwardSpeed
         // -500 brakes by min(80, 12) = 12.
         int brake = Math.min(thrust << 1, Math.max(0, 512 - -forwardSpeed));
         carState[base + 0] -= brake * carState[base + 6] >> 8;
         carState[base + 1] -= brake * carState[base + 7] >> 8;
      }

      carState[base + 3] = steer;
      // The position before the move is kept in slots 13 and 14. The midpoint test, the wall
      // push-back and updateGame's line-crossing tests all use it.
      carState[base + 13] = actors[32 + car].posX;
      carState[base + 14] = actors[32 + car].posY;
      // Positions are in 1/256 map pixel, so shifting right by 8 gives map pixels. The map is 1024
      // × 1024 pixels made of 8 × 8 tiles.
      int tileX = (actors[32 + car].posX += carState[base + 0]) >> 8;
      int tileY = (actors[32 + car].posY += carState[base + 1]) >> 8;
      int onTrack = 0;
      // A position outside the map skips the tile test and leaves onTrack at 0.
      if (tileX >= 0 && tileX <= 1024 && tileY >= 0 && tileY <= 1024) {
         // Tile values 0-3 are off the track, 4-7 are diagonal half tiles, and values above 7 are
         // drivable, with a surface class.
         int tile = trackMap[(tileY >> 3 << 7) + (tileX >> 3)] & 0xff;
         if (tile > 3) {
            if (tile <= 7) {
               // diagonal edge tiles
               switch (tile) {
                  case 4:
                     // Within a tile, (tileX & 7, tileY & 7) runs from 0 to 7, and each case keeps
                     // one triangle on the track, cut by one of the tile's diagonals. For tile 4
                     // at pixel (7, 0), 7 - 7 + 0 = 0 < 7, so that corner is on the track.
                     if (7 - (tileX & 7) + (tileY & 7) < 7) {
                        onTrack = 1;
                     }
                     break;
                  case 5:
                     if (7 - (tileX & 7) + (tileY & 7) > 7) {
                        onTrack = 1;
                     }
                     break;
                  case 6:
                     if ((tileX & 7) + (tileY & 7) > 7) {
                        onTrack = 1;
                     }
                     break;
                  default:
                     if ((tileX & 7) + (tileY & 7) < 7) {
                        onTrack = 1;
                     }
                     break;
               }
            } else {
               // Tiles 8-14, 15-33, 34-60 and above 60 select pair 0, 1, 2 or 3 of the stage's
               // four grip pairs, which start at SINE_TABLE index 302 + 8 × stage. The first entry
               // of the pair scales base grip by n/256 into bits 9-17, and the second becomes the
               // drag in bits 18 and up. Example: stage 1 on tile 20 reads entries 312 and 313.
               onTrack = 1;
               int baseGrip = carState[base + 11] & 0x1ff;
               int surface = 302 + (stageIndex << 3);
               if (tile > 14) {
                  if (tile <= 33) {
                     surface += 2;
                  } else if (tile <= 60) {
                     surface += 4;
                  } else {
                     surface += 6;
                  }
               }

               // Base grip stays in bits 0-8, so each new surface scales the car's own grip rather
               // than an already scaled value.
               carState[base + 11] = baseGrip | SINE_TABLE[surface + 0] * baseGrip >> 8 << 9 | SINE_TABLE[surface + 1] << 18;
            }
         }

         if (onTrack != 0) {
            // also check the point halfway back to the previous position
            int midX = actors[32 + car].posX + carState[base + 13] >> 9;
            int midY = actors[32 + car].posY + carState[base + 14] >> 9;
            // (new + old) >> 9 is the average position in map pixels. The cases below negate the
            // ones above, so a move that jumps across a thin wall or corner still counts as
            // leaving the track.
            int midTile = trackMap[(midY >> 3 << 7) + (midX >> 3)] & 0xff;
            if (midTile <= 3) {
               onTrack = 0;
            } else if (midTile <= 7) {
               switch (midTile) {
                  case 4:
                     if (7 - (midX & 7) + (midY & 7) >= 7) {
                        onTrack = 0;
                     }
                     break;
                  case 5:
                     if (7 - (midX & 7) + (midY & 7) <= 7) {
                        onTrack = 0;
                     }
                     break;
                  case 6:
                     if ((midX & 7) + (midY & 7) <= 7) {
                        onTrack = 0;
                     }
                     break;
                  default:
                     if ((midX & 7) + (midY & 7) >= 7) {
                        onTrack = 0;
                     }
                     break;
               }
            }
         }
      }

      // Only car 0 gets wall handling and car contacts. Contacts are checked from car 0 against
      // each other car, so two computer cars pass through each other.
      if (car == 0) {
         // While under key control and off the track, car 0 goes back to its previous position and
         // bounces back at 1/8 of its velocity, with at least 394 per axis. Example: vx 2000 gives
         // -250, which is raised in size to -394; vx 0 gives 394.
         if ((flags & 0x80000000) == 0 && onTrack == 0) {
            actors[32 + car].posX = carState[base + 13];
            actors[32 + car].posY = carState[base + 14];
            int bounceX = -(carState[base + 0] >> 3);
            int bounceY = -(carState[base + 1] >> 3);
            int newVelX;
            if (bounceX < 0) {
               newVelX = Math.min(bounceX, -394);
            } else {
               newVelX = Math.max(bounceX, 394);
            }

            int newVelY;
            if (bounceY < 0) {
               newVelY = Math.min(bounceY, -394);
            } else {
               newVelY = Math.max(bounceY, 394);
            }

            carState[base + 0] = newVelX;
            carState[base + 1] = newVelY;
            vibrate(100, 150);
            if (soundOff == 0 && sfxCooldown <= 0) {
               soundPlayer.init(sfxWall, 1);
               soundPlayer.play(1);
            }
         }

         int other = car + 1;
         int otherBase = other * CARS_STRIDE;

         for (; other < 6; other++) {
            // dx and dy are in map pixels. Cars closer than 16 pixels (squared distance under 256)
            // are in contact.
            int dx = actors[32 + other].posX - actors[32 + car].posX >> 8;
            int dy = actors[32 + other].posY - actors[32 + car].posY >> 8;
            int distSq = dx * dx + dy * dy;
            if (distSq < 256) {
               // Shifting left by 16 before the root gives the distance times 256. The normal is
               // then the unit vector, times 256, from car 0 toward the other car.
               int dist = integerSqrt(distSq << 16);
               dist++;
               int normalX = (dx << 16) / dist;
               int normalY = (dy << 16) / dist;
               // approach is car 0's speed toward the other car, and otherApproach is the other
               // car's speed toward car 0. Each positive one is resolved in its own block.
               int approach = normalX * carState[base + 0] + normalY * carState[base + 1] >> 8;
               int otherApproach = normalX * -carState[otherBase + 0] + normalY * -carState[otherBase + 1] >> 8;
               if (approach > 0) {
                  int impulse;
                  // When both cars close in, only the excess of car 0's closing speed is
                  // transferred, and if the other car closes faster this block moves nothing. Car
                  // 0 loses the whole push while the other car gains half, so contacts lose speed
                  // overall.
                  if (otherApproach < 0) {
                     if (-otherApproach < approach) {
                        impulse = approach - -otherApproach;
                        if (gameState == 110) {
                           vibrate(50, 50);
                           if (soundOff == 0 && sfxCooldown <= 0) {
                              soundPlayer.init(sfxBump, 1);
                              soundPlayer.play(1);
                           }
                        }
                     } else {
                        impulse = 0;
                     }
                  } else {
                     impulse = approach;
                     if (gameState == 110) {
                        vibrate(50, 50);
                        if (soundOff == 0 && sfxCooldown <= 0) {
                           soundPlayer.init(sfxBump, 1);
                           soundPlayer.play(1);
                        }
                     }
                  }

                  int pushX = normalX * impulse >> 8;
                  int pushY = normalY * impulse >> 8;
                  carState[base + 0] -= pushX;
                  carState[base + 1] -= pushY;
                  carState[otherBase + 0] += pushX >> 1;
                  carState[otherBase + 1] += pushY >> 1;
               }

               // Mirror of the block above, for the other car's approach. Here the other car loses
               // the whole push and car 0 gains half.
               if (otherApproach > 0) {
                  int impulse;
                  if (approach < 0) {
                     if (-approach < otherApproach) {
                        impulse = otherApproach - -approach;
                        if (gameState == 110) {
                           vibrate(50, 50);
                           if (soundOff == 0 && sfxCooldown <= 0) {
                              soundPlayer.init(sfxBump, 1);
                              soundPlayer.play(1);
                           }
                        }
                     } else {
                        impulse = 0;
                     }
                  } else {
                     impulse = otherApproach;
                     if (gameState == 110) {
                        vibrate(50, 50);
                        if (soundOff == 0 && sfxCooldown <= 0) {
                           soundPlayer.init(sfxBump, 1);
                           soundPlayer.play(1);
                        }
                     }
                  }

                  int pushX = -normalX * impulse >> 8;
                  int pushY = -normalY * impulse >> 8;
                  carState[otherBase + 0] -= pushX;
                  carState[otherBase + 1] -= pushY;
                  carState[base + 0] += pushX >> 1;
                  carState[base + 1] += pushY >> 1;
               }
            }

            otherBase += CARS_STRIDE;
         }
      }

      // Flags are written back last, because the steering, spin and accelerate branches above
      // changed the local copy.
      carState[base + 5] = flags;
   }

   /**
    * Runs one frame of the race screen. Before 110 it plays the intro swing and the start lights.
    * From 110 on it sets control bits and checkpoint progress for every car, calls stepCar, and
    * handles the running order, lap timing and end menus. While paused, only the pause menu runs.
    * It always ends with updateCamera and buildScaleTable, so drawScreen sees a camera that
    * matches the new positions.
    */
   public final void updateGame() {
      if (!this.isPaused()) {
         if (gameState < 110) {
            if (gameState == 100) {
               // State 100: the orbit shrinks by 6 map pixels per frame to 20. Once it is under
               // 50, chaseTimer unwinds by 1792 per frame, so the camera swings half a turn from
               // in front of car 0 to behind it in about 19 frames. Then the lights begin.
               chaseDistance = Math.max(chaseDistance - 6, 20);
               if (chaseDistance < 50) {
                  chaseTimer = Math.max(chaseTimer - 1792, 0);
                  chaseAngle = carState[4] - chaseTimer & 0xffff;
                  if (chaseTimer == 0) {
                     stateTimer = 2304;
                     ++gameState;
                  }
               }
            } else if (gameState <= 105) {
               // States 101-105 advance one step each time stateTimer runs out: after 9 frames for
               // the first step and 5 for each later one. Entering 102-104 beeps at 1000 and
               // entering 105 at 2000. The next run-out reaches 106, which the following frame
               // turns into racing state 110 with camera mode 2. No car is stepped before 110.
               stateTimer -= 256;
               if (stateTimer <= 0) {
                  stateTimer = 1152;
                  ++gameState;
                  if (soundOff == 0) {
                     switch (gameState) {
                        case 102:
                        case 103:
                        case 104:
                           soundPlayer.init(1000, 400L);
                           soundPlayer.play(1);
                           break;
                        case 105:
                           soundPlayer.init(2000, 600L);
                           soundPlayer.play(1);
                           break;
                        default:
                           break;
                     }
                  }
               }
            } else {
               cameraMode = 2;
               gameState = 110;
            }
         } else {
            // countdown and sfxCooldown keep running down every frame from 110 on, including after
            // the finish.
            countdown -= 256;
            sfxCooldown -= 256;
            // Key 5 switches between camera modes 2 and 3. Any mode that passes 3 falls back to 2,
            // so pressing it after the finish or in an orbit also returns to mode 2.
            if ((pressedKeys & 0x800) != 0) {
               ++cameraMode;
               if (cameraMode > 3) {
                  cameraMode = 2;
               }
            }

            chaseAngle = chaseAngle + 1024 & 0xffff;
            int car = 0;

            do {
               int base = car * CARS_STRIDE;
               // Bits 0-3 are rebuilt from scratch each frame from keys or the driver logic. The
               // spin bit 0x10 and control bit 31 carry over.
               int flags = carState[base + 5] & ~0xf;
               // Slot 12 packs target in bits 0-7, checkpoint in 8-15, place in 16-18, line
               // crossings in 19-21 and lap in 22-24. These are edited as locals and packed back
               // after the driver logic.
               int progress = carState[base + 12];
               int checkpoint = progress >> 8 & 0xff;
               int position = progress >> 16 & 7;
               int lineCrossings = progress >> 19 & 7;
               int lap = progress >> 22 & 7;
               int target = progress & 0xff;
               if ((flags & 0x80000000) == 0) {
                  // Held or pressed bits both count. 0x100100 is up or 2, 0x4001 is down or 8,
                  // 0x40400 is left or 4, and 0x81000 is right or 6. Accelerate wins over brake,
                  // and left wins over right.
                  if (((heldKeys | pressedKeys) & 0x100100) != 0) {
                     flags |= 1;
                  } else if (((heldKeys | pressedKeys) & 0x4001) != 0) {
                     flags |= 2;
                  }

                  if (((heldKeys | pressedKeys) & 0x40400) != 0) {
                     flags |= 4;
                  } else if (((heldKeys | pressedKeys) & 0x81000) != 0) {
                     flags |= 8;
                  }

                  // A checkpoint record is 9 bytes. Bytes 0-1 are a point on its line (×4 map
                  // pixels), 2-3 the line direction, 4-5 the point drivers aim for, 6 the next
                  // target, 7 the next checkpoint plus sign bits, and 8 the previous checkpoint
                  // plus sign bits.
                  int section = checkpoint * 9;
                  // The sign of (P - A) · (-d3, d2) says which side of the line point P is on. The
                  // car has crossed forward when its new position gives a negative value and its
                  // previous position gives 0 or more.
                  if (((actors[32 + car].posX >> 8) - ((trackMap[16397 + section + 0] & 0xff) << 2)) * -trackMap[16397 + section + 3]
                        + ((actors[32 + car].posY >> 8) - ((trackMap[16397 + section + 1] & 0xff) << 2)) * trackMap[16397 + section + 2]
                        < 0 && ((carState[base + 13] >> 8) - ((trackMap[16397 + section + 0] & 0xff) << 2)) * -trackMap[16397 + section + 3]
                        + ((carState[base + 14] >> 8) - ((trackMap[16397 + section + 1] & 0xff) << 2)) * trackMap[16397 + section + 2] >= 0) {
                     // signCode takes bits 6-7 of byte 7 as its bits 2-3 and bits 6-7 of byte 8 as
                     // its bits 0-1. A non-zero code is shown for 3072, which is 12 frames.
                     if ((signCode = trackMap[16397 + section + 7] >> 4 & 0xc | trackMap[16397 + section + 8] >> 6 & 3) != 0) {
                        countdown = 3072;
                     }

                     // Crossing checkpoint 0 increments lineCrossings, and lap follows only when
                     // the count has caught up with it. From the start values (0 crossings, lap
                     // 2), the first crossing leaves lap at 2, the second makes 3, and the fourth
                     // makes 5, which finishes the race. The player's car then passes to the
                     // computer driver, and the total time is set to the sum of the three laps.
                     if (checkpoint == 0 && (++lineCrossings == lap && ++lap == 5)) {
                        flags |= 0x80000000;
                        rankScores[47] = rankScores[44] + rankScores[45] + rankScores[46];
                        gameState = 111;
                        countdown = 111;
                        stateTimer = 6144;
                        cameraMode = 4;
                     }

                     checkpoint = trackMap[16397 + section + 7] & 0x3f;
                  } else {
                     // Otherwise, crossing the previous checkpoint's line backwards moves progress
                     // back one record. Backing over the start line also takes back one crossing,
                     // as long as lineCrossings is above lap - 2.
                     int previous = trackMap[16397 + section + 8] & 0x3f;
                     section = previous * 9;
                     if (((actors[32 + car].posX >> 8) - ((trackMap[16397 + section + 0] & 0xff) << 2)) * -trackMap[16397 + section + 3]
                           + ((actors[32 + car].posY >> 8) - ((trackMap[16397 + section + 1] & 0xff) << 2))
                           * trackMap[16397 + section + 2] >= 0 && ((carState[base + 13] >> 8)
                           - ((trackMap[16397 + section + 0] & 0xff) << 2)) * -trackMap[16397 + section + 3]
                           + ((carState[base + 14] >> 8) - ((trackMap[16397 + section + 1] & 0xff) << 2)) * trackMap[16397 + section + 2]
                           < 0) {
                        checkpoint = previous;
                        if (previous == 0 && lap > 1 && lineCrossings > lap - 2) {
                           --lineCrossings;
                        }
                     }
                  }

                  // This detects facing the backwards side of the current record's line: the
                  // heading (×256) dotted with the line normal exceeds 23168. With a line vector
                  // of length 128, that is a 45-degree cone, since 23168 is about 0.707 × 32768.
                  if (carState[base + 6] * -trackMap[16397 + section + 3] + carState[base + 7] * trackMap[16397 + section + 2] > 23168) {
                     signCode = 8;
                     // The warning is re-armed only after the previous sign has run out.
                     // drawScreen shows it only while countdown is above 460, so it flashes.
                     if (countdown <= 0) {
                        countdown = 1075;
                     }
                  }
               } else {
                  // Computer driving aims at the target record's point in bytes 4-5. facing is the
                  // cosine to that point times 65536, and side is the sign of the cross product.
                  int section = target * 9;
                  int toX = ((trackMap[16397 + section + 4] & 0xff) << 2) - (actors[32 + car].posX >> 8);
                  int toY = ((trackMap[16397 + section + 5] & 0xff) << 2) - (actors[32 + car].posY >> 8);
                  int distance = integerSqrt(toX * toX + toY * toY);
                  distance++;
                  int aimX = (toX << 8) / distance;
                  int aimY = (toY << 8) / distance;
                  int facing = aimX * carState[base + 6] + aimY * carState[base + 7];
                  int side = aimX * -carState[base + 7] + aimY * carState[base + 6];
                  // When the car points more than about 13 degrees off (63744 / 65536 is about
                  // 0.973), it steers toward the side of the target. It also accelerates if slower
                  // than SLOW_SPEED, or brakes if within 80 pixels and faster than SLIDE_SPEED.
                  // Otherwise it accelerates straight on.
                  if (facing < 63744) {
                     if (side >= 0) {
                        flags |= 8;
                     } else {
                        flags |= 4;
                     }

                     if (carState[base + 2] < SLOW_SPEED) {
                        flags |= 1;
                     } else if (distance < 80 && carState[base + 2] > SLIDE_SPEED) {
                        flags |= 2;
                     }
                  } else {
                     flags |= 1;
                  }

                  // Computer cars test only the new position's side of the target line. The target
                  // counts as reached once the car is past the line, whether or not it crossed
                  // this frame.
                  if (((actors[32 + car].posX >> 8) - ((trackMap[16397 + section + 0] & 0xff) << 2)) * -trackMap[16397 + section + 3]
                        + ((actors[32 + car].posY >> 8) - ((trackMap[16397 + section + 1] & 0xff) << 2)) * trackMap[16397 + section + 2]
                        < 0) {
                     // Progress advances only when the reached target is also the next checkpoint.
                     // Computer laps stop at 5 and never start the result screens.
                     if (target == checkpoint) {
                        if (checkpoint == 0 && ++lineCrossings == lap && ++lap >= 5) {
                           lap = 5;
                        }

                        checkpoint = trackMap[16397 + section + 7] & 0x3f;
                     }

                     // Byte 6 holds the next target in its low 6 bits. With bit 7 set, the car
                     // picks that record or the following one at random, so routes can split
                     // between two records.
                     byte next = trackMap[16397 + section + 6];
                     int nextTarget = next & 0x3f;
                     if ((next & 0x80) != 0) {
                        nextTarget += rng.nextInt() & 1;
                     }

                     target = nextTarget;
                     // While car 0 is computer-driven after the finish, some targets switch the
                     // camera. Target 4 starts an orbit from opposite the current view. Targets 6
                     // and up with bit 1 clear start an orbit, or half the time a fixed camera at
                     // byte pair 0-1 or 4-5 of that record.
                     if (car == 0) {
                        if (target == 4) {
                           cameraMode = 5;
                           // cameraAngle is in 256 per turn, so shifting left by 8 moves it to
                           // 65536 per turn before half a turn is added.
                           chaseAngle = (cameraAngle << 8) + 32768 & 0xffff;
                        } else if (target >= 6 && (target & 2) == 0) {
                           cameraMode = 5;
                           if ((rng.nextInt() & 2) != 0) {
                              int corner = rng.nextInt() & 4;
                              cameraX = (trackMap[16397 + target * 9 + corner] & 0xff) << 10;
                              cameraY = (trackMap[16397 + target * 9 + (corner + 1)] & 0xff) << 10;
                              ++cameraMode;
                           }
                        }
                     }
                  }
               }

               carState[base + 12] = target | checkpoint << 8 | position << 16 | lineCrossings << 19 | lap << 22;
               // The squared distance to the next checkpoint's aim point breaks ties in the
               // running order. The pairs at 32 + 2c are reset in car order every frame before
               // sorting.
               int section = checkpoint * 9;
               int toX = ((trackMap[16397 + section + 4] & 0xff) << 2) - (actors[32 + car].posX >> 8);
               int toY = ((trackMap[16397 + section + 5] & 0xff) << 2) - (actors[32 + car].posY >> 8);
               rankScores[32 + ((car << 1) + 0)] = car;
               rankScores[32 + ((car << 1) + 1)] = toX * toX + toY * toY;
               carState[base + 5] = flags;
               stepCar(car);
            } while (++car < 6);

            switch (gameState) {
               case 110: {
                  // bubble sort by lap, checkpoint and distance to the next checkpoint
                  int last = 5;

                  do {
                     int slot = 0;

                     do {
                        int next = rankScores[32 + ((slot << 1) + 2 + 0)];
                        int current = rankScores[32 + ((slot << 1) + 0)];
                        // lineCrossings is compared first, then checkpoint minus 1 modulo 256,
                        // which ranks a car heading for checkpoint 0 highest, and then the shorter
                        // distance. A swap moves the better car toward slot 0.
                        if ((carState[next * CARS_STRIDE + 12] >> 19 & 7) > (carState[current * CARS_STRIDE + 12] >> 19 & 7)
                              || (carState[next * CARS_STRIDE + 12] >> 19 & 7) == (carState[current * CARS_STRIDE + 12] >> 19 & 7)
                              && (((carState[next * CARS_STRIDE + 12] >> 8 & 0xff) - 1 & 0xff) > ((carState[current * CARS_STRIDE + 12] >> 8 & 0xff) - 1 & 0xff)
                              || ((carState[next * CARS_STRIDE + 12] >> 8 & 0xff) - 1 & 0xff) == ((carState[current * CARS_STRIDE + 12] >> 8 & 0xff) - 1 & 0xff)
                              && rankScores[32 + ((slot << 1) + 2 + 1)] < rankScores[32 + ((slot << 1) + 1)])) {
                           int distance = rankScores[32 + ((slot << 1) + 1)];
                           rankScores[32 + ((slot << 1) + 0)] = next;
                           rankScores[32 + ((slot << 1) + 1)] = rankScores[32 + ((slot << 1) + 2 + 1)];
                           rankScores[32 + ((slot << 1) + 2 + 0)] = current;
                           rankScores[32 + ((slot << 1) + 2 + 1)] = distance;
                        }
                     } while (++slot < last);

                     // After each pass the worst remaining car sits in slot last, so that slot
                     // number is written to its place bits 16-18. last runs from 5 down to 0.
                     carState[rankScores[32 + ((last << 1) + 0)] * CARS_STRIDE + 12] = carState[rankScores[32 + ((last << 1) + 0)] * CARS_STRIDE + 12] & ~0x70000 | last << 16;
                  } while (--last >= 0);

                  // The result screens and the HUD read car 0's place.
                  placing = carState[12] >> 16 & 7;
                  // Each racing frame adds 1536 to the total and to the current lap's slot, where
                  // lap 2-4 maps to 44-46. After division by 100 that is 15.36 hundredths per
                  // frame. Lap 5 never indexes 47 here, because finishing switches gameState to
                  // 111 earlier in the same frame.
                  rankScores[47] += 1536;
                  rankScores[44 + ((carState[12] >> 22 & 7) - 2)] += 1536;
                  // Key codes -6, -7, 9 and 10 pause the race. The pause menu then takes over on
                  // the next frames.
                  if ((pressedKeys & 0x60000c) != 0) {
                     this.pause();
                     if (soundOff == 0) {
                        soundPlayer.init(sfxSelect, 1);
                        soundPlayer.play(1);
                     }
                  }
                  break;
               }
               case 116:
               case 117:
                  // End menus 116 (Next Stage / Quit) and 117 (Retry / Quit). Up or down toggles
                  // confirmItem between 0 and 1 and restarts the blink.
                  blinkTimer -= 256;
                  if (blinkTimer < 0) {
                     blinkTimer = 1075;
                  }

                  if ((pressedKeys & 0x104101) != 0) {
                     blinkTimer = 1075;
                     if ((pressedKeys & 0x100100) != 0) {
                        if (--confirmItem < 0) {
                           confirmItem = 1;
                        }
                     } else if (++confirmItem > 1) {
                        confirmItem = 0;
                     }

                     if (soundOff == 0) {
                        soundPlayer.init(sfxMove, 1);
                        soundPlayer.play(1);
                     }
                  }

                  // On select, Next Stage goes through screenState 12, which loads the next
                  // championship stage. Retry goes through 7, which calls resetRace on the track
                  // already loaded. Quit goes through 11, which reloads the title assets and opens
                  // the main menu.
                  if ((pressedKeys & 0xa00006) != 0) {
                     if (confirmItem == 0) {
                        if (gameState == 116) {
                           screenState = 12;
                        } else {
                           screenState = 7;
                        }
                     } else {
                        screenState = 11;
                     }

                     if (soundOff == 0) {
                        soundPlayer.init(sfxSelect, 1);
                        soundPlayer.play(1);
                     }
                  }
                  break;
               case 118:
               case 119:
                  // 118 (Game Over) and 119 (Continue) have one item each. Game Over also resets
                  // championshipStage to -1, which ends the championship, and Continue goes
                  // through 13 to the podium.
                  blinkTimer -= 256;
                  if (blinkTimer < 0) {
                     blinkTimer = 1075;
                  }

                  if ((pressedKeys & 0xa00006) != 0) {
                     if (confirmItem == 0) {
                        if (gameState == 118) {
                           screenState = 11;
                           championshipStage = -1;
                        } else {
                           screenState = 13;
                        }
                     } else {
                        screenState = 11;
                     }

                     if (soundOff == 0) {
                        soundPlayer.init(sfxSelect, 1);
                        soundPlayer.play(1);
                     }
                  }
                  break;
               default:
                  break;
            }
         }

         // These run even before the lights, so the intro camera and ground scales follow the cars
         // from the first frame.
         updateCamera();
         buildScaleTable();
      } else {
         // While paused only the pause menu runs: Continue, Restart through screenState 7, or Quit
         // through 11. The back keys simply resume.
         blinkTimer -= 256;
         if (blinkTimer < 0) {
            blinkTimer = 1075;
         }

         if ((pressedKeys & 0x104101) != 0) {
            blinkTimer = 1075;
            if ((pressedKeys & 0x100100) != 0) {
               if (--pauseItem < 0) {
                  pauseItem = 2;
               }
            } else if (++pauseItem > 2) {
               pauseItem = 0;
            }

            if (soundOff == 0) {
               soundPlayer.init(sfxMove, 1);
               soundPlayer.play(1);
            }
         }

         if ((pressedKeys & 0xa00006) != 0) {
            this.resume();
            switch (pauseItem) {
               case 1:
                  screenState = 7;
                  break;
               case 2:
                  screenState = 11;
                  break;
               default:
                  break;
            }

            if (soundOff == 0) {
               soundPlayer.init(sfxSelect, 1);
               soundPlayer.play(1);
            }
         } else if ((pressedKeys & 0x400008) != 0) {
            this.resume();
            if (soundOff == 0) {
               soundPlayer.init(sfxBack, 1);
               soundPlayer.play(1);
            }
         }
      }
   }

   /**
    * Replaces every loaded asset for stageIndex. At -1 it loads all car models at full size plus
    * the title image. At 0-3 it loads the stage's palette, tile map, texels, checkpoints,
    * backdrops and scenery sprites, plus two car models at five scales. It sets each car's model
    * first and drops the old arrays before allocating new ones, then reads mpNk, caNk and obNk in
    * that order.
    */
   void loadTrack() {
      // In a single race, car 0 gets carIndex and cars 1-5 get the other five models in order,
      // skipping carIndex; for example, carIndex 2 gives 0, 1, 3, 4 and 5. In a championship the
      // models come from bits 11-13 of each car's slot 15.
      if (menuMode == 0) {
         carState[16] = carIndex;
         int model = 0;
         int slot = 1;

         while (true) {
            if (model != carIndex) {
               carState[slot * CARS_STRIDE + 16] = model;
               ++model;
               if (++slot >= 6) {
                  break;
               }
            } else {
               ++model;
            }
         }
      } else {
         for (int car = 0; car < 6; ++car) {
            carState[car * CARS_STRIDE + 16] = carState[car * CARS_STRIDE + 15] >> 11 & 7;
         }
      }

      groundPixels = null;
      rankScores = null;
      trackMap = null;
      shadeLut = null;
      if (actors != null) {
         // Links between old actors are cut as well, so no bucket chain keeps old actors
         // reachable.
         for (int index = 0; index < 78; ++index) {
            if (actors[index] != null) {
               actors[index].nextActor = null;
            }

            actors[index] = null;
         }
      }

      actors = null;
      if (frames != null) {
         for (int index = 0; index < 94; ++index) {
            if (frames[index] != null) {
               frames[index].pixels = null;
            }

            frames[index] = null;
         }
      }

      frames = null;
      // Actor slots: 0-31 are depth buckets for drawScreen, 32-37 the six cars, 38 up to
      // actorLimit the scenery.
      actors = new Actor[78];

      // Only the six cars are created here. drawScreen fills slots 0-31 with bucket heads, and the
      // stage data supplies the scenery.
      for (int car = 0; car < 6; ++car) {
         actors[32 + car] = new Actor();
      }

      // frames holds up to 94 images: car views first, then backdrops, then five scales of each
      // scenery sprite.
      frames = new Frame[94];
      palette = new short[512];
      frameCursor = 0;
      actorLimit = 38;

      try {
         if (stageIndex >= 0) {
            trackMap = new byte[16973];
            shadeLut = new short[9152];
            InputStream mapResource = this.getClass().getResourceAsStream("mpNk");
            DataInputStream mapStream = new DataInputStream(mapResource);
            // mpNk begins with four 512-byte palettes of 256 16-bit colours, one per stage.
            mapStream.skipBytes(512 * stageIndex);

            for (int entry = 0; entry < 256; ++entry) {
               int raw = mapStream.readUnsignedShort();
               // Colours are stored low byte first. After the swap, each 5-bit field loses its
               // lowest bit to become a nibble of a 444 pixel, and the field at bits 0-4 becomes
               // the high nibble. Example: raw 0x1F00 swaps to 0x001F, which gives 0xF00.
               int color = (raw & 0xff) << 8 | raw >> 8;
               palette[entry] = (short) ((color >> 1 & 0xf) << 8 | (color >> 6 & 0xf) << 4 | (color >> 11 & 0xf) << 0);
            }

            // 10 is binary 1010, so stages 1 and 3 use the second of the two 16384-byte maps, and
            // stages 0 and 2 use the first.
            int layoutSelect = 10 >> stageIndex & 1;
            mapStream.skipBytes(512 * (3 - stageIndex) + 16384 * layoutSelect);
            int tile = 0;

            do {
               trackMap[tile] = mapStream.readByte();
            } while (++tile < 16384);

            int cell = 0;

            do {
               // Each map serves one stage from 0-1 and one from 2-3, split by bit 7. For stages 0
               // and 1, cells with bit 7 become tile 8. For stages 2 and 3, cells without bit 7
               // become tile 8 and the others drop the bit. Tile 8 is drivable in stepCar.
               if (stageIndex > 1 && (trackMap[cell] & 0x80) != 0) {
                  trackMap[cell] &= 0x7f;
               } else if (stageIndex > 1 && (trackMap[cell] & 0x80) == 0 || (trackMap[cell] & 0x80) != 0) {
                  trackMap[cell] = 8;
               }
            } while (++cell < 16384);

            // Skips the map that was not read, so the shade table that follows lines up.
            mapStream.skipBytes(16384 * (1 - layoutSelect));
            // shadeCount palette indexes fill shadeLut from entry 64, so tile t starts at t × 64
            // and tile 0 keeps its zero texels.
            int shadeCount = mapStream.readUnsignedShort();

            for (int entry = 0; entry < shadeCount; ++entry) {
               int index = mapStream.readUnsignedByte();
               shadeLut[64 + entry] = palette[index];
            }

            mapStream.close();
         }

         // caNk begins with two 256-colour banks. Entry 0 stays fully transparent, and every other
         // entry gets alpha 0xF in the 4444 format.
         InputStream carResource = this.getClass().getResourceAsStream("caNk");
         DataInputStream carStream = new DataInputStream(carResource);

         for (int bank = 0; bank < 2; ++bank) {
            for (int entry = 0; entry < 256; ++entry) {
               int raw = carStream.readUnsignedShort();
               int color = (raw & 0xff) << 8 | raw >> 8;
               int argb = (color >> 1 & 0xf) << 8 | (color >> 6 & 0xf) << 4 | (color >> 11 & 0xf) << 0;
               if (entry > 0) {
                  argb |= 0xf000;
               }

               palette[(bank << 8) + entry] = (short) argb;
            }
         }

         // Title load: each record holds seven views, and drawing them with both banks gives
         // models 2m and 2m + 1. Frames land at 7 × model + view for the car select and podium
         // screens, and the cursor ends at 42, where the title image goes.
         if (stageIndex < 0) {
            for (int model = 0; model < 3; ++model) {
               // Each record begins with a 2-byte length, which is skipped because every record is
               // read in turn.
               carStream.skipBytes(2);

               for (int view = 0; view < 7; ++view) {
                  Frame frame = new Frame();
                  Frame altFrame = new Frame();
                  frame.offset = altFrame.offset = carStream.readByte();
                  int rawWidth = carStream.readUnsignedShort();
                  // Widths and heights are stored low byte first, like the colours, whereas the
                  // record lengths are read high byte first.
                  frame.width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
                  altFrame.width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
                  int rawHeight = carStream.readUnsignedShort();
                  frame.height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
                  altFrame.height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
                  int size = frame.width * frame.height;
                  frame.pixels = new short[size];
                  altFrame.pixels = new short[size];

                  for (int pixel = 0; pixel < size; ++pixel) {
                     int index = carStream.readUnsignedByte();
                     frame.pixels[pixel] = palette[0 + index];
                     altFrame.pixels[pixel] = palette[256 + index];
                  }

                  frames[frameCursor + view] = frame;
                  frames[frameCursor + 7 + view] = altFrame;
               }

               frameCursor += 14;
            }
         } else {
            int lowModel;
            int highModel;
            // Only the player's model and the rival's model are loaded. The lower
            // model goes to frames 0-34 and the higher to 35-69, matching the frameBase choice in
            // resetRace.
            if (carState[16] < carState[rivalCar * CARS_STRIDE + 16]) {
               lowModel = carState[16];
               highModel = carState[rivalCar * CARS_STRIDE + 16];
            } else {
               lowModel = carState[rivalCar * CARS_STRIDE + 16];
               highModel = carState[16];
            }

            // Each record is preceded by its byte length, so a whole record is skipped by reading
            // the length and skipping that many bytes.
            for (int skip = 0; skip < lowModel >> 1; ++skip) {
               carStream.skipBytes(carStream.readUnsignedShort());
            }

            carStream.skipBytes(2);
            // When both models share a record they differ only in bank, so one decode gives both.
            // Each is resampled to five scales at frameCursor + 5 × view + step, with the higher
            // model 35 frames later.
            if (lowModel >> 1 == highModel >> 1) {
               for (int view = 0; view < 7; ++view) {
                  Frame frame = new Frame();
                  Frame altFrame = new Frame();
                  frame.offset = altFrame.offset = carStream.readByte();
                  int rawWidth = carStream.readUnsignedShort();
                  frame.width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
                  altFrame.width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
                  int rawHeight = carStream.readUnsignedShort();
                  frame.height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
                  altFrame.height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
                  int size = frame.width * frame.height;
                  frame.pixels = new short[size];
                  altFrame.pixels = new short[size];

                  for (int pixel = 0; pixel < size; ++pixel) {
                     int index = carStream.readUnsignedByte();
                     frame.pixels[pixel] = palette[0 + index];
                     altFrame.pixels[pixel] = palette[256 + index];
                  }

                  // Scales 51, 102, 153, 204 and 256 out of 256 give sizes from 20% to 100%,
                  // smallest first. drawScreen picks step min(size - 1, 4).
                  for (int step = 0; step < 5; ++step) {
                     int scale = 256 * (step + 1) / 5;
                     frames[frameCursor + 5 * view + step] = resampleFrame(frame, scale, 0);
                     frames[frameCursor + 35 + 5 * view + step] = resampleFrame(altFrame, scale, 0);
                  }
               }

               frameCursor += 70;
            } else {
               for (int view = 0; view < 7; ++view) {
                  Frame frame = new Frame();
                  frame.offset = carStream.readByte();
                  int rawWidth = carStream.readUnsignedShort();
                  frame.width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
                  int rawHeight = carStream.readUnsignedShort();
                  frame.height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
                  int size = frame.width * frame.height;
                  frame.pixels = new short[size];

                  for (int pixel = 0; pixel < size; ++pixel) {
                     int index = carStream.readUnsignedByte();
                     // The model's low bit picks the palette bank.
                     frame.pixels[pixel] = palette[((lowModel & 1) << 8) + index];
                  }

                  for (int step = 0; step < 5; ++step) {
                     int scale = 256 * (step + 1) / 5;
                     frames[frameCursor] = resampleFrame(frame, scale, 0);
                     ++frameCursor;
                  }
               }

               // Records strictly between the two models are skipped, and then the high model's
               // own length field.
               for (int skip = 0; skip < (highModel >> 1) - ((lowModel >> 1) + 1); ++skip) {
                  carStream.skipBytes(carStream.readUnsignedShort());
               }

               carStream.skipBytes(2);

               for (int view = 0; view < 7; ++view) {
                  Frame frame = new Frame();
                  frame.offset = carStream.readByte();
                  int rawWidth = carStream.readUnsignedShort();
                  frame.width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
                  int rawHeight = carStream.readUnsignedShort();
                  frame.height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
                  int size = frame.width * frame.height;
                  frame.pixels = new short[size];

                  for (int pixel = 0; pixel < size; ++pixel) {
                     int index = carStream.readUnsignedByte();
                     frame.pixels[pixel] = palette[((highModel & 1) << 8) + index];
                  }

                  for (int step = 0; step < 5; ++step) {
                     int scale = 256 * (step + 1) / 5;
                     frames[frameCursor] = resampleFrame(frame, scale, 0);
                     ++frameCursor;
                  }
               }
            }
         }

         carStream.close();
         InputStream objectResource = this.getClass().getResourceAsStream("obNk");
         DataInputStream objectStream = new DataInputStream(objectResource);
         // obNk begins with an int giving the number of bytes to skip to its palette, where colour
         // 0 is again transparent. This overwrites bank 0 only after all car pixels have been
         // converted, so the order matters.
         objectStream.skipBytes(objectStream.readInt());

         for (int entry = 0; entry < 256; ++entry) {
            int raw = objectStream.readUnsignedShort();
            int color = (raw & 0xff) << 8 | raw >> 8;
            int argb = (color >> 1 & 0xf) << 8 | (color >> 6 & 0xf) << 4 | (color >> 11 & 0xf) << 0;
            if (entry > 0) {
               argb |= 0xf000;
            }

            palette[entry] = (short) argb;
         }

         if (stageIndex >= 0) {
            // Stage records follow one after another, each after its length, as in caNk.
            for (int skip = 0; skip < stageIndex; ++skip) {
               objectStream.skipBytes(objectStream.readUnsignedShort());
            }

            objectStream.skipBytes(2);

            // 13 header bytes: six start positions as (x, y) byte pairs in units of 4 map pixels,
            // then the checkpoint count.
            for (int entry = 0; entry < 13; ++entry) {
               trackMap[16384 + entry] = (byte) objectStream.readUnsignedByte();
            }

            // The count in trackMap[16396] is read as a signed byte, and each record is nine
            // bytes.
            for (int entry = 0; entry < trackMap[16396] * 9; ++entry) {
               trackMap[16397 + entry] = (byte) objectStream.readUnsignedByte();
            }

            // Backdrops start here; drawScreen picks them as backdropBase plus a 2-bit field of
            // backdropOrder.
            backdropBase = frameCursor;
            int backdropCount = objectStream.readUnsignedByte();

            for (int backdrop = 0; backdrop < backdropCount; ++backdrop) {
               int rawWidth = objectStream.readUnsignedShort();
               short width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
               int rawHeight = objectStream.readUnsignedShort();
               short height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
               int size = width * height;
               frames[frameCursor] = new Frame();
               frames[frameCursor].pixels = new short[size];
               frames[frameCursor].width = width;
               frames[frameCursor].height = height;

               for (int pixel = 0; pixel < size; ++pixel) {
                  int index = objectStream.readUnsignedByte();
                  frames[frameCursor].pixels[pixel] = palette[index];
               }

               ++frameCursor;
            }

            // backdropOrder packs four 2-bit backdrop choices, one per quarter of the panorama.
            backdropOrder = objectStream.readUnsignedByte();
            // Each 4-bit channel n of the 444 pixel becomes n × 16 + 15 in the 8-bit RGB value.
            // Pixel 0x0F80 gives 0xFF8F0F.
            backgroundColor = ((frames[frameCursor - backdropCount].pixels[0] >> 0 & 0xf) << 4 | 0xf) << 0
                  | ((frames[frameCursor - backdropCount].pixels[0] >> 4 & 0xf) << 4 | 0xf) << 8
                  | ((frames[frameCursor - backdropCount].pixels[0] >> 8 & 0xf) << 4 | 0xf) << 16;
            // spriteStarts[i] is the number of images before sprite i in the sprite area. The
            // do-while stores entry 0 before testing, so the count must be at least 1.
            int spriteCount = objectStream.readUnsignedByte();
            spriteStarts = new byte[spriteCount];
            int sprite = 0;

            do {
               spriteStarts[sprite] = objectStream.readByte();
            } while (++sprite < spriteCount);

            // The object count extends actorLimit beyond 38. Each object is a sprite kind followed
            // by a position whose bytes are in units of 4 map pixels.
            actorLimit += objectStream.readUnsignedByte();

            for (int index = 38; index < actorLimit; ++index) {
               actors[index] = new Actor();
               int kind = objectStream.readUnsignedByte();
               // frameBase is set before the sprite images exist. It stays valid because the loop
               // below appends each sprite's five scales, in order, starting at this frameCursor.
               actors[index].frameBase = (short) (frameCursor + kind * 5);
               actors[index].posX = objectStream.readUnsignedByte() << 10;
               actors[index].posY = objectStream.readUnsignedByte() << 10;
            }

            objectStream.close();

            for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
               // The resource is reopened for each sprite because the stream only moves forward.
               // After the 4-byte header the images come in order, each a width, a height and one
               // palette index per pixel.
               InputStream spriteResource = this.getClass().getResourceAsStream("obNk");
               DataInputStream spriteStream = new DataInputStream(spriteResource);
               spriteStream.skipBytes(4);

               for (int skip = 0; skip < spriteStarts[spriteIndex]; ++skip) {
                  int rawWidth = spriteStream.readUnsignedShort();
                  short width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
                  int rawHeight = spriteStream.readUnsignedShort();
                  spriteStream.skipBytes(width * (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8));
               }

               Frame frame = new Frame();
               int rawWidth = spriteStream.readUnsignedShort();
               frame.width = (short) ((rawWidth & 0xff) << 8 | rawWidth >> 8);
               int rawHeight = spriteStream.readUnsignedShort();
               frame.height = (short) ((rawHeight & 0xff) << 8 | rawHeight >> 8);
               int size = frame.width * frame.height;
               frame.pixels = new short[size];

               for (int pixel = 0; pixel < size; ++pixel) {
                  int index = spriteStream.readUnsignedByte();
                  frame.pixels[pixel] = palette[index];
               }

               for (int step = 0; step < 5; ++step) {
                  // Scenery scales are 448 × (step + 1) / 5, from 89/256 up to 448/256, so the
                  // nearest scale is 1.75 times the stored image.
                  int scale = 448 * (step + 1) / 5;
                  frames[frameCursor] = resampleFrame(frame, scale, 0);
                  ++frameCursor;
               }

               spriteStream.close();
            }
         } else {
            objectStream.close();
            // Title image: 128 × 128 palette indexes starting at byte 8 of obNk, stored as
            // frames[42] after the 42 car views. drawScreen draws it with an explicit 128 × 128
            // size.
            InputStream titleResource = this.getClass().getResourceAsStream("obNk");
            DataInputStream titleStream = new DataInputStream(titleResource);
            titleStream.skipBytes(8);
            int size = 16384;
            frames[frameCursor] = new Frame();
            frames[frameCursor].pixels = new short[size];

            for (int pixel = 0; pixel < size; ++pixel) {
               int index = titleStream.readUnsignedByte();
               frames[frameCursor].pixels[pixel] = palette[index];
            }

            ++frameCursor;
            titleStream.close();
         }
      } catch (IOException e) {
      }

      // Reached even if an IOException stopped loading partway. The 128 × 32 ground buffer and the
      // 48 rankScores ints are allocated here, and the palette and sprite counts are released
      // because only loading needs them.
      groundPixels = new short[4096];
      rankScores = new int[48];
      palette = null;
      spriteStarts = null;
   }

   /**
    * Sets the flag under the canvas lock, resets the pause menu to Continue and starts the
    * highlight lit.
    */
   public void pause() {
      synchronized (this) {
         paused = true;
         blinkTimer = 1075;
         pauseItem = 0;
      }
   }

   /**
    * Nearest-neighbour scaling by scale/256. step is the number of source pixels per output pixel
    * in 1/256 units, so scale 128 gives step 512 and every second source pixel. The bounds test
    * covers rounding at the far edge.
    */
   static Frame resampleFrame(Frame source, int scale, int mode) {
      Frame scaled = new Frame();
      scaled.width = (short) (source.width * scale >> 8);
      scaled.height = (short) (source.height * scale >> 8);
      // offset is added to the sprite's screen y in drawScreen, so it is scaled along with the
      // image.
      scaled.offset = (short) (source.offset * scale >> 8);
      scaled.pixels = new short[scaled.width * scaled.height];
      int step = 65536 / scale;
      int row = 0;
      int sourceY = 0;

      do {
         int rowStart = row * scaled.width;
         int column = 0;
         int sourceX = 0;
         int sourceRow = sourceY >> 8;

         do {
            int sourceColumn = sourceX >> 8;
            if (sourceColumn >= 0 && sourceColumn < source.width && sourceRow >= 0 && sourceRow < source.height) {
               scaled.pixels[rowStart + column] = source.pixels[sourceRow * source.width + sourceColumn];
            }

            sourceX += step;
            ++column;
         } while (column < scaled.width);

         sourceY += step;
         ++row;
      } while (row < scaled.height);

      return scaled;
   }

   /**
    * rankScores[r] is the map step per screen pixel on ground row r: 32 * cameraHeight * 112 / (64
    * (r + 1)) = cameraHeight * 56 / (r + 1). With cameraHeight 40, row 0 (top, farthest) gets 2240
    * and row 31 gets 70.
    */
   static void buildScaleTable() {
      // The table depends only on cameraHeight, so it must be rebuilt after every camera update.
      // updateGame and resetRace call it right after updateCamera.
      int numerator = 32 * cameraHeight * 112;
      int row = 1;

      do {
         rankScores[row - 1] = numerator / (row * 64);
      } while (++row <= 32);

   }

   /**
    * Draws the layout chosen by screen. 0 is the race view with HUD, result panels and pause menu;
    * 1 the loading notice; 2-8 the title image with stage card, menus, about, options or help;
    * 10-11 car and stage select; 20 the podium. In the race view it also advances result phases
    * 111-115, so they move on only when a frame is painted.
    */
   static void drawScreen(Graphics graphics, int screen) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      if (screen == 0) {
         short tileWidth = frames[backdropBase].width;
         short tileHeight = frames[backdropBase].height;
         // The backdrop tiles rest on the top of the ground strip, and the area above them is
         // filled with backgroundColor.
         int horizon = TRACK_VIEW_TOP - tileHeight;
         graphics.setColor(backgroundColor);
         graphics.fillRect(0, 0, 128, horizon);
         int viewAngle = angleOf(cameraSin, cameraCos);
         // The four backdrop tiles cover one turn, so scrollX moves 4 × tileWidth pixels per 256
         // angle units. Each quadrant branch draws the three tiles that can overlap the screen,
         // wrapping from tile 3 back to 0. Example: tileWidth 128 and viewAngle 32 give scrollX
         // 64, so the last branch draws tiles at -64, 64 and 192.
         int scrollX = viewAngle * (tileWidth << 2) >> 8;
         if (viewAngle >= 192) {
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder & 3)].pixels, false, 0, tileWidth, scrollX - (tileWidth << 2), horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 2 & 3)].pixels, false, 0, tileWidth, scrollX - ((tileWidth << 2) - tileWidth), horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 4 & 3)].pixels, false, 0, tileWidth, scrollX - (tileWidth << 1), horizon, tileWidth, tileHeight, 0, 444);
         } else if (viewAngle >= HALF_TURN) {
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 2 & 3)].pixels, false, 0, tileWidth, scrollX - ((tileWidth << 2) - tileWidth), horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 4 & 3)].pixels, false, 0, tileWidth, scrollX - (tileWidth << 1), horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 6 & 3)].pixels, false, 0, tileWidth, scrollX - tileWidth, horizon, tileWidth, tileHeight, 0, 444);
         } else if (viewAngle >= QUARTER_TURN) {
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 4 & 3)].pixels, false, 0, tileWidth, scrollX - (tileWidth << 1), horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 6 & 3)].pixels, false, 0, tileWidth, scrollX - tileWidth, horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder & 3)].pixels, false, 0, tileWidth, scrollX, horizon, tileWidth, tileHeight, 0, 444);
         } else {
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 6 & 3)].pixels, false, 0, tileWidth, scrollX - tileWidth, horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder & 3)].pixels, false, 0, tileWidth, scrollX, horizon, tileWidth, tileHeight, 0, 444);
            directGraphics.drawPixels(frames[backdropBase + (backdropOrder >> 2 & 3)].pixels, false, 0, tileWidth, scrollX + tileWidth, horizon, tileWidth, tileHeight, 0, 444);
         }

         // perspective ground, two pixels per map sample
         int row = 0;

         do {
            // Each row steps rankScores[row] per pixel along the screen's horizontal axis, (-sin,
            // cos) of the view. The row starts 64 pixels left of centre and (66 - row) steps ahead
            // of the camera. With cameraHeight 40, the nearest row 31 lies 35 × 70 = 2450 units
            // (about 9.6 map pixels) ahead, and row 0 lies 147840 units (about 577 map pixels)
            // ahead.
            int stepX = -cameraSin * rankScores[row] >> 8;
            int stepY = -cameraCos * rankScores[row] >> 8;
            int mapX = stepY * row - (66 * stepY + 64 * stepX);
            int mapY = stepX * row - (66 * stepX + 64 * -stepY);
            int lineStart = row * 128;
            int column = 0;

            do {
               // (x >> 11) & 0x7f is the tile column, and (y >> 4) & 0x3f80 is the tile row times
               // 128, both wrapping at 128, so a view past the edge repeats the map. (y >> 5) &
               // 0x38 and (x >> 8) & 7 pick the texel row times 8 and the texel column inside the
               // tile.
               short pixel = shadeLut[((trackMap[(mapY + cameraY >> 4 & 0x3f80) + (mapX + cameraX >> 11 & 0x7f)] & 0xff) << 6)
                     + (mapY + cameraY >> 5 & 0x38) + (mapX + cameraX >> 8 & 7)];
               groundPixels[lineStart + column + 1] = pixel;
               groundPixels[lineStart + column] = pixel;
               mapX += stepX << 1;
               mapY -= stepY << 1;
               column += 2;
            } while (column < 128);
         } while (++row < 32);

         directGraphics.drawPixels(groundPixels, false, 0, 128, 0, TRACK_VIEW_TOP, 128, 32, 0, 444);
         // slots 0..31 of actors serve as depth buckets for the visible objects
         int bucket = 0;

         do {
            actors[bucket] = null;
         } while (++bucket < 32);

         // viewSin and viewCos are the camera direction times 256/112. They scale lateral offset
         // and depth down by 112 before projection.
         int viewSin = (cameraSin << 8) / 112;
         int viewCos = (cameraCos << 8) / 112;
         int heightSq = cameraHeight * cameraHeight;
         int index = 32;

         do {
            int relX = actors[index].posX - cameraX;
            int relY = actors[index].posY - cameraY;
            if (relX >= -SEARCH_RANGE && relX <= SEARCH_RANGE && relY >= -SEARCH_RANGE && relY <= SEARCH_RANGE) {
               // lateral is the offset across the view and depth the distance along it. Only
               // objects ahead of the camera and within SEARCH_RANGE are projected.
               int lateral = -(relX * viewSin + relY * -viewCos >> 8);
               int depth = relX * viewCos + relY * viewSin >> 8;
               if (depth > 0 && depth < SEARCH_RANGE) {
                  int depthUnits = depth >> 8;
                  // The distance includes cameraHeight, so close objects do not
                  // grow without bound.
                  int distance = integerSqrt(depthUnits * depthUnits + heightSq);
                  if (distance > 32) {
                     // Projection divides by distance. Screen x is 64 plus lateral × 64 /
                     // distance, the ground point drops cameraHeight × 34 / distance below the
                     // horizon, and size is 448 / distance, which is 0, and so culled, beyond 448.
                     // Example: distance 100 gives size 4, scale step 3 and bucket 10; distance 40
                     // gives size 11, the largest step 4 and bucket 25.
                     int screenOffset = lateral * 64 / distance >> 8;
                     int drop = cameraHeight * 34 / distance;
                     int size = 448 / distance;
                     if (size > 0) {
                        // Each direction owns five consecutive scale frames, so the frame is
                        // frameBase + direction × 5 + step.
                        int frame = Math.min(size - 1, 4) + actors[index].frameBase + actors[index].direction * 5;
                        actors[index].frameIndex = (short) frame;
                        actors[index].screenX = (short) (64 + screenOffset - (frames[frame].width >> 1));
                        actors[index].screenY = (short) (TRACK_VIEW_TOP + drop - frames[frame].height + frames[frame].offset);
                        // The bucket is 1024 / distance, which is at most 31 because distance
                        // exceeds 32, and nearer objects land in higher buckets. Each actor is
                        // pushed onto the front of its bucket's chain through nextActor.
                        int slot = 1024 / distance;
                        if (actors[slot] == null) {
                           actors[index].nextActor = null;
                        } else {
                           actors[index].nextActor = actors[slot];
                        }

                        actors[slot] = actors[index];
                     }
                  }
               }
            }

            ++index;
         } while (index < actorLimit);

         int depthSlot = 0;

         // Buckets are drawn from 0 upward, far to near, so nearer sprites cover farther ones.
         // Drawing in 4444 format with transparency keeps colour 0 see-through, and flipFlag 8192
         // is the horizontal flip.
         do {
            for (Actor actor = actors[depthSlot]; actor != null; actor = actor.nextActor) {
               directGraphics.drawPixels(frames[actor.frameIndex].pixels, true, 0, frames[actor.frameIndex].width, actor.screenX, actor.screenY,
                     frames[actor.frameIndex].width, frames[actor.frameIndex].height, actor.flipFlag, 4444);
            }
         } while (++depthSlot < 32);

         if (gameState >= 101) {
            int hudBase = viewCar * CARS_STRIDE;
            graphics.setFont(fontLarge);
            if (gameState < 111) {
               graphics.setColor(2012160);
               // The lap counter shows lap - 1 of 3, because lap starts at 2.
               graphics.drawString("" + ((carState[hudBase + 12] >> 22 & 7) - 1) + "/3", 95, 0, 0);
               graphics.setColor(16776960);
               switch (carState[hudBase + 12] >> 16 & 7) {
                  case 0:
                     graphics.drawString("1st", 3, 0, 0);
                     break;
                  case 1:
                     graphics.drawString("2nd", 3, 0, 0);
                     break;
                  case 2:
                     graphics.drawString("3rd", 3, 0, 0);
                     break;
                  case 3:
                     graphics.drawString("4th", 3, 0, 0);
                     break;
                  case 4:
                     graphics.drawString("5th", 3, 0, 0);
                     break;
                  default:
                     graphics.drawString("6th", 3, 0, 0);
                     break;
               }

               graphics.setFont(fontMedium);
               graphics.setColor(16777215);
               // Speed is divided by 20 and shown with a km/h label.
               graphics.drawString("" + carState[hudBase + 2] / 20, 100, 48, 0);
               graphics.setFont(fontSmall);
               graphics.drawString("km/h", 100, 40, 0);
               graphics.setColor(2012160);
               graphics.drawString("LAP", 72, 3, 0);
               // Signs show while countdown is at least 0. signCode 8 is the backwards warning,
               // drawn only while countdown is above 460 so that it flashes. Otherwise bit 3 draws
               // the lower orange panel, and bits 0-2 choose one of seven upper panels.
               if (countdown >= 0) {
                  if (signCode == 8) {
                     if (countdown > 460) {
                        directGraphics.fillTriangle(49, 65, 64, 42, 79, 65, -65536);
                        graphics.setColor(0);
                        graphics.drawLine(63, 48, 63, 58);
                        graphics.drawLine(64, 48, 64, 58);
                        graphics.drawLine(65, 48, 65, 58);
                        graphics.drawLine(63, 61, 63, 63);
                        graphics.drawLine(64, 61, 64, 63);
                        graphics.drawLine(65, 61, 65, 63);
                     }
                  } else {
                     if ((signCode & 8) != 0) {
                        graphics.setColor(16744448);
                        graphics.fillRect(56, 60, 17, 17);
                        graphics.setColor(0);
                        graphics.drawLine(64, 73, 68, 69);
                        graphics.drawLine(67, 68, 62, 68);
                        graphics.drawLine(61, 67, 65, 63);
                        graphics.drawLine(62, 63, 64, 63);
                        graphics.drawLine(65, 64, 65, 66);
                     }

                     switch (signCode & 7) {
                        case 1:
                           graphics.setColor(61643);
                           graphics.fillRect(56, 36, 17, 17);
                           graphics.setColor(0);
                           graphics.drawLine(67, 49, 67, 45);
                           graphics.drawLine(66, 44, 61, 39);
                           graphics.drawLine(61, 42, 61, 40);
                           graphics.drawLine(62, 39, 64, 39);
                           break;
                        case 2:
                           graphics.setColor(61496);
                           graphics.fillRect(56, 36, 17, 17);
                           graphics.setColor(0);
                           graphics.drawLine(68, 49, 68, 42);
                           graphics.drawLine(60, 41, 67, 41);
                           graphics.drawLine(62, 39, 63, 39);
                           graphics.drawLine(62, 43, 63, 43);
                           graphics.drawLine(61, 40, 61, 42);
                           break;
                        case 3:
                           graphics.setColor(15267328);
                           graphics.fillRect(56, 36, 17, 17);
                           graphics.setColor(0);
                           graphics.drawLine(68, 49, 68, 40);
                           graphics.drawLine(60, 44, 64, 40);
                           graphics.drawLine(65, 39, 67, 39);
                           graphics.drawLine(60, 43, 60, 41);
                           graphics.drawLine(61, 44, 63, 44);
                           break;
                        case 4:
                           graphics.setColor(61643);
                           graphics.fillRect(56, 36, 17, 17);
                           graphics.setColor(0);
                           graphics.drawLine(61, 49, 61, 45);
                           graphics.drawLine(62, 44, 67, 39);
                           graphics.drawLine(64, 39, 66, 39);
                           graphics.drawLine(67, 42, 67, 39);
                           break;
                        case 5:
                           graphics.setColor(61496);
                           graphics.fillRect(56, 36, 17, 17);
                           graphics.setColor(0);
                           graphics.drawLine(60, 49, 60, 42);
                           graphics.drawLine(61, 41, 68, 41);
                           graphics.drawLine(65, 39, 66, 39);
                           graphics.drawLine(65, 43, 66, 43);
                           graphics.drawLine(67, 40, 67, 42);
                           break;
                        case 6:
                           graphics.setColor(15267328);
                           graphics.fillRect(56, 36, 17, 17);
                           graphics.setColor(0);
                           graphics.drawLine(60, 49, 60, 40);
                           graphics.drawLine(61, 39, 63, 39);
                           graphics.drawLine(64, 40, 68, 44);
                           graphics.drawLine(65, 44, 68, 44);
                           graphics.drawLine(68, 41, 68, 44);
                           break;
                        case 7:
                           graphics.setColor(16711680);
                           graphics.fillRect(56, 36, 17, 17);
                           graphics.setColor(0);
                           graphics.drawLine(64, 49, 64, 45);
                           graphics.drawLine(58, 39, 63, 44);
                           graphics.drawLine(65, 44, 70, 39);
                           graphics.drawLine(58, 42, 58, 39);
                           graphics.drawLine(70, 42, 70, 39);
                           graphics.drawLine(59, 39, 61, 39);
                           graphics.drawLine(67, 39, 69, 39);
                           break;
                        default:
                           break;
                     }
                  }
               }

               graphics.setColor(33410);
               graphics.drawString(formatTime(rankScores[47] / 100), 40, 23, 0);
               // Start lights: three grey lamps, lit one by one at 102, 103 and 104. At 105 all
               // three turn a single new colour.
               if (gameState <= 105) {
                  graphics.setColor(8943752);
                  graphics.fillRect(33, 36, 17, 17);
                  graphics.fillRect(56, 36, 17, 17);
                  graphics.fillRect(79, 36, 17, 17);
                  graphics.setColor(5921370);
                  graphics.fillArc(35, 38, 13, 13, 0, 360);
                  graphics.fillArc(58, 38, 13, 13, 0, 360);
                  graphics.fillArc(81, 38, 13, 13, 0, 360);
                  graphics.setColor(15927047);
                  if (gameState >= 102) {
                     graphics.fillArc(35, 38, 13, 13, 0, 360);
                  }

                  if (gameState >= 103) {
                     graphics.fillArc(58, 38, 13, 13, 0, 360);
                  }

                  if (gameState >= 104) {
                     graphics.fillArc(81, 38, 13, 13, 0, 360);
                  }

                  if (gameState >= 105) {
                     graphics.setColor(1703732);
                     graphics.fillArc(35, 38, 13, 13, 0, 360);
                     graphics.fillArc(58, 38, 13, 13, 0, 360);
                     graphics.fillArc(81, 38, 13, 13, 0, 360);
                  }
               }
            } else {
               switch (gameState) {
                  case 111: {
                     // State 111 lasts 24 frames, and countdown is reused here as a blink timer.
                     // The place flashes for 1st to 4th and stays steady for 5th and 6th.
                     stateTimer -= 256;
                     if (stateTimer <= 0) {
                        stateTimer = 768;
                        ++gameState;
                     }

                     if (countdown <= 0) {
                        countdown = 1075;
                     }

                     if (placing > 3 || countdown > 460) {
                        graphics.setColor(16776960);
                        switch (placing) {
                           case 0:
                              graphics.drawString("1st", 50, 31, 0);
                              break;
                           case 1:
                              graphics.drawString("2nd", 50, 31, 0);
                              break;
                           case 2:
                              graphics.drawString("3rd", 50, 31, 0);
                              break;
                           case 3:
                              graphics.drawString("4th", 50, 31, 0);
                              break;
                           case 4:
                              graphics.drawString("5th", 50, 31, 0);
                              break;
                           default:
                              graphics.drawString("6th", 50, 31, 0);
                              break;
                        }
                     }

                     // Two checkered bands are drawn only for the top three places.
                     if (placing < 3) {
                        // two checkered flag bands
                        int top = 20;
                        int band = 0;

                        do {
                           int checkerRow = 0;

                           do {
                              int checkerColumn = 0;

                              do {
                                 // shade is 0xF0 where row and column parity differ and 0
                                 // elsewhere, giving near-white and black squares.
                                 int shade = ((checkerRow ^ checkerColumn) & 1) << 7 | ((checkerRow ^ checkerColumn) & 1) << 6
                                       | ((checkerRow ^ checkerColumn) & 1) << 5 | ((checkerRow ^ checkerColumn) & 1) << 4;
                                 graphics.setColor(shade << 0 | shade << 8 | shade << 16);
                                 graphics.fillRect(30 + checkerColumn * 4, top + checkerRow * 4, 4, 4);
                              } while (++checkerColumn < 17);
                           } while (++checkerRow < 3);

                           top += 33;
                        } while (++band < 2);
                     }
                     break;
                  }
                  // State 112 is a three-frame gap before the lap table.
                  case 112:
                     stateTimer -= 256;
                     if (stateTimer <= 0) {
                        stateTimer = 6144;
                        ++gameState;
                     }
                     break;
                  // State 113 shows the lap table for 24 frames, then branches. In a championship,
                  // 4th or better goes on to scoring; worse costs a life, offering Retry while
                  // lives remain and Game Over when none do. A single race always offers Retry or
                  // Quit.
                  case 113:
                     stateTimer -= 256;
                     if (stateTimer <= 0) {
                        if (menuMode > 0) {
                           if (placing <= 3) {
                              stateTimer = 768;
                              ++gameState;
                           } else if (--retryCount > 0) {
                              confirmItem = 0;
                              gameState = 117;
                           } else {
                              confirmItem = 0;
                              gameState = 118;
                           }
                        } else {
                           confirmItem = 0;
                           gameState = 117;
                        }
                     }

                     graphics.setFont(fontSmall);
                     graphics.setColor(16777024);
                     graphics.drawString("Lap1", 20, 15, 0);
                     graphics.drawString(formatTime(rankScores[44] / 100), 61, 15, 0);
                     graphics.fillRect(15, 53, 98, 2);
                     graphics.drawString("Lap2", 20, 28, 0);
                     graphics.drawString(formatTime(rankScores[45] / 100), 61, 28, 0);
                     graphics.drawString("Lap3", 20, 41, 0);
                     graphics.drawString(formatTime(rankScores[46] / 100), 61, 41, 0);
                     graphics.drawString("Total", 19, 58, 0);
                     graphics.drawString(formatTime(rankScores[47] / 100), 61, 58, 0);
                     break;
                  case 114: {
                     // After a three-frame pause, points of 9, 6, 3 and 1 are given for the first
                     // four places, added to the low byte of each car's slot 15.
                     stateTimer -= 256;
                     if (stateTimer <= 0) {
                        stateTimer = 6144;
                        ++gameState;
                        int car = 0;

                        do {
                           switch (carState[car * CARS_STRIDE + 12] >> 16 & 7) {
                              case 0:
                                 carState[car * CARS_STRIDE + 15] += 9;
                                 break;
                              case 1:
                                 carState[car * CARS_STRIDE + 15] += 6;
                                 break;
                              case 2:
                                 carState[car * CARS_STRIDE + 15] += 3;
                                 break;
                              case 3:
                                 carState[car * CARS_STRIDE + 15]++;
                                 break;
                              default:
                                 break;
                           }
                        } while (++car < 6);
                     }
                     break;
                  }
                  case 115: {
                     // Standings show for 24 frames, then the stage counter advances. After the
                     // fourth stage, 119 leads to the podium; otherwise 116 offers the next stage.
                     stateTimer -= 256;
                     if (stateTimer <= 0) {
                        if (++championshipStage == 4) {
                           confirmItem = 0;
                           gameState = 119;
                        } else {
                           blinkTimer = 1075;
                           confirmItem = 0;
                           ++gameState;
                        }
                     }

                     graphics.setFont(fontSmall);
                     graphics.setColor(16777024);
                     // standings: points descending, ties by car order
                     int lastScore = 255;
                     int lastCar = 0;
                     int rank = 0;

                     do {
                        int bestCar = -1;
                        int bestScore = -1;
                        int candidate = 0;

                        do {
                           // Each round takes the best car that ranks below the last one listed,
                           // ordering by points descending and then car index ascending, so ties
                           // appear in index order. The rank goes into bits 8-10 of slot 15, where
                           // the podium reads it.
                           if ((carState[candidate * CARS_STRIDE + 15] & 0xff) > bestScore && ((carState[candidate * CARS_STRIDE + 15] & 0xff) < lastScore
                                 || (carState[candidate * CARS_STRIDE + 15] & 0xff) == lastScore && candidate > lastCar)) {
                              bestScore = carState[candidate * CARS_STRIDE + 15] & 0xff;
                              bestCar = candidate;
                           }
                        } while (++candidate < 6);

                        lastCar = bestCar;
                        lastScore = bestScore;
                        graphics.drawString(CAR_NAMES[carState[lastCar * CARS_STRIDE + 15] >> 11 & 7].trim(), 20, 10 + rank * 13, 0);
                        graphics.drawString(String.valueOf(lastScore), 95, 10 + rank * 13, 0);
                        carState[lastCar * CARS_STRIDE + 15] = carState[lastCar * CARS_STRIDE + 15] & ~0x700 | rank << 8;
                     } while (++rank < 6);
                     break;
                  }
                  case 116:
                  case 117:
                  case 118:
                  case 119:
                     // Three triangles with alpha 0x80 form a translucent dark panel behind the
                     // choices.
                     directGraphics.fillTriangle(32, 40, 96, 40, 64, 72, Integer.MIN_VALUE);
                     directGraphics.fillTriangle(32, 41, 63, 72, 32, 72, Integer.MIN_VALUE);
                     directGraphics.fillTriangle(96, 41, 96, 72, 65, 72, Integer.MIN_VALUE);
                     graphics.setFont(fontSmall);
                     switch (gameState) {
                        case 116:
                           graphics.setColor(16777215);
                           if (confirmItem == 0 && blinkTimer > 460) {
                              graphics.setColor(16773120);
                           }

                           graphics.drawString("Next Stage", 38, 46, 0);
                           graphics.setColor(16777215);
                           if (confirmItem == 1 && blinkTimer > 460) {
                              graphics.setColor(16773120);
                           }

                           graphics.drawString("Quit", 54, 58, 0);
                           break;
                        case 117:
                           graphics.setColor(16777215);
                           if (confirmItem == 0 && blinkTimer > 460) {
                              graphics.setColor(16773120);
                           }

                           graphics.drawString("Retry", 50, 46, 0);
                           graphics.setColor(16777215);
                           if (confirmItem == 1 && blinkTimer > 460) {
                              graphics.setColor(16773120);
                           }

                           graphics.drawString("Quit", 54, 58, 0);
                           if (menuMode > 0) {
                              // In a championship, Retry also shows the remaining lives as small
                              // car sprites from the right edge, with the last one flashing. Frame
                              // frameBase + 17 is direction 3 at scale step 2.
                              int life = 1;
                              int lifeFrame = actors[32].frameBase + 15 + 2;

                              do {
                                 if (life < retryCount || blinkTimer > 460) {
                                    directGraphics.drawPixels(frames[lifeFrame].pixels, true, 0, frames[lifeFrame].width,
                                          128 - life * (frames[lifeFrame].width + 3), 2, frames[lifeFrame].width, frames[lifeFrame].height, 0,
                                          4444);
                                 }

                                 ++life;
                              } while (life <= retryCount);
                           }
                           break;
                        case 118:
                           graphics.setColor(16777215);
                           if (confirmItem == 0 && blinkTimer > 460) {
                              graphics.setColor(16773120);
                           }

                           graphics.drawString("Game Over", 37, 52, 0);
                           break;
                        default:
                           graphics.setColor(16777215);
                           if (confirmItem == 0 && blinkTimer > 460) {
                              graphics.setColor(16773120);
                           }

                           graphics.drawString("Continue", 43, 52, 0);
                           break;
                     }
                     break;
                  default:
                     break;
               }
            }
         }

         // The pause panel is drawn last, over the race view and any result text.
         if (paused) {
            directGraphics.fillTriangle(33, 35, 94, 35, 94, 96, Integer.MIN_VALUE);
            directGraphics.fillTriangle(33, 36, 93, 96, 33, 96, Integer.MIN_VALUE);
            graphics.setFont(fontSmall);
            graphics.setColor(16744448);
            graphics.drawString("PAUSED", 45, 41, 0);
            graphics.setColor(16777215);
            if (pauseItem == 0 && blinkTimer > 460) {
               graphics.setColor(16773120);
            }

            graphics.drawString("Continue", 43, 59, 0);
            graphics.setColor(16777215);
            if (pauseItem == 1 && blinkTimer > 460) {
               graphics.setColor(16773120);
            }

            graphics.drawString("Restart", 46, 70, 0);
            graphics.setColor(16777215);
            if (pauseItem == 2 && blinkTimer > 460) {
               graphics.setColor(16773120);
            }

            graphics.drawString("Quit", 54, 82, 0);
         }
         return;
      }

      if (screen == 1) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         graphics.setFont(fontSmall);
         graphics.setColor(11450312);
         graphics.drawString("Please Wait", 35, 48, 0);
         graphics.drawString("Loading...", 40, 60, 0);
      } else if (screen <= 8) {
         // frames[42] is the title image loaded with stageIndex -1. Screens 3 and up darken its
         // lower part with a translucent triangle.
         directGraphics.drawPixels(frames[42].pixels, false, 0, 128, 0, 0, 128, 128, 0, 444);
         if (screen >= 3) {
            directGraphics.fillTriangle(0, 48, 2048, 48, 0, 2048, Integer.MIN_VALUE);
            if (screen >= 4) {
               graphics.setColor(0);
               graphics.fillRect(0, 112, 128, 16);
               graphics.setFont(fontSmall);
               graphics.setColor(11184840);
               graphics.drawString("Select", 4, 116, 0);
               if (screen == 4) {
                  graphics.drawString("Exit", 106, 116, 0);
                  graphics.setColor(16777215);
                  if (mainMenuItem == 0 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("Start", 52, 58, 0);
                  graphics.setColor(16777215);
                  if (mainMenuItem == 1 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("Help", 53, 70, 0);
                  graphics.setColor(16777215);
                  if (mainMenuItem == 2 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("Options", 46, 82, 0);
                  graphics.setColor(16777215);
                  if (mainMenuItem == 3 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("About", 50, 95, 0);
               } else if (screen == 5) {
                  graphics.drawString("Back", 101, 116, 0);
                  graphics.setColor(16777215);
                  if (menuMode == 0 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("Single Race", 36, 66, 0);
                  graphics.setColor(16777215);
                  if (menuMode == 1 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("Championship", 30, 83, 0);
                  if (championshipStage >= 0) {
                     graphics.setColor(16777215);
                     if (menuMode == 2 && blinkTimer > 460) {
                        graphics.setColor(16773120);
                     }

                     graphics.drawString("Continue", 43, 94, 0);
                  }
               } else if (screen == 6) {
                  graphics.drawString("Back", 101, 116, 0);
                  graphics.setColor(16777215);
                  graphics.drawString("DESIGNED AND", 28, 58, 0);
                  graphics.drawString("DEVELOPED", 35, 70, 0);
                  graphics.drawString("BY", 57, 82, 0);
                  graphics.drawString("NORTHWIND STUDIO", 20, 94, 0);
               } else if (screen == 7) {
                  graphics.drawString("Back", 101, 116, 0);
                  graphics.setColor(16777215);
                  if (optionsItem == 0 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("Vibration", 20, 66, 0);
                  graphics.setColor(16777215);
                  if (blinkTimer > 460) {
                     graphics.setColor(16711680);
                  }

                  if (vibrationOff != 0) {
                     graphics.drawString("OFF", 90, 66, 0);
                  } else {
                     graphics.drawString("ON", 90, 66, 0);
                  }

                  graphics.setColor(16777215);
                  if (optionsItem == 1 && blinkTimer > 460) {
                     graphics.setColor(16773120);
                  }

                  graphics.drawString("Sound", 20, 86, 0);
                  graphics.setColor(16777215);
                  if (blinkTimer > 460) {
                     graphics.setColor(16711680);
                  }

                  if (soundOff != 0) {
                     graphics.drawString("OFF", 90, 86, 0);
                  } else {
                     graphics.drawString("ON", 90, 86, 0);
                  }
               } else {
                  graphics.drawString("Back", 101, 116, 0);
                  graphics.setColor(16777215);
                  // The clip keeps the scrolling help text inside its box, and scrollOffset runs
                  // from 0 to 120 pixels.
                  graphics.setClip(0, 51, 128, 58);
                  int top = 51 - scrollOffset;
                  graphics.drawString("Controls:", 3, top + 0, 0);
                  graphics.drawString("UP,2", 6, top + 12, 0);
                  graphics.drawString("Accelerate", 52, top + 12, 0);
                  graphics.drawString("DOWN,8", 6, top + 24, 0);
                  graphics.drawString("Brake/Reverse", 52, top + 24, 0);
                  graphics.drawString("LEFT,4", 6, top + 36, 0);
                  graphics.drawString("Steer Left", 52, top + 36, 0);
                  graphics.drawString("RIGHT,6", 6, top + 48, 0);
                  graphics.drawString("Steer Right", 52, top + 48, 0);
                  graphics.drawString("5", 6, top + 60, 0);
                  graphics.drawString("Change View", 52, top + 60, 0);
                  graphics.drawString("Championship:", 6, top + 84, 0);
                  graphics.drawString("Finish each stage in 4th", 6, top + 96, 0);
                  graphics.drawString("position or better to", 6, top + 108, 0);
                  graphics.drawString("qualify for the next", 6, top + 120, 0);
                  graphics.drawString("round and make it all", 6, top + 132, 0);
                  graphics.drawString("the way to the podium.", 6, top + 144, 0);
                  graphics.setClip(0, 0, 176, 208);
               }
            } else {
               // Screen 3 is the stage card, painted for one frame before run blocks in loadTrack.
               graphics.setColor(0);
               graphics.fillRect(0, 105, 128, 23);
               graphics.setFont(fontMedium);
               graphics.setColor(16773120);
               switch (stageIndex) {
                  case 0:
                     graphics.drawString("STAGE 1", 40, 60, 0);
                     graphics.drawString("ALPINE", 42, 77, 0);
                     break;
                  case 1:
                     graphics.drawString("STAGE 2", 40, 60, 0);
                     graphics.drawString("CAIRO", 45, 77, 0);
                     break;
                  case 2:
                     graphics.drawString("STAGE 3", 40, 60, 0);
                     graphics.drawString("ICELAND", 38, 77, 0);
                     break;
                  default:
                     graphics.drawString("STAGE 4", 40, 60, 0);
                     graphics.drawString("DAKAR", 43, 77, 0);
                     break;
               }

               graphics.setColor(11184840);
               graphics.drawString("Loading...", 39, 109, 0);
            }
         }
      } else if (screen <= 11) {
         graphics.setColor(8553090);
         graphics.fillRect(0, 0, 128, 128);
         graphics.setColor(0);
         graphics.fillRect(0, 116, 128, 12);
         graphics.setFont(fontSmall);
         graphics.setColor(11184840);
         graphics.drawString("Select", 4, 118, 0);
         graphics.drawString("Back", 101, 118, 0);
         if (screen == 10) {
            graphics.setColor(0);
            graphics.fillRect(0, 30, 128, 34);
            graphics.setFont(fontMedium);
            graphics.drawString("Car Select", 10, 5, 0);
            graphics.setColor(16777215);
            graphics.fillRect(0, 22, 60, 3);
            graphics.fillRect(75, 11, 53, 3);
            graphics.setFont(fontSmall);
            graphics.drawString("Acceleration", 4, 79, 0);
            graphics.drawString("Top Speed", 4, 91, 0);
            graphics.drawString("Handling", 4, 103, 0);
            graphics.setColor(16773120);
            graphics.fillRect(50, 64, 78, 12);
            if (blinkTimer > 460 && scrollOffset == 0) {
               directGraphics.fillTriangle(26, 46, 24, 43, 24, 49, -4096);
               directGraphics.fillTriangle(103, 43, 103, 49, 100, 46, -4096);
            }

            directGraphics.fillTriangle(59, 76, 49, 76, 49, 66, -8224126);
            graphics.setColor(0);
            graphics.drawString(CAR_NAMES[carIndex], 61, 66, 0);
            graphics.setColor(16777215);
            graphics.fillRect(74, 79, 50, 8);
            graphics.fillRect(74, 91, 50, 8);
            graphics.fillRect(74, 103, 50, 8);
            graphics.setColor(9044223);
            // SINE_TABLE entries 358-363 pack three stat percentages per model, in bytes 0, 1 and
            // 2. Each is drawn as a bar of percent × 50 / 100 pixels.
            graphics.fillRect(74, 79, (SINE_TABLE[358 + carIndex] >> 0 & 0xff) * 50 / 100, 8);
            graphics.fillRect(74, 91, (SINE_TABLE[358 + carIndex] >> 8 & 0xff) * 50 / 100, 8);
            graphics.fillRect(74, 103, (SINE_TABLE[358 + carIndex] >> 16 & 0xff) * 50 / 100, 8);
            // turnPhase 0-6 uses views 0-6 directly, and 7-11 mirror views 5-1 with the horizontal
            // flip.
            int phase = turnPhase;
            int flip;
            if (phase >= 7) {
               flip = 8192;
               phase = 12 - phase;
            } else {
               flip = 0;
            }

            // The previous, current and next models are drawn 128 pixels apart and shifted by
            // scrollOffset / 256, so an offset of ±32768 starts the slide one slot away.
            int previousModel = carIndex - 1 < 0 ? 5 : carIndex - 1;
            directGraphics.drawPixels(frames[7 * previousModel + phase].pixels, true, 0, frames[7 * previousModel + phase].width,
                  -64 - (frames[7 * previousModel + phase].width >> 1) + (scrollOffset >> 8), 38, frames[7 * previousModel + phase].width,
                  frames[7 * previousModel + phase].height, flip, 4444);
            int currentModel = carIndex;
            directGraphics.drawPixels(frames[7 * currentModel + phase].pixels, true, 0, frames[7 * currentModel + phase].width,
                  64 - (frames[7 * currentModel + phase].width >> 1) + (scrollOffset >> 8), 38, frames[7 * currentModel + phase].width,
                  frames[7 * currentModel + phase].height, flip, 4444);
            int nextModel = carIndex + 1 > 5 ? 0 : carIndex + 1;
            directGraphics.drawPixels(frames[7 * nextModel + phase].pixels, true, 0, frames[7 * nextModel + phase].width,
                  192 - (frames[7 * nextModel + phase].width >> 1) + (scrollOffset >> 8), 38, frames[7 * nextModel + phase].width,
                  frames[7 * nextModel + phase].height, flip, 4444);
         } else {
            graphics.setColor(0);
            graphics.fillRect(0, 30, 128, 46);
            graphics.setFont(fontMedium);
            graphics.drawString("Stage Select", 10, 5, 0);
            graphics.setColor(16777215);
            graphics.fillRect(0, 22, 60, 3);
            graphics.fillRect(93, 11, 35, 3);
            graphics.setFont(fontSmall);
            graphics.drawString("Best Lap Time", 4, 92, 0);
            graphics.drawString("Best Stage Time", 4, 104, 0);
            graphics.setColor(16773120);
            graphics.fillRect(50, 76, 78, 12);
            if (blinkTimer > 460 && scrollOffset == 0) {
               directGraphics.fillTriangle(26, 52, 24, 49, 24, 55, -4096);
               directGraphics.fillTriangle(103, 49, 103, 55, 100, 52, -4096);
            }

            directGraphics.fillTriangle(59, 88, 49, 88, 49, 78, -8224126);
            graphics.setColor(0);
            int outlineStart;
            int segments;
            // Outlines occupy SINE_TABLE 364-373, 374-402, 403-439 and 440-464, one entry per
            // segment. They are drawn at offset (28, 30).
            switch (trackIndex) {
               case 0:
                  graphics.drawString("ALPINE", 61, 78, 0);
                  outlineStart = 364;
                  segments = 10;
                  break;
               case 1:
                  graphics.drawString("CAIRO", 61, 78, 0);
                  outlineStart = 374;
                  segments = 29;
                  break;
               case 2:
                  graphics.drawString("ICELAND", 61, 78, 0);
                  outlineStart = 403;
                  segments = 37;
                  break;
               default:
                  graphics.drawString("DAKAR", 61, 78, 0);
                  outlineStart = 440;
                  segments = 25;
                  break;
            }

            graphics.setColor(16777215);

            // each entry packs one outline segment as four bytes x1, y1, x2, y2
            do {
               graphics.drawLine(28 + (SINE_TABLE[outlineStart + segments - 1] >> 0 & 0xff), 30 + (SINE_TABLE[outlineStart + segments - 1] >> 8 & 0xff),
                     28 + (SINE_TABLE[outlineStart + segments - 1] >> 16 & 0xff), 30 + (SINE_TABLE[outlineStart + segments - 1] >> 24 & 0xff));
            } while (--segments > 0);
         }
      } else if (screen == 20) {
         // Podium: an opaque black background, then places 2, 1 and 0 drawn in turn, each finding
         // the car whose rank in bits 8-10 matches. The third-place car is mirrored.
         directGraphics.fillTriangle(0, 0, 0, 2048, 2048, 0, -16777216);
         graphics.setFont(fontSmall);
         graphics.setColor(0);
         int place = 2;

         do {
            int car = 0;

            do {
               if ((carState[car * CARS_STRIDE + 15] >> 8 & 7) == place) {
                  switch (place) {
                     case 0:
                        directGraphics.fillTriangle(50, 58, 76, 58, 90, 72, -3233280);
                        directGraphics.fillTriangle(50, 58, 36, 72, 91, 72, -3233280);
                        directGraphics.fillTriangle(37, 72, 90, 72, 90, 127, -10727);
                        directGraphics.fillTriangle(37, 72, 37, 127, 90, 127, -10727);
                        graphics.drawString("1st", 57, 79, 0);
                        directGraphics.drawPixels(frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 6].pixels, true, 0,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 6].width,
                              64 - (frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 6].width >> 1),
                              71 - frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 6].height,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 6].width,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 6].height, 0, 4444);
                        break;
                     case 1:
                        directGraphics.fillTriangle(88, 68, 114, 68, 128, 82, -5395027);
                        directGraphics.fillTriangle(88, 68, 88, 82, 128, 82, -5395027);
                        directGraphics.fillTriangle(88, 82, 127, 82, 127, 127, -2829100);
                        directGraphics.fillTriangle(88, 82, 88, 127, 127, 127, -2829100);
                        graphics.drawString("2nd", 102, 90, 0);
                        directGraphics.drawPixels(frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].pixels, true, 0,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].width,
                              106 - (frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].width >> 1),
                              81 - frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].height,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].width,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].height, 0, 4444);
                        break;
                     default:
                        directGraphics.fillTriangle(13, 78, 36, 78, 36, 92, -7249119);
                        directGraphics.fillTriangle(13, 78, -1, 92, 36, 92, -7249119);
                        directGraphics.fillTriangle(0, 92, 36, 92, 36, 127, -5146585);
                        directGraphics.fillTriangle(0, 92, 0, 127, 36, 127, -5146585);
                        graphics.drawString("3rd", 8, 100, 0);
                        directGraphics.drawPixels(frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].pixels, true, 0,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].width,
                              22 - (frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].width >> 1),
                              91 - frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].height,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].width,
                              frames[7 * (carState[car * CARS_STRIDE + 15] >> 11 & 7) + 5].height, 8192, 4444);
                        break;
                  }
               }
            } while (++car < 6);
         } while (--place >= 0);

         // If the player's own rank is 4th or lower, a fourth block with the player's car and a
         // hard-luck line follows. Otherwise the congratulation line flashes with blinkTimer.
         if ((carState[15] >> 8 & 7) > 2) {
            directGraphics.fillTriangle(37, 102, 90, 102, 103, 115, -12566464);
            directGraphics.fillTriangle(37, 102, 23, 116, 104, 116, -12566464);
            directGraphics.fillTriangle(24, 116, 103, 116, 103, 127, -9803158);
            directGraphics.fillTriangle(24, 116, 24, 127, 103, 127, -9803158);
            directGraphics.drawPixels(frames[7 * (carState[15] >> 11 & 7) + 1].pixels, true, 0,
                  frames[7 * (carState[15] >> 11 & 7) + 1].width, 64 - (frames[7 * (carState[15] >> 11 & 7) + 1].width >> 1),
                  115 - frames[7 * (carState[15] >> 11 & 7) + 1].height, frames[7 * (carState[15] >> 11 & 7) + 1].width,
                  frames[7 * (carState[15] >> 11 & 7) + 1].height, 0, 4444);
            switch (carState[15] >> 8 & 7) {
               case 3:
                  graphics.drawString("4th", 57, 118, 0);
                  graphics.setFont(fontMedium);
                  graphics.setColor(16777215);
                  graphics.drawString("HARD LUCK", 30, 8, 0);
                  graphics.drawString("4TH PLACE", 31, 27, 0);
                  break;
               case 4:
                  graphics.drawString("5th", 57, 118, 0);
                  graphics.setFont(fontMedium);
                  graphics.setColor(16777215);
                  graphics.drawString("HARD LUCK", 30, 8, 0);
                  graphics.drawString("5TH PLACE", 31, 27, 0);
                  break;
               default:
                  graphics.drawString("6th", 57, 118, 0);
                  graphics.setFont(fontMedium);
                  graphics.setColor(16777215);
                  graphics.drawString("HARD LUCK", 30, 8, 0);
                  graphics.drawString("6TH PLACE", 31, 27, 0);
                  break;
            }
         } else {
            graphics.setFont(fontMedium);
            graphics.setColor(16777215);
            graphics.drawString("CONGRATULATIONS", 3, 8, 0);
            if (blinkTimer > 460) {
               switch (carState[15] >> 8 & 7) {
                  case 0:
                     graphics.drawString("1ST PLACE", 31, 27, 0);
                     break;
                  case 1:
                     graphics.drawString("2ND PLACE", 31, 27, 0);
                     break;
                  default:
                     graphics.drawString("3RD PLACE", 31, 27, 0);
                     break;
               }
            }
         }
      }

   }

   public static final void resetRace() {
      for (int car = 0; car < 6; ++car) {
         int base = car * CARS_STRIDE;
         carState[base + 3] = 0;
         carState[base + 2] = 0;
         carState[base + 1] = 0;
         carState[base + 0] = 0;
         // The heading is perpendicular to the start line, toward the negative side used in the
         // crossing test. (d3, -d2) is doubled because angleOf's thresholds assume a length near
         // 256.
         int dirX = trackMap[16400] << 1;
         carState[base + 6] = dirX;
         int dirY = -(trackMap[16399] << 1);
         carState[base + 7] = dirY;
         // angleOf returns 256 per turn, so shifting left by 8 converts it to the 65536-per-turn
         // heading.
         carState[base + 4] = angleOf(dirX, dirY) << 8;
         // Bit 31 hands every car to the computer driver. Car 0 is returned to key control below.
         carState[base + 5] = Integer.MIN_VALUE;
         carState[base + 8] = SINE_TABLE[337];
         carState[base + 9] = SINE_TABLE[334];
         // Opponent top speed is model 0's value × (4 + car) / 9 × (70 + 10 × stage) / 90.
         // Example: on stage 0, car 5 gets about 78% and car 1 about 43%. Car 0's value is
         // overwritten below.
         carState[base + 10] = SINE_TABLE[335] * (9 - (5 - car)) / 9 * (70 + stageIndex * 10) / 90;
         carState[base + 11] = SINE_TABLE[336];
         // Initial progress: place 5 - car, lap 2 (0x800000), no crossings, checkpoint 0 and
         // target 0.
         carState[base + 12] = 5 - car << 16 | 0x800000;
         // Grid slot g from bits 14-16 of slot 15 reads start pair 5 - g, so car 0 on slot 0 uses
         // the last pair. The bytes are in units of 4 map pixels, hence the shift left by 10 into
         // 1/256 units.
         carState[base + 13] = actors[32 + car].posX = (trackMap[16384 + (5 - (carState[car * CARS_STRIDE + 15] >> 14 & 7) << 1) + 0] & 0xff) << 10;
         carState[base + 14] = actors[32 + car].posY = (trackMap[16384 + (5 - (carState[car * CARS_STRIDE + 15] >> 14 & 7) << 1) + 1] & 0xff) << 10;
      }

      carState[5] = 0;
      // Car 0 uses its own model's four entries at SINE_TABLE 334 + 4 × model: thrust, top speed,
      // grip and steering limit.
      carState[8] = SINE_TABLE[334 + 4 * carState[16] + 3];
      carState[9] = SINE_TABLE[334 + 4 * carState[16] + 0];
      carState[10] = SINE_TABLE[334 + 4 * carState[16] + 1];
      carState[11] = SINE_TABLE[334 + 4 * carState[16] + 2];
      // Matches loadTrack's order: the lower model's frames start at 0 and the higher model's at
      // 35. All opponents share the rival's set.
      if (carState[16] < carState[rivalCar * CARS_STRIDE + 16]) {
         actors[32].frameBase = 0;
         actors[37].frameBase = 35;
         actors[36].frameBase = 35;
         actors[35].frameBase = 35;
         actors[34].frameBase = 35;
         actors[33].frameBase = 35;
      } else {
         actors[32].frameBase = 35;
         actors[37].frameBase = 0;
         actors[36].frameBase = 0;
         actors[35].frameBase = 0;
         actors[34].frameBase = 0;
         actors[33].frameBase = 0;
      }

      for (int lap = 0; lap < 4; ++lap) {
         rankScores[44 + lap] = 0;
      }

      cameraMode = 5;
      viewCar = 0;
      int heading = carState[4];
      // Intro camera: the orbit starts half a turn from the heading, in front of car 0, at the
      // grid's vertical spread plus 60 pixels. The camera is set here so the first frame already
      // draws correctly.
      chaseTimer = 32768;
      chaseAngle = heading - 32768 & 0xffff;
      chaseDistance = Math.abs(((trackMap[16395] & 0xff) << 2) - ((trackMap[16385] & 0xff) << 2)) + 60;
      updateCamera();
      buildScaleTable();
      signCode = 0;
      countdown = 0;
      gameState = 100;
   }

   /**
    * Floor square root by the bit-by-bit method. For each result bit b from 2^15 down, (2 × root +
    * b) << shift equals (2 × root + b) × b, the growth of root squared when b is added, and it is
    * subtracted whenever it fits. Example: 1000 gives 31, since 961 ≤ 1000 < 1024. A negative
    * argument, such as an overflowed square, returns 0 because no trial fits.
    */
   public static final int integerSqrt(int value) {
      int root = 0;
      int bit = 32768;
      int shift = 15;

      do {
         int trial = (root << 1) + bit << shift;
         --shift;
         if (value >= trial) {
            root += bit;
            value -= trial;
         }
      } while ((bit >>= 1) > 0);

      return root;
   }

   /**
    * Each call starts a new thread and makes it the one run keeps looping for. Any earlier thread
    * leaves at its next loop check.
    */
   public synchronized void start() {
      this.runnerThread = new Thread(this);
      this.runnerThread.start();
   }

   /**
    * Clearing the field makes run's loop exit after the current frame. The call does not wait for
    * that to happen.
    */
   public synchronized void stop() {
      this.runnerThread = null;
   }

   public void resume() {
      synchronized (this) {
         paused = false;
      }
   }

   /**
    * Places the camera for cameraMode: 2-4 follow the viewed car, 5 orbits it at chaseDistance, 6
    * stays where it was put. Then it derives the view direction from camera to car and picks each
    * car's sprite view.
    */
   private static final void updateCamera() {
      int base = viewCar * CARS_STRIDE;
      switch (cameraMode) {
         case 2:
         case 3:
         case 4: {
            // Modes 2-4 follow the heading through smoothAngle, which closes 1/8 of the gap each
            // frame and freezes during a spin. A change of mode or of viewed car snaps it straight
            // to the heading.
            if ((carState[base + 5] & 0x10) == 0) {
               if (cameraMode != previousMode || viewCar != previousCar) {
                  smoothAngle = carState[base + 4];
               }

               int delta = carState[base + 4] - smoothAngle;
               // These branches take the short way round. Example: smoothAngle 64536 and heading
               // 1000 give delta -63536, so smoothAngle moves forward by (65536 - 63536) / 8 = 250
               // to 64786 instead of back the long way.
               if (delta > 32512) {
                  smoothAngle = smoothAngle - (65536 - delta >> 3) + 65536 & 0xffff;
               } else if (delta < -32768) {
                  smoothAngle = smoothAngle - (-65536 - delta >> 3) + 65536 & 0xffff;
               } else {
                  smoothAngle = smoothAngle + (delta >> 3) + 65536 & 0xffff;
               }
            }

            int cos = SINE_TABLE[(smoothAngle >> 8) + QUARTER_TURN & 0xff];
            int sin = SINE_TABLE[smoothAngle >> 8];
            int distance;
            // cos and sin are times 256, so the distance comes out in map pixels in position
            // units. Mode 2 sits 20 pixels behind at height 40, mode 3 30 behind at height 75, and
            // mode 4 30 ahead at height 40.
            if (cameraMode == 2) {
               distance = -20;
               cameraHeight = 40;
            } else if (cameraMode == 3) {
               distance = -30;
               cameraHeight = 75;
            } else {
               distance = 30;
               cameraHeight = 40;
            }

            cameraX = actors[32 + viewCar].posX + cos * distance;
            cameraY = actors[32 + viewCar].posY + sin * distance;
            break;
         }
         case 5: {
            int cos = SINE_TABLE[(chaseAngle >> 8) + QUARTER_TURN & 0xff];
            int sin = SINE_TABLE[chaseAngle >> 8];
            cameraX = actors[32 + viewCar].posX + cos * -chaseDistance;
            cameraY = actors[32 + viewCar].posY + sin * -chaseDistance;
            cameraHeight = 40;
            break;
         }
         // Mode 6 keeps the position that updateGame placed.
         case 6:
            cameraHeight = 56;
            break;
         default:
            break;
      }

      if (cameraMode >= 2) {
         int dx = actors[32 + viewCar].posX - cameraX;
         int dy = actors[32 + viewCar].posY - cameraY;
         int distance;
         // Within 64 map pixels the squares fit in an int. Farther away, both axes are divided by
         // 32 first and the root is scaled back, trading precision for range.
         if (Math.abs(dx) < 16384 && Math.abs(dy) < 16384) {
            distance = integerSqrt(dx * dx + dy * dy);
         } else {
            int coarseX = dx >> 5;
            int coarseY = dy >> 5;
            distance = integerSqrt(coarseX * coarseX + coarseY * coarseY) << 5;
         }

         // If the camera sits exactly on the car, the last direction is kept.
         if (distance > 0) {
            cameraCos = (dx << 8) / distance;
            cameraSin = (dy << 8) / distance;
            cameraAngle = angleOf(cameraCos, cameraSin);
         }
      }

      previousMode = cameraMode;
      previousCar = viewCar;
      // 12 view directions, the upper half mirrored
      int sector = 5461;
      int rounding = (sector >> 1) + 131072;
      int car = 0;

      do {
         // The relative heading is split into 12 sectors of 5461 (65536 / 12), rounded by half a
         // sector, and 7-12 map to 5-0 with the flip. Example: a car heading along the
         // camera-to-car direction gives 2730 / 5461 = 0.
         int direction = (carState[car * CARS_STRIDE + 4] - (cameraAngle << 8) + rounding & 0xffff) / sector;
         int flip;
         if (direction >= 7) {
            flip = 8192;
            direction = 12 - direction;
         } else {
            flip = 0;
         }

         actors[32 + car].direction = (byte) direction;
         actors[32 + car].flipFlag = flip;
      } while (++car < 6);

   }

   /**
    * Angle of (x, y) in 256-per-turn units, 0 along +x and 64 along +y, matching SINE_TABLE. In
    * each octant it looks up the smaller component divided by 4 in the arctangent steps from index
    * 256, so it expects vectors about 256 long. Example: (256, 0) gives 0, (0, 256) gives 64 and
    * (-256, 0) gives 128.
    */
   public static final int angleOf(int x, int y) {
      if (x >= 0) {
         if (y >= 0) {
            if (y < 180) {
               return 0 + SINE_TABLE[256 + (y >> 2)];
            }

            return QUARTER_TURN - SINE_TABLE[256 + (Math.min(x, 180) >> 2)];
         }

         if (x < 180) {
            return 192 + SINE_TABLE[256 + (x >> 2)];
         }

         return 256 - SINE_TABLE[256 + (Math.min(-y, 180) >> 2)];
      }

      if (y >= 0) {
         int negX = -x;
         if (negX < 180) {
            return QUARTER_TURN + SINE_TABLE[256 + (negX >> 2)];
         }

         return HALF_TURN - SINE_TABLE[256 + (Math.min(y, 180) >> 2)];
      }

      int negY = -y;
      if (negY < 180) {
         return HALF_TURN + SINE_TABLE[256 + (negY >> 2)];
      }

      return 192 - SINE_TABLE[256 + (Math.min(-x, 180) >> 2)];
   }

   /**
    * Formats hundredths of a second as mm:ss:hh, padding each part to two digits. 6144 gives
    * 01:01:44, and more than 99 minutes prints more digits. timeBuffer is replaced on every call.
    */
   static String formatTime(int hundredths) {
      timeBuffer = new StringBuffer();
      int minutes = hundredths / 6000;
      int remainder = hundredths - minutes * 6000;
      int seconds = remainder / 100;
      int fraction = remainder - seconds * 100;
      if (minutes < 10) {
         timeBuffer.append("0");
      }

      timeBuffer.append(minutes).append(":");
      if (seconds < 10) {
         timeBuffer.append("0");
      }

      timeBuffer.append(seconds).append(":");
      if (fraction < 10) {
         timeBuffer.append("0");
      }

      timeBuffer.append(fraction);
      return timeBuffer.toString();
   }

   /**
    * Leaving the screen pauses the game if it is not already paused.
    */
   public void hideNotify() {
      if (!this.isPaused()) {
         this.pause();
      }

   }

   public synchronized boolean isPaused() {
      return paused;
   }

   /**
    * Records each recognised key as one bit in both heldKeys and pressedKeys. The negative codes
    * are the FullCanvas arrows and soft keys, 48-57 are the ASCII codes of the digit keys, and 35
    * and 42 are # and *. Codes 1, 2, 5 and 6 share bits with up, left, right and down, and the
    * game always tests the arrow and digit bits together.
    */
   public void keyPressed(int keyCode) {
      switch (keyCode) {
      case -7:
         heldKeys |= 4194304;
         pressedKeys |= 4194304;
         break;
      case -6:
         heldKeys |= 2097152;
         pressedKeys |= 2097152;
         break;
      case -5:
         heldKeys |= 8388608;
         pressedKeys |= 8388608;
         break;
      case -4:
      case 5:
         heldKeys |= 524288;
         pressedKeys |= 524288;
         break;
      case -3:
      case 2:
         heldKeys |= 262144;
         pressedKeys |= 262144;
         break;
      case -2:
      case 6:
         heldKeys |= 1;
         pressedKeys |= 1;
         break;
      case -1:
      case 1:
         heldKeys |= 1048576;
         pressedKeys |= 1048576;
         break;
      case 8:
         heldKeys |= 2;
         pressedKeys |= 2;
         break;
      case 9:
         heldKeys |= 4;
         pressedKeys |= 4;
         break;
      case 10:
         heldKeys |= 8;
         pressedKeys |= 8;
         break;
      case 11:
         heldKeys |= 16;
         pressedKeys |= 16;
         break;
      case 12:
         heldKeys |= 32;
         pressedKeys |= 32;
         break;
      case 35:
         heldKeys |= 65536;
         pressedKeys |= 65536;
         break;
      case 42:
         heldKeys |= 131072;
         pressedKeys |= 131072;
         break;
      case 48:
         heldKeys |= 64;
         pressedKeys |= 64;
         break;
      case 49:
         heldKeys |= 128;
         pressedKeys |= 128;
         break;
      case 50:
         heldKeys |= 256;
         pressedKeys |= 256;
         break;
      case 51:
         heldKeys |= 512;
         pressedKeys |= 512;
         break;
      case 52:
         heldKeys |= 1024;
         pressedKeys |= 1024;
         break;
      case 53:
         heldKeys |= 2048;
         pressedKeys |= 2048;
         break;
      case 54:
         heldKeys |= 4096;
         pressedKeys |= 4096;
         break;
      case 55:
         heldKeys |= 8192;
         pressedKeys |= 8192;
         break;
      case 56:
         heldKeys |= 16384;
         pressedKeys |= 16384;
         break;
      case 57:
         heldKeys |= 32768;
         pressedKeys |= 32768;
      }

   }

   /**
    * Clears only the held bit; the pressed bit lasts until run clears it after the frame. Each
    * mask is the complement of the bit set in keyPressed, for example -4194305 is ~0x400000.
    */
   public void keyReleased(int keyCode) {
      switch (keyCode) {
      case -7:
         heldKeys &= -4194305;
         break;
      case -6:
         heldKeys &= -2097153;
         break;
      case -5:
         heldKeys &= -8388609;
         break;
      case -4:
      case 5:
         heldKeys &= -524289;
         break;
      case -3:
      case 2:
         heldKeys &= -262145;
         break;
      case -2:
      case 6:
         heldKeys &= -2;
         break;
      case -1:
      case 1:
         heldKeys &= -1048577;
         break;
      case 8:
         heldKeys &= -3;
         break;
      case 9:
         heldKeys &= -5;
         break;
      case 10:
         heldKeys &= -9;
         break;
      case 11:
         heldKeys &= -17;
         break;
      case 12:
         heldKeys &= -33;
         break;
      case 35:
         heldKeys &= -65537;
         break;
      case 42:
         heldKeys &= -131073;
         break;
      case 48:
         heldKeys &= -65;
         break;
      case 49:
         heldKeys &= -129;
         break;
      case 50:
         heldKeys &= -257;
         break;
      case 51:
         heldKeys &= -513;
         break;
      case 52:
         heldKeys &= -1025;
         break;
      case 53:
         heldKeys &= -2049;
         break;
      case 54:
         heldKeys &= -4097;
         break;
      case 55:
         heldKeys &= -8193;
         break;
      case 56:
         heldKeys &= -16385;
         break;
      case 57:
         heldKeys &= -32769;
      }

   }

   /**
    * Maps screenState to a drawScreen layout. States that are not listed, such as 4, 6 and 7
    * during race setup, draw nothing.
    */
   public void paint(Graphics graphics) {
      switch (screenState) {
      case 0:
         drawScreen(graphics, 0);
         break;
      case 5:
         drawScreen(graphics, 3);
         break;
      case 10:
      case 11:
      case 12:
      case 13:
         drawScreen(graphics, 1);
         break;
      case 14:
         drawScreen(graphics, 2);
         break;
      case 15:
         drawScreen(graphics, 4);
         break;
      case 16:
         drawScreen(graphics, 5);
         break;
      case 17:
         drawScreen(graphics, 10);
         break;
      case 18:
         drawScreen(graphics, 11);
         break;
      case 19:
         drawScreen(graphics, 6);
         break;
      case 20:
         drawScreen(graphics, 7);
         break;
      case 21:
         drawScreen(graphics, 8);
         break;
      case 30:
         drawScreen(graphics, 20);
         break;
      default:
         break;
      }

   }

   /**
    * Game thread loop. Each pass runs one step of the screen chosen by screenState, clears the key
    * pulses, repaints and waits for the paint while the canvas is shown, then pads the frame to
    * 133 ms. It ends when runnerThread stops referring to this thread, or when the wait is
    * interrupted.
    */
   public void run() {
      Thread current = Thread.currentThread();

      try {
         long frameStart = System.currentTimeMillis();

         while (current == this.runnerThread) {
            switch (screenState) {
            case 0:
               this.updateGame();
               break;
            case 4: {
               // State 4 is race setup: all grid slots (bits 14-16) are cleared, car 0 stays on
               // slot 0, and slots 1-5 are dealt to the opponents.
               carState[15] &= ~0x1c000;
               carState[32] &= ~0x1c000;
               carState[49] &= ~0x1c000;
               carState[66] &= ~0x1c000;
               carState[83] &= ~0x1c000;
               carState[100] &= ~0x1c000;
               // random starting grid for the opponents
               int grid = 1;

               do {
                  // roll & 0x1f is 0-31, and the mod-5 step maps it to slots 1-5. A taken slot
                  // probes forward, wrapping from 5 to 1, and always finds a free one, because
                  // five slots serve five opponents.
                  int roll = rng.nextInt() & 0x1f;
                  int slot = 1 + (roll - roll / 5 * 5);

                  while ((carState[slot * CARS_STRIDE + 15] >> 14 & 7) != 0) {
                     if (++slot == 6) {
                        slot = 1;
                     }
                  }

                  carState[slot * CARS_STRIDE + 15] |= grid << 14;
               } while (++grid < 6);

               // In a championship after stage 0, the rival is the opponent with the most points,
               // the lowest index on a tie. Otherwise it is a random opponent from 1 to 5.
               if (menuMode != 0 && championshipStage != 0) {
                  int bestScore = 0;
                  int rival = 1;

                  do {
                     if ((carState[rival * CARS_STRIDE + 15] & 0xff) > bestScore) {
                        bestScore = carState[rival * CARS_STRIDE + 15] & 0xff;
                        rivalCar = rival;
                     }
                  } while (++rival < 6);
               } else {
                  rivalCar = rng.nextInt() & 0x1f;
                  rivalCar = 1 + (rivalCar - rivalCar / 5 * 5);
               }

               ++screenState;
               break;
            }
            // The stage card for state 5 is painted at the end of the frame that set it, so it is
            // on screen before loadTrack blocks in state 6.
            case 5:
               ++screenState;
               break;
            case 6:
               this.loadTrack();
               ++screenState;
               break;
            // State 7 is also the restart target. It resets the grid on the loaded track and
            // unpauses.
            case 7:
               resetRace();
               this.resume();
               screenState = 0;
               break;
            case 10:
            case 11:
            case 12:
            case 13:
               // States 10-13 load the title assets, then move on by 4: 14 is the title, 15 the
               // main menu, 16 becomes championship loading through state 4, and 17 becomes the
               // podium at 30.
               stageIndex = -1;
               this.loadTrack();
               this.titleStartTime = System.currentTimeMillis();
               blinkTimer = 1075;
               screenState += 4;
               if (screenState == 16) {
                  stageIndex = championshipStage;
                  screenState = 4;
                  break;
               }

               if (screenState == 17) {
                  screenState = 30;
               }
               break;
            case 14:
               // The title screen shows for 4 seconds.
               if (System.currentTimeMillis() - this.titleStartTime > 4000L) {
                  // Leaving the title resets every menu cursor and the selections.
                  carIndex = 0;
                  trackIndex = 0;
                  pauseItem = 0;
                  optionsItem = 0;
                  menuMode = 0;
                  mainMenuItem = 0;
                  blinkTimer = 1075;
                  ++screenState;
               }
               break;
            case 15:
               blinkTimer -= 256;
               if (blinkTimer < 0) {
                  blinkTimer = 1075;
               }

               // 0x104101 is up, 2, down or 8, and 0x100100 on its own moves the cursor up. The
               // menus wrap at both ends.
               if ((pressedKeys & 0x104101) != 0) {
                  blinkTimer = 1075;
                  if ((pressedKeys & 0x100100) != 0) {
                     if (--mainMenuItem < 0) {
                        mainMenuItem = 3;
                     }
                  } else if (++mainMenuItem > 3) {
                     mainMenuItem = 0;
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxMove, 1);
                     soundPlayer.play(1);
                  }
               }

               // The select keys 0xa00006 are -5, -6, 8 and 9. On the main menu, -7 exits the
               // application instead.
               if ((pressedKeys & 0xa00006) != 0) {
                  blinkTimer = 1075;
                  switch (mainMenuItem) {
                  case 0:
                     ++screenState;
                     break;
                  case 1:
                     scrollOffset = 0;
                     screenState = 21;
                     break;
                  case 2:
                     screenState = 20;
                     break;
                  default:
                     screenState = 19;
                     break;
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxSelect, 1);
                     soundPlayer.play(1);
                  }
               } else if ((pressedKeys & 0x400000) != 0) {
                  this.midlet.destroyApp(true);
               }
               break;
            case 16:
               blinkTimer -= 256;
               if (blinkTimer < 0) {
                  blinkTimer = 1075;
               }

               if ((pressedKeys & 0x104101) != 0) {
                  blinkTimer = 1075;
                  if ((pressedKeys & 0x100100) != 0) {
                     // Continue appears as a third entry only while a championship is in progress,
                     // so the wrap point depends on championshipStage.
                     if (--menuMode < 0) {
                        if (championshipStage >= 0) {
                           menuMode = 2;
                        } else {
                           menuMode = 1;
                        }
                     }
                  } else if (championshipStage >= 0) {
                     if (++menuMode > 2) {
                        menuMode = 0;
                     }
                  } else if (++menuMode > 1) {
                     menuMode = 0;
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxMove, 1);
                     soundPlayer.play(1);
                  }
               }

               if ((pressedKeys & 0xa00006) != 0) {
                  blinkTimer = 1075;
                  scrollOffset = 0;
                  turnTimer = 0;
                  turnPhase = 0;
                  ++screenState;
                  // A new championship gives each car c model c in bits 11-13 with no points, then
                  // sets stage 0 and three lives. Continue jumps straight to loading the saved
                  // stage, or to the podium once all four stages are done.
                  switch (menuMode) {
                  case 0:
                     break;
                  case 1:
                     carState[15] = 0;
                     carState[32] = 2048;
                     carState[49] = 4096;
                     carState[66] = 6144;
                     carState[83] = 8192;
                     carState[100] = 10240;
                     championshipStage = 0;
                     stageIndex = 0;
                     retryCount = 3;
                     break;
                  default:
                     if (championshipStage == 4) {
                        screenState = 30;
                     } else {
                        stageIndex = championshipStage;
                        screenState = 4;
                     }
                     break;
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxSelect, 1);
                     soundPlayer.play(1);
                  }
               } else if ((pressedKeys & 0x400008) != 0) {
                  blinkTimer = 1075;
                  --screenState;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxBack, 1);
                     soundPlayer.play(1);
                  }
               }
               break;
            case 17:
               blinkTimer -= 256;
               if (blinkTimer < 0) {
                  blinkTimer = 1075;
               }

               // turnTimer 192 minus 256 is already at or below 0, so the displayed car turns one
               // phase every frame.
               turnTimer -= 256;
               if (turnTimer <= 0) {
                  turnTimer = 192;
                  ++turnPhase;
                  if (turnPhase >= 12) {
                     turnPhase = 0;
                  }
               }

               // While a slide is under way, input is ignored. The offset closes by 6400 per
               // frame, so a full slot of 32768 takes 6 frames.
               if (scrollOffset > 0) {
                  scrollOffset -= 6400;
                  if (scrollOffset <= 0) {
                     scrollOffset = 0;
                     blinkTimer = 1075;
                  }
                  break;
               }

               if (scrollOffset < 0) {
                  scrollOffset += 6400;
                  if (scrollOffset >= 0) {
                     scrollOffset = 0;
                     blinkTimer = 1075;
                  }
                  break;
               }

               if ((pressedKeys & 0xc1400) != 0) {
                  if ((pressedKeys & 0x40400) != 0) {
                     --carIndex;
                     if (carIndex < 0) {
                        carIndex = 5;
                     }

                     scrollOffset = -32768;
                  } else {
                     ++carIndex;
                     if (carIndex > 5) {
                        carIndex = 0;
                     }

                     scrollOffset = 32768;
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxMove, 1);
                     soundPlayer.play(1);
                  }
               }

               if ((pressedKeys & 0xa00006) != 0) {
                  // In a championship, the player's choice goes into car 0's model bits and cars
                  // 1-5 get the remaining models in order, as in loadTrack's single-race rule,
                  // then setup starts at once. A single race goes on to stage select.
                  if (menuMode != 0) {
                     carState[15] = carState[15] & ~0x3800 | carIndex << 11;
                     int model = 0;
                     int slot = 1;

                     while (true) {
                        if (model != carIndex) {
                           carState[slot * CARS_STRIDE + 15] = carState[slot * CARS_STRIDE + 15] & ~0x3800 | model << 11;
                           ++model;
                           if (++slot >= 6) {
                              screenState = 4;
                              break;
                           }
                        } else {
                           ++model;
                        }
                     }
                  } else {
                     ++screenState;
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxSelect, 1);
                     soundPlayer.play(1);
                  }
               } else if ((pressedKeys & 0x400008) != 0) {
                  blinkTimer = 1075;
                  --screenState;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxBack, 1);
                     soundPlayer.play(1);
                  }
               }
               break;
            case 18:
               blinkTimer -= 256;
               if (blinkTimer < 0) {
                  blinkTimer = 1075;
               }

               if ((pressedKeys & 0xc1400) != 0) {
                  if ((pressedKeys & 0x40400) != 0) {
                     --trackIndex;
                     if (trackIndex < 0) {
                        trackIndex = 3;
                     }
                  } else {
                     ++trackIndex;
                     if (trackIndex > 3) {
                        trackIndex = 0;
                     }
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxMove, 1);
                     soundPlayer.play(1);
                  }
               }

               if ((pressedKeys & 0xa00006) != 0) {
                  stageIndex = trackIndex;
                  screenState = 4;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxSelect, 1);
                     soundPlayer.play(1);
                  }
               } else if ((pressedKeys & 0x400008) != 0) {
                  blinkTimer = 1075;
                  --screenState;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxBack, 1);
                     soundPlayer.play(1);
                  }
               }
               break;
            case 19:
               if ((pressedKeys & 0xe0000e) != 0) {
                  blinkTimer = 1075;
                  screenState = 15;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxBack, 1);
                     soundPlayer.play(1);
                  }
               }
               break;
            case 20:
               blinkTimer -= 256;
               if (blinkTimer < 0) {
                  blinkTimer = 1075;
               }

               if ((pressedKeys & 0x104101) != 0) {
                  blinkTimer = 1075;
                  if ((pressedKeys & 0x100100) != 0) {
                     if (--optionsItem < 0) {
                        optionsItem = 1;
                     }
                  } else if (++optionsItem > 1) {
                     optionsItem = 0;
                  }

                  if (soundOff == 0) {
                     soundPlayer.init(sfxMove, 1);
                     soundPlayer.play(1);
                  }
               }

               if ((pressedKeys & 0xa00006) != 0) {
                  // Vibration toggles only when the probe found support, and a short buzz confirms
                  // the change. Switching sound back on plays the select effect.
                  if (optionsItem == 0) {
                     if (vibrationAvailable) {
                        vibrationOff ^= 1;
                        vibrate(50, 300);
                     }
                  } else {
                     soundOff ^= 1;
                     if (soundOff == 0) {
                        soundPlayer.init(sfxSelect, 1);
                        soundPlayer.play(1);
                     }
                  }
               } else if ((pressedKeys & 0x400008) != 0) {
                  blinkTimer = 1075;
                  screenState = 15;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxBack, 1);
                     soundPlayer.play(1);
                  }
               }
               break;
            case 21:
               // Help scrolls 4 pixels per frame while up or down is held.
               if (((pressedKeys | heldKeys) & 0x100100) != 0) {
                  scrollOffset -= 4;
                  if (scrollOffset < 0) {
                     scrollOffset = 0;
                  }
               } else if (((pressedKeys | heldKeys) & 0x4001) != 0) {
                  scrollOffset += 4;
                  if (scrollOffset > 120) {
                     scrollOffset = 120;
                  }
               }

               if ((pressedKeys & 0xe0000e) != 0) {
                  blinkTimer = 1075;
                  screenState = 15;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxBack, 1);
                     soundPlayer.play(1);
                  }
               }
               break;
            case 30:
               blinkTimer -= 256;
               if (blinkTimer < 0) {
                  blinkTimer = 1075;
               }

               // Any of these keys, including 5, returns from the podium to the title.
               if ((pressedKeys & 0xe0080e) != 0) {
                  this.titleStartTime = System.currentTimeMillis();
                  screenState = 14;
                  if (soundOff == 0) {
                     soundPlayer.init(sfxSelect, 1);
                     soundPlayer.play(1);
                  }
               }
               break;
            default:
               break;
            }

            // Pulses are consumed once per frame, after the step that read them.
            pressedKeys = 0;
            if (this.isShown()) {
               // serviceRepaints makes the paint finish before the next step changes shared state.
               this.repaint(0, 0, this.CANVAS_WIDTH, this.CANVAS_HEIGHT);
               this.serviceRepaints();
            }

            synchronized (this) {
               // wait releases the canvas lock for about 1 ms, letting pause and resume take it.
               // The busy loop below does the actual pacing.
               this.wait(1L);
            }

            // hold each frame to at least 133 ms
            long now;
            do {
               now = System.currentTimeMillis();
            } while (now - frameStart < 133L);

            // Timing from the previous frame start keeps each frame at 133 ms, about 7.5 frames
            // per second, whenever the step itself takes less than that.
            frameStart = now;
         }

      } catch (InterruptedException e) {
      }
   }

   /**
    * Coming back resumes automatically except during racing state 110, where the pause menu stays
    * up.
    */
   public void showNotify() {
      if (this.isPaused() && gameState != 110) {
         this.resume();
      }

   }

   /**
    * Vibrates unless vibration is switched off, in which case it returns true without calling the
    * device. It returns false only when the device throws IllegalStateException, which the
    * constructor's zero-length probe relies on.
    */
   private static final boolean vibrate(int frequency, int duration) {
      if (vibrationOff == 0) {
         try {
            DeviceControl.startVibra(frequency, duration);
         } catch (IllegalStateException e) {
            return false;
         }
      }

      return true;
   }
}
