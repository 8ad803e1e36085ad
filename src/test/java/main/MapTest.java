/*
 * Map tests that run in name order on the game Game.village leaves. The first opens the map in the
 * village with 0, checks which points 5 refuses and closes it again; the second walks into the
 * field, pays for a trip back and returns free. point sends digit keys and waits for
 * logic.cursorVisible before any further key.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.KeyInput;

// the refusals in the village first, then the trips
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

   @BeforeClass
   public static void start() throws Exception {
      Game.village();
   }

   private static void point(String keys) throws InterruptedException {
      Game.keys(keys);
      Game.until(() -> Game.logic.cursorVisible);
   }

   @Test
   public void closedAndCurrentPointsAreRefused() throws Exception {
      Game.key('0');
      assertEquals(21, Game.logic.state);
      assertEquals(0, Game.logic.selectedPoint);
      Game.key('5');
      assertEquals(10, Game.messageOf());
      Game.key('5');
      point("6");
      Game.key('5');
      assertEquals(9, Game.messageOf());
      Game.key('5');
      Game.key(Game.RS);
      assertEquals(6, Game.logic.state);
   }

   @Test
   public void paidTripFromAFieldAndFreeTripBack() throws Exception {
      KeyInput.press('6');
      Game.waitFor(8);
      KeyInput.release('6');
      Game.arrive(8);
      Game.set(() -> {
         Game.logic.scene.enemies.removeAllElements();
         // 119 is one short of the trip's price, which comes to 120 from the checks below, so LS
         // must give message 16 and leave money at 119.
         Game.logic.money = 119;
      });
      Game.key('0');
      assertEquals(1, Game.logic.selectedPoint);
      point("4");
      Game.key('5');
      assertTrue(Game.logic.confirmTeleport);
      Game.key(Game.LS);
      assertEquals(16, Game.messageOf());
      Game.key('5');
      // With 200, the trip goes through and money drops by teleportCost(24, 0); the later check of
      // 80 fixes that price at 120.
      Game.set(() -> Game.logic.money = 200);
      Game.key('5');
      Game.key(Game.LS);
      assertEquals(200 - GameCanvas.teleportCost(24, 0), Game.logic.money);
      Game.waitFor(6);
      assertEquals(0, Game.logic.location);
      Game.until(() -> !Game.logic.messageShown);
      Game.key('0');
      // The trip from the village back to location 24 is free, so money stays at 80.
      point("8");
      Game.key('5');
      Game.key('5');
      Game.waitFor(8);
      assertEquals(24, Game.logic.location);
      assertEquals(80, Game.logic.money);
   }
}
