/*
 * Title-menu tests: each calls Game.title and then slides or enters screens. Each must leave
 * menuIndex at 0 and the state at 5 for the next test, which is why every test ends with slides
 * that undo its own.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {

   @Test
   public void menuSlidesBothWaysAndWraps() throws Exception {
      Game.title();
      Game.slide('6');
      assertEquals(1, Game.logic.menuIndex);
      // A slide with 6 ends with slideForward false and slideStep at canvas.slideSteps; a slide
      // with 4 sets slideForward to true.
      assertFalse(Game.logic.slideForward);
      assertEquals(Game.canvas.slideSteps, Game.logic.slideStep);
      Game.slide('4');
      assertTrue(Game.logic.slideForward);
      Game.slide('4');
      // without a save, continue is left out: 0 - 1 wraps to exit
      assertEquals(4, Game.logic.menuIndex);
      Game.slide('6');
      assertEquals(0, Game.logic.menuIndex);
   }

   @Test
   public void helpPagesAndScrolls() throws Exception {
      Game.title();
      Game.slide('6');
      Game.key('5');
      assertEquals(13, Game.logic.state);
      // segmentCount is read before paging so it can be compared after 6; 8 and 2 move firstLine
      // by one line.
      int lines = Game.canvas.segmentCount;
      Game.key('8');
      assertEquals(1, Game.canvas.firstLine);
      Game.key('2');
      assertEquals(0, Game.canvas.firstLine);
      Game.key('6');
      assertTrue(lines != Game.canvas.segmentCount);
      Game.key(Game.RS);
      assertEquals(5, Game.logic.state);
      Game.slide('4');
   }

   @Test
   public void settingsToggleAndAboutGoBack() throws Exception {
      Game.title();
      Game.slide('6');
      Game.slide('6');
      Game.key('5');
      assertEquals(14, Game.logic.state);
      int setting = Game.logic.musicSetting;
      Game.key('6');
      // 6 and 4 each flip musicSetting between 0 and 1.
      assertEquals(1 - setting, Game.logic.musicSetting);
      Game.key('4');
      assertEquals(setting, Game.logic.musicSetting);
      Game.key(Game.RS);
      assertEquals(5, Game.logic.state);
      Game.slide('6');
      Game.key('5');
      assertEquals(15, Game.logic.state);
      // In state 15, 5 changes nothing, and RS goes back to 5.
      Game.key('5');
      assertEquals(15, Game.logic.state);
      Game.key(Game.RS);
      assertEquals(5, Game.logic.state);
      Game.slide('4');
      Game.slide('4');
      Game.slide('4');
   }

   @Test
   public void hidingPausesUntilRightSoftKey() throws Exception {
      Game.title();
      // hideNotify pauses at once: 6 leaves menuIndex at 0, RS resumes, and the next 6 moves it to
      // 1.
      Game.canvas.hideNotify();
      assertTrue(Game.canvas.paused);
      Game.key('6');
      assertEquals(0, Game.logic.menuIndex);
      Game.key(Game.RS);
      assertFalse(Game.canvas.paused);
      Game.key('6');
      assertEquals(1, Game.logic.menuIndex);
      Game.until(() -> !Game.logic.menuSliding);
      Game.slide('4');
   }
}
