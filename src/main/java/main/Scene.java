/*
 * Holds the player's weapon and socket state and turns it into stats, and draws the area's actors,
 * hit sparks and the world map through the shared camera and renderer. updateStats must run after
 * any change to the sockets, weapon level or source counts, because the player's maxima, and the
 * clamping of hp and anger, come only from it. The weapon table is filled once in the constructor
 * and read by weaponLevel, which must stay within 0..10.
 */
package main;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's weapon, stats and sockets, the actors and effects of the current area, and the
 * world map's teleport points.
 */
public final class Scene {

   /**
    * Column 12 of the weapon table for levels 0..10; levels 6..10 all share the last value, 5.
    */
   private static final int[] LAYOUT_ROWS = {0, 0, 1, 2, 3, 4, 5, 5, 5, 5, 5};
   private GameLogic logic;
   Actor player = new Actor();
   Vector enemies = new Vector();
   /**
    * Hit sparks as {x, y, frames left}.
    */
   Vector effects = new Vector();
   int[] stats = new int[8];
   int[] bonusStats = new int[12];
   /**
    * Per slot: item id (-1 when empty), level and value.
    */
   int[][] sockets = new int[7][3];
   int weaponLevel;
   int weaponExp;
   int[][] weaponTable = new int[11][13];
   int lifeSources;
   int angerSources;
   /**
    * Map x, map y and location of each point of the route, in story order.
    */
   int[][] teleportPoints = new int[3][20];
   boolean[] circles = new boolean[20];
   Image[] mapIcons;

   Scene(GameLogic logic) {
      this.logic = logic;
      int[] route = {0, 24, 23, 25, 26, 5, 27, 28, 29, 30, 11, 31, 32, 33, 34, 37, 36, 35, 38, 39};

      for (int i = 0; i < 20; ++i) {
         // Points step 22 px in x, from 30 to 448, inside the 480 px map. Their y is 40 plus i*53
         // mod 160, giving 40..199; for example, point 3 gets 40+159 = 199.
         this.teleportPoints[0][i] = 30 + i * 22;
         this.teleportPoints[1][i] = 40 + i * 53 % 160;
         this.teleportPoints[2][i] = route[i];
      }

      // For each level, columns 3..6 hold base stats 0..3 (level 2 gives 26, 13, 7 and 160) and
      // column 7 holds the anger base (120 at level 2); the other columns stay 0.
      for (int level = 0; level <= 10; ++level) {
         this.weaponTable[level][3] = 10 + 8 * level;
         this.weaponTable[level][4] = 5 + 4 * level;
         this.weaponTable[level][5] = 5 + level;
         this.weaponTable[level][6] = 100 + 30 * level;
         this.weaponTable[level][7] = 100 + 10 * level;
         this.weaponTable[level][12] = LAYOUT_ROWS[level];
      }
   }

   /**
    * Stats of the weapon with the given sockets: the weapon's row, gems by id, god stones into
    * stats 4..7, hero stones into bonus 8..11, which raise crit, defence, hp and attack by percent.
    */
   void computeStats(int[][] sockets, int[] stats, int[] bonus) {
      for (int i = 0; i < stats.length; ++i) {
         // Stats 0..3 start from columns 3..6 of the weapon row, while stats 4..7 start at 0 and
         // are filled only by stones.
         stats[i] = i < 4 ? this.weaponTable[this.weaponLevel][3 + i] : 0;
      }

      for (int i = 0; i < bonus.length; ++i) {
         bonus[i] = 0;
      }

      for (int i = 0; i < sockets.length; ++i) {
         int id = sockets[i][0];
         if (id == -1) {
            continue;
         }

         // Gems (ids 0..3) add their value to the stat with the same index. Ids 4..11 pair into
         // bonus 8..11, so 4 and 5 go to 8. Ids 12..19 pair into stats 4..7, so 19 goes to 7.
         if (id < 4) {
            stats[id] += sockets[i][2];
         } else if (id < 12) {
            bonus[8 + (id - 4) / 2] += sockets[i][2];
         } else {
            stats[4 + (id - 12) / 2] += sockets[i][2];
         }
      }

      // Each percent is applied after the multiply, with integer division: stat 0 of 26 with a 20
      // percent bonus gains 26*20/100 = 5, becoming 31.
      stats[2] += stats[2] * bonus[8] / 100;
      stats[1] += stats[1] * bonus[9] / 100;
      stats[3] += stats[3] * bonus[10] / 100;
      stats[0] += stats[0] * bonus[11] / 100;
      // Life sources add a flat 50 each after the percent bonus, so that bonus never scales them.
      stats[3] += 50 * this.lifeSources;
   }

   /**
    * Recomputes the stats from the sockets; the maxima follow.
    */
   void updateStats() {
      this.computeStats(this.sockets, this.stats, this.bonusStats);
      // Stat 3 is the maximum hp. Maximum anger comes instead from column 7 of the weapon row plus
      // 50 per anger source.
      this.player.maxHp = this.stats[3];
      this.player.maxAnger = this.weaponTable[this.weaponLevel][7] + 50 * this.angerSources;
      // Clamping only lowers hp and anger when the maxima drop; it never refills them.
      this.player.hp = Math.min(this.player.hp, this.player.maxHp);
      this.player.anger = Math.min(this.player.anger, this.player.maxAnger);
   }

   /**
    * Draws the module of one frame at x, y (through the camera), centred or from its top left.
    */
   void drawAnimation(Image[] images, short[][] frameData, short[][] moduleData, int x, int y, int frame, boolean centred) {
      // A frame row holds a module index and an x, y offset, and a module row holds an image index
      // and its source rectangle.
      short[] f = frameData[frame];
      short[] m = moduleData[f[0]];
      // Anchor 3 is HCENTER|VCENTER and 20 is TOP|LEFT.
      this.logic.canvas.graphics.drawRegion(images[m[0]], m[1], m[2], m[3], m[4], 0, this.logic.camera.toScreenX(x) + f[1], this.logic.camera.toScreenY(y) + f[2], centred ? 3 : 20);
   }

   private void drawActor(Actor actor, Image image) {
      // Only x is shifted by the camera; actor.y is passed through unshifted.
      this.logic.canvas.renderer.drawImage(image, this.logic.camera.toScreenX(actor.x), actor.y, actor.facing < 0 ? 2 : 0, 33);
      if (actor != this.player) {
         Graphics g = this.logic.canvas.graphics;
         g.setColor(16711680);
         // The enemy health bar is 24 px wide at full hp (12 px at half hp) and sits 6 px above
         // actor.top.
         g.fillRect(this.logic.camera.toScreenX(actor.x) - 12, actor.top - 6, 24 * actor.hp / actor.maxHp, 3);
      }
   }

   void drawActors() {
      for (int i = 0; i < this.enemies.size(); ++i) {
         this.drawActor((Actor) this.enemies.elementAt(i), this.logic.enemyImage);
      }

      this.drawActor(this.player, this.logic.playerImage);
   }

   void drawEffects() {
      for (int i = 0; i < this.effects.size(); ++i) {
         int[] effect = (int[]) this.effects.elementAt(i);
         this.logic.canvas.renderer.drawImage(this.logic.effectImage, this.logic.camera.toScreenX(effect[0]), effect[1], 0, 3);
      }
   }

   /**
    * The 480 x 220 map, the route between its points and each point's circle, open or not.
    */
   void drawWorldMap() {
      Graphics g = this.logic.canvas.graphics;
      // Only the horizontal offset scrolls the map, so point y values are drawn as screen y.
      int offset = this.logic.camera.offsetX;
      g.setColor(3368516);
      g.fillRect(0, 0, 240, 232);
      g.setColor(10526880);

      // Lines join consecutive points in story order, which also runs left to right because x
      // grows with the index.
      for (int i = 1; i < 20; ++i) {
         g.drawLine(this.teleportPoints[0][i - 1] - offset, this.teleportPoints[1][i - 1], this.teleportPoints[0][i] - offset, this.teleportPoints[1][i]);
      }

      for (int i = 0; i < 20; ++i) {
         // Icon 9 marks a point whose circle flag is set, and icon 8 one whose flag is not.
         this.logic.canvas.renderer.drawImage(this.mapIcons[this.circles[i] ? 9 : 8], this.teleportPoints[0][i] - offset, this.teleportPoints[1][i], 0, 3);
      }
   }
}
