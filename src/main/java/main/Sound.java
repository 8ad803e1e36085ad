/*
 * Creates one looping MIDI player when play is called and closes it when stop is called. play does
 * nothing while a player exists or the music setting is non-zero.
 */
package main;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loops /music.mid while the music setting is on.
 */
public final class Sound {

   private GameLogic logic;
   Player player;

   Sound(GameLogic logic) {
      this.logic = logic;
   }

   void play() {
      if (this.logic.musicSetting != 0 || this.player != null) {
         return;
      }

      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
         // A loop count of -1 repeats the music indefinitely.
         this.player.setLoopCount(-1);
         this.player.start();
      } catch (Exception e) {
         this.player = null;
      }
   }

   void stop() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
      }
   }
}
