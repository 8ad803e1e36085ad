/*
 * Runs a side-scrolling fight a frame at a time: update reads keys through KeyInput, moves the
 * player under gravity and fires at most one attack through hit. Only while GameLogic's state is 8
 * does it then walk and time the enemies, check for defeat, spawn a new wave and handle the
 * field's edges. hit removes killed enemies and calls GameLogic.win when the list empties, while
 * lose, leaveArea and showMessage hand control back to GameLogic. enter must run before update so
 * the player's x and the first wave exist. Every effect is an int triple {x, y, frames left}.
 */
package main;

import javax.microedition.lcdui.Graphics;
import unnamed.KeyInput;

/**
 * A field 720 px wide with its ground at y 260: the player's moves and the enemies' attacks.
 */
public final class Battle {

   static final int WIDTH = 720;
   private GameLogic logic;
   private boolean running;
   /**
    * Starting at -10 means the first tap at frame 0 is 10 frames from it, more than the 3 that
    * count as a double tap.
    */
   private int lastLeftTap = -10;
   private int lastRightTap = -10;
   /**
    * Frames before a held 5 may strike again.
    */
   private int attackCooldown;
   /**
    * Hits in a chain where each one came within 20 frames of the one before.
    */
   int combo;
   /**
    * Starting 100 frames back keeps the first hit from extending a combo, and keeps draw's
    * 20-frame combo window shut.
    */
   private int lastHitFrame = -100;

   Battle(GameLogic logic) {
      this.logic = logic;
   }

   /**
    * fromRight puts the player 20 px in from the right edge (x 700); otherwise it goes at x 20.
    */
   void enter(boolean fromRight) {
      this.logic.scene.player.x = fromRight ? WIDTH - 20 : 20;
      this.combo = 0;
      this.spawn();
   }

   /**
    * Three enemies on the far side of the player, with hp and attack growing with the location.
    */
   void spawn() {
      Actor player = this.logic.scene.player;
      // Enemies appear on the wider side: from x 20 the wave stands at 220, 280 and 340; from x
      // 700 it stands at 500, 440 and 380.
      int side = player.x < WIDTH / 2 ? 1 : -1;

      for (int i = 0; i < 3; ++i) {
         Actor enemy = new Actor();
         enemy.x = player.x + side * (200 + 60 * i);
         // Location 23 gives 40 hp and 8 attack; location 25 gives 70 hp and 14 attack.
         enemy.maxHp = enemy.hp = 40 + 15 * (this.logic.location - 23);
         enemy.attack = 8 + 3 * (this.logic.location - 23);
         this.logic.scene.enemies.addElement(enemy);
      }

      this.logic.canvas.showHint = false;
   }

   void update() {
      Scene scene = this.logic.scene;
      Actor player = scene.player;
      int counter = this.logic.counter;

      // Counts each effect down and drops it at 0; walking backwards keeps removals from shifting
      // entries still to be visited.
      for (int i = scene.effects.size() - 1; i >= 0; --i) {
         if (--((int[]) scene.effects.elementAt(i))[2] <= 0) {
            scene.effects.removeElementAt(i);
         }
      }

      boolean left = KeyInput.isHeld(KeyInput.KEY_4);
      boolean right = KeyInput.isHeld(KeyInput.KEY_6);
      // a second tap within 3 frames runs until the key is released
      if (KeyInput.isPressed(KeyInput.KEY_4)) {
         // Taps at frames 50 and 52 are 2 apart, so the player runs; running then lasts while
         // either key is held, because it clears only when both are up.
         this.running = counter - this.lastLeftTap <= 3;
         this.lastLeftTap = counter;
      } else if (KeyInput.isPressed(KeyInput.KEY_6)) {
         this.running = counter - this.lastRightTap <= 3;
         this.lastRightTap = counter;
      } else if (!left && !right) {
         this.running = false;
      }

      // holding the key away from an enemy whose blow is coming defends instead of walking
      boolean defending = false;

      for (int i = 0; i < scene.enemies.size(); ++i) {
         Actor enemy = (Actor) scene.enemies.elementAt(i);
         defending |= enemy.attackTimer > 0 && Math.abs(player.x - enemy.x) <= 30 && (enemy.x > player.x ? left : right);
      }

      // In the air neither branch below runs, so speedX keeps the value it had at take-off.
      boolean onGround = player.y >= 260;
      if (defending && onGround) {
         player.speedX = 0;
      } else if (onGround) {
         // Any of 1, 2 or 3 jumps: 1 leaps left, 3 right, 2 straight up. With gravity 3, y goes
         // 245, 233, 224, 218, 215, 215, 218, 224, 233, 245, 260, so the peak is 45 px up and the
         // jump takes 11 frames.
         if (KeyInput.isPressed(KeyInput.KEY_1 | KeyInput.KEY_2 | KeyInput.KEY_3)) {
            player.speedY = -15;
            player.speedX = KeyInput.isPressed(KeyInput.KEY_1) ? -8 : KeyInput.isPressed(KeyInput.KEY_3) ? 8 : 0;
         } else {
            int speed = this.running ? 16 : 8;
            player.speedX = left ? -speed : right ? speed : 0;
         }
      }

      // Facing follows the held key even while defending or in the air.
      if (left || right) {
         player.facing = left ? -1 : 1;
      }

      player.x += player.speedX;
      player.y += player.speedY;
      if (player.y < 260) {
         player.speedY += 3;
      } else {
         player.y = 260;
         player.speedY = 0;
      }

      player.top = player.y - 40;
      if (this.attackCooldown > 0) {
         --this.attackCooldown;
      }

      // A fresh press always strikes. Held, the cooldown of 2 counts down before this check, so a
      // strike lands every second frame: range 40, single damage, front only.
      if (KeyInput.isPressed(KeyInput.KEY_5) || KeyInput.isHeld(KeyInput.KEY_5) && this.attackCooldown == 0) {
         this.attackCooldown = 2;
         this.hit(40, 1, false);
      } else if (KeyInput.isPressed(KeyInput.KEY_7) && onGround && player.anger >= 30) {
         // Dash strike: ground only, 30 anger, range 80 at double damage. The 60 px step forward
         // comes after the hit, so targets are measured from where the player started.
         player.anger -= 30;
         this.hit(80, 2, false);
         player.x += 60 * player.facing;
      } else if (KeyInput.isPressed(KeyInput.KEY_8) && scene.weaponLevel >= 3 && player.anger >= 50) {
         // Needs weapon level 3 and 50 anger. It hits both sides within 60 at triple damage and
         // works in the air.
         player.anger -= 50;
         this.hit(60, 3, true);
      } else if (KeyInput.isPressed(KeyInput.KEY_9) && onGround && scene.weaponLevel >= 6 && player.anger >= 80) {
         // A range of WIDTH reaches the whole field, on both sides, at four times the damage.
         player.anger -= 80;
         this.hit(WIDTH, 4, true);
      }

      // A kill above may have called win, which moves the state to 30; enemy moves, exits and
      // spawns then wait until the field is resumed.
      if (this.logic.state != 8) {
         return;
      }

      for (int i = 0; i < scene.enemies.size(); ++i) {
         Actor enemy = (Actor) scene.enemies.elementAt(i);
         int dx = player.x - enemy.x;
         // Enemies always turn toward the player; dx < 0 means the player is to their left.
         enemy.facing = dx < 0 ? -1 : 1;
         if (enemy.attackTimer > 0) {
            // the blow lands after 10 frames, and the next one starts at once within reach
            if (--enemy.attackTimer == 0 && Math.abs(dx) <= 30) {
               // If the player left reach before the count ended, the timer stays 0 and the enemy
               // walks again on the next frame.
               enemy.attackTimer = 10;
               // A blocked blow adds a 2-frame spark 10 px below the player's head.
               if (defending && (enemy.facing > 0 ? right : left)) {
                  scene.effects.addElement(new int[]{player.x, player.top + 10, 2});
               } else if (player.y > 240) {
                  // Being higher than 20 px above the ground dodges the blow. Damage is attack
                  // minus half of stats[1], at least 1: attack 8 against stats[1] 6 deals 5, and
                  // against 20 it deals 1.
                  player.hp -= Math.max(1, enemy.attack - scene.stats[1] / 2);
               }
            }
         } else if (Math.abs(dx) > 30) {
            // Walks 4 px a frame until within 30 px, and then starts a 10-frame wind-up.
            enemy.x += 4 * enemy.facing;
         } else {
            enemy.attackTimer = 10;
         }
      }

      // hp is clamped at 0 so the bar never draws a negative width.
      if (player.hp <= 0) {
         player.hp = 0;
         this.logic.lose();
         return;
      }

      // While the player moves on a cleared field, a new wave comes with chance 5 × (100 −
      // stats[5]) in 10000 per frame: 5% at stats[5] 0, never at 100.
      if (player.speedX != 0 && scene.enemies.isEmpty() && this.logic.random.nextInt(10000) < 5 * (100 - scene.stats[5])) {
         this.spawn();
      }

      // Only the right edge is held shut while enemies remain. The left edge, or the right edge
      // once the field is clear, goes to leaveArea with −1 or 1.
      if (player.x > WIDTH && !scene.enemies.isEmpty()) {
         player.x = WIDTH;
         this.logic.showMessage(18);
      } else if (player.x < 0 || player.x > WIDTH) {
         this.logic.leaveArea(player.x < 0 ? -1 : 1, WIDTH);
      }

      this.logic.camera.follow(player.x, WIDTH);
   }

   /**
    * Hits the enemies within range in front of the player or overlapping it (centres within half
    * the 24 px actor width), or on both sides. A crit doubles the damage; each hit raises anger
    * and the combo.
    */
   private void hit(int range, int multiplier, boolean bothSides) {
      Scene scene = this.logic.scene;
      Actor player = scene.player;

      // Walks backwards so removeElementAt never skips an enemy.
      for (int i = scene.enemies.size() - 1; i >= 0; --i) {
         Actor enemy = (Actor) scene.enemies.elementAt(i);
         int dx = enemy.x - player.x;
         // A forward-only attack still reaches 12 px behind the player's centre: facing right, an
         // enemy at dx −10 is hit and one at dx −13 is not.
         if (Math.abs(dx) > range || !bothSides && dx * player.facing < -12) {
            continue;
         }

         // stats[0] 10 with the dash's multiplier of 2 deals 20; a crit, with a chance of stats[2]
         // percent, deals 40.
         int damage = scene.stats[0] * multiplier;
         if (this.logic.random.nextInt(100) < scene.stats[2]) {
            damage *= 2;
         }

         enemy.hp -= damage;
         scene.effects.addElement(new int[]{enemy.x, enemy.top + 10, 3});
         player.anger = Math.min(player.maxAnger, player.anger + 5 + scene.stats[7]);
         // Several enemies hit in one strike each add one to the combo.
         this.combo = this.logic.counter - this.lastHitFrame <= 20 ? this.combo + 1 : 1;
         this.lastHitFrame = this.logic.counter;
         if (enemy.hp <= 0) {
            scene.enemies.removeElementAt(i);
            // The list empties only once, so win runs at most once per wave.
            if (scene.enemies.isEmpty()) {
               this.logic.win();
            }
         }
      }
   }

   void draw() {
      Graphics g = this.logic.canvas.graphics;
      Actor player = this.logic.scene.player;
      g.setColor(3158112);
      g.fillRect(0, 0, 240, 260);
      g.setColor(4218928);
      g.fillRect(0, 260, 240, 60);
      g.setColor(2113552);

      // Pillars stand every 120 world px from 0 to 720, seven in all, placed on screen through the
      // camera.
      for (int x = 0; x <= WIDTH; x += 120) {
         g.fillRect(this.logic.camera.toScreenX(x) - 5, 200, 10, 60);
      }

      g.setColor(16711680);
      // Each bar is 100 px at full: 35 of 70 hp fills 50 px.
      g.fillRect(10, 10, 100 * player.hp / player.maxHp, 6);
      g.setColor(255);
      g.fillRect(10, 20, 100 * player.anger / player.maxAnger, 6);
      g.setColor(16777215);
      g.drawRect(10, 10, 100, 6);
      g.drawRect(10, 20, 100, 6);
      // The combo count shows only from 2 hits up, and only while the last hit is within 20
      // frames.
      if (this.combo > 1 && this.logic.counter - this.lastHitFrame <= 20) {
         this.logic.canvas.drawNumber(this.combo, GameCanvas.countDigits(this.combo), 150, 80, 27, 16777215, this.logic.digitImage, 4, 20);
      }
   }
}
