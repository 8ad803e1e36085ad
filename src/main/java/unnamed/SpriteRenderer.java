/*
 * Draws an entire image through Graphics.drawRegion, from its top-left corner at full width and
 * height, so that a Sprite transform and an anchor apply; graphics must be set before drawImage is
 * called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws whole images with a Sprite transform.
 */
public final class SpriteRenderer {

   public Graphics graphics;
   public Camera camera;

   public void drawImage(Image image, int x, int y, int transform, int anchor) {
      this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }
}
