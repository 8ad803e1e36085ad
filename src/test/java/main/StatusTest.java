/*
 * Socket tests on the game that Game.village leaves. The setup waits for state 6 or 11 and closes
 * an open status screen with RS. sockets then replaces the bag, clears all seven sockets,
 * recomputes stats, sets money to 100, and opens tab 1 of the status screen in state 11. Tests
 * pick a socket with 8, try items with 5 and confirm with LS, checking socketError, previewStats,
 * money, sockets and the bag.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatusTest {

   @BeforeClass
   public static void start() throws Exception {
      Game.village();
   }

   /**
    * Each test opens the socket tab with the given items in the bag and empty sockets.
    */
   private static void sockets(int... ids) throws Exception {
      Game.set(() -> {
         Game.logic.bag = Game.bagOf(ids);
         for (int i = 0; i < 7; ++i) {
            Game.logic.scene.sockets[i][0] = -1;
         }
         // updateStats runs after the clearing, so the stats[0] the tests read carries no socket
         // bonus.
         Game.logic.scene.updateStats();
         Game.logic.money = 100;
      });
      Game.key(Game.LS);
      assertEquals(11, Game.logic.state);
      Game.key('6');
      assertEquals(1, Game.logic.statusPanel.tabIndex);
   }

   @Before
   public void town() throws Exception {
      // A test may end with the status screen open, and RS closes it here.
      Game.until(() -> Game.logic.state == 6 || Game.logic.state == 11);
      if (Game.logic.state == 11) {
         Game.key(Game.RS);
      }
   }

   @Test
   public void embeddingTheAttackGemRaisesAttackAndCosts25() throws Exception {
      sockets(20, 0);
      int attack = Game.logic.scene.stats[0];
      // 5 on socket 0 opens state 16 showing socketError 2 for the first item, id 20; 8 moves to
      // id 0, which gives error -1 and a preview of attack + 3.
      Game.key('5');
      assertEquals(16, Game.logic.state);
      assertEquals(2, Game.logic.socketError);
      Game.key('8');
      assertEquals(-1, Game.logic.socketError);
      assertEquals(attack + 3, Game.logic.previewStats[0]);
      Game.key('5');
      assertEquals(20, Game.logic.state);
      // LS confirms: state 20 passes back to 11, money drops from 100 to 75, socket 0 holds {0, 1,
      // 3}, and one item leaves the bag.
      Game.key(Game.LS);
      Game.waitFor(11);
      assertEquals(75, Game.logic.money);
      assertEquals(attack + 3, Game.logic.scene.stats[0]);
      assertArrayEquals(new int[]{0, 1, 3}, Game.logic.scene.sockets[0]);
      assertEquals(1, Game.logic.bag.size);
      // 7 unloads it again
      Game.key('7');
      assertEquals(-1, Game.logic.scene.sockets[0][0]);
      assertEquals(attack, Game.logic.scene.stats[0]);
      assertEquals(2, Game.logic.bag.size);
   }

   @Test
   public void socketErrorsRefuseTheWrongItems() throws Exception {
      // Errors seen with ids 12 and 0: 1 for the first 5 on socket 0; -1 and then 0 for the two
      // items on socket 4, which one 8 reaches from socket 0; and 3 with an empty bag.
      sockets(12, 0);
      Game.key('5');
      assertEquals(1, Game.logic.socketError);
      Game.key('5');
      assertEquals(16, Game.logic.state);
      Game.key(Game.RS);
      Game.key('8');
      assertEquals(4, Game.logic.selectedSocket);
      Game.key('5');
      assertEquals(-1, Game.logic.socketError);
      Game.key('8');
      assertEquals(0, Game.logic.socketError);
      Game.key(Game.RS);
      Game.key(Game.RS);
      sockets();
      Game.key('5');
      assertEquals(3, Game.logic.socketError);
      Game.key(Game.RS);
   }

   @Test
   public void heroStonesRaiseByPercentAndMoneyIsChecked() throws Exception {
      sockets(11);
      // 10 money is below the 25 the first test paid, so the confirm gives message 16 and socket 4
      // stays empty.
      Game.set(() -> Game.logic.money = 10);
      int attack = Game.logic.scene.stats[0];
      Game.key('8');
      Game.key('5');
      // 高級武神神石 raises attack by 20 percent
      assertEquals(attack + attack / 5, Game.logic.previewStats[0]);
      assertEquals(20, Game.logic.previewBonus[11]);
      Game.key('5');
      Game.key('5');
      assertEquals(16, Game.messageOf());
      assertEquals(-1, Game.logic.scene.sockets[4][0]);
      Game.key('5');
      Game.key(Game.RS);
      Game.key(Game.RS);
   }

   @Test
   public void unloadingIntoAFullBagIsRefused() throws Exception {
      // The bag holds twenty items and socket 0 is loaded with {1, 1, 2}, so 7 must give message
      // 11 and leave the socket loaded.
      sockets(new int[20]);
      Game.set(() -> {
         Game.logic.scene.sockets[0] = new int[]{1, 1, 2};
         Game.logic.scene.updateStats();
      });
      Game.key('7');
      assertEquals(11, Game.messageOf());
      assertEquals(1, Game.logic.scene.sockets[0][0]);
      Game.key('5');
   }
}
