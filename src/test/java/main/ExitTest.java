/*
 * From the title, 4 slides the menu to the item that 5 selects here; the test passes once
 * MicroEmulator's current MIDlet is no longer Game.midlet.
 */
package main;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

   @Test
   public void exitDestroysTheMidlet() throws Exception {
      Game.title();
      Game.key('4');
      Game.until(() -> !Game.logic.menuSliding);
      Game.key('5');
      Game.until(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
      assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
   }
}
