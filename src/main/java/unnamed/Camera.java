/*
 * Holds the scroll offsets that every world-to-screen conversion subtracts.
 */
package unnamed;

/**
 * Maps world x, y to the screen.
 */
public final class Camera {

   public int offsetX;
   public int offsetY;
   public SpriteRenderer renderer;

   public int toScreenX(int x) {
      return x - this.offsetX;
   }

   public int toScreenY(int y) {
      return y - this.offsetY;
   }

   /**
    * Centres x on the 240 px screen, kept inside an area width px wide.
    */
   public void follow(int x, int width) {
      // With width 600, x 300 gives 180, x 50 clamps to 0 and x 580 clamps to 360. Areas narrower
      // than 240 always give 0.
      this.offsetX = Math.max(0, Math.min(x - 120, width - 240));
   }
}
