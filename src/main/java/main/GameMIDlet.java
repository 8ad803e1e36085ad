/*
 * Creates the canvas only on the first start, in full-screen mode, and shows it on every start.
 * Destroying stops the music before the platform is told the MIDlet is done.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

   GameCanvas canvas;

   protected void startApp() {
      if (this.canvas == null) {
         this.canvas = new GameCanvas(this);
         this.canvas.setFullScreenMode(true);
      }

      Display.getDisplay(this).setCurrent(this.canvas);
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      this.canvas.logic.sound.stop();
      this.notifyDestroyed();
   }
}
