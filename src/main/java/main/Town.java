/*
 * Picks a town's doors from its location, then moves the player each frame, detects a save point
 * or door in range and positions the camera; draw paints the street using the same offsets. enter
 * must run before update or draw, because both read the door list.
 */
package main;

import javax.microedition.lcdui.Graphics;
import unnamed.KeyInput;

/**
 * A town: a street with the save point at x 40 and a door every 100 px from x 140.
 */
public final class Town {

   private GameLogic logic;
   /**
    * Location index behind each door, per town.
    */
   private int[] doors;
   int width;
   boolean hideMarker = true;
   /**
    * The door the player stands at, or -1.
    */
   int door = -1;
   boolean atSavePoint;

   Town(GameLogic logic) {
      this.logic = logic;
   }

   void enter(int location) {
      // Locations 0 and 5 have their own door lists, and every other location gets the third list.
      this.doors = location == 0 ? new int[]{1, 2, 3, 4} : location == 5 ? new int[]{6, 7, 8, 9, 10} : new int[]{12, 13, 14, 15, 16};
      // One 100 px slot per door plus two: 4 doors give a width of 600 px, with the last door at x
      // 440.
      this.width = 100 * (this.doors.length + 2);
   }

   /**
    * Walks with 4 / 6, leaves over the edges and shows the marker of a nearby save point or door.
    */
   void update() {
      Actor player = this.logic.scene.player;
      if (KeyInput.isHeld(KeyInput.KEY_4)) {
         player.x -= 8;
         player.facing = -1;
      } else if (KeyInput.isHeld(KeyInput.KEY_6)) {
         player.x += 8;
         player.facing = 1;
      }

      // leaveArea gets -1 for the left edge and 1 for the right, and the rest of update still runs
      // this frame.
      if (player.x < 0 || player.x > this.width) {
         this.logic.leaveArea(player.x < 0 ? -1 : 1, this.width);
      }

      // In range means within 20 px, so the save point covers x 20..60.
      this.atSavePoint = Math.abs(player.x - 40) <= 20;
      this.door = -1;

      // Door i covers 140+100i ± 20, so the ranges never overlap and at most one door matches; its
      // location is also handed to the canvas.
      for (int i = 0; i < this.doors.length; ++i) {
         if (Math.abs(player.x - 140 - 100 * i) <= 20) {
            this.door = i;
            this.logic.canvas.doorLocation = (byte) this.doors[i];
         }
      }

      this.hideMarker = !this.atSavePoint && this.door == -1;
      // Set to 1 at the save point and 3 otherwise, even while the marker is hidden.
      this.logic.markerType = this.atSavePoint ? 1 : 3;
      this.logic.camera.follow(player.x, this.width);
      this.logic.canvas.playerX = player.x;
      this.logic.canvas.playerY = player.top;
   }

   /**
    * The location behind the door the player stands at.
    */
   int doorLocation() {
      // Valid only while door is not -1.
      return this.doors[this.door];
   }

   void draw() {
      Graphics g = this.logic.canvas.graphics;
      int offset = this.logic.camera.offsetX;
      g.setColor(8421631);
      g.fillRect(0, 0, 240, 260);
      g.setColor(6313776);
      g.fillRect(0, 260, 240, 60);
      g.setColor(12632256);
      // The save point ellipse is centred on world x 40.
      g.drawArc(40 - offset - 15, 250, 30, 16, 0, 360);

      for (int i = 0; i < this.doors.length; ++i) {
         int x = 140 + 100 * i - offset;
         g.setColor(10506272);
         // Each house is 80 px wide and centred on its door x, with a roof peak at y 150 and a
         // doorway from y 225 down to the ground at 260.
         g.fillRect(x - 40, 180, 80, 80);
         g.setColor(6303776);
         g.fillTriangle(x - 45, 180, x + 45, 180, x, 150);
         g.setColor(4202496);
         g.fillRect(x - 10, 225, 20, 35);
      }
   }
}
