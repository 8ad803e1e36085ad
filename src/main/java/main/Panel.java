/*
 * Draws a frame shifted by dx, dy: an optional fill, then a border, then, when tabs are given, a
 * 20 px strip of equal-width tabs with the tabIndex tab highlighted.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * A frame drawn in code: a filled box with a border, and tab headers along its top.
 */
public final class Panel {

   private int x;
   private int y;
   private int width;
   private int height;
   /**
    * Box colour, or -1 for a border only.
    */
   private int fill;
   private String[] tabs;
   int tabIndex;

   Panel(int x, int y, int width, int height, int fill, String[] tabs) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.fill = fill;
      this.tabs = tabs;
   }

   void draw(Graphics g, int dx, int dy) {
      if (this.fill != -1) {
         g.setColor(this.fill);
         g.fillRect(this.x + dx, this.y + dy, this.width, this.height);
      }

      g.setColor(10526880);
      // Drawing width-1 by height-1 keeps the border inside the box, because drawRect covers one
      // pixel more than its size.
      g.drawRect(this.x + dx, this.y + dy, this.width - 1, this.height - 1);
      if (this.tabs != null) {
         // Integer division: a width of 240 with 7 tabs gives 34 px tabs and leaves 2 px unused at
         // the right.
         int tabWidth = this.width / this.tabs.length;

         for (int i = 0; i < this.tabs.length; ++i) {
            g.setColor(i == this.tabIndex ? 4210816 : 2105376);
            g.fillRect(this.x + dx + i * tabWidth, this.y + dy, tabWidth, 20);
            g.setColor(10526880);
            g.drawRect(this.x + dx + i * tabWidth, this.y + dy, tabWidth - 1, 19);
            g.setColor(16777215);
            // Anchor 17 is HCENTER|TOP, so each label is centred in its tab 2 px below the top.
            g.drawString(this.tabs[i], this.x + dx + i * tabWidth + tabWidth / 2, this.y + dy + 2, 17);
         }
      }
   }
}
