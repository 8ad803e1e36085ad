/*
 * Shop and bag tests on the game that Game.village leaves. Each replaces the bag through Game.set,
 * walks to a shop's x, opens it with 5 and asserts on message ids, money, the bag and the cursor
 * fields. Messages close with 5 and screens with RS, so every test ends in the village in state 6,
 * where the next test's walkTo and enterShop work.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {

   @BeforeClass
   public static void start() throws Exception {
      Game.village();
   }

   /**
    * Puts items of the given ids in the bag.
    */
   private static void bag(int... ids) throws InterruptedException {
      // The whole bag is replaced, so no items carry over from earlier tests.
      Game.set(() -> Game.logic.bag = Game.bagOf(ids));
   }

   private static void enterShop(int x, int state) throws InterruptedException {
      Game.walkTo(x);
      Game.key('5');
      assertEquals(state, Game.logic.state);
   }

   @Test
   public void buyingStopsWhenMoneyOrBagRunsOut() throws Exception {
      bag(0);
      // 60 money buys one item for 50, leaving 10 and putting id 20 at bag index 1; the next
      // attempt gives message 3, and the bag still holds 2.
      Game.set(() -> Game.logic.money = 60);
      enterShop(140, 10);
      Game.key('5');
      assertEquals(1, Game.logic.messageId);
      assertEquals(10, Game.logic.money);
      assertEquals(20, ((Item) Game.logic.bag.get(1)).id);
      Game.key('5');
      Game.key('5');
      assertEquals(3, Game.logic.messageId);
      assertEquals(2, Game.logic.bag.size);
      Game.key('5');
      // Twenty id 0 items fill the bag, so a buy with 1000 money gives message 2 and money stays
      // 1000.
      bag(new int[20]);
      Game.set(() -> Game.logic.money = 1000);
      Game.key('5');
      assertEquals(2, Game.logic.messageId);
      assertEquals(1000, Game.logic.money);
      Game.key('5');
      Game.key(Game.RS);
      assertEquals(6, Game.logic.state);
   }

   @Test
   public void sellingAsksAndRefusesKeyItems() throws Exception {
      bag(4, 0);
      int money = Game.logic.money;
      enterShop(240, 18);
      // 6 turns to selling; 5 on the first item, id 4, gives message 5 instead of a confirm, and
      // only after 8 moves to id 0 does 5 ask.
      Game.key('6');
      Game.key('5');
      assertEquals(5, Game.logic.messageId);
      Game.key('5');
      Game.key('8');
      Game.key('5');
      assertTrue(Game.logic.confirmSell);
      // RS declines and keeps both items; 5 and LS then sell for saleMoney 50 and leave the cursor
      // on index 0 with one item left.
      Game.key(Game.RS);
      assertFalse(Game.logic.confirmSell);
      assertEquals(2, Game.logic.bag.size);
      Game.key('5');
      Game.key(Game.LS);
      assertEquals(4, Game.logic.messageId);
      assertEquals(50, Game.logic.saleMoney);
      assertEquals(money + 50, Game.logic.money);
      assertEquals(1, Game.logic.bag.size);
      assertEquals(0, Game.logic.selectedIndex);
      Game.key('5');
      Game.key(Game.RS);
   }

   @Test
   public void gemShopListScrollsPastFiveRows() throws Exception {
      enterShop(240, 18);
      // Five 8s from index 0 reach index 5, while cursorRow stops at 4 and listScroll goes to -1,
      // so selectedIndex equals cursorRow minus listScroll: 4 - (-1) = 5.
      Game.keys("88888");
      assertEquals(5, Game.logic.selectedIndex);
      assertEquals(4, Game.logic.cursorRow);
      assertEquals(-1, Game.logic.listScroll);
      // Five 2s go back to index 0 with row 0 and scroll 0.
      Game.keys("22222");
      assertEquals(0, Game.logic.cursorRow);
      assertEquals(0, Game.logic.listScroll);
      Game.key(Game.RS);
   }

   @Test
   public void bagUsesPotionsAndSourcesAndDiscards() throws Exception {
      bag(20, 22, 1);
      Actor player = Game.logic.scene.player;
      int maxHp = player.maxHp;
      // LS opens the status screen, and 4 moves to tab 2, the bag.
      Game.key(Game.LS);
      Game.key('4');
      assertEquals(2, Game.logic.statusPanel.tabIndex);
      Game.key('5');
      assertEquals(1, Game.logic.popupType);
      // 5 opens popup type 1 on the first item, id 20, and the next 5 uses it.
      Game.key('5');
      // hp is full
      assertEquals(15, Game.logic.messageId);
      assertEquals(3, Game.logic.bag.size);
      Game.key('5');
      // At hp 10, id 20 heals maxHp / 5 with message -2.
      Game.set(() -> player.hp = 10);
      Game.key('5');
      Game.key('5');
      assertEquals(-2, Game.logic.messageId);
      assertEquals(10 + maxHp / 5, player.hp);
      Game.key('5');
      // Id 22 comes next and raises both maxHp and stats[3] by 50, with message 13.
      Game.key('5');
      Game.key('5');
      assertEquals(13, Game.logic.messageId);
      assertEquals(maxHp + 50, player.maxHp);
      assertEquals(maxHp + 50, Game.logic.scene.stats[3]);
      Game.key('5');
      // a gem has only the discard question
      Game.key('5');
      assertEquals(0, Game.logic.popupType);
      // On the gem, RS declines the discard, while 5 and LS discard it with message 12, which
      // empties the bag.
      Game.key(Game.RS);
      assertEquals(1, Game.logic.bag.size);
      Game.key('5');
      Game.key(Game.LS);
      assertEquals(12, Game.logic.messageId);
      assertEquals(0, Game.logic.bag.size);
      Game.key('5');
      Game.key(Game.RS);
      assertEquals(6, Game.logic.state);
   }

   @Test
   public void poundUsesTheFirstPotion() throws Exception {
      // With ids 0, 21 and 20, # uses id 21 and passes over id 0; it heals maxHp / 2 with message
      // -3, after which id 20 sits at index 1.
      bag(0, 21, 20);
      Actor player = Game.logic.scene.player;
      Game.set(() -> player.hp = 1);
      Game.key('#');
      assertEquals(-3, Game.logic.messageId);
      assertEquals(1 + player.maxHp / 2, player.hp);
      assertEquals(20, ((Item) Game.logic.bag.get(1)).id);
      Game.key('5');
   }
}
