import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the resources that RaceCanvas.loadTrack reads, mpNk, caNk and obNk, into the folder
 * given as the first argument (default: this one): java MakeResources.java src/main/resources
 * <p>
 * The art is a blank placeholder, every image and ground texture a flat block of one colour. Each
 * stage is an elliptical loop of road between walls, run clockwise, with 16 sections round it.
 * Widths, heights and colours are little-endian words; block lengths and counts are big-endian,
 * as DataInputStream reads them.
 */
public class MakeResources {
   static final int WALL = 1;
   static final int GROUND = 8;
   static final int ROAD = 9;
   static final int SECTIONS = 16;
   static final int ROAD_HALF_WIDTH = 28;
   static final int WALL_OUTER = 48;
   // Per stage: centre x, centre y, half width, half height in map pixels. Stages 0 and 2 share
   // map A, stages 1 and 3 map B.
   static final int[][] LOOPS = {{256, 512, 95, 130}, {256, 512, 90, 140}, {768, 512, 105, 140}, {768, 512, 115, 130}};
   // Stage colours for walls, ground and road as red, green, blue from 0 to 31.
   static final int[][][] STAGE_COLOURS = {{{28, 4, 4}, {6, 20, 6}, {14, 14, 14}}, {{20, 12, 4}, {28, 24, 12}, {16, 14, 10}},
         {{8, 8, 24}, {28, 30, 31}, {12, 14, 16}}, {{24, 8, 2}, {30, 18, 6}, {14, 12, 10}}};

   public static void main(String[] args) throws IOException {
      File folder = new File(args.length > 0 ? args[0] : ".");
      write(new File(folder, "mpNk"), maps());
      write(new File(folder, "caNk"), cars());
      write(new File(folder, "obNk"), objects());
   }

   static void write(File file, byte[] data) throws IOException {
      FileOutputStream out = new FileOutputStream(file);
      out.write(data);
      out.close();
   }

   static int colour(int red, int green, int blue) {
      // Five bits a channel, red lowest: colour(31, 0, 0) is 31 and colour(0, 0, 1) is 1024. A
      // channel above 31 would spill into the next one.
      return red | green << 5 | blue << 10;
   }

   static void word(DataOutputStream out, int value) throws IOException {
      // Low byte first: 0x0123 is written as 0x23, then 0x01.
      out.writeByte(value & 0xff);
      out.writeByte(value >> 8 & 0xff);
   }

   /**
    * Every pixel is the same palette index, one byte each, so the image takes 4 + width * height
    * bytes.
    */
   static void image(DataOutputStream out, int width, int height, int index) throws IOException {
      word(out, width);
      word(out, height);
      for (int pixel = 0; pixel < width * height; ++pixel) {
         out.writeByte(index);
      }
   }

   /** Distance in pixels from (x, y) to the stage's centre line. */
   static double distance(int stage, double x, double y) {
      int[] loop = LOOPS[stage];
      double best = Double.MAX_VALUE;
      // 720 half-degree samples give the distance to the nearest sample. For a half height of 140,
      // neighbouring samples are about 140 * pi / 360 = 1.2 pixels apart.
      for (int step = 0; step < 720; ++step) {
         double angle = Math.PI * step / 360;
         best = Math.min(best, Math.hypot(loop[0] + loop[2] * Math.cos(angle) - x, loop[1] + loop[3] * Math.sin(angle) - y));
      }
      return best;
   }

   static byte[] maps() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Four palettes of 256 words, 2048 bytes. Only entries WALL, GROUND and ROAD get a colour;
      // colour(0, 0, 0) is 0.
      for (int stage = 0; stage < 4; ++stage) {
         int[][] colours = STAGE_COLOURS[stage];
         for (int entry = 0; entry < 256; ++entry) {
            int[] rgb = entry == WALL ? colours[0] : entry == GROUND ? colours[1] : entry == ROAD ? colours[2] : new int[3];
            word(out, colour(rgb[0], rgb[1], rgb[2]));
         }
      }
      // Map A holds stage 0 plain and stage 2 flagged with bit 7; map B stages 1 and 3.
      for (int map = 0; map < 2; ++map) {
         // A 128 by 128 grid of 8-pixel cells covers 1024 by 1024 map pixels. Each cell is sampled
         // at its centre: cell 129 is at (12, 12).
         for (int cell = 0; cell < 16384; ++cell) {
            double x = (cell & 127) * 8 + 4;
            double y = (cell >> 7) * 8 + 4;
            // The loops stay in their halves: 256 + 95 + 48 = 399 is below 512, and 768 - 115 - 48
            // = 605 is above it.
            int stage = x < 512 ? map : map + 2;
            double away = distance(stage, x, y);
            // Road reaches 28 pixels each side of the centre line, 56 wide, and the wall runs on
            // to 48.
            int tile = away < ROAD_HALF_WIDTH ? ROAD : away < WALL_OUTER ? WALL : GROUND;
            // Ground is never flagged. For stages 2 and 3, road is written as 0x89 and wall as
            // 0x81.
            out.writeByte(tile == GROUND ? GROUND : stage > 1 ? tile | 0x80 : tile);
         }
      }
      // Ground textures: tile code c is 64 texels of stage palette entry c.
      out.writeShort(64 * ROAD);
      // The length word is 64 * 9 = 576. Codes 2 to 7 are written even though the map uses only 1,
      // 8 and 9, so code c sits at texel offset 64 * (c - 1).
      for (int code = 1; code <= ROAD; ++code) {
         for (int texel = 0; texel < 64; ++texel) {
            out.writeByte(code);
         }
      }
      return bytes.toByteArray();
   }

   static byte[] cars() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Entry k + 1 of bank 0 colours model 2k, of bank 1 model 2k + 1.
      int[][] banks = {{colour(30, 2, 2), colour(4, 8, 30), colour(31, 28, 2)}, {colour(2, 26, 4), colour(31, 31, 31), colour(20, 4, 26)}};
      // Only entries 1 to 3 of each bank carry a colour; all others are 0.
      for (int bank = 0; bank < 2; ++bank) {
         for (int entry = 0; entry < 256; ++entry) {
            word(out, entry >= 1 && entry <= 3 ? banks[bank][entry - 1] : 0);
         }
      }
      // Seven views from behind (0) round to the front (6), widest from the side.
      int[] widths = {18, 22, 27, 30, 27, 22, 18};
      // Each block is 7 views of 1 + 4 + 12 * width bytes. The widths sum to 164, so a block is 35
      // + 1968 = 2003 bytes.
      for (int block = 0; block < 3; ++block) {
         ByteArrayOutputStream blockBytes = new ByteArrayOutputStream();
         DataOutputStream blockOut = new DataOutputStream(blockBytes);
         for (int view = 0; view < 7; ++view) {
            blockOut.writeByte(0);
            // Block k draws with entry k + 1, so it uses the k-th colour of each bank.
            image(blockOut, widths[view], 12, block + 1);
         }
         // writeShort keeps only the low 16 bits, so a block of 65536 bytes or more would wrap.
         out.writeShort(blockBytes.size());
         out.write(blockBytes.toByteArray());
      }
      return bytes.toByteArray();
   }

   static byte[] objects() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Sprite area: image 0 the title, then a tree, a rock and a post.
      ByteArrayOutputStream spriteBytes = new ByteArrayOutputStream();
      DataOutputStream sprites = new DataOutputStream(spriteBytes);
      // The sprites take 16388 + 164 + 100 + 60 = 16712 bytes. That is over a signed short, hence
      // the writeInt length.
      image(sprites, 128, 128, 1);
      image(sprites, 8, 20, 2);
      image(sprites, 12, 8, 3);
      image(sprites, 4, 14, 4);
      out.writeInt(spriteBytes.size());
      out.write(spriteBytes.toByteArray());
      // Object palette: title, tree, rock, post, sky, then a hill colour per stage.
      int[] entries = {0, colour(4, 6, 16), colour(2, 16, 4), colour(16, 16, 16), colour(31, 31, 31), colour(12, 22, 31),
            colour(10, 16, 12), colour(24, 20, 10), colour(20, 22, 26), colour(26, 14, 6)};
      // The index order matches the image calls: sprites use 1 to 4, the sky 5 and the hills 6 +
      // stage. Entry 0 is 0.
      for (int entry = 0; entry < 256; ++entry) {
         word(out, entry < entries.length ? entries[entry] : 0);
      }
      for (int stage = 0; stage < 4; ++stage) {
         byte[] block = stage(stage);
         out.writeShort(block.length);
         out.write(block);
      }
      return bytes.toByteArray();
   }

   static double[] point(int stage, double angle, double across) {
      int[] loop = LOOPS[stage];
      // Forward is the derivative of the loop point by angle. With y down the screen, a rising
      // angle runs clockwise.
      double forwardX = -loop[2] * Math.sin(angle);
      double forwardY = loop[3] * Math.cos(angle);
      double length = Math.hypot(forwardX, forwardY);
      // across is to the right of the direction of travel.
      return new double[]{loop[0] + loop[2] * Math.cos(angle) - forwardY / length * across,
            loop[1] + loop[3] * Math.sin(angle) + forwardX / length * across, forwardX / length, forwardY / length};
   }

   static byte[] stage(int stage) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Grid: pairs 0 and 1 on the front row behind the line, the player's pair 5 at the back.
      int[] loop = LOOPS[stage];
      // At angle 0 the forward length equals the half height, so metres back over loop[3] is
      // roughly an angle. Pair 5 on stage 0 is 64 / 130, about 0.49 radians back.
      for (int pair = 0; pair < 6; ++pair) {
         double back = (16 + 24 * (pair >> 1)) / (double) loop[3];
         // Even pairs go 10 pixels to the left of travel, odd pairs 10 to the right.
         double[] place = point(stage, -back, (pair & 1) == 0 ? -10 : 10);
         // Stored as map pixels / 4 in an unsigned byte, which fits up to 1023. For example, 883
         // is stored as 221.
         out.writeByte((int) Math.round(place[0] / 4));
         out.writeByte((int) Math.round(place[1] / 4));
      }
      out.writeByte(SECTIONS);
      // Sections: line point and aim point on the centre line, the line across the road. Signs
      // show before the tight ends: 5 turn right, 12 bear right with the lower sign.
      for (int section = 0; section < SECTIONS; ++section) {
         // Section 0 is at angle 0, the rightmost point, with the grid just before it.
         double[] place = point(stage, 2 * Math.PI * section / SECTIONS, 0);
         // Sections 6 and 14 get sign 5, sections 2 and 10 get sign 12.
         int sign = section % 8 == 6 ? 5 : section % 8 == 2 ? 12 : 0;
         int x = (int) Math.round(place[0] / 4);
         int y = (int) Math.round(place[1] / 4);
         out.writeByte(x);
         out.writeByte(y);
         // The right-hand normal scaled to 127. At angle 0 forward is (0, 1), so this writes -127
         // and 0.
         out.writeByte((int) Math.round(-place[3] * 127));
         out.writeByte((int) Math.round(place[2] * 127));
         out.writeByte(x);
         out.writeByte(y);
         // Field 6 is the next section. Fields 7 and 8 hold the next and previous sections in the
         // low 6 bits and the sign's high and low 2 bits in the top 2. Sign 5 puts 1 in each; sign
         // 12 puts 3 and 0. Section numbers must stay below 64. The numbers wrap: 15 leads to 0
         // and 0 back to 15.
         out.writeByte((section + 1) % SECTIONS);
         out.writeByte((section + 1) % SECTIONS | (sign >> 2) << 6);
         out.writeByte((section + SECTIONS - 1) % SECTIONS | (sign & 3) << 6);
      }
      // Backdrops: sky and hills alternating round the panorama.
      out.writeByte(2);
      // Each backdrop is 64 by 24, one sky and one hill.
      image(out, 64, 24, 5);
      image(out, 64, 24, 6 + stage);
      out.writeByte(1 << 2 | 1 << 6);
      // Sprites: the tree and, by stage, the rock or the post.
      out.writeByte(2);
      // These are indices into the sprite area, where 0 is the title: 1 is the tree, 2 the rock, 3
      // the post.
      out.writeByte(1);
      out.writeByte(stage % 2 == 0 ? 2 : 3);
      // Scenery outside the walls, alternating the two sprites.
      out.writeByte(8);
      // Odd multiples of pi / 8 fall between the sections. At -60, even actors stand left of
      // travel, outside the loop; at 60, odd ones stand on the right, inside it. Both are past
      // WALL_OUTER from that point.
      for (int actor = 0; actor < 8; ++actor) {
         double[] place = point(stage, Math.PI * (2 * actor + 1) / 8, actor % 2 == 0 ? -60 : 60);
         // Picks slot 0 or 1 of the two sprites listed above.
         out.writeByte(actor % 2);
         out.writeByte((int) Math.round(place[0] / 4));
         out.writeByte((int) Math.round(place[1] / 4));
      }
      return bytes.toByteArray();
   }
}
