/**
 * One image built by RaceCanvas.loadTrack: width by height pixels, 444 RGB or 4444 ARGB, and a
 * signed vertical offset added to the screen y where it is drawn.
 */
class Frame {
   short width;
   short height;
   short offset;
   /**
    * Holds width * height entries: the 128 by 128 title has 16384.
    */
   short[] pixels;
}
