/*
 * Checks that LS at the music prompt starts the player, that two toggles in the settings screen at
 * state 14 close and restart it, and that hideNotify closes it until RS. It must run before
 * anything moves the game past state 2, because waitFor(2) cannot go back.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import org.junit.Test;

public class MusicTest {

   private static int playerState() {
      Player player = Game.logic.sound.player;
      // A null player counts as CLOSED, so that both cases compare as one state.
      return player == null ? Player.CLOSED : player.getState();
   }

   @Test
   public void playerFollowsThePromptTheSettingAndPause() throws Exception {
      Game.start();
      Game.waitFor(2);
      Game.key(Game.LS);
      assertEquals(0, Game.logic.musicSetting);
      assertEquals(Player.STARTED, playerState());
      Game.until(() -> Game.logic.titleMenuShown);
      Game.slide('6');
      Game.slide('6');
      Game.key('5');
      assertEquals(14, Game.logic.state);
      Game.key('6');
      assertNull(Game.logic.sound.player);
      Game.key('6');
      assertEquals(Player.STARTED, playerState());
      Game.canvas.hideNotify();
      assertNull(Game.logic.sound.player);
      Game.key(Game.RS);
      assertEquals(Player.STARTED, playerState());
   }
}
