/*
 * Runs a dialog sequence: start shows the first line, and the caller must call resume each time
 * the shown line closes. Each resume moves to the next line, or clears running after the last one.
 */
package main;

/**
 * Shows the lines of a dialog one after another; closing a line resumes the script.
 */
public final class Script {

   private GameCanvas canvas;
   private String[] lines;
   private int line;
   boolean running;

   Script(GameCanvas canvas) {
      this.canvas = canvas;
   }

   void start(String[] lines) {
      this.lines = lines;
      this.line = 0;
      this.running = true;
      this.advance();
   }

   /**
    * Shows the current line.
    */
   void advance() {
      if (this.running) {
         this.canvas.showDialog(this.lines[this.line], (byte) 0);
         this.canvas.needsReset = true;
      }
   }

   /**
    * The shown line was closed: shows the next one or ends the script.
    */
   void resume() {
      if (++this.line < this.lines.length) {
         this.advance();
      } else {
         this.running = false;
      }
   }
}
