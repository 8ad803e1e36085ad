/*
 * Save-point tests that share the game from Game.village. Before each test, the player walks to x
 * 40 in state 6 and presses 5 to reach state 23. Each test changes fields through Game.set, drives
 * the menus with keys, checks logic and scene, and then backs out so the next setup's waitFor(6)
 * succeeds. toTitle goes from the village menu to the title, where the continue and new game items
 * are tested.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

   @BeforeClass
   public static void start() throws Exception {
      Game.village();
   }

   /**
    * Each test starts at the village's save point.
    */
   @Before
   public void savePoint() throws Exception {
      Game.waitFor(6);
      Game.until(() -> !Game.logic.messageShown);
      Game.walkTo(40);
      Game.key('5');
      assertEquals(23, Game.logic.state);
   }

   private static void toTitle() throws InterruptedException {
      // toTitle starts in the village: RS opens the menu, and three 8s move to the item whose 5
      // leads to state 5.
      Game.key(Game.RS);
      Game.keys("888");
      Game.key('5');
      assertEquals(5, Game.logic.state);
      Game.until(() -> Game.logic.titleMenuShown);
   }

   @Test
   public void savedGameContinues() throws Exception {
      Game.set(() -> {
         Game.logic.money = 321;
         Game.logic.scene.weaponLevel = 2;
         // Socket 0 gets {0, 1, 3}; after continue, its first entry must be 0 again and stats[0]
         // must equal weaponTable[2][3] + 3.
         Game.logic.scene.sockets[0] = new int[]{0, 1, 3};
      });
      // 8 and then 5 save; message 6 shows and saveState becomes 1.
      Game.key('8');
      Game.key('5');
      Game.until(() -> Game.messageOf() == 6);
      assertEquals(1, Game.logic.saveState);
      Game.key('5');
      Game.key(Game.RS);
      // The player walks away from x 40 before the saved values are spoiled.
      Game.walkTo(240);
      Game.set(() -> {
         // Every value is changed away from the saved one, so the checks after continue can pass
         // only if the save is read back.
         Game.logic.money = 0;
         Game.logic.bag = Game.bagOf();
         Game.logic.scene.weaponLevel = 0;
         Game.logic.scene.sockets[0][0] = -1;
      });
      toTitle();
      // From index 0, one 4 lands on index 5, which is continue when a save exists.
      Game.slide('4');
      assertEquals(5, Game.logic.menuIndex);
      Game.key('5');
      Game.waitFor(6);
      assertEquals(0, Game.logic.location);
      assertEquals(321, Game.logic.money);
      assertEquals(3, Game.logic.bag.size);
      assertEquals(2, Game.logic.scene.weaponLevel);
      assertEquals(0, Game.logic.scene.sockets[0][0]);
      // stats[0] is never set directly here, so it must be rebuilt from weapon level 2 plus 3 from
      // the gem in socket 0.
      assertEquals(Game.logic.scene.weaponTable[2][3] + 3, Game.logic.scene.stats[0]);
   }

   @Test
   public void newGameAsksAndClearsTheSave() throws Exception {
      // RS leaves the save point before toTitle opens the menu.
      Game.key(Game.RS);
      toTitle();
      Game.key('5');
      // With a save present, 5 on new game asks first: RS declines and keeps saveState 1, while LS
      // goes on to state 4 with saveState 0.
      assertTrue(Game.logic.confirmRestart);
      Game.key(Game.RS);
      assertFalse(Game.logic.confirmRestart);
      assertEquals(1, Game.logic.saveState);
      Game.key('5');
      Game.key(Game.LS);
      assertEquals(4, Game.logic.state);
      assertEquals(0, Game.logic.saveState);
      // No record store may remain; MIDP's listRecordStores returns null when there are none,
      // which counts as zero.
      assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
      // 0 skips to the village, and arrive closes its first message so the next setup can run.
      Game.key('0');
      Game.arrive(6);
   }

   @Test
   public void fusingAGemAddsExp() throws Exception {
      Game.set(() -> {
         // Weapon level 1 with exp 0: the first fuse must add 20 exp and the second 40 more, and
         // each removes one entry from both the gem list and the bag.
         Game.logic.bag.add(new Item(1, 2));
         Game.logic.scene.weaponLevel = 1;
         Game.logic.scene.weaponExp = 0;
      });
      Game.key('5');
      assertEquals(9, Game.logic.state);
      int gems = Game.logic.gemList.size;
      int bag = Game.logic.bag.size;
      Game.key('5');
      // Fusing lasts over frames, so the checks wait for logic.fusing to clear.
      Game.until(() -> !Game.logic.fusing);
      assertEquals(20, Game.logic.scene.weaponExp);
      assertEquals(gems - 1, Game.logic.gemList.size);
      assertEquals(bag - 1, Game.logic.bag.size);
      Game.key('5');
      Game.until(() -> !Game.logic.fusing);
      assertEquals(20 + 40, Game.logic.scene.weaponExp);
      // Two RS steps lead back out through the gem screen and the save point.
      Game.key(Game.RS);
      Game.key(Game.RS);
   }

   @Test
   public void upgradeNeedsStoryAndMoney() throws Exception {
      Game.set(() -> {
         // At story stage 10, 5 gives message 19; at stage 11 the confirm appears, but with 29
         // money LS gives message 16; with 30 it pays exactly, which leaves money at 0 and exp at
         // 0.
         Game.logic.scene.weaponLevel = 1;
         Game.logic.scene.weaponExp = 200;
         Game.logic.storyStage = 10;
         Game.logic.money = 29;
      });
      Game.key('5');
      Game.key('5');
      assertEquals(19, Game.messageOf());
      Game.key('5');
      Game.set(() -> Game.logic.storyStage = 11);
      Game.key('5');
      assertTrue(Game.logic.confirmUpgrade);
      Game.key(Game.LS);
      assertEquals(16, Game.messageOf());
      assertEquals(1, Game.logic.scene.weaponLevel);
      Game.key('5');
      Game.set(() -> Game.logic.money = 30);
      Game.key('5');
      Game.key('5');
      assertEquals(24, Game.logic.state);
      assertEquals(2, Game.logic.scene.weaponLevel);
      assertEquals(0, Game.logic.scene.weaponExp);
      assertEquals(0, Game.logic.money);
      // maxAnger must come from column 7 of weaponTable row 2, the row of the new level.
      assertEquals(Game.logic.scene.weaponTable[2][7], Game.logic.scene.player.maxAnger);
      // State 24 passes to 22 without a key, and 5 then returns to 9.
      Game.until(() -> Game.logic.state == 22);
      Game.key('5');
      assertEquals(9, Game.logic.state);
      Game.key(Game.RS);
      Game.key(Game.RS);
   }
}
