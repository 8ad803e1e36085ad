/*
 * Loads images and records any failure in a flag that stays set for the rest of the run; both halt
 * checks read that same flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads images; a failed load halts the game.
 */
public final class ImageLoader {

   private static boolean halted;

   public static Image load(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         // The caller receives null, and the failure is visible afterwards only through the flag.
         halted = true;
         return null;
      }
   }

   public static boolean isHalted() {
      return halted;
   }

   public static boolean isMenuHalted() {
      return halted;
   }

   public static long currentTime() {
      return System.currentTimeMillis();
   }
}
