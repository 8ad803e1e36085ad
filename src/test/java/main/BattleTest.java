/*
 * Battle tests that all share one running game. start enters the village through Game.village,
 * holds 6 until the state becomes 8, and closes the arrival message. Before each test, the setup
 * waits for state 8 again. Then, with the loop paused through Game.set, it clears the enemies,
 * puts the player at x 300 facing 1 with full hp and no anger, and calls battle.spawn. Tests press
 * keys through KeyInput and assert on fields of Game.logic and Game.canvas, so each test must
 * leave the game where the next setup's waitFor(8) can succeed.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.KeyInput;

public class BattleTest {

   @BeforeClass
   public static void start() throws Exception {
      Game.village();
      // 6 is held, not tapped, until the state turns to 8; arrive then waits for message 7 and
      // closes it with 5.
      KeyInput.press('6');
      Game.waitFor(8);
      KeyInput.release('6');
      Game.arrive(8);
   }

   /**
    * Each test starts in the first field with a fresh wave and full hp.
    */
   @Before
   public void wave() throws Exception {
      Game.waitFor(8);
      // The changes run while the loop is paused, so no frame sees the enemies cleared but the
      // wave not yet spawned.
      Game.set(() -> {
         Actor player = Game.logic.scene.player;
         // Enemies are cleared before spawn so that each test sees only the wave that spawn adds;
         // later tests read elementAt(0), which throws if spawn added none.
         Game.logic.scene.enemies.removeAllElements();
         player.x = 300;
         player.facing = 1;
         player.hp = player.maxHp;
         player.anger = 0;
         Game.logic.battle.spawn();
      });
   }

   @Test
   public void holdingFiveWinsWithRewards() throws Exception {
      // Money and story stage are read before the fight so the rewards can be checked as
      // differences.
      int money = Game.logic.money;
      int stage = Game.logic.storyStage;
      // 5 stays held until the state reaches 30; until gives up after 300 polls of 50 ms, about 15
      // seconds.
      KeyInput.press('5');
      Game.until(() -> Game.logic.state == 30);
      KeyInput.release('5');
      // rewards[0] must hold 24 and 80, and the 80 must be exactly what money grew by.
      assertEquals(24, Game.logic.rewards[0][0]);
      assertEquals(80, Game.logic.rewards[0][1]);
      assertEquals(money + 80, Game.logic.money);
      assertEquals(stage + 1, Game.logic.storyStage);
      // One more 5 leaves state 30 for state 8 with a fade text and hint 1 showing.
      Game.key('5');
      assertEquals(8, Game.logic.state);
      assertNotNull(Game.canvas.fadeText);
      assertTrue(Game.canvas.showHint);
      assertEquals(1, Game.canvas.hintIndex);
      // 0 waits until the fade is over, because waitFor also requires fadeText to be null.
      Game.waitFor(8);
      // an empty field opens the map
      Game.key('0');
      assertEquals(21, Game.logic.state);
      // RS leaves state 21; the next setup then waits for state 8.
      Game.key(Game.RS);
   }

   @Test
   public void fiveHitsAnEnemyStandingOnThePlayerFacingEitherWay() throws Exception {
      Actor enemy = (Actor) Game.logic.scene.enemies.elementAt(0);
      // The loop runs twice, with facing 1 and then -1; side copies facing because the lambda
      // needs an effectively final variable.
      for (int facing = 1; facing >= -1; facing -= 2) {
         int side = facing;
         Game.set(() -> {
            Game.logic.scene.player.facing = side;
            // With the player at 300, the enemy goes to 295 for facing 1 and to 305 for facing -1,
            // always 5 px on the side whose sign is opposite to the facing.
            enemy.x = 300 - 5 * side;
            // hp is reset to 1000 on each pass so that a hit in either pass shows as a drop below
            // it.
            enemy.hp = 1000;
         });
         Game.key('5');
         assertTrue(enemy.hp < 1000);
      }
   }

   @Test
   public void specialsNeedAnger() throws Exception {
      Actor player = Game.logic.scene.player;
      Game.key('7');
      assertEquals(0, player.anger);
      assertEquals(300, player.x);
      // With anger 30, 7 moves the player 60 px, from 300 to 360, and uses all 30 anger.
      Game.set(() -> player.anger = 30);
      Game.key('7');
      assertEquals(360, player.x);
      assertEquals(0, player.anger);
      // 8 needs weapon level 3
      Game.set(() -> player.anger = 50);
      Game.key('8');
      assertEquals(50, player.anger);
   }

   @Test
   public void holdingAwayDefends() throws Exception {
      Actor player = Game.logic.scene.player;
      // The wait lasts until the first enemy's attackTimer is above 0, so the held 4 overlaps an
      // attack.
      Game.until(() -> ((Actor) Game.logic.scene.enemies.elementAt(0)).attackTimer > 0);
      // 4 is held for 2.5 seconds; hp must stay full and x must stay at 300, so 4 does not walk
      // the player here.
      KeyInput.press('4');
      Thread.sleep(2500);
      KeyInput.release('4');
      assertEquals(player.maxHp, player.hp);
      assertEquals(300, player.x);
      // Once 4 is released, the player must lose hp within the polling limit, which shows that the
      // enemies still attack.
      Game.until(() -> player.hp < player.maxHp);
   }

   @Test
   public void mapAndRightEdgeAreShutWhileEnemiesLive() throws Exception {
      // With an enemy alive, 0 gives message 8 instead of the map, and 5 closes it.
      Game.key('0');
      assertEquals(8, Game.messageOf());
      Game.key('5');
      // At x 700, holding 6 for 600 ms must give message 18, keep state 8 and stop the player at
      // 720.
      Game.set(() -> Game.logic.scene.player.x = 700);
      Game.hold('6', 600);
      assertEquals(18, Game.messageOf());
      assertEquals(8, Game.logic.state);
      assertEquals(720, Game.logic.scene.player.x);
      Game.key('5');
   }

   @Test
   public void zeroHpReturnsToTheTitle() throws Exception {
      // At hp 1, the enemies of the setup's wave must bring on state 5 within the polling limit.
      Game.set(() -> Game.logic.scene.player.hp = 1);
      Game.waitFor(5);
      // continue brings the saved game back to the village
      Game.until(() -> Game.logic.titleMenuShown);
      Game.slide('4');
      Game.key('5');
      Game.waitFor(6);
      Game.until(() -> !Game.logic.messageShown);
      // Holding 6 out of the village returns to state 8 for the setups of later tests.
      KeyInput.press('6');
      Game.waitFor(8);
      KeyInput.release('6');
   }
}
