/*
 * Collects key events into bit masks. press sets a key in both the pressed and held sets, and
 * release clears it from held only. Once per frame, update moves the pressed keys into the frame
 * set that isPressed reads, so a press between frames counts for exactly one frame even if the key
 * is already released. The writers are synchronized because key events and the loop share this
 * state, while the two readers are not.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state shared by the canvas's key events and the game loop. Arrows count as 2, 4, 6 and 8
 * and fire as 5.
 */
public final class KeyInput {

   public static final int KEY_0 = 1;
   public static final int KEY_1 = 1 << 1;
   public static final int KEY_2 = 1 << 2;
   public static final int KEY_3 = 1 << 3;
   public static final int KEY_4 = 1 << 4;
   public static final int KEY_5 = 1 << 5;
   public static final int KEY_6 = 1 << 6;
   public static final int KEY_7 = 1 << 7;
   public static final int KEY_8 = 1 << 8;
   public static final int KEY_9 = 1 << 9;
   public static final int KEY_STAR = 1 << 10;
   public static final int KEY_POUND = 1 << 11;
   public static final int LEFT_SOFT = 1 << 12;
   public static final int RIGHT_SOFT = 1 << 13;
   private static int pressed;
   private static int held;
   /**
    * Keys pressed since the previous frame, as read by update.
    */
   private static int framePressed;

   private static int mask(int keyCode) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         // Digit keys map to bits 0..9 by their distance from KEY_NUM0; for example, '7' gives
         // 1<<7.
         return 1 << keyCode - Canvas.KEY_NUM0;
      }

      // Codes -1..-5 map onto 2, 8, 4, 6 and 5, and -6 and -7 map onto the soft keys. Any other
      // code gives 0, so press and release leave the state unchanged.
      switch (keyCode) {
      case -1:
         return KEY_2;
      case -2:
         return KEY_8;
      case -3:
         return KEY_4;
      case -4:
         return KEY_6;
      case -5:
         return KEY_5;
      case -6:
         return LEFT_SOFT;
      case -7:
         return RIGHT_SOFT;
      case Canvas.KEY_POUND:
         return KEY_POUND;
      case Canvas.KEY_STAR:
         return KEY_STAR;
      default:
         return 0;
      }
   }

   public static synchronized void press(int keyCode) {
      pressed |= mask(keyCode);
      held |= mask(keyCode);
   }

   public static synchronized void release(int keyCode) {
      // Release leaves the pressed bit set, so a quick tap still shows in the next frame's
      // isPressed.
      held &= ~mask(keyCode);
   }

   /**
    * Drops both pending presses and this frame's presses, so nothing pressed so far counts; held
    * keys stay.
    */
   public static synchronized void clearPressed() {
      pressed = 0;
      framePressed = 0;
   }

   public static synchronized void clearHeld() {
      held = 0;
   }

   /**
    * Takes the keys pressed since the last frame for this frame and clears them.
    */
   public static synchronized void update() {
      // Presses that arrive after this call wait for the next update.
      framePressed = pressed;
      pressed = 0;
   }

   public static boolean isPressed(int mask) {
      return (framePressed & mask) != 0;
   }

   /**
    * isHeld reads the live held set, so its result can change within a frame.
    */
   public static boolean isHeld(int mask) {
      return (held & mask) != 0;
   }
}
