package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI API DirectGraphics, which no registry serves. It draws on the given
 * MIDP Graphics: 16-bit 444 RGB and 4444 ARGB pixels and alpha-filled triangles, clipped to the
 * Graphics clip and blended through an RGB image, since MIDP's drawRGB neither clips nor blends
 * on the emulator.
 */
public class DirectGraphics {
   public static final int FLIP_HORIZONTAL = 8192;
   public static final int TYPE_USHORT_4444_ARGB = 4444;

   private final Graphics graphics;

   DirectGraphics(Graphics graphics) {
      this.graphics = graphics;
   }

   /**
    * Draws width by height pixels from offset, scanlength apart, at x, y. 4444 alpha is used only
    * when transparency is set; 444 is opaque.
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
         int manipulation, int format) {
      int[] area = clip(x, y, x + width, y + height);
      if (area == null) {
         return;
      }

      int[] argb = new int[(area[2] - area[0]) * (area[3] - area[1])];
      int index = 0;
      for (int row = area[1]; row < area[3]; ++row) {
         for (int column = area[0]; column < area[2]; ++column) {
            // Only FLIP_HORIZONTAL is honoured here; Nokia's DirectGraphics also applies
            // FLIP_VERTICAL and rotations.
            int sourceX = (manipulation & FLIP_HORIZONTAL) != 0 ? x + width - 1 - column : column - x;
            int pixel = pixels[offset + (row - y) * scanlength + sourceX];
            int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? (pixel >> 12 & 0xf) * 0x11 : 0xff;
            argb[index++] = alpha << 24 | (pixel >> 8 & 0xf) * 0x110000 | (pixel >> 4 & 0xf) * 0x1100 | (pixel & 0xf) * 0x11;
         }
      }

      draw(argb, area);
   }

   /**
    * Fills the triangle with an ARGB colour, blending by its alpha.
    */
   public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
      int[] area = clip(Math.min(x1, Math.min(x2, x3)), Math.min(y1, Math.min(y2, y3)), Math.max(x1, Math.max(x2, x3)) + 1,
            Math.max(y1, Math.max(y2, y3)) + 1);
      if (area == null) {
         return;
      }

      int[] argb = new int[(area[2] - area[0]) * (area[3] - area[1])];
      int index = 0;
      for (int row = area[1]; row < area[3]; ++row) {
         for (int column = area[0]; column < area[2]; ++column) {
            long side1 = edge(x1, y1, x2, y2, column, row);
            long side2 = edge(x2, y2, x3, y3, column, row);
            long side3 = edge(x3, y3, x1, y1, column, row);
            boolean inside = side1 >= 0 && side2 >= 0 && side3 >= 0 || side1 <= 0 && side2 <= 0 && side3 <= 0;
            argb[index++] = inside ? argbColor : 0;
         }
      }

      draw(argb, area);
   }

   /** The part of the rectangle from left, top to right, bottom inside the clip, or null. */
   private int[] clip(int left, int top, int right, int bottom) {
      left = Math.max(left, graphics.getClipX());
      top = Math.max(top, graphics.getClipY());
      right = Math.min(right, graphics.getClipX() + graphics.getClipWidth());
      bottom = Math.min(bottom, graphics.getClipY() + graphics.getClipHeight());
      return right <= left || bottom <= top ? null : new int[]{left, top, right, bottom};
   }

   private static long edge(int fromX, int fromY, int toX, int toY, int x, int y) {
      return (long) (toX - fromX) * (y - fromY) - (long) (toY - fromY) * (x - fromX);
   }

   private void draw(int[] argb, int[] area) {
      graphics.drawImage(Image.createRGBImage(argb, area[2] - area[0], area[3] - area[1], true), area[0], area[1], Graphics.TOP | Graphics.LEFT);
   }
}
