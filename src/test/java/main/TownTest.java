/*
 * Village tests that run in name order after start, which plays the new-game path step by step
 * instead of calling Game.village. The intro reaches page 1, 0 leads to state 3 showing
 * eventTexts[0], state 7 shows a tip, and state 6 opens at location 0 with message -1 and then
 * message 7, leaving saveState at 1. The tests walk to fixed x positions and press keys;
 * menuItemsWork goes to the title and continues back in, and villageEdgesAndTheInnOfTheNextTown,
 * last by name, leaves for the field and travels on to location 5.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.KeyInput;

// the village's tests first, then the way out of it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {

   @BeforeClass
   public static void start() throws Exception {
      Game.title();
      Game.key('5');
      Game.waitFor(4);
      // a page lasts 90 frames, then the next one's lines start over
      Game.until(() -> Game.logic.introPage == 1);
      Game.key('0');
      Game.until(() -> Game.logic.state == 3 && Game.canvas.fadeText != null);
      assertEquals(Game.canvas.eventTexts[0], Game.canvas.fadeText);
      Game.until(() -> Game.logic.state == 7);
      // tipIndex must lie in 0 to 19.
      assertTrue(Game.canvas.tipIndex >= 0 && Game.canvas.tipIndex < 20);
      Game.until(() -> Game.logic.state == 6);
      assertEquals(0, Game.logic.location);
      assertTrue(Game.logic.messageShown && Game.logic.messageId == -1);
      Game.until(() -> Game.logic.messageShown && Game.logic.messageId == 7);
      Game.key('5');
      assertFalse(Game.logic.messageShown);
      assertEquals(1, Game.logic.saveState);
   }

   @Test
   public void markersShowAtTheSavePointAndDoors() throws Exception {
      // At x 40, marker type 1 shows; at 95, none; at 240, type 3 with door location 2.
      Game.walkTo(40);
      assertFalse(Game.logic.town.hideMarker);
      assertEquals(1, Game.logic.markerType);
      Game.walkTo(95);
      assertTrue(Game.logic.town.hideMarker);
      Game.walkTo(240);
      assertFalse(Game.logic.town.hideMarker);
      assertEquals(3, Game.logic.markerType);
      assertEquals(2, Game.canvas.doorLocation);
      // Here offsetX equals x - 120, which puts the player in the middle of the 240 px wide screen
      // that Game.start sets.
      assertEquals(Game.logic.camera.offsetX, Game.logic.scene.player.x - 120);
   }

   @Test
   public void houseDialogRevealsAndCloses() throws Exception {
      // At x 340, 5 starts the script with firstLine 0; two more 5s end it, and firstLine returns
      // to -1.
      Game.walkTo(340);
      Game.key('5');
      assertTrue(Game.logic.script.running);
      assertEquals(0, Game.canvas.firstLine);
      Game.key('5');
      Game.key('5');
      assertFalse(Game.logic.script.running);
      assertEquals(-1, Game.canvas.firstLine);
   }

   @Test
   public void villageEdgesAndTheInnOfTheNextTown() throws Exception {
      Game.walkTo(20);
      // At x 20, holding 4 gives message 18, the same id BattleTest gets at the field's right
      // edge.
      Game.hold('4', 500);
      assertEquals(18, Game.logic.messageId);
      Game.key('5');
      // the right edge leads to the first field
      KeyInput.press('6');
      Game.waitFor(8);
      KeyInput.release('6');
      Game.arrive(8);
      assertEquals(24, Game.logic.location);
      Game.set(() -> {
         Game.logic.scene.enemies.removeAllElements();
         // With circles[5] set, four 6s bring the cursor to the point whose trip, paid by LS out
         // of 1000, arrives at location 5; hp 10 lets the inn check below show a refill.
         Game.logic.scene.circles[5] = true;
         Game.logic.scene.player.hp = 10;
         Game.logic.money = 1000;
      });
      Game.key('0');
      Game.keys("6666");
      Game.until(() -> Game.logic.cursorVisible);
      Game.key('5');
      Game.key(Game.LS);
      Game.waitFor(6);
      Game.until(() -> !Game.logic.messageShown);
      assertEquals(5, Game.logic.location);
      Game.walkTo(140);
      // At x 140 in location 5, 5 gives message 17 and restores hp from 10 to maxHp.
      Game.key('5');
      assertEquals(17, Game.logic.messageId);
      assertEquals(Game.logic.scene.player.maxHp, Game.logic.scene.player.hp);
      Game.key('5');
   }

   @Test
   public void menuItemsWork() throws Exception {
      // RS opens the menu in state 12; its items are walked with 8 and 2, opened with 5, and left
      // with RS.
      Game.key(Game.RS);
      assertEquals(12, Game.logic.state);
      Game.key('8');
      Game.key('5');
      assertEquals(13, Game.logic.state);
      Game.key(Game.RS);
      Game.key('8');
      Game.key('5');
      assertEquals(14, Game.logic.state);
      Game.key(Game.RS);
      // Two 2s from the third item reach the first, whose 5 returns to state 6; one 2 from the
      // first wraps to the last item, which SaveTest reaches with three 8s and which leads to
      // state 5.
      Game.key('2');
      Game.key('2');
      Game.key('5');
      assertEquals(6, Game.logic.state);
      Game.key(Game.RS);
      Game.key('2');
      Game.key('5');
      assertEquals(5, Game.logic.state);
      // back to the town through continue, the last item
      Game.until(() -> Game.logic.titleMenuShown);
      // 4 slides to continue, and 5 loads the save that arriving in the village made.
      Game.slide('4');
      Game.key('5');
      Game.waitFor(6);
      Game.until(() -> !Game.logic.messageShown);
   }
}
