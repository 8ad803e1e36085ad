/*
 * A harness that boots the game once under MicroEmulator's headless runner and steps it by
 * pressing keys through KeyInput. start keeps midlet, canvas and logic in static fields, so every
 * test class in one JVM shares one running game, and each class must bring it to a known state.
 * The helpers build on until, which polls every 50 ms and fails with the current state and message
 * after about 15 seconds. hold waits on logic.counter so a key has been handled before a test
 * asserts, and set pauses the loop around direct field changes.
 */
package main;

import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import unnamed.ItemList;
import unnamed.KeyInput;

/**
 * Starts the game once in MicroEmulator's headless mode and drives it through KeyInput.
 */
final class Game {

   static final int LS = -6;
   static final int RS = -7;
   static GameMIDlet midlet;
   static GameCanvas canvas;
   static GameLogic logic;

   static synchronized void start() throws Exception {
      // Only the first call boots the emulator; synchronized keeps two callers from starting it
      // twice.
      if (midlet == null) {
         // The MIDlet runs on a 240 by 320 device under the system class loader, so the GameMIDlet
         // cast and the instanceof check below match the test's own classes.
         Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "main.GameMIDlet"});
         MIDlet current = null;
         // The loop polls up to 100 times at 100 ms, about 10 seconds, until the current MIDlet is
         // a GameMIDlet with its canvas set; if time runs out, the cast or the canvas read below
         // fails.
         for (int i = 0; i < 100 && !(current instanceof GameMIDlet && ((GameMIDlet) current).canvas != null); ++i) {
            Thread.sleep(100);
            current = MIDletBridge.getCurrentMIDlet();
         }
         midlet = (GameMIDlet) current;
         canvas = midlet.canvas;
         logic = canvas.logic;
      }
   }

   /**
    * Starts the game and answers the music prompt with no, up to the title menu.
    */
   static void title() throws Exception {
      start();
      // A state below 5 means the prompt is still ahead: wait for state 2, answer with RS, then
      // wait for 5; a game already past it goes straight to the menu wait.
      if (logic.state < 5) {
         waitFor(2);
         key(RS);
         waitFor(5);
      }
      until(() -> logic.titleMenuShown);
   }

   /**
    * New game from the title: the intro skipped, the story text and loading passed, the village's
    * banner and circle message closed.
    */
   static void village() throws Exception {
      title();
      key('5');
      waitFor(4);
      key('0');
      arrive(6);
   }

   /**
    * Waits for the first arrival in an area and closes its circle message.
    */
   static void arrive(int state) throws InterruptedException {
      waitFor(state);
      until(() -> logic.messageShown && logic.messageId == 7);
      key('5');
   }

   /**
    * Walks with 4 or 6 held until the player is within 8 px of x.
    */
   static void walkTo(int x) throws InterruptedException {
      // The direction is chosen once from the side the player starts on, and the key stays held
      // until x is within 8 px.
      int keyCode = x < logic.scene.player.x ? '4' : '6';
      KeyInput.press(keyCode);
      until(() -> Math.abs(logic.scene.player.x - x) <= 8);
      KeyInput.release(keyCode);
      Thread.sleep(150);
   }

   /**
    * Slides the title menu with 4 or 6 and waits for the slide to end.
    */
   static void slide(int keyCode) throws InterruptedException {
      until(() -> !logic.menuSliding);
      key(keyCode);
      until(() -> !logic.menuSliding);
   }

   /**
    * A bag holding level 1 items of the given ids.
    */
   static ItemList bagOf(int... ids) {
      // Passing new int[20] gives twenty level 1 items of id 0, which is how the full-bag tests
      // fill the bag.
      ItemList bag = new ItemList(20);
      for (int id : ids) {
         bag.add(new Item(id, 1));
      }
      return bag;
   }

   static void key(int keyCode) throws InterruptedException {
      // A tap is a 250 ms hold.
      hold(keyCode, 250);
   }

   static void keys(String digits) throws InterruptedException {
      for (int i = 0; i < digits.length(); ++i) {
         key(digits.charAt(i));
      }
   }

   /**
    * Holds a key and returns once the frame that took it has been updated and painted: three
    * counter ticks from the press. The counter stands still while paused, where only the right soft
    * key does anything and its frame starts the counter again; a paused frame takes other keys at
    * once.
    */
   static void hold(int keyCode, int millis) throws InterruptedException {
      int frame = logic.counter;
      KeyInput.press(keyCode);
      Thread.sleep(millis);
      KeyInput.release(keyCode);
      Thread.sleep(150);
      until(() -> canvas.paused || logic.counter >= frame + 3);
   }

   /**
    * The message shown, or 0.
    */
   static int messageOf() {
      return logic.messageShown ? logic.messageId : 0;
   }

   static void waitFor(int state) throws InterruptedException {
      // A state counts as reached only once fading is false and fadeText is null, not at the
      // moment the state first changes.
      until(() -> logic.state == state && !logic.fading && canvas.fadeText == null);
   }

   static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
      // 300 polls of 50 ms make about 15 seconds; the condition is checked once more after the
      // loop, so success on the last poll still passes.
      for (int i = 0; i < 300 && !condition.getAsBoolean(); ++i) {
         Thread.sleep(50);
      }
      if (!condition.getAsBoolean()) {
         throw new AssertionError("timed out in state " + logic.state + ", message " + (logic.messageShown ? logic.messageId : 0));
      }
   }

   /**
    * Changes the game between frames: the loop idles while paused.
    */
   static void set(Runnable change) throws InterruptedException {
      // The 250 ms sleep lets the loop reach its idle point before change runs, and the 150 ms
      // after it lets a frame run with the new values before the caller goes on.
      canvas.paused = true;
      Thread.sleep(250);
      change.run();
      canvas.paused = false;
      Thread.sleep(150);
   }
}
