/**
 * A car or scenery object on the map: position in 1/256 pixel, the frames it is drawn from and
 * where drawScreen last placed it. nextActor chains the actors of one depth bucket.
 */
class Actor {
   /**
    * Map x in 1/256 pixel: drive divides by 256.0, so 512 is pixel 2.
    */
   int posX;
   int posY;
   Actor nextActor;
   short frameBase;
   short frameIndex;
   short screenX;
   short screenY;
   byte direction;
   int flipFlag;
}
