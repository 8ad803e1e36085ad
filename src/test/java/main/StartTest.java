/*
 * It must run first in its JVM: it waits through state 1 until progress reaches 10, checks that 5
 * keeps state 2 at the prompt, and checks that RS sets musicSetting 1 with no player before the
 * title menu appears.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

   @Test
   public void splashLogoAndPromptLeadToTitle() throws Exception {
      Game.start();
      Game.until(() -> Game.logic.state == 1);
      Game.until(() -> Game.logic.state == 1 && Game.logic.progress >= 10);
      Game.waitFor(2);
      Game.key('5');
      assertEquals(2, Game.logic.state);
      Game.key(Game.RS);
      assertEquals(1, Game.logic.musicSetting);
      assertNull(Game.logic.sound.player);
      Game.waitFor(5);
      Game.until(() -> Game.logic.titleMenuShown);
   }
}
