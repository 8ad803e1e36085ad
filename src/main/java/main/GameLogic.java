/*
 * Holds the whole game as a byte state machine. update runs once per frame: it polls KeyInput,
 * then does nothing more while paused, while a text or screen fade runs, or while a message waits
 * for a key, and otherwise dispatches on state to the handler of that screen. updateAnimation is
 * the separate frame clock: it advances counter and both fades, and a finished fade-out calls
 * toTitle or startLoading. startLoading leads through state 7 to enterArea, which picks a town
 * (state 6, run by Town) or a field (state 8, run by Battle). Overlays record where they came from
 * in returnState or helpReturn. Scene holds the player, sockets and stats, the bag holds Items,
 * and saveGame and loadGame keep both in one RMS record.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.Camera;
import unnamed.ItemList;
import unnamed.KeyInput;

/**
 * The states, keys and rules of every screen; the canvas draws what this holds.
 */
public final class GameLogic {

   private static final int KEY_5 = KeyInput.KEY_5;
   private static final int LS = KeyInput.LEFT_SOFT;
   private static final int RS = KeyInput.RIGHT_SOFT;
   GameCanvas canvas;
   Camera camera;
   Random random = new Random();
   /**
    * 0–2 startup and music choice, 3 story text, 4 intro, 5 title, 6 town, 7 loading, 8 field, 9
    * fusion, 10 and 18 shops, 11 status, 12 menu, 13–15 help, settings and about, 16 item pick for
    * a socket, 17 bag after a win, 20 embed, 21 map, 22 after an upgrade, 23 save point, 24
    * upgrade animation, 30 reward.
    */
   byte state;
   /**
    * One step counter shared by the startup states, the loading bar and the timed actions run
    * through advance; each user resets it to 0 first.
    */
   int progress;
   /**
    * Frames since start; advanced only in updateAnimation, so it stops while paused.
    */
   int counter;
   Scene scene;
   Town town;
   Battle battle;
   Sound sound;
   Script script;
   int musicSetting;
   Image[] introImages;
   short[][] introFrameData;
   short[][] introModuleData;
   byte[] introFrames = {0, 0, 0, 1, 1, 1};
   int introFrameIndex;
   int introPage;
   int introTimer;
   Image[] titleImages;
   short[][] titleFrameData;
   short[][] titleModuleData;
   byte[] titleFrames = {0, 0, 1, 1, 2, 2, 3, 3};
   int titleFrameIndex;
   boolean titleMenuShown;
   Image arrowImage;
   Image[] menuItemImages;
   boolean menuSliding;
   boolean slideForward;
   int menuIndex;
   int slideStep;
   int saveState;
   boolean confirmRestart;
   Image[] upgradeImages;
   short[][] upgradeFrameData;
   short[][] upgradeModuleData;
   /**
    * Filled in the constructor: the 40 frames alternate image 0 and 1 in runs of 5.
    */
   byte[] upgradeFrames = new byte[40];
   int upgradeFrameIndex;
   Image[] iconImages;
   Image[] hintImages;
   Image[] uiImages;
   Image[] itemIcons;
   Image[] labelImages;
   Image[] swordImages;
   Image loadingBarImage;
   Image digitImage;
   Image playerImage;
   Image enemyImage;
   Image effectImage;
   Panel confirmDialog = new Panel(5, 86, 230, 44, 2105408, null);
   Panel choiceDialog = new Panel(36, 100, 192, 50, 2105408, new String[]{"\u4f7f\u7528", "\u4e1f\u68c4"});
   Panel fusionPanel = new Panel(0, 0, 240, 320, 1052704, null);
   Panel shopPanel = new Panel(0, 0, 240, 320, 1052704, new String[]{"\u8cfc\u8cb7", "\u51fa\u552e"});
   Panel statusPanel = new Panel(0, 0, 240, 320, 1052704, new String[]{"\u72c0\u614b", "\u9472\u5d4c", "\u80cc\u5305"});
   Panel backgroundPanel = new Panel(0, 0, 240, 320, 1052704, null);
   Panel socketPanel = new Panel(0, 0, 240, 320, 1052704, null);
   Panel bagPanel = new Panel(0, 0, 240, 320, 1052704, null);
   Panel rewardPanel = new Panel(0, 0, 240, 320, 1052704, null);
   Panel messagePanel = new Panel(7, 87, 226, 80, -1, null);
   Panel dialogPanel = new Panel(0, 249, 240, 65, -1, null);
   Panel bubblePanel = new Panel(0, 115, 240, 65, -1, null);
   Panel cursorPanel = new Panel(0, 0, 160, 42, 2105408, null);
   /**
    * Indexed by item id. Ids 0–19 can be socketed (0–3 only in slots below 4, 4–19 only in slots 4
    * and up), ids 0–3 feed fusion, and ids 20–23 are used from the bag.
    */
   String[] itemNames = {"\u653b\u64ca\u5bf6\u77f3", "\u9632\u79a6\u5bf6\u77f3", "\u66b4\u64ca\u5bf6\u77f3", "\u751f\u547d\u5bf6\u77f3",
           "\u7cbe\u9748\u795e\u77f3", "\u9ad8\u7d1a\u7cbe\u9748\u795e\u77f3", "\u5de8\u4eba\u795e\u77f3", "\u9ad8\u7d1a\u5de8\u4eba\u795e\u77f3",
           "\u8056\u5973\u795e\u77f3", "\u9ad8\u7d1a\u8056\u5973\u795e\u77f3", "\u6b66\u795e\u795e\u77f3", "\u9ad8\u7d1a\u6b66\u795e\u795e\u77f3",
           "\u5c0b\u5bf6\u795e\u77f3", "\u9ad8\u7d1a\u5c0b\u5bf6\u795e\u77f3", "\u96b1\u533f\u795e\u77f3", "\u9ad8\u7d1a\u96b1\u533f\u795e\u77f3",
           "\u8ca1\u5bcc\u795e\u77f3", "\u9ad8\u7d1a\u8ca1\u5bcc\u795e\u77f3", "\u6012\u6c23\u795e\u77f3", "\u9ad8\u7d1a\u6012\u6c23\u795e\u77f3",
           "\u6062\u5fa9\u85e5\u6c34", "\u9ad8\u7d1a\u6062\u5fa9\u85e5\u6c34", "\u751f\u547d\u4e4b\u6e90", "\u9b54\u529b\u4e4b\u6e90"};
   /**
    * Slot ids of each weapon level's sockets, picked by weaponTable column 12.
    */
   int[][] socketLayouts = {{0, 4}, {0, 1, 4}, {0, 1, 4, 5}, {0, 1, 2, 4, 5}, {0, 1, 2, 4, 5, 6}, {0, 1, 2, 3, 4, 5, 6}};
   int markerType;
   boolean fading;
   int fadeAlpha;
   private int fadeStep;
   /**
    * Where a finished fade-out leads: a location to load, or -1 for the title.
    */
   private int fadeTarget;
   private int textFadeTimer;
   int[] fadePixels;
   /**
    * One int per pixel of the 240 × 320 screen, set to one constant in the constructor.
    */
   int[] dimPixels = new int[76800];
   /**
    * The same for the 226 × 80 message box, matching messagePanel's size.
    */
   int[] messageBoxPixels = new int[226 * 80];
   ItemList bag = new ItemList(20);
   ItemList gemList = new ItemList(20);
   ItemList itemShopList = new ItemList(20);
   ItemList gemShopList = new ItemList(20);
   ItemList socketItems = new ItemList(20);
   /**
    * Zero or negative, with cursorRow = selectedIndex + listScroll, so a row on screen is an index
    * shifted by the scroll.
    */
   int listScroll;
   int selectedIndex;
   int cursorRow;
   boolean confirmUpgrade;
   boolean fusing;
   boolean confirmSell;
   boolean popupOpen;
   int popupType;
   int choiceIndex;
   int selectedSocket;
   /**
    * −1 means the pick fits; 0–3 name the reason it does not, as set in updateSocketPreview.
    */
   int socketError;
   int[] previewStats = new int[8];
   int[] previewBonus = new int[12];
   boolean embedding;
   boolean cursorVisible;
   int selectedPoint;
   int location;
   int cursorX;
   int cursorY;
   boolean confirmTeleport;
   int mainMenuIndex;
   /**
    * Rows of {id, amount or level} shown after a win; the first row uses id 24 for the gold.
    */
   short[][] rewards = new short[0][];
   /**
    * Set when a won gem did not fit in the bag; LS on the reward screen then opens the bag instead
    * of status.
    */
   boolean neaten;
   int storyStage;
   int saveMenuIndex;
   boolean saving;
   int money;
   boolean messageShown;
   int messageId;
   private int messageTimer;
   /**
    * A message shown once the location banner closes; 0 for none.
    */
   private int pendingMessage;
   int saleMoney;
   int dialogChoice;
   private int loadTarget;
   private boolean arriveFromRight;
   /**
    * The state that status, menu and map return to, and the one help, settings and about return to.
    */
   private byte returnState;
   private byte helpReturn;
   private int helpPage;

   /**
    * Scene is built first, because Town, Battle and Sound are built next and receive this object.
    */
   GameLogic(GameCanvas canvas, Camera camera) {
      this.canvas = canvas;
      this.camera = camera;
      this.scene = new Scene(this);
      this.town = new Town(this);
      this.battle = new Battle(this);
      this.sound = new Sound(this);
      this.script = new Script(canvas);

      for (int i = 0; i < this.dimPixels.length; ++i) {
         this.dimPixels[i] = -2147483648;
      }

      for (int i = 0; i < this.messageBoxPixels.length; ++i) {
         this.messageBoxPixels[i] = -1442840576;
      }

      // i / 5 % 2 gives five 0s, then five 1s, and so on.
      for (int i = 0; i < 40; ++i) {
         this.upgradeFrames[i] = (byte) (i / 5 % 2);
      }

      try {
         // Opening with false throws when the store does not exist; the catch then leaves
         // saveState at 0, so continue stays hidden.
         RecordStore store = RecordStore.openRecordStore("save", false);
         this.saveState = store.getNumRecords() > 0 ? 1 : 0;
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Slices count images of one size lying side by side on a row: cut(menu, 0, 120, 60, 60, 4)
    * takes x 0, 60, 120 and 180.
    */
   private static Image[] cut(Image sheet, int x, int y, int width, int height, int count) {
      Image[] images = new Image[count];

      for (int i = 0; i < count; ++i) {
         images[i] = Image.createImage(sheet, x + i * width, y, width, height, 0);
      }

      return images;
   }

   /**
    * One module per image; the same rows serve as frames {module, dx, dy}.
    */
   private static short[][] modules(int count, int width, int height) {
      // Module rows are {image, x, y, width, height} covering each whole image.
      short[][] rows = new short[count][];

      for (int i = 0; i < count; ++i) {
         rows[i] = new short[]{(short) i, 0, 0, (short) width, (short) height};
      }

      return rows;
   }

   /**
    * Reads canvas.menuImage and canvas.systemImage, so it has to run after those are loaded and
    * before anything draws these arrays.
    */
   void cutImages() {
      Image menu = this.canvas.menuImage;
      Image system = this.canvas.systemImage;
      this.canvas.fadeImage = cut(menu, 0, 0, 200, 60, 1)[0];
      this.canvas.blankImage = cut(menu, 0, 60, 200, 60, 1)[0];
      this.titleImages = cut(menu, 0, 120, 60, 60, 4);
      this.titleFrameData = this.titleModuleData = modules(4, 60, 60);
      this.menuItemImages = cut(menu, 0, 180, 70, 14, 6);
      this.arrowImage = cut(menu, 0, 194, 8, 12, 1)[0];
      this.introImages = cut(menu, 8, 194, 100, 60, 2);
      this.introFrameData = this.introModuleData = modules(2, 100, 60);
      this.upgradeImages = cut(menu, 208, 194, 80, 80, 2);
      this.upgradeFrameData = this.upgradeModuleData = modules(2, 80, 80);
      this.uiImages = cut(system, 0, 0, 16, 16, 32);
      this.iconImages = cut(system, 0, 16, 16, 16, 12);
      this.hintImages = cut(system, 192, 16, 16, 16, 6);
      this.scene.mapIcons = cut(system, 288, 16, 12, 12, 10);
      this.itemIcons = cut(system, 0, 32, 16, 16, 24);
      this.labelImages = cut(system, 0, 48, 16, 12, 29);
      this.swordImages = cut(system, 0, 60, 30, 60, 2);
      Image[] actors = cut(system, 60, 60, 24, 40, 2);
      this.playerImage = actors[0];
      this.enemyImage = actors[1];
      this.effectImage = cut(system, 108, 60, 16, 16, 1)[0];
      this.digitImage = cut(system, 124, 60, 150, 27, 1)[0];
      this.loadingBarImage = cut(system, 274, 60, 196, 15, 1)[0];
   }

   private static boolean pressed(int mask) {
      return KeyInput.isPressed(mask);
   }

   void update() {
      // Polled first so every pressed() below sees this frame's keys.
      KeyInput.update();
      // While paused only RS acts: it resumes the game and restarts the music.
      if (this.canvas.paused) {
         if (pressed(RS)) {
            this.canvas.paused = false;
            this.sound.play();
         }
         return;
      }

      // No input is taken while text fades or the screen fades in or out.
      if (this.canvas.fadeText != null || this.fading) {
         return;
      }

      // A message with id −1, the area banner, closes itself after 20 frames and lets the frame go
      // on. Any other id waits for 5, LS or RS and uses up the frame's keys.
      if (this.messageShown) {
         if (this.messageId != -1) {
            if (pressed(KEY_5 | LS | RS)) {
               this.closeMessage();
            }
            return;
         }

         if (++this.messageTimer > 20) {
            this.closeMessage();
         }
      }

      switch (this.state) {
      case 0:
         // State 0 lasts 11 frames and state 1 16 more, both counted on progress.
         if (++this.progress > 10) {
            this.state = 1;
            this.progress = 0;
         }
         break;
      case 1:
         if (++this.progress > 15) {
            this.state = 2;
         }
         break;
      case 2:
         if (pressed(LS | RS)) {
            // LS stores 0 and RS stores 1; settings, state 14, plays music when the value is 0 and
            // stops it when it is 1.
            this.musicSetting = pressed(LS) ? 0 : 1;
            this.sound.play();
            this.toTitle();
         }
         break;
      case 4:
         // 0 skips the intro. Otherwise each of the four pages stays 91 frames before the story
         // text starts.
         if (pressed(KeyInput.KEY_0)) {
            this.startStory();
         } else if (++this.introTimer > 90) {
            this.introTimer = 0;
            if (++this.introPage > 3) {
               this.startStory();
            }
         }
         break;
      case 5:
         this.updateTitle();
         break;
      case 6:
         this.updateTown();
         break;
      case 7:
         // advance(20) returns true on the 21st frame after startLoading, and enterArea then runs
         // once.
         if (this.advance(20)) {
            this.enterArea();
         }
         break;
      case 8:
         // The field's shared keys take precedence; the battle runs only on frames where none of
         // them was pressed.
         if (!this.areaKeys()) {
            this.battle.update();
         }
         break;
      case 9:
         this.updateFusion();
         break;
      case 10:
      case 18:
         this.updateShop();
         break;
      case 11:
         this.updateStatus();
         break;
      case 12:
         // Four items; 2 adds 3, which is −1 mod 4. Item 0 resumes, 1 opens help, 2 opens settings
         // and 3 goes to the title.
         if (pressed(KeyInput.KEY_2 | KeyInput.KEY_8)) {
            this.mainMenuIndex = (this.mainMenuIndex + (pressed(KeyInput.KEY_2) ? 3 : 1)) % 4;
         } else if (pressed(KEY_5)) {
            if (this.mainMenuIndex == 0) {
               this.state = this.returnState;
            } else if (this.mainMenuIndex == 3) {
               this.toTitle();
            } else {
               this.openHelp(this.mainMenuIndex == 1 ? 13 : 14);
            }
         }
         break;
      case 13:
         if (pressed(KeyInput.KEY_4 | KeyInput.KEY_6)) {
            // Pages wrap both ways, and each page is wrapped again to 200 px.
            this.helpPage = (this.helpPage + (pressed(KeyInput.KEY_4) ? this.canvas.helpTexts.length - 1 : 1)) % this.canvas.helpTexts.length;
            this.canvas.wrapText(this.canvas.helpTexts[this.helpPage], 200);
         } else if (pressed(KeyInput.KEY_2) && this.canvas.firstLine > 0) {
            --this.canvas.firstLine;
         } else if (pressed(KeyInput.KEY_8) && this.canvas.firstLine < this.canvas.segmentCount - 8) {
            // Scrolling stops when the last 8 lines are on screen.
            ++this.canvas.firstLine;
         } else if (pressed(RS)) {
            this.state = this.helpReturn;
         }
         break;
      case 14:
         if (pressed(KeyInput.KEY_4 | KeyInput.KEY_6)) {
            this.musicSetting = 1 - this.musicSetting;
            if (this.musicSetting == 0) {
               this.sound.play();
            } else {
               this.sound.stop();
            }
         } else if (pressed(RS)) {
            this.state = this.helpReturn;
         }
         break;
      case 15:
         if (pressed(RS)) {
            this.state = this.helpReturn;
         }
         break;
      case 16:
         // The preview is recomputed every frame, so 5 acts only while the current pick fits.
         this.updateSocketPreview();
         if (pressed(KEY_5) && this.socketError == -1) {
            this.state = 20;
         } else if (pressed(RS)) {
            this.state = 11;
         } else {
            this.moveCursor(this.socketItems, 4);
         }
         break;
      case 17:
         // updateBag returns false only while the popup is shut and 5 was not taken, so RS goes
         // back to the reward screen without first closing a popup.
         if (!this.updateBag() && pressed(RS)) {
            this.state = 30;
         }
         break;
      case 20:
         this.updateEmbed();
         break;
      case 21:
         this.updateMap();
         break;
      case 22:
         if (pressed(KEY_5 | RS)) {
            this.openFusion();
         }
         break;
      case 23:
         this.updateSavePoint();
         break;
      case 24:
         // The upgrade plays 40 frames, indices 0–39, before state 22 waits for a key.
         if (this.upgradeFrameIndex < 39) {
            ++this.upgradeFrameIndex;
         } else {
            this.state = 22;
         }
         break;
      case 30:
         // 5 resumes the field and fades in the objective text; win has already moved storyStage
         // forward.
         if (pressed(KEY_5)) {
            this.state = 8;
            this.neaten = false;
            this.startFade(this.canvas.eventTexts[this.storyStage], 200);
         } else if (pressed(LS)) {
            // openStatus records state 30 as returnState, so RS in status comes back here.
            if (this.neaten) {
               this.state = 17;
               this.resetCursor();
            } else {
               this.openStatus();
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Counts frames, runs the title and intro animations, the marker blink and the fades.
    */
   void updateAnimation() {
      if (this.canvas.paused) {
         return;
      }

      ++this.counter;
      // True for 2 frames out of every 4.
      this.canvas.animationTick = this.counter % 4 < 2;
      this.introFrameIndex = (this.introFrameIndex + 1) % this.introFrames.length;
      this.titleFrameIndex = (this.titleFrameIndex + 1) % this.titleFrames.length;
      // The title menu shows on its own after one full cycle of the 8 title frames.
      if (this.titleFrameIndex == 0 && this.state == 5) {
         this.titleMenuShown = true;
      }

      // the text appears over 5 frames, stays 20 and goes over 5
      if (this.canvas.fadeText != null) {
         int t = ++this.textFadeTimer;
         // t 1–5 gives 204, 153, 102, 51 and 0; t 6–25 gives 0; t 26–30 rises 51 a frame back to
         // 255; at t 31 the text clears.
         this.canvas.fadeAlphaOut = t <= 5 ? 255 - 51 * t : t <= 25 ? 0 : Math.min(255, 51 * (t - 25));
         if (t > 30) {
            this.canvas.fadeText = null;
            this.canvas.showOverlay = false;
            // The story text in state 3 leads straight into loading location 0 from the left.
            if (this.state == 3) {
               this.startLoading(0, false);
            }
         }
      }

      if (this.fading) {
         // Steps of ±51 take 5 frames from one end to the other.
         this.fadeAlpha = Math.max(0, Math.min(255, this.fadeAlpha + this.fadeStep));
         if (this.fadeAlpha == 0 || this.fadeAlpha == 255) {
            this.fading = false;
            // Only a fade-out, step > 0, continues somewhere; the fade-in from enterArea just
            // stops at 0.
            if (this.fadeStep > 0) {
               if (this.fadeTarget == -1) {
                  this.toTitle();
               } else {
                  this.startLoading(this.fadeTarget, this.arriveFromRight);
               }
            }
         }
      }
   }

   /**
    * Runs progress up to end, one a frame; true once it is there.
    */
   private boolean advance(int end) {
      // From progress 0, advance(10) returns false 10 times and true on the 11th call.
      if (this.progress < end) {
         ++this.progress;
         return false;
      }

      return true;
   }

   void showMessage(int id) {
      this.messageShown = true;
      this.messageId = id;
      this.messageTimer = 0;
   }

   private void closeMessage() {
      this.messageShown = false;
      // The queued message follows the closing one, so the first-visit notice waits until the
      // location banner is gone. Id 0 cannot be queued.
      if (this.pendingMessage != 0) {
         this.showMessage(this.pendingMessage);
         this.pendingMessage = 0;
      }
   }

   private void toTitle() {
      this.state = 5;
      this.camera.offsetX = 0;
      this.camera.offsetY = 0;
      this.titleFrameIndex = 0;
      this.titleMenuShown = false;
      this.menuIndex = 0;
      this.menuSliding = false;
      this.confirmRestart = false;
   }

   private void updateTitle() {
      if (!this.titleMenuShown) {
         // −1 sets every bit of the mask.
         this.titleMenuShown = pressed(-1);
         return;
      }

      if (this.confirmRestart) {
         if (pressed(LS | KEY_5)) {
            this.confirmRestart = false;
            // The delete throws when there is no store, and the error is ignored.
            try {
               RecordStore.deleteRecordStore("save");
            } catch (Exception e) {
            }

            this.saveState = 0;
            this.newGame();
         } else if (pressed(RS)) {
            this.confirmRestart = false;
         }
         return;
      }

      // Input waits while the menu slides, for canvas.slideSteps frames.
      if (this.menuSliding) {
         if (++this.slideStep >= this.canvas.slideSteps) {
            this.menuSliding = false;
         }
         return;
      }

      // continue, the last item, is offered only with a save
      int count = this.saveState == 1 ? this.menuItemImages.length : this.menuItemImages.length - 1;
      // With a save there are 6 items, and index 5 (continue) is reachable; without one, count 5
      // keeps it out of reach.
      if (pressed(KeyInput.KEY_4 | KeyInput.KEY_6)) {
         this.slideForward = pressed(KeyInput.KEY_4);
         // 4 moves back by count − 1: with count 5, index 0 becomes 4.
         this.menuIndex = (this.menuIndex + (this.slideForward ? count - 1 : 1)) % count;
         this.menuSliding = true;
         this.slideStep = 0;
      } else if (pressed(KEY_5)) {
         switch (this.menuIndex) {
         case 0:
            // With a save, a new game asks first, because it deletes the record.
            if (this.saveState == 1) {
               this.confirmRestart = true;
            } else {
               this.newGame();
            }
            break;
         case 4:
            this.canvas.stop();
            break;
         case 5:
            this.loadGame();
            break;
         default:
            // Items 1–3 open screens 13–15.
            this.openHelp(12 + this.menuIndex);
            break;
         }
      }
   }

   /**
    * Opens help 13, settings 14 or about 15 over the current state.
    */
   private void openHelp(int screen) {
      this.helpReturn = this.state;
      this.state = (byte) screen;
      this.helpPage = 0;
      // Every one of the three screens wraps help page 0.
      this.canvas.wrapText(this.canvas.helpTexts[0], 200);
   }

   private void newGame() {
      Scene scene = this.scene;
      scene.weaponLevel = 0;
      scene.weaponExp = 0;
      scene.lifeSources = 0;
      scene.angerSources = 0;

      // Id −1 marks an empty socket.
      for (int i = 0; i < 7; ++i) {
         scene.sockets[i][0] = -1;
      }

      for (int i = 0; i < 20; ++i) {
         scene.circles[i] = false;
      }

      this.money = 500;
      this.storyStage = 0;
      this.bag = new ItemList(20);
      // A new game starts with two items of id 20 and one level-1 gem of id 0.
      this.bag.add(new Item(20, 1));
      this.bag.add(new Item(20, 1));
      this.bag.add(new Item(0, 1));
      // Stats are computed before hp and anger are filled, so the maximums reflect the empty
      // sockets.
      scene.updateStats();
      scene.player.hp = scene.player.maxHp;
      scene.player.anger = scene.player.maxAnger;
      this.state = 4;
      this.introTimer = 0;
      this.introPage = 0;
   }

   private void startStory() {
      // State 3 is set before startFade, so the text fades over full black (fadeAlphaIn 255).
      this.state = 3;
      this.startFade(this.canvas.eventTexts[this.storyStage], 160);
   }

   /**
    * Fades text in and out through the canvas's fadeText: over black in state 3, over the
    * dimmed screen elsewhere.
    */
   private void startFade(String text, int width) {
      this.canvas.wrapText(text, width);
      // The frame buffer is made once and reused by every later fade.
      if (this.canvas.frameBuffer == null) {
         this.canvas.frameBuffer = new int[76800];
      }

      this.canvas.fadeText = text;
      this.canvas.showOverlay = true;
      this.canvas.fadeAlphaIn = this.state == 3 ? 255 : 128;
      this.canvas.fadeAlphaOut = 255;
      this.textFadeTimer = 0;
   }

   private void startLoading(int target, boolean fromRight) {
      this.state = 7;
      this.progress = 0;
      // A random loading tip is chosen; progress is reset for state 7's advance.
      this.canvas.tipIndex = (byte) this.random.nextInt(this.canvas.tipTexts.length);
      this.loadTarget = target;
      this.arriveFromRight = fromRight;
   }

   private static boolean isTown(int location) {
      return location == 0 || location == 5 || location == 11;
   }

   private int routeIndex(int location) {
      // Row 2 of teleportPoints lists the location at each of the 20 route points.
      for (int i = 0; i < 20; ++i) {
         if (this.scene.teleportPoints[2][i] == location) {
            return i;
         }
      }

      // A location not on the route maps to point 0.
      return 0;
   }

   /**
    * Arrives in the loaded area: its name shows, its circle opens on the first visit, and a town
    * saves the game.
    */
   private void enterArea() {
      this.location = this.loadTarget;
      Actor player = this.scene.player;
      // The player is grounded and stopped, and the old wave and effects are cleared, before
      // either kind of area starts.
      player.y = 260;
      player.top = 220;
      player.speedX = 0;
      player.speedY = 0;
      this.scene.enemies.removeAllElements();
      this.scene.effects.removeAllElements();
      this.canvas.showHint = false;
      // The screen fades in from black over 5 frames while the banner (−1) shows.
      this.fading = true;
      this.fadeAlpha = 255;
      this.fadeStep = -51;
      this.showMessage(-1);
      int point = this.routeIndex(this.location);
      // A first visit opens the point's circle, which the map needs before it will teleport there,
      // and queues message 7.
      if (!this.scene.circles[point]) {
         this.scene.circles[point] = true;
         this.pendingMessage = 7;
      }

      if (isTown(this.location)) {
         this.state = 6;
         this.town.enter(this.location);
         // Arriving from the right puts the player 40 px in from the town's right edge; otherwise
         // 60 px from the left.
         player.x = this.arriveFromRight ? this.town.width - 40 : 60;
         this.town.update();
         // Every arrival in a town saves the game.
         this.saveGame();
      } else {
         this.state = 8;
         this.battle.enter(this.arriveFromRight);
         this.camera.follow(player.x, Battle.WIDTH);
      }
   }

   /**
    * Walks off an edge to the previous or next point of the route, with a fade; past either end of
    * the route the way is shut.
    */
   void leaveArea(int direction, int width) {
      Actor player = this.scene.player;
      // Walking off an edge moves one point along the route: from point 4, the right edge leads to
      // point 5 and the left edge to point 3.
      int target = this.routeIndex(this.location) + direction;
      // x is clamped back inside the area, so a refused exit leaves the player at the edge.
      player.x = Math.max(0, Math.min(width, player.x));
      if (target < 0 || target >= 20) {
         this.showMessage(18);
         return;
      }

      this.fading = true;
      this.fadeAlpha = 0;
      this.fadeStep = 51;
      this.fadeTarget = this.scene.teleportPoints[2][target];
      // Going back along the route means arriving at the earlier point from its right side.
      this.arriveFromRight = direction < 0;
   }

   /**
    * Fades out with target −1, and the end of the fade returns to the title.
    */
   void lose() {
      this.fading = true;
      this.fadeAlpha = 0;
      this.fadeStep = 51;
      this.fadeTarget = -1;
   }

   /**
    * The last enemy fell: gold, maybe a gem, and the next objective.
    */
   void win() {
      // Location 23 gives 20 × 3 = 60 gold; with stats[6] 50 it gives 90.
      int gold = 20 * (this.location - 20) * (100 + this.scene.stats[6]) / 100;
      this.money += gold;
      this.neaten = false;
      this.rewards = new short[][]{{24, (short) gold}};
      if (this.random.nextInt(100) < 30 + this.scene.stats[4]) {
         // The gem has a random id 0–3 and level 1 + (location − 23) / 2: level 1 at 23 and 24,
         // level 2 at 25.
         Item gem = new Item(this.random.nextInt(4), 1 + (this.location - 23) / 2);
         if (this.bag.add(gem)) {
            this.rewards = new short[][]{this.rewards[0], {gem.id, gem.level}};
         } else {
            this.neaten = true;
         }
      }

      // storyStage stops at the last event text.
      this.storyStage = Math.min(this.storyStage + 1, this.canvas.eventTexts.length - 1);
      this.canvas.showHint = true;
      this.canvas.hintIndex = 1;
      this.state = 30;
   }

   private void updateTown() {
      // While a script runs, 5 only advances the dialog and the town does not update.
      if (this.script.running) {
         if (pressed(KEY_5)) {
            this.canvas.advanceDialog();
         }
         return;
      }

      this.town.update();
      // Keys are ignored while fading or while a message waits for a key; the self-closing banner
      // does not block them.
      if (this.fading || this.messageShown && this.messageId != -1) {
         return;
      }

      if (pressed(KEY_5)) {
         // The save point comes before any door.
         if (this.town.atSavePoint) {
            this.state = 23;
            this.saveMenuIndex = 0;
         } else if (this.town.door != -1) {
            this.enterDoor(this.town.doorLocation());
         }
      } else {
         this.areaKeys();
      }
   }

   /**
    * The keys town and field share: # potion, 0 map, LS status, RS menu. False when none was
    * pressed.
    */
   private boolean areaKeys() {
      // One action per frame, in this order: # potion, 0 map, LS status, RS menu.
      if (pressed(KeyInput.KEY_POUND)) {
         this.quickPotion();
      } else if (pressed(KeyInput.KEY_0)) {
         this.openMap();
      } else if (pressed(LS)) {
         this.openStatus();
      } else if (pressed(RS)) {
         this.openMenu();
      } else {
         return false;
      }

      return true;
   }

   private void enterDoor(int door) {
      Actor player = this.scene.player;
      // Doors 1, 7 and 13 open the item shop and 2, 8 and 14 the gem shop; 6 and 12 heal fully;
      // any other door shows the current objective as a script.
      if (door == 1 || door == 7 || door == 13) {
         this.openShop(10);
      } else if (door == 2 || door == 8 || door == 14) {
         this.openShop(18);
      } else if (door == 6 || door == 12) {
         player.hp = player.maxHp;
         player.anger = player.maxAnger;
         this.showMessage(17);
      } else {
         this.script.start(new String[]{this.canvas.eventTexts[this.storyStage]});
      }
   }

   private void openMenu() {
      this.returnState = this.state;
      this.state = 12;
      this.mainMenuIndex = 0;
   }

   private void resetCursor() {
      this.selectedIndex = 0;
      this.cursorRow = 0;
      this.listScroll = 0;
      this.popupOpen = false;
   }

   /**
    * 2 / 8 move through the list; listScroll keeps the cursor within the rows shown.
    */
   private void moveCursor(ItemList list, int rows) {
      // Example with 5 rows: moving from 4 to 5 with scroll 0 sets listScroll to −1 and cursorRow
      // to 4; going back to 0 sets the scroll to 0 again.
      if (pressed(KeyInput.KEY_2) && this.selectedIndex > 0) {
         --this.selectedIndex;
      } else if (pressed(KeyInput.KEY_8) && this.selectedIndex < list.size - 1) {
         ++this.selectedIndex;
      }

      // On an empty list the clamp leaves selectedIndex at 0.
      this.selectedIndex = Math.max(0, Math.min(this.selectedIndex, list.size - 1));
      if (this.selectedIndex < -this.listScroll) {
         this.listScroll = -this.selectedIndex;
      } else if (this.selectedIndex > rows - 1 - this.listScroll) {
         this.listScroll = rows - 1 - this.selectedIndex;
      }

      this.cursorRow = this.selectedIndex + this.listScroll;
   }

   private void openShop(int shop) {
      this.state = (byte) shop;
      this.shopPanel.tabIndex = 0;
      this.resetCursor();
      this.itemShopList = new ItemList(20);
      this.gemShopList = new ItemList(20);
      // Gems sell at level 1 in town 0, level 3 in town 5 and level 5 elsewhere.
      int level = this.location == 0 ? 1 : this.location == 5 ? 3 : 5;

      for (int i = 0; i < 4; ++i) {
         this.itemShopList.add(new Item(20 + i, 1));
         this.gemShopList.add(new Item(i, level));
      }

      // Ids 12, 14, 16 and 18 are added at level 1.
      for (int i = 12; i < 20; i += 2) {
         this.gemShopList.add(new Item(i, 1));
      }
   }

   private void updateShop() {
      // Tab 1 sells from the bag; tab 0 shows the shop picked by state, 10 for items and 18 for
      // gems.
      ItemList list = this.shopPanel.tabIndex == 1 ? this.bag : this.state == 10 ? this.itemShopList : this.gemShopList;
      if (this.confirmSell) {
         if (pressed(LS | KEY_5)) {
            Item item = (Item) this.bag.remove(this.selectedIndex);
            this.money += item.sellPrice;
            this.saleMoney = item.sellPrice;
            this.confirmSell = false;
            // Clamps the cursor back inside the bag, which is one item shorter.
            this.moveCursor(this.bag, 5);
            this.showMessage(4);
         } else if (pressed(RS)) {
            this.confirmSell = false;
         }
         return;
      }

      if (pressed(KeyInput.KEY_4 | KeyInput.KEY_6)) {
         this.shopPanel.tabIndex = 1 - this.shopPanel.tabIndex;
         this.resetCursor();
      } else if (pressed(KEY_5) && list.size > 0) {
         // Buying copies id and level into a new Item, so the shop list keeps its entry.
         Item item = (Item) list.get(this.selectedIndex);
         if (this.shopPanel.tabIndex == 1) {
            if (item.sellPrice == 0) {
               this.showMessage(5);
            } else {
               this.confirmSell = true;
            }
         } else if (this.bag.size == this.bag.items.length) {
            // The bag is full when its size equals its array's length.
            this.showMessage(2);
         } else if (this.money < item.buyPrice) {
            this.showMessage(3);
         } else {
            this.money -= item.buyPrice;
            this.bag.add(new Item(item.id, item.level));
            this.showMessage(1);
         }
      } else if (pressed(RS)) {
         // Leaving a shop saves the game.
         this.state = 6;
         this.saveGame();
      } else {
         this.moveCursor(list, 5);
      }
   }

   private void openStatus() {
      this.returnState = this.state;
      this.state = 11;
      this.statusPanel.tabIndex = 0;
      // Socket 0 is part of every layout, so it is always a valid start.
      this.selectedSocket = 0;
      this.resetCursor();
      this.canvas.wrapText(this.canvas.eventTexts[this.storyStage], 176);
   }

   private void updateStatus() {
      // An open popup takes the keys before the tabs do.
      if (this.popupOpen) {
         this.updateBag();
      } else if (pressed(KeyInput.KEY_4 | KeyInput.KEY_6)) {
         // Three tabs; 4 adds 2, which is −1 mod 3.
         this.statusPanel.tabIndex = (this.statusPanel.tabIndex + (pressed(KeyInput.KEY_4) ? 2 : 1)) % 3;
         this.resetCursor();
         this.canvas.wrapText(this.canvas.eventTexts[this.storyStage], 176);
      } else if (pressed(RS)) {
         this.state = this.returnState;
      } else if (this.statusPanel.tabIndex == 1) {
         this.updateSockets();
      } else if (this.statusPanel.tabIndex == 2) {
         this.updateBag();
      }
   }

   private void updateSockets() {
      int[] layout = this.socketLayouts[this.scene.weaponTable[this.scene.weaponLevel][12]];
      int slot = 0;

      // Finds where selectedSocket sits in the layout; selectedSocket only ever takes values from
      // layout, starting at 0.
      while (layout[slot] != this.selectedSocket) {
         ++slot;
      }

      int[] socket = this.scene.sockets[this.selectedSocket];
      if (pressed(KeyInput.KEY_2 | KeyInput.KEY_8)) {
         // 2 and 8 cycle through only the slots this weapon level has.
         this.selectedSocket = layout[(slot + (pressed(KeyInput.KEY_2) ? layout.length - 1 : 1)) % layout.length];
      } else if (pressed(KEY_5)) {
         this.state = 16;
         this.socketItems = new ItemList(20);

         // Copies the bag in order, so an index in socketItems is the same index in the bag when
         // updateEmbed removes the item.
         for (int i = 0; i < this.bag.size; ++i) {
            this.socketItems.add(this.bag.get(i));
         }

         this.resetCursor();
      } else if (pressed(KeyInput.KEY_7) && socket[0] != -1) {
         // Taking the item out fails with message 11 when the bag is full, and the socket then
         // keeps its item.
         if (this.bag.add(new Item(socket[0], socket[1]))) {
            socket[0] = -1;
            this.scene.updateStats();
         } else {
            this.showMessage(11);
         }
      }
   }

   /**
    * The bag's cursor and popup (status tab 2 and state 17). Returns true while it takes the keys.
    */
   private boolean updateBag() {
      if (!this.popupOpen) {
         if (pressed(KEY_5) && this.bag.size > 0) {
            this.popupOpen = true;
            // Ids 20 and up open a use or discard choice (type 1); gems open a discard prompt
            // (type 0).
            this.popupType = ((Item) this.bag.get(this.selectedIndex)).id >= 20 ? 1 : 0;
            this.choiceIndex = 0;
            this.choiceDialog.tabIndex = 0;
            return true;
         }

         this.moveCursor(this.bag, 5);
         return false;
      }

      // RS closes the popup without acting.
      if (pressed(RS)) {
         this.popupOpen = false;
      } else if (this.popupType == 1 && pressed(KeyInput.KEY_4 | KeyInput.KEY_6)) {
         this.choiceIndex = 1 - this.choiceIndex;
         this.choiceDialog.tabIndex = this.choiceIndex;
      } else if (pressed(KEY_5) || this.popupType == 0 && pressed(LS)) {
         this.popupOpen = false;
         // Discarding is the only action for a gem, and the second choice for items.
         if (this.popupType == 1 && this.choiceIndex == 0) {
            this.useItem(this.selectedIndex);
         } else {
            this.bag.remove(this.selectedIndex);
            this.showMessage(12);
         }

         this.moveCursor(this.bag, 5);
      }
      // True while the popup is open, or on the frame it opens.
      return true;
   }

   /**
    * Potions heal by their percent of max hp; the sources raise max hp or max anger by 50.
    */
   private void useItem(int index) {
      Item item = (Item) this.bag.get(index);
      Actor player = this.scene.player;
      // Ids 22 and 23 are spent to add a source and let updateStats raise the maximum.
      if (item.id >= 22) {
         if (item.id == 22) {
            ++this.scene.lifeSources;
         } else {
            ++this.scene.angerSources;
         }

         this.scene.updateStats();
         this.showMessage(item.id == 22 ? 13 : 14);
      } else if (player.hp >= player.maxHp) {
         // A potion at full hp is kept.
         this.showMessage(15);
         return;
      } else {
         // Heals item.value percent of max hp: max 200 at 30 restores 60.
         player.hp = Math.min(player.maxHp, player.hp + player.maxHp * item.value / 100);
         this.showMessage(item.id == 20 ? -2 : -3);
      }

      this.bag.remove(index);
   }

   private void quickPotion() {
      // Drinks the first potion, id 20 or 21, in bag order; with none, # does nothing.
      for (int i = 0; i < this.bag.size; ++i) {
         if (((Item) this.bag.get(i)).id == 20 || ((Item) this.bag.get(i)).id == 21) {
            this.useItem(i);
            return;
         }
      }
   }

   /**
    * Checks the selected bag item against the selected slot and computes the stats it would give.
    */
   void updateSocketPreview() {
      // Error 3 means there is nothing to pick.
      if (this.socketItems.size == 0) {
         this.socketError = 3;
         return;
      }

      Item item = (Item) this.socketItems.get(this.selectedIndex);
      // Items 20 and up cannot be socketed (2); gems below id 4 fit only slots 0–3 (0); ids 4–19
      // fit only slots 4–6 (1).
      if (item.id >= 20) {
         this.socketError = 2;
      } else if (item.id < 4 && this.selectedSocket >= 4) {
         this.socketError = 0;
      } else if (item.id >= 4 && this.selectedSocket < 4) {
         this.socketError = 1;
      } else {
         this.socketError = -1;
         // A trial socket set replaces only the selected slot and keeps scene.sockets untouched,
         // so the preview changes no real stats.
         int[][] sockets = new int[7][];

         for (int i = 0; i < 7; ++i) {
            sockets[i] = i == this.selectedSocket ? new int[]{item.id, item.level, item.value} : this.scene.sockets[i];
         }

         this.scene.computeStats(sockets, this.previewStats, this.previewBonus);
      }
   }

   private void updateEmbed() {
      if (this.embedding) {
         if (!this.advance(10)) {
            return;
         }

         // the item leaves the bag and the slot's old item goes back in its place
         Item item = (Item) this.bag.remove(this.selectedIndex);
         // The socket row is {id, level, value}.
         int[] socket = this.scene.sockets[this.selectedSocket];
         if (socket[0] != -1) {
            this.bag.add(new Item(socket[0], socket[1]));
         }

         socket[0] = item.id;
         socket[1] = item.level;
         socket[2] = item.value;
         this.scene.updateStats();
         this.embedding = false;
         this.state = 11;
      } else if (pressed(LS | KEY_5)) {
         // Embedding costs 25 and takes 11 frames.
         if (this.money < 25) {
            this.showMessage(16);
         } else {
            this.money -= 25;
            this.embedding = true;
            this.progress = 0;
         }
      } else if (pressed(RS)) {
         this.state = 16;
      }
   }

   private void updateSavePoint() {
      if (this.saving) {
         // The save runs after 11 frames, then shows message 6.
         if (this.advance(10)) {
            this.saving = false;
            this.saveGame();
            this.showMessage(6);
         }
      } else if (pressed(KeyInput.KEY_2 | KeyInput.KEY_8)) {
         // Two entries: 0 fusion, 1 save.
         this.saveMenuIndex = 1 - this.saveMenuIndex;
      } else if (pressed(KEY_5)) {
         if (this.saveMenuIndex == 0) {
            this.openFusion();
         } else {
            this.saving = true;
            this.progress = 0;
         }
      } else if (pressed(RS)) {
         this.state = 6;
      }
   }

   private void openFusion() {
      this.state = 9;
      this.confirmUpgrade = false;
      this.gemList = new ItemList(20);

      // Only gems, ids 0–3, are offered for fusion.
      for (int i = 0; i < this.bag.size; ++i) {
         if (((Item) this.bag.get(i)).id < 4) {
            this.gemList.add(this.bag.get(i));
         }
      }

      this.resetCursor();
   }

   private void updateFusion() {
      Scene scene = this.scene;
      if (this.fusing) {
         if (!this.advance(10)) {
            return;
         }

         this.fusing = false;
         // The fused gem is removed from gemList and from the bag, where it is matched by
         // identity.
         Item gem = (Item) this.gemList.remove(this.selectedIndex);

         for (int i = 0; i < this.bag.size; ++i) {
            if (this.bag.get(i) == gem) {
               this.bag.remove(i);
            }
         }

         // Exp is spent only at the upgrade, so it can pile up past the threshold.
         scene.weaponExp += this.expGain(scene.weaponLevel, gem.level);
         this.moveCursor(this.gemList, 4);
      } else if (this.confirmUpgrade) {
         if (pressed(LS | KEY_5)) {
            // The upgrade costs level² × 30: nothing at level 0, 270 at level 3.
            int cost = scene.weaponLevel * scene.weaponLevel * 30;
            this.confirmUpgrade = false;
            if (this.money < cost) {
               this.showMessage(16);
            } else {
               this.money -= cost;
               // Only the threshold is subtracted, so extra exp carries into the next level.
               scene.weaponExp -= expToLevel(scene.weaponLevel);
               ++scene.weaponLevel;
               scene.updateStats();
               this.state = 24;
               this.upgradeFrameIndex = 0;
            }
         } else if (pressed(RS)) {
            this.confirmUpgrade = false;
         }
      } else if (pressed(KEY_5)) {
         // Once enough exp is there, below level 10, 5 offers the upgrade instead of fusing; it
         // stays refused with message 19 until storyStage is past 10.
         if (scene.weaponLevel < 10 && scene.weaponExp >= expToLevel(scene.weaponLevel)) {
            if (this.storyStage <= 10) {
               this.showMessage(19);
            } else {
               this.confirmUpgrade = true;
            }
         } else if (this.gemList.size > 0) {
            this.fusing = true;
            this.progress = 0;
         }
      } else if (pressed(RS)) {
         this.state = 23;
      } else {
         this.moveCursor(this.gemList, 4);
      }
   }

   /**
    * Exp a weapon needs to leave a level.
    */
   static int expToLevel(int level) {
      // Level 0 needs 100 and level 4 needs 500.
      return 100 * (level + 1);
   }

   /**
    * Gems below the weapon's level give little.
    */
   int expGain(int weaponLevel, int gemLevel) {
      // Weapon level 3 with a level-4 gem gains 80; with a level-2 gem it gains 5.
      return gemLevel >= weaponLevel ? 20 * gemLevel : 5;
   }

   /**
    * The world map opens at the current point; enemies in the field block it.
    */
   private void openMap() {
      // The map cannot open while enemies are on the field.
      if (!this.scene.enemies.isEmpty()) {
         this.showMessage(8);
         return;
      }

      this.returnState = this.state;
      this.state = 21;
      this.selectedPoint = this.routeIndex(this.location);
      this.cursorX = this.scene.teleportPoints[0][this.selectedPoint];
      this.cursorY = this.scene.teleportPoints[1][this.selectedPoint];
      this.cursorVisible = true;
      this.confirmTeleport = false;
      // The map scrolls across 480 px.
      this.camera.follow(this.cursorX, 480);
   }

   private void updateMap() {
      int target = this.scene.teleportPoints[2][this.selectedPoint];
      if (this.confirmTeleport) {
         if (pressed(LS | KEY_5)) {
            // GameCanvas.teleportCost prices the trip; the traveller always arrives from the left.
            int cost = GameCanvas.teleportCost(this.location, target);
            this.confirmTeleport = false;
            if (this.money < cost) {
               this.showMessage(16);
            } else {
               this.money -= cost;
               this.startLoading(target, false);
            }
         } else if (pressed(RS)) {
            this.confirmTeleport = false;
         }
         return;
      }

      // 2 or 4 go back and 6 or 8 go forward along the 20 route points, stopping at the ends.
      if (pressed(KeyInput.KEY_2 | KeyInput.KEY_4) && this.selectedPoint > 0) {
         --this.selectedPoint;
      } else if (pressed(KeyInput.KEY_6 | KeyInput.KEY_8) && this.selectedPoint < 19) {
         ++this.selectedPoint;
      } else if (pressed(KEY_5) && this.cursorVisible) {
         // 5 acts only once the pointer has reached the point. Message 10 answers the current
         // location and message 9 an unopened circle.
         if (target == this.location) {
            this.showMessage(10);
         } else if (!this.scene.circles[this.selectedPoint]) {
            this.showMessage(9);
         } else {
            this.confirmTeleport = true;
         }
      } else if (pressed(RS)) {
         this.state = this.returnState;
         // The camera returns to the player, using the town's width in a town and the field's
         // otherwise.
         this.camera.follow(this.scene.player.x, this.state == 6 ? this.town.width : Battle.WIDTH);
         return;
      }

      // the pointer glides 20 px a frame to the selected point
      int x = this.scene.teleportPoints[0][this.selectedPoint];
      int y = this.scene.teleportPoints[1][this.selectedPoint];
      // From 100 toward 145 the pointer moves to 120, 140, then 145.
      this.cursorX += Math.max(-20, Math.min(20, x - this.cursorX));
      this.cursorY += Math.max(-20, Math.min(20, y - this.cursorY));
      this.cursorVisible = this.cursorX == x && this.cursorY == y;
      this.camera.follow(x, 480);
   }

   /**
    * Writes the game to the RMS record store "save".
    */
   private void saveGame() {
      try {
         Scene scene = this.scene;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Record layout: these nine ints, 20 circle booleans, 7 × 3 socket ints, the bag size,
         // then id and level as shorts per item. loadGame reads back in exactly this order.
         int[] values = {this.storyStage, this.location, this.money, scene.weaponLevel, scene.weaponExp, scene.player.hp, scene.player.anger, scene.lifeSources, scene.angerSources};

         for (int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }

         for (int i = 0; i < 20; ++i) {
            out.writeBoolean(scene.circles[i]);
         }

         for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 3; ++j) {
               out.writeInt(scene.sockets[i][j]);
            }
         }

         out.writeInt(this.bag.size);

         for (int i = 0; i < this.bag.size; ++i) {
            out.writeShort(((Item) this.bag.get(i)).id);
            out.writeShort(((Item) this.bag.get(i)).level);
         }

         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("save", true);
         // The first save adds record 1; later saves overwrite it.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         // Reached only after a successful write; any error is dropped and saveState stays as it
         // was.
         this.saveState = 1;
      } catch (Exception e) {
      }
   }

   /**
    * Reads the save and loads its area.
    */
   private void loadGame() {
      try {
         Scene scene = this.scene;
         RecordStore store = RecordStore.openRecordStore("save", false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         // The record's bytes are already in memory, so the store can close before they are
         // parsed.
         store.closeRecordStore();
         this.storyStage = in.readInt();
         int location = in.readInt();
         this.money = in.readInt();
         scene.weaponLevel = in.readInt();
         scene.weaponExp = in.readInt();
         int hp = in.readInt();
         int anger = in.readInt();
         scene.lifeSources = in.readInt();
         scene.angerSources = in.readInt();

         for (int i = 0; i < 20; ++i) {
            scene.circles[i] = in.readBoolean();
         }

         for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 3; ++j) {
               scene.sockets[i][j] = in.readInt();
            }
         }

         this.bag = new ItemList(20);

         for (int i = in.readInt(); i > 0; --i) {
            this.bag.add(new Item(in.readShort(), in.readShort()));
         }

         // Stats come first so the maximums are set before the saved hp and anger go back in.
         scene.updateStats();
         scene.player.hp = hp;
         scene.player.anger = anger;
         // The saved location is reached by loading, so enterArea places the player arriving from
         // the left.
         this.startLoading(location, false);
      } catch (Exception e) {
      }
   }
}
