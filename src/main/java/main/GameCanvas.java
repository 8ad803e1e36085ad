/*
 * Draws every screen of the game on a 240 x 320 MIDP Canvas and drives the main loop that advances
 * the game. The constructor builds a GameLogic around this canvas and a shared Camera, then starts
 * a thread whose run() calls logic.update and logic.updateAnimation, repaints, and sleeps so each
 * frame lasts at least 100 ms until stop() is called. paint() picks a screen by logic.state, then
 * layers the message box, the dialog, the fade and the pause cover on top in that order. Dialog
 * and scrolling text go through wrapText, which fills wrappedLines, wrappedSegments, segmentCount
 * and firstLine for drawWrappedLines. showDialog, drawDialog, advanceDialog and closeDialog share
 * revealState and firstLine to reveal and page that text.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.ImageLoader;
import unnamed.ItemList;
import unnamed.KeyInput;
import unnamed.SpriteRenderer;

/**
 * Also serves as the Runnable for the game thread, so the update and paint work of each frame
 * happens on that thread through run() and serviceRepaints().
 */
public final class GameCanvas extends Canvas implements Runnable {

   /**
    * Read only by run(), which calls destroyApp(true) on it once the loop ends.
    */
   GameMIDlet midlet;
   /**
    * Created in the constructor with this canvas and the shared camera; paint reads nearly all of
    * its screen state from here.
    */
   GameLogic logic;
   /**
    * Reassigned at the start of every paint call, so the private draw helpers are only meaningful
    * while paint is running.
    */
   Graphics graphics;
   /**
    * The same Camera instance is handed to GameLogic and is linked to the renderer again on every
    * paint.
    */
   private Camera camera = new Camera();
   /**
    * paint sets its graphics and camera fields each frame before any screen is drawn through it.
    */
   SpriteRenderer renderer = new SpriteRenderer();
   /**
    * Loaded from /menu.png in the constructor, before logic.cutImages runs; systemImage comes from
    * /system.png in the same step.
    */
   Image menuImage;
   Image systemImage;

   /**
    * Six text colours picked by index: weapon level (capped at 5), setRarityColor tiers, 0 for
    * plain text, 1 for gains and 5 for losses and errors.
    */
   public int[] palette = {16777215, 6674541, 4044011, 11689977, 16359727, 15348043};
   /**
    * Every non-empty entry begins with the <1> tag, which wrapText turns into a switch to
    * colorTable[1] before the text; the second entry is empty.
    */
   String[] eventTexts = {"<1>\u5230\u9054\u76ee\u6a19\u5730\u9ede\u5c01\u5370\u5229\u5203\u4e4b\u9b42", "",
           "<1>\u5230\u9054\u76ee\u6a19\u5730\u9ede\u5c01\u5370\u5229\u5203\u4e4b\u9b42",
           "<1>\u5230\u6751\u838a\u6771\u908a\u7684\u4eae\u6728\u68ee\u6797\u6551\u4eba",
           "<1>\u5230\u4eae\u6728\u68ee\u6797\u7684\u76ee\u6a19\u5730\u9ede\u6551\u4eba",
           "<1>\u8fd4\u56de\u6751\u838a\u628a\u6d88\u606f\u5e36\u7d66\u5927\u5bb6",
           "<1>\u5230\u897f\u5317\u7684\u8ff7\u9727\u68ee\u6797",
           "<1>\u5230\u8ff7\u9727\u68ee\u6797\u7684\u76ee\u6a19\u5730\u9ede",
           "<1>\u8fd4\u56de\u6751\u838a\u6253\u807d\u6d88\u606f",
           "<1>\u8fd4\u56de\u6751\u838a\u6253\u807d\u6d88\u606f",
           "<1>\u5b78\u7fd2\u5347\u7d1a\u6b66\u5668\u7684\u65b9\u6cd5",
           "<1>\u5f9e\u76ee\u6a19\u5730\u9ede\u7a7f\u904e\u4eae\u6728\u68ee\u6797\u5230\u5bc2\u975c\u57ce\u5821",
           "<1>\u5f9e\u76ee\u6a19\u5730\u9ede\u7a7f\u904e\u4eae\u6728\u68ee\u6797\u5230\u5bc2\u975c\u57ce\u5821",
           "<1>\u5230\u5bc2\u975c\u57ce\u5821\u76ee\u6a19\u5730\u9ede\u8ffd\u64ca\u5147\u624b",
           "<1>\u7e7c\u7e8c\u5728\u5bc2\u975c\u57ce\u5821\u8ffd\u64ca\u5147\u624b",
           "<1>\u7e7c\u7e8c\u5728\u5bc2\u975c\u57ce\u5821\u8ffd\u64ca\u5147\u624b",
           "<1>\u524d\u5f80\u96ea\u539f\u752c\u9053\u8ffd\u64ca\u5147\u624b",
           "<1>\u5f9e\u76ee\u6a19\u5730\u9ede\u7a7f\u904e\u96ea\u539f\u752c\u9053\u5230\u96ea\u539f\u6751\u93ae",
           "<1>\u5230\u96ea\u539f\u6751\u93ae\u7684\u65c5\u9928\u6253\u807d\u6d88\u606f",
           "<1>\u5f9e\u96ea\u539f\u6751\u93ae\u7684\u5317\u9580\u51fa\u53bb",
           "<1>\u5230\u96ea\u539f\u6751\u93ae\u7684\u62db\u5de5\u724c\u8655\u63a5\u53d7\u5de5\u4f5c",
           "<1>\u5728\u96ea\u539f\u6751\u93ae\u88e1\u627e\u65c5\u884c\u8005\u63a5\u53d7\u5de5\u4f5c",
           "<1>\u5728\u96ea\u539f\u6751\u93ae\u6771\u5357\u7684\u623f\u5b50\u5c0b\u627e\u6536\u4fe1\u4eba",
           "<1>\u544a\u8a34\u96ea\u539f\u6751\u93ae\u88e1\u7684\u65c5\u884c\u8005\u4fe1\u5df2\u9001\u5230",
           "<1>\u5230\u96ea\u539f\u6751\u93ae\u88e1\u62db\u5de5\u724c\u8655\u67e5\u770b\u65b0\u5de5\u4f5c",
           "<1>\u53bb\u96ea\u539f\u752c\u9053\u6bba\u6575\u8cfa\u9322",
           "<1>\u8fd4\u56de\u96ea\u539f\u6751\u93ae\u67e5\u770b\u62db\u5de5\u724c",
           "<1>\u8fd4\u56de\u96ea\u539f\u6751\u93ae\u67e5\u770b\u62db\u5de5\u724c",
           "<1>\u53bb\u96ea\u539f\u6751\u93ae\u7684\u5bcc\u7fc1\u5bb6\u9762\u8b70\u5de5\u4f5c",
           "<1>\u53bb\u96ea\u539f\u6751\u93ae\u7684\u5bcc\u7fc1\u5bb6\u9762\u8b70\u5de5\u4f5c",
           "<1>\u5f9e\u96ea\u539f\u6751\u93ae\u5357\u9580\u5230\u5e7d\u6697\u68ee\u6797",
           "<1>\u5230\u5e7d\u6697\u68ee\u6797\u76ee\u6a19\u5730\u9ede\u6d88\u6ec5\u6575\u4eba",
           "<1>\u8fd4\u56de\u96ea\u539f\u6751\u93ae\u5bcc\u7fc1\u5bb6\u9818\u53d6\u734e\u52f5 ",
           "<1>\u62ff\u5b57\u689d\u7d66\u96ea\u539f\u6751\u93ae\u5317\u9580\u7684\u5b88\u885b",
           "<1>\u5f9e\u96ea\u539f\u6751\u93ae\u5317\u908a\u5230\u9054\u66b4\u98a8\u96ea\u5d16",
           "<1>\u56de\u5230\u96ea\u539f\u6751\u93ae\u60f3\u60f3\u8fa6\u6cd5",
           "<1>\u8a62\u554f\u96ea\u539f\u6751\u93ae\u7684\u5bcc\u7fc1",
           "<1>\u5f9e\u96ea\u539f\u6751\u93ae\u6771\u9580\u5230\u8840\u4e4b\u6c99\u5834",
           "<1>\u5230\u8840\u4e4b\u6c99\u5834\u76ee\u6a19\u5730\u9ede\u5c0b\u627e\u8d64\u708e\u795e\u77f3",
           "<1>\u628a\u8d64\u708e\u795e\u77f3\u62ff\u7d66\u96ea\u539f\u6751\u93ae\u7684\u5bcc\u7fc1",
           "<1>\u5f9e\u96ea\u539f\u6751\u93ae\u5317\u9580\u5230\u66b4\u98a8\u96ea\u5d16",
           "<1>\u5230\u66b4\u98a8\u96ea\u5d16\u7684\u9054\u76ee\u6a19\u5730\u9ede",
           "<1>\u5f9e\u76ee\u6a19\u5730\u9ede\u7a7f\u904e\u66b4\u98a8\u96ea\u5d16\u5230\u5de8\u65a7\u5821\u58d8",
           "<1>\u5f9e\u76ee\u6a19\u5730\u9ede\u7a7f\u904e\u5de8\u65a7\u5821\u58d8\u5230\u9054\u57ce\u93ae",
           "<1>\u53bb\u57ce\u93ae\u65c5\u9928\u4f11\u606f\u4e00\u4e0b",
           "<1>\u5f9e\u57ce\u93ae\u5357\u908a\u5230\u6230\u6b4c\u6c99\u5834",
           "<1>\u5230\u6230\u6b4c\u6c99\u5834\u76ee\u6a19\u5730\u9ede\u6551\u4eba", "<1>\u8fd4\u56de\u57ce\u93ae",
           "<1>\u5f9e\u57ce\u93ae\u5317\u908a\u5230\u9054\u9435\u93a7\u5821\u58d8",
           "<1>\u5230\u9054\u9435\u93a7\u5821\u58d8\u7684\u76ee\u6a19\u5730\u9ede",
           "<1>\u7a7f\u904e\u9435\u93a7\u5821\u58d8\u5230\u9054\u96ea\u5929\u76e1\u982d ",
           "<1>\u7a7f\u904e\u96ea\u5929\u76e1\u982d\u5230\u9054\u9738\u8005\u738b\u585a",
           "<1>\u7a7f\u904e\u96ea\u5929\u76e1\u982d\u5230\u9054\u9738\u8005\u738b\u585a",
           "<1>\u5230\u9738\u8005\u738b\u585a\u7684\u76ee\u6a19\u5730\u9ede\u8ffd\u64ca\u5147\u624b",
           "<1>\u7e7c\u7e8c\u5728\u9738\u8005\u738b\u585a\u8ffd\u64ca\u5147\u624b",
           "<1>\u518d\u6b21\u5728\u9738\u8005\u738b\u585a\u8ffd\u64ca\u5147\u624b",
           "<1>\u5230\u8ff7\u9727\u4e4b\u68ee\u6253\u958b\u9b54\u6cd5\u9663\u7684\u67b7\u9396",
           "<1>\u505a\u5145\u8db3\u7684\u6e96\u5099\u5f8c\uff0c\u5f9e\u8ff7\u9727\u68ee\u6797\u9032\u5165\u9ed1\u6697\u7a7a\u9593",
           "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u9593\u6771\u5357\u65b9\u7684\u9ed1\u6697\u5821\u58d8",
           "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u9593\u897f\u5317\u65b9\u7684\u6b7b\u9748\u67af\u68ee",
           "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u9593\u897f\u5317\u65b9\u7684\u6b7b\u9748\u67af\u68ee",
           "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u9593\u6771\u5317\u65b9\u7684\u6697\u4e4b\u6975\u5730",
           "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u9593\u6771\u5317\u65b9\u7684\u6697\u4e4b\u6975\u5730",
           "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u9593\u897f\u5357\u65b9\u7684\u6c7a\u9b25\u4e4b\u6ba4",
           "<1>\u524d\u5f80\u9ed1\u6697\u7a7a\u9593\u897f\u5357\u65b9\u7684\u6c7a\u9b25\u4e4b\u6ba4",
           "<1>\u505a\u5145\u8db3\u7684\u6e96\u5099\u5f8c\uff0c\u9032\u5165\u6df7\u6c8c\u9ed1\u6d1e",
           "<1>\u505a\u5145\u8db3\u7684\u6e96\u5099\u5f8c\uff0c\u9032\u5165\u6df7\u6c8c\u9ed1\u6d1e",
           "<1>\u524d\u5f80\u6df7\u6c8c\u9ed1\u6d1e\u7684\u76ee\u6a19\u5730\u9ede\u6d88\u6ec5\u5229\u5203\u4e4b\u9b42",
           "<1>\u6d88\u6ec5\u5229\u5203\u4e4b\u9b42\u7684\u6b98\u5b58\u9ee8\u7fbd",
           "<1>\u904a\u6232\u5df2\u901a\u95dc\uff0c\u6311\u6230\u96b1\u85cf\u5834\u666f\u53ef\u7372\u5f97\u9ad8\u7d1a\u5bf6\u77f3"};
   /**
    * Looked up by logic.messageId in drawMessage; entry 0 is empty and there are 20 entries.
    */
   private String[] messages = {"", "\u8cfc\u8cb7\u6210\u529f", "\u80cc\u5305\u5df2\u6eff\u7121\u6cd5\u8cfc\u8cb7",
           "\u91d1\u9322\u4e0d\u8db3\u7121\u6cd5\u8cfc\u8cb7", "\u5df2\u8ce3\u51fa",
           "\u95dc\u9375\u7269\u54c1\u4e0d\u80fd\u51fa\u552e", "\u904a\u6232\u5df2\u4fdd\u5b58",
           "\u9b54\u6cd5\u50b3\u9001\u9663\u5df2\u958b\u555f",
           "\u9b42\u4e4b\u78a7\u7389\u88ab\u5e72\u64fe,\u7121\u6cd5\u67e5\u770b\u5730\u5716",
           "\u6b64\u8655\u9b54\u6cd5\u50b3\u9001\u9663\u672a\u958b\u555f",
           "\u8acb\u9078\u64c7\u5176\u4ed6\u5730\u65b9\u50b3\u9001",
           "\u80cc\u5305\u5df2\u6eff\u7121\u6cd5\u5378\u4e0b", "\u5df2\u4e1f\u68c4",
           "\u751f\u547d\u4e0a\u9650\u589e\u52a0\uff15\uff10", "\u6012\u6c23\u4e0a\u9650\u589e\u52a0\uff15\uff10",
           "\u751f\u547d\u5df2\u6eff", "\u91d1\u9322\u4e0d\u8db3", "\u751f\u547d\u548c\u6012\u6c23\u5df2\u6eff",
           "\u66ab\u6642\u4e0d\u80fd\u901a\u904e", "\u66ab\u6642\u4e0d\u80fd\u5347\u7d1a"};
   /**
    * Indexed by item or socket type id; drawStatLine reads the entry at nameIndex and the one
    * after it, so those entries come in pairs.
    */
   private String[] bonusNames = {"\u653b\u64ca+", "\u9632\u79a6+", "\u66b4\u64ca+", "\u751f\u547d+",
           "\u66b4\u64ca\u589e\u52a0", "\u66b4\u64ca\u589e\u52a0", "\u9632\u79a6\u589e\u52a0",
           "\u9632\u79a6\u589e\u52a0", "\u751f\u547d\u589e\u52a0", "\u751f\u547d\u589e\u52a0",
           "\u653b\u64ca\u589e\u52a0", "\u653b\u64ca\u589e\u52a0", "\u7372\u5f97\u5bf6\u77f3\u6982\u7387\u589e\u52a0",
           "\u7372\u5f97\u5bf6\u77f3\u6982\u7387\u589e\u52a0", "\u9047\u6575\u7387\u6e1b\u5c11",
           "\u9047\u6575\u7387\u6e1b\u5c11", "\u7372\u5f97\u91d1\u9322\u589e\u52a0",
           "\u7372\u5f97\u91d1\u9322\u589e\u52a0", "\u6012\u6c23\u7a4d\u6522\u589e\u52a0",
           "\u6012\u6c23\u7a4d\u6522\u589e\u52a0", "\u6062\u5fa9\u6700\u5927\u751f\u547d\u503c\u7684",
           "\u6062\u5fa9\u6700\u5927\u751f\u547d\u503c\u7684",
           "\u6700\u5927\u751f\u547d\u503c\u4e0a\u9650\u6c38\u4e45\u4e0a\u5347",
           "\u6700\u5927\u6012\u6c23\u503c\u4e0a\u9650\u6c38\u4e45\u4e0a\u5347"};
   /**
    * In state 6 the door marker and its location name are drawn only on frames where this is true.
    */
   boolean animationTick;
   /**
    * Index into locationNames, used only when logic.markerType is 3 to label the marker.
    */
   byte doorLocation;
   /**
    * World coordinates; paint turns them into screen positions through camera.toScreenX and
    * toScreenY.
    */
   int playerX;
   int playerY;
   /**
    * Indexed by doorLocation, logic.location and the third row of scene.teleportPoints, so each of
    * those values must stay below this array's length.
    */
   private String[] locationNames = {"\u6751\u838a", "\u9053\u5177\u5e97", "\u5bf6\u77f3\u5c4b", "\u6751\u9577\u5bb6",
           "\u5c0f\u7537\u5b69\u7684\u5bb6", "\u96ea\u539f\u6751\u93ae", "\u65c5\u9928", "\u9053\u5177\u5e97",
           "\u5bf6\u77f3\u5c4b", "\u5bcc\u7fc1\u5bb6", "\u5c0f\u5c4b", "\u57ce\u93ae", "\u65c5\u9928",
           "\u9053\u5177\u5e97", "\u5bf6\u77f3\u5c4b", "\u83ef\u9e97\u7684\u623f\u9593",
           "\u83ef\u9e97\u7684\u623f\u9593", "\u5ddd\u6d41\u7684\u5e73\u539f", "\u5bec\u95ca\u7684\u9ad8\u5730",
           "\u5bd2\u51b7\u7684\u96ea\u539f", "\u9023\u7dbf\u7684\u5c71\u5730", "\u9ed1\u6697\u7a7a\u9593",
           "\u5730\u7344", "\u8ff7\u9727\u68ee\u6797", "\u4eae\u6728\u68ee\u6797", "\u5bc2\u975c\u57ce\u5821",
           "\u96ea\u539f\u752c\u9053", "\u5e7d\u6697\u68ee\u6797", "\u8840\u4e4b\u6c99\u5834",
           "\u66b4\u98a8\u96ea\u5d16", "\u5de8\u65a7\u5821\u58d8", "\u6230\u6b4c\u6c99\u5834",
           "\u9435\u93a7\u5821\u58d8", "\u96ea\u5929\u76e1\u982d", "\u9738\u8005\u738b\u585a",
           "\u6697\u4e4b\u6975\u5730", "\u6b7b\u9748\u67af\u68ee", "\u9ed1\u6697\u5821\u58d8",
           "\u6c7a\u9b25\u4e4b\u6ba4", "\u6df7\u6c8c\u9ed1\u6d1e", "\u907a\u5931\u9b3c\u68ee",
           "\u5fd8\u537b\u96ea\u539f", "\u6d88\u5931\u53e4\u5821", "\u907a\u5fd8\u6c99\u5834",
           "\u5730\u7344\u6975\u5730", "\u5730\u7344\u67af\u68ee", "\u5730\u7344\u5821\u58d8",
           "\u5730\u7344\u6c99\u5834", "\u9ed1\u6697\u5de2\u7a74"};
   byte tipIndex;
   /**
    * Plain strings with no tags; state 7 draws the one at tipIndex through drawColoredText in a
    * 160 px wide column.
    */
   String[] tipTexts = {"\u7d93\u5e38\u6574\u7406\u80cc\u5305\uff0c\u624d\u4e0d\u6703\u5728\u80cc\u5305\u6eff\u7684\u6642\u5019\u624b\u5fd9\u8173\u4e82\u3002",
           "\u9053\u5177\u5e97\u51fa\u552e\u7684\u751f\u547d\u4e4b\u6e90\u548c\u9b54\u529b\u4e4b\u6e90\u53ef\u4ee5\u589e\u52a0\u6700\u5927\u751f\u547d\u503c\u548c\u6012\u6c23\u503c\uff01",
           "8\u9375\u7684\u5fc5\u6bba\u6ec5\u7a7a\u9f8d\u7259\uff0c\u53ef\u4ee5\u5c0d\u7a7a\u4e2d\u7684\u6575\u4eba\u9020\u6210\u5de8\u5927\u50b7\u5bb3\u3002",
           "7\u9375\u7684\u885d\u523a\u5fc5\u6bba\uff0c\u53ef\u4ee5\u76f4\u63a5\u5c07\u6575\u4eba\u7684\u76fe\u724c\u6253\u6389\u3002",
           "9\u9375\u5fc5\u6bba\u795e\u9b3c\u4e82\u821e\uff0c\u53ef\u4ee5\u5c0d\u718a\u9020\u6210\u66f4\u5927\u50b7\u5bb3\u3002",
           "\u548c\u5f13\u7bad\u624b\u6230\u9b25\u6642\uff0c\u5343\u842c\u4e0d\u8981\u8ddd\u96e2\u5979\u5011\u592a\u9060\uff01",
           "\u548c\u718a\u6230\u9b25\u6642\uff0c\u9760\u7684\u592a\u8fd1\u662f\u5f88\u5371\u96aa\u7684\uff01",
           "\u4f7f\u7528\u7a7a\u4e2d\u885d\u523a\u53ef\u4ee5\u8f15\u9b06\u901a\u904e\u5730\u4e0a\u7684\u9677\u9631~",
           "\u9047\u898b\u9b54\u6cd5\u50b3\u9001\u9663\u5f8c\u4e00\u5b9a\u8981\u958b\u555f\u5b83\uff0c\u9019\u6a23\u4ee5\u5f8c\u624d\u80fd\u8f15\u9b06\u5230\u4efb\u4f55\u5730\u65b9\u3002",
           "\u7528\u9b54\u6cd5\u50b3\u9001\u9663\u8fd4\u56de\u6751\u838a\u4e5f\u53ef\u4ee5\u4fdd\u5b58\u904a\u6232\u3002",
           "\u5728\u8ff7\u9727\u68ee\u6797\u6311\u6230\u7f85\u8cd3\u6f22\u53ef\u4ee5\u5f97\u5230\u7cbe\u9748\u795e\u77f3\u3002",
           "\u5728\u66b4\u98a8\u96ea\u5d16\u6311\u6230\u8c9d\u5967\u6b66\u592b\u53ef\u4ee5\u5f97\u5230\u5de8\u4eba\u795e\u77f3\u3002",
           "\u5728\u9435\u93a7\u5821\u58d8\u6311\u6230\u8c9e\u5fb7\u53ef\u4ee5\u5f97\u5230\u8056\u5973\u795e\u77f3\u3002",
           "\u5728\u9738\u8005\u738b\u585a\u6311\u6230\u5442\u5e03\u53ef\u4ee5\u5f97\u5230\u6b66\u795e\u795e\u77f3\u3002",
           "\u53ea\u6709\u5728\u683c\u9b25\u6a21\u5f0f\u4e0b\uff0c\u624d\u80fd\u7372\u5f97\u795e\u77f3",
           "\u7d93\u5e38\u9032\u5165\u9053\u5177\u5e97\u8cfc\u8cb7\u6062\u5fa9\u85e5\u54c1\uff0c\u624d\u80fd\u8f15\u9b06\u61c9\u4ed8\u6230\u9b25\uff01",
           "\u6012\u6c23\u7684\u7a4d\u6522\u4e26\u4e0d\u9ebb\u7169\uff0c\u6240\u4ee5\u591a\u591a\u4f7f\u7528\u5fc5\u6bba\u5427\uff01",
           "\u9032\u5165\u6751\u5b50\u6216\u8005\u9032\u51fa\u623f\u9593\u4e5f\u53ef\u4ee5\u4fdd\u5b58\u904a\u6232\u3002",
           "\u5f9e\u6751\u88e1\u5411\u5916\u908a\u50b3\u9001\u6642\u90fd\u662f\u514d\u8cbb\u7684\u54e6~",
           "\u5728\u6751\u5b50\u88e1\u7684\u5bf6\u77f3\u5546\u5e97\u53ef\u4ee5\u8cb7\u5230\u9ad8\u7d1a\u5bf6\u77f3"};
   /**
    * Set on the Graphics at the start of every paint; the fields below take their measurements
    * from it once, when the canvas is built.
    */
   private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Width of one CJK character in this font; it is the cell width for drawColoredText and the
    * reveal step for dialogs.
    */
   private int cjkCharWidth = font.stringWidth("\u6211");
   private int lineHeight = font.getHeight();
   /**
    * Set by stop(); the run loop checks it once per frame and leaves after finishing the current
    * one.
    */
   private boolean stopped;
   /**
    * Drawn in state 1, clipped from the left so it is revealed as logic.progress grows.
    */
   Image fadeImage;
   /**
    * Drawn in state 0 on top of a plain filled screen.
    */
   Image blankImage;
   /**
    * Number of steps in the title menu slide.
    */
   int slideSteps = 8;
   /**
    * Anchor of the title animation in state 5; menuY is its vertical partner.
    */
   private int menuX = 102;
   private int menuY = 135;
   /**
    * drawMainMenu lists these 40 px apart from y 57, and the cursor image follows
    * logic.mainMenuIndex with the same spacing.
    */
   String[] mainMenuItems = {"\u7e7c\u7e8c\u904a\u6232", "\u904a\u6232\u5e6b\u52a9", "\u904a\u6232\u8a2d\u7f6e",
           "\u8fd4\u56de\u4e3b\u9078\u55ae"};
   /**
    * Each entry contains the line-break tag built from tagChars[9], so these strings are meant for
    * wrapText, where that tag starts a new line.
    */
   String[] helpTexts = {"\u64cd\u4f5c\u4ecb\u7d39\uff1a<\u56de> 4\u30016\u9375\u5de6\u53f3\u79fb\u52d5\uff08\u96d9\u64ca\u53ef\u5feb\u901f\u79fb\u52d5\uff09<\u56de>1\u30012\u30013\u9375\u5c0d\u61c9\u65b9\u5411\u7684\u8df3\u8e8d<\u56de> 0\u9375\u67e5\u770b\u5c0f\u5730\u5716<\u56de>#\u9375\u5feb\u901f\u4f7f\u7528\u6062\u5fa9\u9053\u5177<\u56de>\u9032\u5165\u666e\u901a\u6230\u9b25\u5f8c<\u56de> 5\u9375\u666e\u901a\u653b\u64ca\uff0c\u6309\u84575\u9375\u4e0d\u653e\u53ef\u6301\u7e8c\u653b\u64ca<\u56de>7\uff0c8\uff0c9\u9375\u5c0d\u61c9\u7684\u5fc5\u6bba\u6280\uff08\u9700\u8981\u5b78\u6703\u6280\u80fd\uff0c\u4e14\u6709\u8db3\u5920\u7684\u6012\u6c23\uff09<\u56de>\u683c\u9b25\u72c0\u614b \u6575\u4eba\u653b\u64ca\u6642\u6309\u5f8c\u662f\u9632\u79a6",
           "\u6b66\u5668\u878d\u5408\u898f\u5247\uff1a<\u56de>\u6b66\u5668\u548c\u5bf6\u77f3\u878d\u5408\u5f8c\u6703\u7372\u5f97\u4e00\u5b9a\u7684\u7d93\u9a57\uff0c\u7b49\u7d1a\u8d8a\u9ad8\u7684\u5bf6\u77f3\u7d93\u9a57\u8d8a\u591a\uff0c\u7b49\u7d1a\u904e\u4f4e\u5247\u53ea\u6709\u5c11\u91cf\u7684\u7d93\u9a57\u3002<\u56de>\u7d93\u9a57\u9054\u5230\u4e00\u5b9a\u503c\u6b66\u5668\u5c31\u6703\u5347\u7d1a\u3002\u5347\u7d1a\u5f8c\uff0c\u528d\u7684\u5916\u5f62\u6703\u767c\u751f\u8b8a\u5316\uff0c\u5c6c\u6027\u4e5f\u6703\u6709\u5f88\u5927\u7684\u63d0\u5347\uff0c\u9084\u80fd\u589e\u52a0\u9023\u64ca\u6bb5\u6578\u3001\u9472\u5d4c\u69fd\u6578\u548c\u5b78\u6703\u65b0\u7684\u62db\u5f0f",
           "\u9472\u5d4c\u898f\u5247\u4ecb\u7d39\uff1a<\u56de>\u5bf6\u77f3\u69fd\u53ea\u80fd\u9472\u5d4c\u666e\u901a\u5bf6\u77f3\uff0c\u666e\u901a\u5bf6\u77f3\u5c0d\u653b\u64ca\u3001\u9632\u79a6\u3001\u66b4\u64ca\u3001\u751f\u547d\u6709\u5f71\u97ff\u3002<\u56de>\u795e\u77f3\u69fd\u53ef\u4ee5\u9472\u5d4c\u666e\u901a\u795e\u77f3\u548c\u82f1\u96c4\u795e\u77f3\u3002\u666e\u901a\u795e\u77f3\u5c0d\u9047\u6575\u7387\u3001\u6389\u843d\u7387\u3001\u91d1\u9322\u548c\u6012\u6c23\u7a4d\u6522\u6709\u5f71\u97ff\uff1b\u82f1\u96c4\u795e\u77f3\u5c0d\u81ea\u8eab\u7684\u5c6c\u6027\u6709\u52a0\u6210\u3002\u795e\u77f3\u7684\u6548\u679c\u53ef\u4ee5\u7d2f\u52a0\u3002<\u56de>\u82f1\u96c4\u795e\u77f3\u5171\u6709\uff1a<\u56de>\u7cbe\u9748\u795e\u77f3\uff0c\u4f86\u81ea\u7f85\u8cd3\u6f22\uff0c\u5c0d\u66b4\u64ca\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u5de8\u4eba\u795e\u77f3\uff0c\u4f86\u81ea\u8c9d\u5967\u6b66\u592b\uff0c\u5c0d\u9632\u79a6\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u8056\u5973\u795e\u77f3\uff0c\u4f86\u81ea\u8c9e\u5fb7\uff0c\u5c0d\u6700\u5927\u751f\u547d\u503c\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u6b66\u795e\u795e\u77f3\uff0c\u4f86\u81ea\u5442\u5e03\uff0c\u5c0d\u653b\u64ca\u529b\u6709\u52a0\u6210\u6548\u679c\uff1b<\u56de>\u5f8c\u671f\u9ed1\u6697\u7a7a\u9593\u88e1\u53ef\u4ee5\u7372\u5f97\u9ad8\u7d1a\u7684\u82f1\u96c4\u795e\u77f3\u3002"};
   /**
    * Screen x,y for each socket slot; slots 0 to 3 take normal gems and 4 to 6 the other kind,
    * which decides the frame image and cursor offset drawn there.
    */
   private short[][] gemSlotPositions = {{66, 94}, {121, 71}, {172, 90}, {159, 133}, {36, 138}, {61, 170}, {119, 160}};
   /**
    * Looked up by logic.socketError in state 16, where -1 means no error and the hint line is
    * shown instead.
    */
   private String[] socketErrors = {"\u795e\u77f3\u69fd\u4e0d\u80fd\u9472\u5d4c\u5bf6\u77f3",
           "\u5bf6\u77f3\u69fd\u4e0d\u80fd\u9472\u5d4c\u795e\u77f3", "\u6b64\u7269\u54c1\u4e0d\u80fd\u9472\u5d4c",
           "\u6b64\u8655\u7121\u7269\u54c1"};
   /**
    * Counts the optional stat lines drawn so far in state 20; each drawn line moves the next one
    * down 23 px from y 181, and paint resets it to 0 after the lines are drawn.
    */
   private byte statLineIndex;
   /**
    * Thresholds for preview stats 4 to 7, read as bonusLimits[stat - 4]; at or above the limit
    * drawStatLine switches to the second name of the pair.
    */
   private byte[] bonusLimits = {10, 30, 30, 2};
   /**
    * Eleven names, indexed by scene.weaponLevel from 0 up to the top level 10.
    */
   private String[] weaponNames = {"\u6e38\u9f8d\u528d", "\u771f\u6e38\u9f8d\u528d", "\u78a7\u7389\u6e38\u9f8d\u528d",
           "\u84bc\u6727\u714c\u9f8d\u5203", "\u7344\u7149\u714c\u9f8d\u5203", "\u92fc\u5203-\u6bb2\u6ec5\u7834\u58de",
           "\u795e\u5203-\u52dd\u5229\u69ae\u5149", "\u5f12\u795e\u528d-\u7121\u96d9",
           "\u65ac\u9b54\u528d-\u7f85\u524e", "\u5f12\u795e\u65ac\u9b54\u5203",
           "\u5f12\u795e\u65ac\u9b54-\u5929\u5d29"};
   /**
    * Pixel offset of the scrolling line, shared by the experience text in state 9 (wrapping back
    * at 150) and the map hint in drawTeleportPanel (wrapping back at 600).
    */
   int scrollOffset = 0;
   /**
    * Set by hideNotify; while true, paint finishes every frame with a full black cover and the
    * pause text.
    */
   boolean paused = false;
   /**
    * Chooses the dialog layout in drawDialog: -9 is a yes/no box, -10 a middle bubble, 18 puts the
    * overlay on the left, and other values use the bottom box.
    */
   byte dialogType = 0;
   /**
    * True between showDialog and closeDialog; while false, advanceDialog moves the script on
    * instead of paging.
    */
   private boolean dialogOpen = false;
   /**
    * Non-null means drawDialog draws a dialog this frame; closeDialog sets it back to null.
    */
   private String dialogText = null;
   /**
    * Index 0 is the reveal phase and index 1 the revealed width in pixels; see drawDialog.
    */
   private int[] revealState = new int[3];
   /**
    * When set, closing the dialog also drops overlayImage and backdropPixels and resumes the
    * script.
    */
   public boolean needsReset = false;
   /**
    * Picture drawn above the dialog box, anchored at y 246 from the left or the right edge
    * depending on dialogType.
    */
   public Image overlayImage;
   /**
    * Translucent black pixels drawn behind the dialog; showDialog sizes it to match the box the
    * layout uses.
    */
   private int[] backdropPixels;
   /**
    * In state 8, when true, the hint image at hintIndex is drawn 20 px above the player and bobs
    * by one pixel.
    */
   boolean showHint;
   int hintIndex;
   int maxAnger;
   /**
    * Non-null turns on drawFade for this frame; the string itself is not drawn here, only the
    * lines last produced by wrapText.
    */
   String fadeText = null;
   /**
    * Alpha-only buffer for drawFade; it must hold at least 240 x 320 ints, since drawRGB reads a
    * full screen from it.
    */
   int[] frameBuffer;
   /**
    * Alpha byte of the second shade layer in drawFade, drawn over the text; fadeAlphaIn is the
    * first layer, drawn under it.
    */
   int fadeAlphaOut;
   int fadeAlphaIn;
   boolean musicOn = false;
   /**
    * Lets drawFade draw the wrapped text between its two shade layers.
    */
   boolean showOverlay = false;
   /**
    * Index of the first wrapped line to draw; wrapText sets it to 0, advanceDialog moves it by 2
    * per page, and closeDialog resets it to -1.
    */
   short firstLine = -1;
   /**
    * Text pieces made by wrapText; wrappedSegments refers to them by index.
    */
   private String[] wrappedLines = null;
   /**
    * One array per line, holding pairs of (piece index, x offset) or (-1, colour index), in
    * drawing order.
    */
   private short[][] wrappedSegments = null;
   /**
    * Both are recomputed from the font in every wrapText call; drawDialog and drawFade also use
    * lineSpacing to place their rows.
    */
   private short lineSpacing;
   private short indentWidth;
   /**
    * Colours for tags <0> to <7>, looked up by the colour entries in wrappedSegments.
    */
   private int[] colorTable = {16777215, 65280, 16711680, 15709184, 2586878, 12132089, 16777215, 0};
   // tag characters: <0>..<7> colours, then space, line break and centring
   private char[] tagChars = {'0', '1', '2', '3', '4', '5', '\u767d', '\u9ed1', '\u7a7a', '\u56de', '\u4e2d'};
   /**
    * Scratch space for up to 40 lines while wrapText runs; it is set back to null when wrapping
    * ends.
    */
   private short[][] segmentBuffer;
   /**
    * Number of wrapped lines after wrapText; advanceDialog compares firstLine against it to decide
    * whether another page remains.
    */
   byte segmentCount;
   private Thread gameThread = null;

   /**
    * Builds the logic first, since both image loading and cutImages follow it, and starts the game
    * thread last, so the first frame only runs once everything it reads is set up.
    */
   public GameCanvas(GameMIDlet midlet) {
      this.midlet = midlet;
      this.logic = new GameLogic(this, this.camera);
      this.menuImage = ImageLoader.load("/menu.png");
      this.systemImage = ImageLoader.load("/system.png");
      this.logic.cutImages();
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Runs on every repaint: it clears the screen, draws the screen for logic.state, and then adds
    * the overlays; states with no case here show only the cleared screen and the overlays.
    */
   public final void paint(Graphics g) {
      this.graphics = g;
      this.renderer.graphics = this.graphics;
      this.graphics.setFont(this.font);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 240, 320);
      // The camera and renderer are relinked every frame so each always points at the other and at
      // this frame's Graphics.
      this.camera.renderer = this.renderer;
      this.renderer.camera = this.camera;
      switch (this.logic.state) {
      case 0:
         this.renderer.graphics.setColor(16777215);
         this.renderer.graphics.fillRect(0, 0, 240, 320);
         this.renderer.graphics.drawImage(this.blankImage, 0, 0, 0);
         break;
      // Loading reveal: the clip is (progress << 1) * width / 20 px wide, which is progress *
      // width / 10, so progress 10 shows the whole image; with width 200 and progress 5 it shows
      // 100 px.
      case 1: {
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, 240, 320);
         int width = this.fadeImage.getWidth();
         int height = this.fadeImage.getHeight();
         int x = (240 - width) >> 1;
         int y = (320 - height) >> 1;
         // (240 - width) >> 1 and (320 - height) >> 1 center the image; clipping only the width
         // makes it appear from left to right.
         this.renderer.graphics.setClip(x, y, (this.logic.progress << 1) * width / 20, height);
         this.renderer.drawImage(this.fadeImage, x, y, 0, 20);
         // The clip is restored so that later drawing in this frame is not limited to the image
         // area.
         this.graphics.setClip(0, 0, 240, 320);
         break;
      }
      // Music prompt; the two answers sit in the bottom corners with anchors 36 (BOTTOM|LEFT) and
      // 40 (BOTTOM|RIGHT), so they stay inside the screen edges.
      case 2:
         this.graphics.fillRect(0, 0, 240, 320);
         this.graphics.setColor(this.palette[0]);
         this.graphics.drawString("\u662f\u5426\u958b\u555f\u97f3\u6a02\uff1f", 120, 140, 17);
         this.graphics.drawString("\u5efa\u8b70\u95dc\u9589\u97f3\u6a02\u589e\u52a0\u904a\u6232\u901f\u5ea6", 120, 160, 17);
         this.graphics.drawString("\u662f", 10, 310, 36);
         this.graphics.drawString("\u5426", 230, 310, 40);
         break;
      // Intro story: the lines of the current page appear one after another as logic.introTimer
      // passes 10, 25, 40, 55 and, on page 1, 70, each 40 px below the last.
      case 4:
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, 240, 320);
         this.logic.scene.drawAnimation(this.logic.introImages, this.logic.introFrameData, this.logic.introModuleData, 120, 137, this.logic.introFrames[this.logic.introFrameIndex], true);
         this.graphics.setColor(16711381);
         switch (this.logic.introPage) {
         case 0:
            if (this.logic.introTimer > 10) {
               this.graphics.drawString("\u5343\u5e74\u524d", 120, 65, 17);
            }

            if (this.logic.introTimer > 25) {
               this.graphics.drawString("\u90aa\u60e1\u7684\u5229\u5203\u4e4b\u9b42\u73fe\u4e16", 120, 105, 17);
            }

            if (this.logic.introTimer > 40) {
               this.graphics.drawString("\u8165\u98a8\u8840\u96e8", 120, 145, 17);
            }

            if (this.logic.introTimer > 55) {
               this.graphics.drawString("\u7c60\u7f69\u6574\u500b\u4e16\u754c", 120, 185, 17);
            }
            break;
         case 1:
            if (this.logic.introTimer > 10) {
               this.graphics.drawString("\u5049\u5927\u7684\u667a\u8005", 120, 65, 17);
            }

            if (this.logic.introTimer > 25) {
               this.graphics.drawString("\u5728\u4e00\u584a\u78a7\u7389\u4e2d\u767c\u73fe", 120, 105, 17);
            }

            if (this.logic.introTimer > 40) {
               this.graphics.drawString("\u53ef\u4ee5\u5c0d\u6297\u5229\u5203\u4e4b\u9b42\u7684\u529b\u91cf", 120, 145, 17);
            }

            if (this.logic.introTimer > 55) {
               this.graphics.drawString("\u4e26\u6700\u7d42", 120, 185, 17);
            }

            if (this.logic.introTimer > 70) {
               this.graphics.drawString("\u7528\u6b64\u529b\u91cf\u5c07\u5176\u5c01\u5370", 120, 225, 17);
            }
            break;
         case 2:
            if (this.logic.introTimer > 10) {
               this.graphics.drawString("\u800c\u5f8c", 120, 65, 17);
            }

            if (this.logic.introTimer > 25) {
               this.graphics.drawString("\u9019\u584a\u78a7\u7389", 120, 105, 17);
            }

            if (this.logic.introTimer > 40) {
               this.graphics.drawString("\u88ab\u7e7c\u627f\u667a\u8005\u610f\u5fd7\u7684\u4eba\u5011", 120, 145, 17);
            }

            if (this.logic.introTimer > 55) {
               this.graphics.drawString("\u5949\u70ba\u65cf\u4eba\u7684\u8c61\u5fb5", 120, 185, 17);
            }
            break;
         // The final page shows four single characters in a row, one every 8 ticks from tick 25,
         // at x 55, 97, 140 and 182.
         case 3:
            if (this.logic.introTimer > 10) {
               this.graphics.drawString("\u5b83\u5c31\u662f", 120, 65, 17);
            }

            if (this.logic.introTimer > 25) {
               this.graphics.drawString("\u9b42", 55, 144, 17);
            }

            if (this.logic.introTimer > 33) {
               this.graphics.drawString("\u4e4b", 97, 144, 17);
            }

            if (this.logic.introTimer > 41) {
               this.graphics.drawString("\u78a7", 140, 144, 17);
            }

            if (this.logic.introTimer > 49) {
               this.graphics.drawString("\u7389", 182, 144, 17);
            }
            break;
         default:
            break;
         }

         this.graphics.setColor(16777215);
         // The skip hint is visible on two of every four frames, which makes it blink.
         if (this.logic.counter % 4 < 2) {
            this.graphics.drawString("\uff10\u9375\u8df3\u904e", 120, 300, 33);
         }
         break;
      // Title screen: the animation plays at menuX, menuY; once the menu is shown, the selected
      // item sits between two arrows that shift by one pixel every other frame.
      case 5:
         this.graphics.setClip(0, 0, 240, 320);
         this.graphics.setColor(16777215);
         this.graphics.fillRect(0, 0, 240, 320);
         this.logic.scene.drawAnimation(this.logic.titleImages, this.logic.titleFrameData, this.logic.titleModuleData, this.menuX, this.menuY, this.logic.titleFrames[this.logic.titleFrameIndex], true);
         if (this.logic.titleMenuShown) {
            this.renderer.drawImage(this.logic.arrowImage, 70 - this.logic.counter % 2, 240, 2, 10);
            this.renderer.drawImage(this.logic.arrowImage, 170 + this.logic.counter % 2, 240, 0, 6);
            // The clip limits menu items to the 94 px strip between the arrows, so the items
            // sliding in and out are cut off at its edges.
            this.graphics.setClip(73, 233, 94, 15);
            if (this.logic.menuSliding) {
               if (this.logic.slideForward) {
                  // Items slide 74 px over slideSteps steps. With slideSteps at its initial 8,
                  // slideStep 4 shifts by 4 * 74 / 8 = 37.
                  this.renderer.drawImage(this.logic.menuItemImages[this.logic.menuIndex], 120 + this.logic.slideStep * 74 / this.slideSteps - 74, 240, 0, 3);
                  // With saveState 1 the neighbour wraps over every item; otherwise it wraps
                  // modulo length - 1, leaving out the last item. Example with 4 items and
                  // menuIndex 2: saveState 1 gives (2+1+4)%4 = 3, otherwise (2+1+3)%3 = 0.
                  if (this.logic.saveState == 1) {
                     this.renderer.drawImage(this.logic.menuItemImages[(this.logic.menuIndex + 1 + this.logic.menuItemImages.length) % this.logic.menuItemImages.length], 120 + this.logic.slideStep * 74 / this.slideSteps, 240, 0, 3);
                  } else {
                     this.renderer.drawImage(this.logic.menuItemImages[(this.logic.menuIndex + 1 + (this.logic.menuItemImages.length - 1)) % (this.logic.menuItemImages.length - 1)], 120 + this.logic.slideStep * 74 / this.slideSteps, 240, 0, 3);
                  }
               } else {
                  // Backward slide: the current item moves right from 120 + 74 while the previous
                  // item comes in from the left edge of the strip.
                  this.renderer.drawImage(this.logic.menuItemImages[this.logic.menuIndex], 120 - this.logic.slideStep * 74 / this.slideSteps + 74, 240, 0, 3);
                  if (this.logic.saveState == 1) {
                     // Same choice of wrap as the forward case, stepping back: with 4 items and
                     // menuIndex 0, saveState 1 gives (0-1+4)%4 = 3, otherwise (0-1+3)%3 = 2.
                     this.renderer.drawImage(this.logic.menuItemImages[(this.logic.menuIndex - 1 + this.logic.menuItemImages.length) % this.logic.menuItemImages.length], 120 - this.logic.slideStep * 74 / this.slideSteps, 240, 0, 3);
                  } else {
                     this.renderer.drawImage(this.logic.menuItemImages[(this.logic.menuIndex - 1 + (this.logic.menuItemImages.length - 1)) % (this.logic.menuItemImages.length - 1)], 120 - this.logic.slideStep * 74 / this.slideSteps, 240, 0, 3);
                  }
               }
            } else {
               this.renderer.drawImage(this.logic.menuItemImages[this.logic.menuIndex], 120, 240, 0, 3);
            }

            this.graphics.setClip(0, 0, 240, 320);
            // The restart warning is drawn over the menu; in its text the '*' switches to the
            // highlight colour passed last to drawColoredText.
            if (this.logic.confirmRestart) {
               this.logic.confirmDialog.draw(this.graphics, 0, 0);
               this.drawColoredText("\u91cd\u65b0\u958b\u59cb\u5c07\u6703*\u6e05\u9664\u820a\u7684\u5b58\u6a94,\u78ba\u5b9a\u91cd\u65b0\u958b\u59cb\u55ce\uff1f", 10, 96, 220, 16777215, 255, 16711680);
            }
         }
         break;
      // Town screen: map, then actors, then the marker bubble above the player, then the fade
      // layer while logic.fading is set.
      case 6:
         this.logic.town.draw();
         this.logic.scene.drawActors();
         if (!this.logic.town.hideMarker) {
            Image bubble = this.logic.iconImages[11];
            int markerX;
            // keep the marker bubble inside the screen
            if (this.camera.toScreenX(this.playerX) - bubble.getWidth() / 2 < 0) {
               markerX = bubble.getWidth() / 2;
            } else if (this.camera.toScreenX(this.playerX) + bubble.getWidth() / 2 > 240) {
               markerX = 240 - bubble.getWidth() / 2;
            } else {
               markerX = this.camera.toScreenX(this.playerX);
            }

            if (this.animationTick) {
               // The icon is chosen by markerType (iconImages[8 + markerType]); type 3 also prints
               // the location name 5 world units higher.
               this.renderer.drawImage(this.logic.iconImages[8 + this.logic.markerType], markerX, this.camera.toScreenY(this.playerY), 0, 33);
               if (this.logic.markerType == 3) {
                  this.graphics.drawString(this.locationNames[this.doorLocation], markerX, this.camera.toScreenY(this.playerY - 5), 33);
               }
            }
         }

         if (this.logic.fading) {
            this.fillScreenFade();
         }
         break;
      // Loading screen: percent is progress * 100 / 20, and the bar is percent * 186 / 100 px
      // wide, so progress 10 gives 50% and 93 px.
      case 7: {
         int percent = this.logic.progress * 100 / 20;
         this.graphics.setColor(16757256);
         this.graphics.fillRect(28, 238, percent * 186 / 100, 5);
         this.renderer.drawImage(this.logic.loadingBarImage, 23, 230, 0, 0);
         // tipIndex picks the tip, so it must stay below tipTexts.length (20).
         this.drawColoredText(this.tipTexts[this.tipIndex], 40, 50, 160, 16777215, 0, 0);
         break;
      }
      // Battle screen: background, actors, effects, an optional fade, then the hint bubble drawn
      // over all of them.
      case 8:
         this.logic.battle.draw();
         this.logic.scene.drawActors();
         this.logic.scene.drawEffects();
         if (this.logic.fading) {
            this.fillScreenFade();
         }

         if (this.showHint) {
            this.renderer.drawImage(this.logic.hintImages[this.hintIndex], this.camera.toScreenX(this.logic.scene.player.x), this.logic.scene.player.top - 20 - this.logic.counter % 2, 0, 33);
         }
         break;
      // Weapon fusion: the gem list is drawn with a preview of the experience the selected gem
      // would add and of whether the weapon would level up.
      case 9: {
         this.logic.fusionPanel.draw(this.graphics, 0, 0);
         // Weapon levels 0 to 4 take their own palette colour; level 5 and above use palette[5].
         if (this.logic.scene.weaponLevel < 5) {
            this.graphics.setColor(this.palette[this.logic.scene.weaponLevel]);
         } else {
            this.graphics.setColor(this.palette[5]);
         }

         this.drawItemGrid(this.logic.gemList, 4, 51, 53, 37, 100, 31, 37, this.logic.listScroll);
         this.drawItemRow(this.logic.gemList, 39, 26, 37, 1);
         int gain;
         // An empty gem list gives no gain, so the preview bar and its text are skipped.
         if (this.logic.gemList.size > 0) {
            Item selected = (Item) this.logic.gemList.get(this.logic.selectedIndex);
            gain = this.logic.expGain(this.logic.scene.weaponLevel, selected.level);
         } else {
            gain = 0;
         }

         if (this.logic.scene.weaponLevel < 10) {
            this.graphics.setClip(24, 225, 194, 45);
            this.graphics.setColor(15709184);
            // The filled width is weaponExp * 194 / expToLevel(level); example 50 of 200 needed
            // gives 48 px, and the gain bar starts where this one ends.
            this.graphics.fillRect(24, 225, this.logic.scene.weaponExp * 194 / GameLogic.expToLevel(this.logic.scene.weaponLevel), 45);
            if (gain > 0) {
               this.graphics.setColor(this.palette[1]);
               this.graphics.fillRect(24 + this.logic.scene.weaponExp * 194 / GameLogic.expToLevel(this.logic.scene.weaponLevel), 225, gain * 194 / GameLogic.expToLevel(this.logic.scene.weaponLevel), 45);
               // This wrapText call replaces the shared wrapped text and resets firstLine to 0
               // every frame while a gain is shown.
               this.wrapText("<3>\u5347\u7d1a" + (this.logic.scene.weaponExp + gain) + "<1>(+" + gain + ")" + "<3>/" + GameLogic.expToLevel(this.logic.scene.weaponLevel), 150);
               this.graphics.setClip(20, 205, 200, 20);
               this.drawWrappedLines(150 - this.scrollOffset, 205, 1, true);
               // Marquee: the line starts at x 150 - scrollOffset, moves 5 px left per frame until
               // the offset reaches 150, then jumps back to -100 so it comes in again from x 250.
               if (this.scrollOffset < 150) {
                  this.scrollOffset += 5;
               } else {
                  this.scrollOffset = -100;
               }

               this.graphics.setClip(0, 0, 240, 320);
            }
         } else {
            this.graphics.setColor(15709184);
            this.graphics.fillRect(24, 225, 194, 45);
         }

         this.renderer.drawImage(this.logic.uiImages[2], 20, 224, 0, 0);
         // The label is drawn twice, offset by one pixel, to give it a shadow; it appears when
         // current plus gained experience reaches the next level and the weapon is below level 10.
         if (gain + this.logic.scene.weaponExp >= GameLogic.expToLevel(this.logic.scene.weaponLevel) && this.logic.scene.weaponLevel < 10) {
            this.graphics.setColor(255);
            this.graphics.drawString("\u7b49  \u7d1a  \u63d0  \u5347", 121, 240, 17);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u7b49  \u7d1a  \u63d0  \u5347", 120, 239, 17);
         } else if (this.logic.scene.weaponLevel == 10) {
            this.graphics.setColor(255);
            this.graphics.drawString("\u7b49  \u7d1a  \u5df2  \u6eff", 121, 240, 17);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u7b49  \u7d1a  \u5df2  \u6eff", 120, 239, 17);
         }

         if (this.logic.scene.weaponLevel >= 6) {
            this.graphics.setColor(this.palette[5]);
         } else {
            this.graphics.setColor(this.palette[this.logic.scene.weaponLevel]);
         }

         this.graphics.drawString(this.weaponNames[this.logic.scene.weaponLevel], 120, 185, 17);
         if (this.logic.confirmUpgrade) {
            this.logic.confirmDialog.draw(this.graphics, 0, 0);
            this.graphics.setColor(16777215);
            // The shown price is weaponLevel squared times 30: level 3 gives 270.
            this.graphics.drawString("\u662f\u5426\u82b1\u8cbb" + this.logic.scene.weaponLevel * this.logic.scene.weaponLevel * 30 + "\u91d1\u5347\u7d1a", 120, 104, 17);
         }

         // While logic.fusing is set, the dimmed progress overlay covers the panel.
         this.drawProgressBar(this.logic.fusing, "\u878d\u5408\u4e2d\u2026\u2026");
         break;
      }
      // Item shop: tab 0 lists the goods for sale and any other tab lists the bag, so drawItemGrid
      // shows buy or sell prices to match.
      case 10:
         this.logic.shopPanel.draw(this.graphics, 0, 0);
         if (this.logic.shopPanel.tabIndex == 0) {
            this.drawItemGrid(this.logic.itemShopList, 5, 34, 98, 37, 83, 75, 37, this.logic.listScroll);
            this.drawItemRow(this.logic.itemShopList, 22, 71, 37, 2);
         } else {
            this.drawItemGrid(this.logic.bag, 5, 34, 98, 37, 83, 75, 37, this.logic.listScroll);
            this.drawItemRow(this.logic.bag, 22, 71, 37, 2);
         }

         this.drawGold();
         this.graphics.setColor(this.palette[0]);
         // Shows used slots against bag.items.length, which is the bag's capacity.
         this.graphics.drawString("\u80cc\u5305\uff1a" + this.logic.bag.size + "/" + this.logic.bag.items.length, 120, 270, 17);
         if (this.logic.confirmSell) {
            this.logic.confirmDialog.draw(this.graphics, 0, 0);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u662f\u5426\u8ce3\u51fa", 120, 104, 17);
         }
         break;
      // Status panel with three tabs: tab 0 stats, tab 1 sockets, tab 2 bag. The first two break
      // out of the case early, so only one tab is drawn.
      case 11:
         this.logic.statusPanel.draw(this.graphics, 0, 0);
         if (this.logic.statusPanel.tabIndex == 0) {
            if (this.logic.scene.weaponLevel < 5) {
               this.graphics.setColor(this.palette[this.logic.scene.weaponLevel]);
            } else {
               this.graphics.setColor(this.palette[5]);
            }

            this.graphics.drawString(this.weaponNames[this.logic.scene.weaponLevel], 120, 200, 33);
            // The sword image alternates every five frames: counter % 10 below 5 shows frame 0,
            // otherwise frame 1.
            if (this.logic.counter % 10 < 5) {
               this.graphics.drawImage(this.logic.swordImages[0], 61, 147, 33);
            } else {
               this.graphics.drawImage(this.logic.swordImages[1], 61, 147, 33);
            }

            this.graphics.setColor(this.palette[0]);
            // stats[3] serves as the HP maximum here; stats[0] to stats[2] fill the next three
            // rows, 23 px apart.
            this.graphics.drawString(this.logic.scene.player.hp + "/" + this.logic.scene.stats[3], 181, 48, 17);
            this.graphics.drawString(this.logic.scene.player.anger + "/" + this.logic.scene.player.maxAnger, 181, 71, 17);
            this.graphics.drawString(this.logic.scene.stats[0] + "", 181, 94, 17);
            this.graphics.drawString(this.logic.scene.stats[1] + "", 181, 117, 17);
            this.graphics.drawString(this.logic.scene.stats[2] + "", 181, 140, 17);
            // Draws two lines of whatever wrapText last produced, starting from firstLine.
            this.drawWrappedLines(32, 224, 2, true);
            this.drawGold();
            break;
         }

         if (this.logic.statusPanel.tabIndex == 1) {
            this.drawGemSocket();
            // The socket cursor is visible on three of every five frames; gem slots (below 4) use
            // a different frame image and a smaller offset than the other slots.
            if (this.logic.counter % 5 > 1) {
               this.renderer.drawImage(this.logic.selectedSocket < 4 ? this.logic.uiImages[31] : this.logic.uiImages[30], this.gemSlotPositions[this.logic.selectedSocket][0] - (this.logic.selectedSocket < 4 ? 3 : 5), this.gemSlotPositions[this.logic.selectedSocket][1] - (this.logic.selectedSocket < 4 ? 0 : 1), 0, 0);
            }
            break;
         }

         if (this.logic.statusPanel.tabIndex == 2) {
            this.drawItemGrid(this.logic.bag, 5, 51, 83, 38, 100, 60, 38, this.logic.listScroll);
            this.drawItemRow(this.logic.bag, 39, 56, 38, 2);
            if (this.logic.popupOpen) {
               if (this.logic.popupType == 0) {
                  this.logic.confirmDialog.draw(this.graphics, 0, 0);
                  this.graphics.setColor(16777215);
                  this.graphics.drawString("\u662f\u5426\u4e1f\u68c4", 120, 104, 17);
               } else {
                  this.logic.choiceDialog.draw(this.graphics, 0, 0);
                  // Choice cursor: 96 px per option on this tab; the bag screen in state 17 uses
                  // 88 px.
                  this.renderer.drawImage(this.logic.uiImages[18], 84 + 96 * this.logic.choiceIndex, 120, 0, 0);
               }
            }

            this.drawGold();
            this.graphics.setColor(this.palette[0]);
            this.graphics.drawString("\u80cc\u5305\uff1a" + this.logic.bag.size + "/" + this.logic.bag.items.length, 120, 270, 17);
         }
         break;
      case 12:
         this.drawMainMenu();
         break;
      // Help screen: up to eight wrapped lines drawn with colour tags ignored, so all of them use
      // the white set just before.
      case 13:
         this.logic.backgroundPanel.draw(this.graphics, 0, 0);
         this.graphics.setColor(16777215);
         this.drawWrappedLines(20, 40, 8, false);
         this.graphics.drawString("\uff12\uff18\u79fb\u52d5\uff0c\uff14\uff16\u7ffb\u9801", 120, 280, 33);
         break;
      // musicSetting 0 is shown as on; any other value is shown as off.
      case 14:
         this.logic.backgroundPanel.draw(this.graphics, 0, 0);
         this.graphics.setColor(16777215);
         this.graphics.drawString("\u97f3\u6a02\uff1a ", 80, 150, 17);
         this.graphics.drawString(this.logic.musicSetting == 0 ? "\u958b" : "\u95dc", 140, 150, 17);
         this.renderer.drawImage(this.logic.uiImages[17], 170, 156, 5, 24);
         this.renderer.drawImage(this.logic.uiImages[17], 110, 156, 6, 20);
         break;
      case 15:
         this.drawCredits();
         break;
      // Socket screen: updateSocketPreview is called from paint, so the preview is recomputed once
      // per drawn frame.
      case 16:
         this.logic.socketPanel.draw(this.graphics, 0, 0);
         this.drawItemGrid(this.logic.socketItems, 4, 51, 83, 37, 100, 60, 37, this.logic.listScroll);
         this.drawItemRow(this.logic.socketItems, 39, 56, 37, 2);
         this.logic.updateSocketPreview();
         // A valid error index replaces the hint line; -1 shows the hint instead.
         if (this.logic.socketError != -1) {
            this.graphics.setColor(this.palette[5]);
            this.graphics.drawString(this.socketErrors[this.logic.socketError], 120, 232, 17);
            break;
         }

         this.graphics.setColor(this.palette[0]);
         this.graphics.drawString("\uff15\u9375\u67e5\u770b\u5d4c\u5165\u7d50\u679c", 120, 232, 17);
         break;
      // Bag screen: the same list, cursor and popup drawing as status tab 2, with the discard
      // prompt 10 px higher and choices 88 px apart.
      case 17:
         this.logic.bagPanel.draw(this.graphics, 0, 0);
         this.drawItemGrid(this.logic.bag, 5, 51, 83, 38, 100, 60, 38, this.logic.listScroll);
         this.drawItemRow(this.logic.bag, 39, 56, 38, 2);
         if (this.logic.popupOpen) {
            if (this.logic.popupType == 0) {
               this.logic.confirmDialog.draw(this.graphics, 0, 0);
               this.graphics.setColor(16777215);
               this.graphics.drawString("\u662f\u5426\u4e1f\u68c4", 120, 94, 17);
            } else {
               this.logic.choiceDialog.draw(this.graphics, 0, 0);
               this.renderer.drawImage(this.logic.uiImages[18], 84 + 88 * this.logic.choiceIndex, 120, 0, 0);
            }
         }

         this.graphics.setColor(this.palette[0]);
         this.graphics.drawString("\u80cc\u5305\uff1a" + this.logic.bag.size + "/" + this.logic.bag.items.length, 120, 272, 17);
         this.drawGold();
         break;
      // Gem shop: same layout as the item shop in state 10, with the gem stock on tab 0.
      case 18:
         this.logic.shopPanel.draw(this.graphics, 0, 0);
         if (this.logic.shopPanel.tabIndex == 0) {
            this.drawItemGrid(this.logic.gemShopList, 5, 34, 98, 37, 83, 75, 37, this.logic.listScroll);
            this.drawItemRow(this.logic.gemShopList, 22, 71, 37, 2);
         } else {
            this.drawItemGrid(this.logic.bag, 5, 34, 98, 37, 83, 75, 37, this.logic.listScroll);
            this.drawItemRow(this.logic.bag, 22, 71, 37, 2);
         }

         this.drawGold();
         this.graphics.setColor(this.palette[0]);
         this.graphics.drawString("\u80cc\u5305\uff1a" + this.logic.bag.size + "/" + this.logic.bag.items.length, 120, 270, 17);
         if (this.logic.confirmSell) {
            this.logic.confirmDialog.draw(this.graphics, 0, 0);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u662f\u5426\u8ce3\u51fa", 120, 104, 17);
         }
         break;
      // Embedding preview: four fixed stat rows, then the optional bonus lines, which stack 23 px
      // apart in call order and only take a row when they have something to show.
      case 20:
         this.logic.backgroundPanel.draw(this.graphics, 0, 0);
         this.graphics.setColor(16777215);
         this.graphics.drawString("\u653b\u64ca", 41, 57, 0);
         this.graphics.drawString("\u9632\u79a6", 41, 88, 0);
         this.graphics.drawString("\u66b4\u64ca", 41, 119, 0);
         this.graphics.drawString("\u751f\u547d", 41, 150, 0);
         this.drawStatRow(0);
         this.drawStatRow(1);
         this.drawStatRow(2);
         this.drawStatRow(3);
         this.drawStatLine(4, 12);
         this.drawStatLine(5, 14);
         this.drawStatLine(6, 16);
         this.drawStatLine(7, 18);
         this.drawDeltaLine(8, 4);
         this.drawDeltaLine(9, 6);
         this.drawDeltaLine(10, 8);
         this.drawDeltaLine(11, 10);
         // Reset so that the next frame stacks the optional lines from y 181 again.
         this.statLineIndex = 0;
         // The prompt changes colour on every frame.
         if (this.logic.counter % 2 == 0) {
            this.graphics.setColor(16777215);
         } else {
            this.graphics.setColor(65280);
         }

         this.graphics.drawString("\u662f\u5426\u82b1\u8cbb25\u91d1\u9472\u5d4c", 120, 260, 17);
         this.drawProgressBar(this.logic.embedding, "\u5d4c\u5165\u4e2d\u2026\u2026");
         break;
      // Teleport map: teleportPoints rows 0, 1 and 2 hold each point's x, y and location index;
      // the x values are shifted by camera.offsetX.
      case 21:
         this.logic.scene.drawWorldMap();
         if (this.logic.cursorVisible) {
            this.renderer.drawImage(this.logic.scene.mapIcons[this.logic.counter % 4], this.logic.scene.teleportPoints[0][this.logic.selectedPoint] - this.camera.offsetX, this.logic.scene.teleportPoints[1][this.logic.selectedPoint], 0, 3);
            this.graphics.setColor(10682388);
            this.graphics.drawString(this.locationNames[this.logic.scene.teleportPoints[2][this.logic.selectedPoint]], 55, 8, 17);
            this.graphics.setColor(this.palette[4]);
            this.graphics.drawString(this.locationNames[this.logic.scene.teleportPoints[2][this.logic.selectedPoint]], 54, 7, 17);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u4e2d\u9375\u50b3\u9001", 195, 8, 17);
            // A cost label is shown only when teleportCost is positive; for points above y 50 the
            // bubble goes below the point (the negative offset), otherwise above it.
            if (teleportCost(this.logic.location, this.logic.scene.teleportPoints[2][this.logic.selectedPoint]) > 0) {
               this.renderer.drawImage(this.logic.iconImages[11], this.logic.scene.teleportPoints[0][this.logic.selectedPoint] - this.camera.offsetX, this.logic.scene.teleportPoints[1][this.logic.selectedPoint] - (this.logic.scene.teleportPoints[1][this.logic.selectedPoint] < 50 ? -33 : 10), 0, 33);
               this.graphics.setColor(0);
               this.graphics.drawString("\u9700" + teleportCost(this.logic.location, this.logic.scene.teleportPoints[2][this.logic.selectedPoint]) + "\u91d1", this.logic.scene.teleportPoints[0][this.logic.selectedPoint] - this.camera.offsetX, this.logic.scene.teleportPoints[1][this.logic.selectedPoint] - (this.logic.scene.teleportPoints[1][this.logic.selectedPoint] < 50 ? -30 : 15), 33);
            }
         }

         // Mode 2 draws the movement legend and the scrolling hint; it also replaces the shared
         // wrapped text every frame.
         this.drawTeleportPanel(2);
         this.renderer.drawImage(this.logic.uiImages[18], this.logic.camera.toScreenX(this.logic.cursorX), this.logic.cursorY, 0, 20);
         if (this.logic.confirmTeleport) {
            this.logic.confirmDialog.draw(this.graphics, 0, 0);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u662f\u5426\u82b1\u8cbb" + teleportCost(this.logic.location, this.logic.scene.teleportPoints[2][this.logic.selectedPoint]) + "\u91d1\u50b3\u9001", 120, 104, 17);
         }
         break;
      // Weapon details: columns 3 to 7 of weaponTable for the current level hold the values shown
      // beside the five labels, three CJK cells to their right.
      case 22:
         this.logic.backgroundPanel.draw(this.graphics, 0, 0);
         this.graphics.setColor(16777215);
         this.graphics.drawString("\u653b\u64ca", 41, 57, 0);
         this.graphics.drawString("\u9632\u79a6", 136, 57, 0);
         this.graphics.drawString("\u66b4\u64ca", 41, 88, 0);
         this.graphics.drawString("\u751f\u547d", 136, 88, 0);
         this.graphics.drawString("\u6012\u6c23", 41, 119, 0);
         this.graphics.setColor(65280);
         this.graphics.drawString(this.logic.scene.weaponTable[this.logic.scene.weaponLevel][3] + "", 41 + this.cjkCharWidth * 3, 57, 0);
         this.graphics.drawString(this.logic.scene.weaponTable[this.logic.scene.weaponLevel][4] + "", 136 + this.cjkCharWidth * 3, 57, 0);
         this.graphics.drawString(this.logic.scene.weaponTable[this.logic.scene.weaponLevel][5] + "", 41 + this.cjkCharWidth * 3, 88, 0);
         this.graphics.drawString(this.logic.scene.weaponTable[this.logic.scene.weaponLevel][6] + "", 136 + this.cjkCharWidth * 3, 88, 0);
         this.graphics.drawString(this.logic.scene.weaponTable[this.logic.scene.weaponLevel][7] + "", 41 + this.cjkCharWidth * 3, 119, 0);
         // Levels 2 to 6 add fixed notes about new socket counts and skills; other levels add
         // nothing.
         switch (this.logic.scene.weaponLevel) {
         case 2:
            this.graphics.drawString("\u9472\u5d4c\u69fd\u589e\u52a0\u52303\u500b", 20, 150, 0);
            break;
         case 3:
            this.graphics.drawString("\u5b78\u6703\u6ec5\u7a7a\u9f8d\u7259\uff0c\u5347\u9f8d\u9375\u4f7f\u7528", 20, 150, 0);
            this.graphics.drawString("\u9472\u5d4c\u69fd\u589e\u52a0\u52304\u500b", 20, 181, 0);
            break;
         case 4:
            this.graphics.drawString("\u9472\u5d4c\u69fd\u589e\u52a0\u52305\u500b", 20, 150, 0);
            break;
         case 5:
            this.graphics.drawString("\u9472\u5d4c\u69fd\u589e\u52a0\u52306\u500b", 20, 150, 0);
            break;
         case 6:
            this.graphics.drawString("\u5b78\u6703\u795e\u9b3c\u7121\u96d9\uff0c\u4e82\u821e\u9375\u4f7f\u7528", 20, 150, 0);
            this.graphics.drawString("\u9472\u5d4c\u69fd\u589e\u52a0\u52307\u500b", 20, 181, 0);
            break;
         default:
            break;
         }
         break;
      case 23:
         this.drawSaveScreen();
         break;
      // Upgrade animation centred on the screen plus the camera offset; from frame 30 on, the new
      // weapon name is drawn with a one-pixel shadow.
      case 24:
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, 240, 320);
         this.logic.scene.drawAnimation(this.logic.upgradeImages, this.logic.upgradeFrameData, this.logic.upgradeModuleData, 120 + this.camera.offsetX, 160 + this.camera.offsetY, this.logic.upgradeFrames[this.logic.upgradeFrameIndex], true);
         if (this.logic.upgradeFrameIndex > 29) {
            this.graphics.setColor(255);
            this.graphics.drawString("\u7372\u5f97" + this.weaponNames[this.logic.scene.weaponLevel], 120, 20, 17);
            this.graphics.setColor(16777215);
            this.graphics.drawString("\u7372\u5f97" + this.weaponNames[this.logic.scene.weaponLevel], 119, 19, 17);
         }
         break;
      case 30:
         this.drawRewards();
         break;
      default:
         break;
      }

      // The message box is left out while fading and on the loading screen.
      if (!this.logic.fading && this.logic.state != 7) {
         this.drawMessage();
      }

      // The order is fixed: dialog above the message, fade above the dialog, and the pause cover
      // above everything.
      this.drawDialog();
      this.drawFade();
      if (this.paused) {
         this.graphics.setClip(0, 0, 240, 320);
         this.graphics.setColor(0);
         this.graphics.fillRect(0, 0, 240, 320);
         // setColor ignores the high byte, so -1 sets every colour bit.
         this.graphics.setColor(-1);
         this.graphics.drawString("\u904a\u6232\u66ab\u505c", 120, 160, 33);
         this.graphics.drawString("\u8fd4\u56de", 230, 310, 40);
      }

   }

   /**
    * Draws nothing at all when ImageLoader.isMenuHalted() returns true; otherwise the items go
    * down the background panel with the cursor one pixel above the selected item.
    */
   private void drawMainMenu() {
      if (ImageLoader.isMenuHalted()) {
         return;
      }

      this.logic.backgroundPanel.draw(this.graphics, 0, 0);
      this.graphics.setColor(this.palette[0]);

      for (int i = 0; i < this.mainMenuItems.length; ++i) {
         this.graphics.drawString(this.mainMenuItems[i], 120, 57 + i * 40, 17);
      }

      this.renderer.drawImage(this.logic.uiImages[3], 120, 56 + this.logic.mainMenuIndex * 40, 0, 17);
   }

   private void drawCredits() {
      this.logic.backgroundPanel.draw(this.graphics, 0, 0);
      String[] lines = new String[]{"Example Studio", "Example Studio Inc.", "Example Studio Ltd.", "\u5ba2\u670demail:", "support@studio.example", "\u5ba2\u670d\u96fb\u8a71:(00)0000-0000", "\u9031\u4e00\u81f3\u9031\u4e94", "9.30AM-6.00PM"};

      for (int i = 0; i < lines.length; ++i) {
         this.graphics.drawString(lines[i], 120, 90 + i * 25 - 20, 17);
      }

      this.graphics.drawString("\u95dc  \u65bc", 120, 46, 17);
   }

   /**
    * Draws the socket frames for the current weapon level, the gems set in them, and a description
    * of the selected socket.
    */
   private void drawGemSocket() {
      // weaponTable[level][12] picks a row of socketLayouts; each entry of that row is a slot
      // index into gemSlotPositions.
      for (int i = 0; i < this.logic.socketLayouts[this.logic.scene.weaponTable[this.logic.scene.weaponLevel][12]].length; ++i) {
         if (this.logic.socketLayouts[this.logic.scene.weaponTable[this.logic.scene.weaponLevel][12]][i] < 4) {
            this.renderer.drawImage(this.logic.uiImages[29], this.gemSlotPositions[this.logic.socketLayouts[this.logic.scene.weaponTable[this.logic.scene.weaponLevel][12]][i]][0], this.gemSlotPositions[this.logic.socketLayouts[this.logic.scene.weaponTable[this.logic.scene.weaponLevel][12]][i]][1], 0, 0);
         } else {
            this.renderer.drawImage(this.logic.uiImages[28], this.gemSlotPositions[this.logic.socketLayouts[this.logic.scene.weaponTable[this.logic.scene.weaponLevel][12]][i]][0], this.gemSlotPositions[this.logic.socketLayouts[this.logic.scene.weaponTable[this.logic.scene.weaponLevel][12]][i]][1], 0, 0);
         }
      }

      // sockets[i] holds type, level and value, with type -1 meaning empty; each gem icon is drawn
      // 7 px above its slot's frame.
      for (int i = 0; i < this.logic.scene.sockets.length; ++i) {
         if (this.logic.scene.sockets[i][0] != -1) {
            this.renderer.drawImage(this.logic.itemIcons[this.logic.scene.sockets[i][0]], this.gemSlotPositions[i][0], this.gemSlotPositions[i][1] - 7, 0, 0);
         }
      }

      int slot = this.logic.selectedSocket;
      if (this.logic.scene.sockets[slot][0] != -1) {
         // Normal gems (type below 4) show name, level and a flat bonus; types 4 to 17 show a
         // percentage; higher types show a plain number.
         if (this.logic.scene.sockets[slot][0] < 4) {
            this.graphics.setColor(16764006);
            this.graphics.drawString(this.logic.itemNames[this.logic.scene.sockets[slot][0]] + this.logic.scene.sockets[slot][1] + "\u7d1a", 120, 215, 17);
            this.graphics.drawString(this.bonusNames[this.logic.scene.sockets[slot][0]] + this.logic.scene.sockets[slot][2], 120, 235, 17);
            this.graphics.setColor(6674541);
         } else if (this.logic.scene.sockets[slot][0] < 18) {
            this.drawColoredText(this.bonusNames[this.logic.scene.sockets[slot][0]] + this.logic.scene.sockets[slot][2] + "%", 30, 220, 180, 16764006, 0, 0);
         } else {
            this.drawColoredText(this.bonusNames[this.logic.scene.sockets[slot][0]] + this.logic.scene.sockets[slot][2], 30, 220, 180, 16764006, 0, 0);
         }
      } else {
         // An empty socket shows which kind of item it accepts: slots below 4 take normal gems,
         // the rest take the other kind.
         this.graphics.setColor(16764006);
         if (slot < 4) {
            this.graphics.drawString("\u6b64\u69fd\u53ea\u80fd\u9472\u5d4c\u5bf6\u77f3", 120, 240, 17);
         } else {
            this.graphics.drawString("\u6b64\u69fd\u53ea\u80fd\u9472\u5d4c\u795e\u77f3", 120, 240, 17);
         }
      }

      this.graphics.setColor(16777215);
      this.graphics.drawString("\uff15\u9375\u5d4c\u5165", 163, 170, 0);
      this.graphics.drawString("\uff17\u9375\u5378\u4e0b", 163, 190, 0);
   }

   /**
    * Draws one optional bonus line for preview stat 4 to 7, coloured by its change against the
    * current value, and moves statLineIndex down a row when it draws. A value of 0 or less draws
    * nothing.
    */
   private void drawStatLine(int stat, int nameIndex) {
      if (this.logic.previewStats[stat] > this.logic.scene.stats[stat]) {
         this.graphics.setColor(this.palette[1]);
      } else if (this.logic.previewStats[stat] < this.logic.scene.stats[stat]) {
         this.graphics.setColor(this.palette[5]);
      } else {
         this.graphics.setColor(this.palette[0]);
      }

      // At or above the limit the second name of the pair is used. Example: stat 4 with limit 10
      // and preview 12 prints bonusNames[13] + "12%".
      if (this.logic.previewStats[stat] >= this.bonusLimits[stat - 4]) {
         // '%' is added for nameIndex below 18; paint passes 12, 14, 16 and 18, so only the last
         // line has no '%'.
         this.graphics.drawString(this.bonusNames[nameIndex + 1] + this.logic.previewStats[stat] + (nameIndex < 18 ? "%" : ""), 41, 181 + this.statLineIndex * 23, 0);
         ++this.statLineIndex;
         return;
      }

      if (this.logic.previewStats[stat] > 0) {
         this.graphics.drawString(this.bonusNames[nameIndex] + this.logic.previewStats[stat] + (nameIndex < 18 ? "%" : ""), 41, 181 + this.statLineIndex * 23, 0);
         ++this.statLineIndex;
      }

   }

   /**
    * Like drawStatLine but for previewBonus against scene.bonusStats, with no upper limit and
    * always a '%' suffix.
    */
   private void drawDeltaLine(int stat, int nameIndex) {
      if (this.logic.previewBonus[stat] > this.logic.scene.bonusStats[stat]) {
         this.graphics.setColor(this.palette[1]);
      } else if (this.logic.previewBonus[stat] < this.logic.scene.bonusStats[stat]) {
         this.graphics.setColor(this.palette[5]);
      } else {
         this.graphics.setColor(this.palette[0]);
      }

      if (this.logic.previewBonus[stat] > 0) {
         this.graphics.drawString(this.bonusNames[nameIndex] + this.logic.previewBonus[stat] + "%", 41, 181 + this.statLineIndex * 23, 0);
         ++this.statLineIndex;
      }

   }

   /**
    * Draws one fixed stat row as the preview value with the change in brackets, three CJK cells
    * right of the label at y 57 + stat * 31, which matches the label rows 57, 88, 119 and 150.
    */
   private void drawStatRow(int stat) {
      if (this.logic.previewStats[stat] > this.logic.scene.stats[stat]) {
         this.graphics.setColor(this.palette[1]);
      } else if (this.logic.previewStats[stat] < this.logic.scene.stats[stat]) {
         this.graphics.setColor(this.palette[5]);
      } else {
         this.graphics.setColor(16777215);
      }

      StringBuffer buffer;
      String suffix;
      // Example: preview 40 against 35 gives "40  (+5)", 30 against 35 gives "30  (-5)", and equal
      // values give "30" alone.
      if (this.logic.previewStats[stat] - this.logic.scene.stats[stat] > 0) {
         buffer = (new StringBuffer()).append(this.logic.previewStats[stat]).append("  (+").append(this.logic.previewStats[stat] - this.logic.scene.stats[stat]);
         suffix = ")";
      } else {
         buffer = (new StringBuffer()).append(this.logic.previewStats[stat]);
         suffix = this.logic.previewStats[stat] - this.logic.scene.stats[stat] < 0 ? (new StringBuffer()).append("  (").append(this.logic.previewStats[stat] - this.logic.scene.stats[stat]).append(")").toString() : "";
      }

      this.graphics.drawString(buffer.append(suffix).toString(), 41 + this.cjkCharWidth * 3, 57 + stat * 31, 0);
   }

   /**
    * Reward list: one row every 36 px from y 87, coloured by setRarityColor; rewards[i] holds the
    * item id and its level or amount.
    */
   private void drawRewards() {
      this.logic.rewardPanel.draw(this.graphics, 0, 0);
      this.renderer.drawImage(this.logic.labelImages[28], 120, 50, 0, 17);

      for (int i = 0; i < this.logic.rewards.length; ++i) {
         this.setRarityColor(this.logic.rewards[i][0], this.logic.rewards[i][1]);
         // Entries with id 24 draw iconImages[5] and the raw amount in place of an item icon and
         // name.
         if (this.logic.rewards[i][0] != 24) {
            this.graphics.drawImage(this.logic.itemIcons[this.logic.rewards[i][0]], 46, i * 36 + 87, 0);
            this.graphics.drawString(this.logic.itemNames[this.logic.rewards[i][0]], 93, i * 36 + 92, 0);
            if (this.logic.rewards[i][0] < 4) {
               this.graphics.drawString(this.logic.rewards[i][1] + "\u7d1a", 93 + 4 * this.cjkCharWidth, i * 36 + 92, 0);
            }
         } else {
            this.graphics.drawImage(this.logic.iconImages[5], 46, i * 36 + 93, 0);
            this.graphics.drawString(this.logic.rewards[i][1] + "", 93, i * 36 + 95, 0);
         }
      }

      // When neaten is false, a hint blinks on three of every four frames once storyStage is above
      // 3; when true, the bag-full warning alternates between two colours.
      if (!this.logic.neaten) {
         this.graphics.setColor(16777215);
         if (this.logic.counter % 4 < 3 && this.logic.storyStage > 3) {
            this.graphics.drawString("\u5de6\u8edf\u9375\u9078\u55ae\u53ef\u9472\u5d4c\u5bf6\u77f3", 120, 250, 17);
         }
      } else {
         if (this.logic.counter % 4 < 3) {
            this.graphics.setColor(16777215);
         } else {
            this.graphics.setColor(16711680);
         }

         this.graphics.drawString("\u80cc\u5305\u5df2\u6eff\u8acb\u6574\u7406\u80cc\u5305", 120, 250, 17);
      }

   }

   /**
    * Draws nothing unless visible. Otherwise it dims the screen with logic.dimPixels and draws a
    * two-pixel bar of percent * 120 / 100 px, with percent = progress * 100 / 10; progress 5 gives
    * 50% and 60 px.
    */
   private void drawProgressBar(boolean visible, String label) {
      if (visible) {
         this.graphics.drawRGB(this.logic.dimPixels, 0, 240, 0, 0, 240, 320, true);
         int percent = this.logic.progress * 100 / 10;
         this.graphics.setColor(16376490);
         this.graphics.drawString(label, 120, 160, 33);
         this.graphics.setColor(4307930);
         this.graphics.drawLine(60, 190, 60 + percent * 120 / 100, 190);
         this.graphics.setColor(2055610);
         this.graphics.drawLine(60, 191, 60 + percent * 120 / 100, 191);
      }

   }

   /**
    * Integer division makes any from below 23 cost 0; from 30 to 25 costs 30 / 23 * 5 * 5 = 25.
    * paint uses a result of 0 to hide the cost label.
    */
   static int teleportCost(int from, int to) {
      return from / 23 * Math.abs(to - from) * 5;
   }

   /**
    * Two options 50 px apart with the cursor two pixels above the selected one, plus the progress
    * overlay while logic.saving is set.
    */
   private void drawSaveScreen() {
      this.logic.backgroundPanel.draw(this.graphics, 0, 0);
      String[] options = new String[]{"\u878d\u5408\u5bf6\u77f3", "\u5b58\u5132\u904a\u6232"};
      this.graphics.setColor(16777215);

      for (int i = 0; i < options.length; ++i) {
         this.graphics.drawString(options[i], 120, 50 + i * 50, 17);
      }

      this.renderer.drawImage(this.logic.uiImages[3], 120, 48 + this.logic.saveMenuIndex * 50, 0, 17);
      this.drawProgressBar(this.logic.saving, "\u5b58\u5132\u4e2d\u2026\u2026");
   }

   private void drawGold() {
      this.graphics.setColor(16756482);
      this.graphics.drawString(this.logic.money + "", 104, 300, 0);
   }

   /**
    * Draws every item of the list, with each row moved by scroll whole rows; the clip, rows *
    * rowHeight tall from iconY - 29, hides rows that fall outside. Example: iconY 53, rowHeight
    * 37, item 2 and scroll -1 put the icon at y 90.
    */
   private void drawItemGrid(ItemList list, int rows, int iconX, int iconY, int rowHeight, int textX, int textY, int textStep, int scroll) {
      this.graphics.setClip(0, iconY - 29, 240, rows * rowHeight);

      for (int i = 0; i < list.size; ++i) {
         Item item = (Item) list.get(i);
         this.renderer.drawImage(this.logic.itemIcons[item.id], iconX, iconY + i * rowHeight + scroll * rowHeight, 0, 33);
         this.setRarityColor(item.id, item.level);
         if (item.id < 4) {
            // Only normal gems (id below 4) show a level, placed four CJK cells right of the name.
            this.graphics.drawString(item.level + "\u7d1a", textX - 8 + 4 * this.cjkCharWidth, textStep * i + textY + scroll * textStep, 0);
         }

         this.graphics.drawString(this.logic.itemNames[item.id], textX - 8, textStep * i + textY + scroll * textStep, 0);
         // Prices appear only on the two shop screens: buy price on tab 0, sell price on the other
         // tab.
         if (this.logic.state == 10 || this.logic.state == 18) {
            if (this.logic.shopPanel.tabIndex == 0) {
               this.graphics.drawString(item.buyPrice + "", 185, textStep * i + textY + scroll * textStep, 0);
            } else {
               this.graphics.drawString(item.sellPrice + "", 185, textStep * i + textY + scroll * textStep, 0);
            }
         }
      }

      this.graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws the blinking row cursor and, beside it, the detail box for the selected item; rows up
    * to lastRow open the box below the cursor and later rows open it 73 px above.
    */
   private void drawItemRow(ItemList list, int x, int y, int rowHeight, int lastRow) {
      if (this.logic.counter % 5 > 1) {
         this.renderer.drawImage(this.logic.uiImages[6], x, y + this.logic.cursorRow * rowHeight, 0, 20);
      }

      // the detail box opens below the cursor, or above it on the lower rows
      if (this.logic.cursorRow <= lastRow) {
         this.renderer.drawImage(this.logic.uiImages[18], x + 21, y + this.logic.cursorRow * rowHeight + 21, 0, 20);
         this.logic.cursorPanel.draw(this.graphics, x + 32, y + this.logic.cursorRow * rowHeight + 28);
         // drawItemDetail gets the base y without the row and adds row * rowHeight itself, so both
         // branches pass y and cursorRow separately.
         this.drawItemDetail(list, x + 32, y + 28, rowHeight, this.logic.cursorRow, this.logic.selectedIndex);
         return;
      }

      this.renderer.drawImage(this.logic.uiImages[18], x + 21, y + this.logic.cursorRow * rowHeight - 10, 6, 20);
      this.logic.cursorPanel.draw(this.graphics, x + 32, y + this.logic.cursorRow * rowHeight - 73);
      this.drawItemDetail(list, x + 32, y - 73, rowHeight, this.logic.cursorRow, this.logic.selectedIndex);
   }

   /**
    * Shows the bonus text of the item at index, or a placeholder in red when the list is empty;
    * index must be valid whenever the list is not empty.
    */
   private void drawItemDetail(ItemList list, int x, int y, int rowHeight, int row, int index) {
      if (list.size > 0) {
         Item item = (Item) list.get(index);
         if (item.id >= 4) {
            // Items with id 4 and up go through drawColoredText in a 140 px column, with '%' for
            // ids below 22; normal gems get a single centred line.
            this.drawColoredText(this.bonusNames[item.id] + item.value + (item.id < 22 ? "%" : ""), x + 10, y + row * rowHeight + 10, 140, 16764006, 0, 0);
            return;
         }

         this.graphics.setColor(16764006);
         this.graphics.drawString(this.bonusNames[item.id] + item.value, x + 80, y + row * rowHeight + 18, 17);
         this.graphics.setColor(6674541);
      } else {
         this.graphics.setColor(16711680);
         this.graphics.drawString("\u7121\u7269\u54c1", 120, y + row * rowHeight + 20, 17);
      }

   }

   /**
    * Picks a text colour from the item type and, for normal gems, from the level: (level - 1) / 3
    * gives palette 0 for levels 1 to 3, 1 for 4 to 6, up to 5 for level 16, and above 16 stays at
    * 5.
    */
   private void setRarityColor(short type, short level) {
      if (type < 4) {
         if (level > 16) {
            this.graphics.setColor(this.palette[5]);
         } else {
            this.graphics.setColor(this.palette[(level - 1) / 3]);
         }
      } else if (type < 12) {
         this.graphics.setColor(this.palette[2]);
      } else if (type < 20) {
         this.graphics.setColor(this.palette[3]);
      } else if (type != 22 && type != 23) {
         this.graphics.setColor(this.palette[0]);
      } else {
         this.graphics.setColor(this.palette[4]);
      }

   }

   /**
    * messageId -1 shows only the location banner near the top. Other ids draw the message box: ids
    * 1, 4, 7, -2, -3, 13, 14 and 8 get two lines. Any other id shows one line from messages,
    * so it must be below its 20 entries.
    */
   private void drawMessage() {
      if (this.logic.messageShown) {
         if (this.logic.messageId != -1) {
            // The box backdrop is 226 x 80 from x 7, y 119, and the text below is drawn in
            // palette[5]; id -1 instead clears a 20 px band at y 28 for the location name.
            this.graphics.drawRGB(this.logic.messageBoxPixels, 0, 226, 7, 119, 226, 80, true);
            this.logic.messagePanel.draw(this.graphics, 0, 32);
            this.graphics.setColor(this.palette[5]);
         } else {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 28, 240, 20);
            this.graphics.setColor(this.palette[4]);
            this.graphics.drawString(this.locationNames[this.logic.location], 120, 30, 17);
         }

         if (this.logic.messageId == 1) {
            this.graphics.drawString(this.messages[this.logic.messageId], 120, 125, 17);
            this.graphics.drawString("\u5269\u9918\u91d1\u9322 " + this.logic.money, 120, 160, 17);
         } else if (this.logic.messageId == 4) {
            this.graphics.drawString(this.messages[this.logic.messageId], 120, 125, 17);
            this.graphics.drawString("\u7372\u5f97\u91d1\u9322 " + this.logic.saleMoney, 120, 160, 17);
         } else if (this.logic.messageId == 7) {
            this.graphics.drawString(this.locationNames[this.logic.location], 120, 125, 17);
            this.graphics.drawString(this.messages[this.logic.messageId], 120, 160, 17);
         } else if (this.logic.messageId == -2) {
            this.graphics.drawString("\u751f\u547d\u6062\u5fa920%", 120, 125, 17);
            this.graphics.drawString("\u751f\u547d " + this.logic.scene.player.hp + "/" + this.logic.scene.player.maxHp, 120, 160, 17);
         } else if (this.logic.messageId == -3) {
            this.graphics.drawString("\u751f\u547d\u6062\u5fa950%", 120, 125, 17);
            this.graphics.drawString("\u751f\u547d " + this.logic.scene.player.hp + "/" + this.logic.scene.player.maxHp, 120, 160, 17);
         } else if (this.logic.messageId == 13) {
            this.graphics.drawString("\u6700\u5927\u751f\u547d\u503c\u589e\u52a050", 120, 125, 17);
            this.graphics.drawString("\u6700\u5927\u751f\u547d\u503c " + this.logic.scene.player.maxHp, 60, 160, 0);
            this.graphics.setColor(this.palette[1]);
            this.graphics.drawString("(+50)", 160, 160, 0);
         } else if (this.logic.messageId == 14) {
            this.graphics.drawString("\u6700\u5927\u6012\u6c23\u503c\u589e\u52a050", 120, 125, 17);
            this.graphics.drawString("\u6700\u5927\u6012\u6c23\u503c " + this.logic.scene.player.maxAnger, 60, 160, 0);
            this.graphics.setColor(this.palette[1]);
            this.graphics.drawString("(+50)", 160, 160, 0);
         } else if (this.logic.messageId != -1) {
            if (this.logic.messageId == 8) {
               this.graphics.drawString("\u9b42\u4e4b\u78a7\u7389\u88ab\u5e72\u64fe", 120, 125, 17);
               this.graphics.drawString("\u7121\u6cd5\u67e5\u770b\u5730\u5716", 120, 145, 17);
            } else {
               this.graphics.drawString(this.messages[this.logic.messageId], 120, 135, 17);
            }
         }
      }

   }

   /**
    * Counts decimal digits by repeated division: 345 gives 3. Zero gives 0, and a negative value
    * counts its digits the same way because Java division truncates toward zero.
    */
   public static int countDigits(int value) {
      int count = 0;
      while (value != 0) {
         value /= 10;
         ++count;
      }

      return count;
   }

   /**
    * Draws a number from a strip of 15 px wide digit cells by clipping to one 15 x 27 cell at y 80
    * and shifting the strip left by 15 times the digit. With digits 0 only the first cell is
    * drawn.
    */
   public final void drawNumber(int value, int digits, int x, int y, int height, int color, Image digitsImage, int width, int anchor) {
      if (digits != 0) {
         for (int i = 0; i < digits; ++i) {
            // Strips the leading digits. For 345 with 3 digits: step 0 keeps 345 and draws 3, step
            // 1 keeps 45 and draws 4, step 2 keeps 5 and draws 5.
            value %= power(10, digits - i);
            if (digits - 1 != 0) {
               // Cells are 16 px apart, and (width - digits) / 2 * 15 centres the number inside a
               // field width cells wide; a single digit is placed by width / 2 instead.
               this.graphics.setClip(x + i * 16 + (width - digits) / 2 * 15, 80, 15, 27);
               this.renderer.drawImage(digitsImage, -15 * (value / power(10, digits - i - 1)) + x + i * 16 + (width - digits) / 2 * 15, 80, 0, 20);
            } else {
               this.graphics.setClip(x + i * 16 + width / 2 * 15, 80, 15, 27);
               this.renderer.drawImage(digitsImage, -15 * (value / power(10, digits - i - 1)) + x + i * 16 + width / 2 * 15, 80, 0, 20);
            }
         }
      } else {
         this.graphics.setClip(x + (width - digits) / 2 * 15, 80, 15, 27);
         this.renderer.drawImage(digitsImage, x + (width - digits) / 2 * 15, 80, 0, 20);
      }

      this.graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Multiplies base by itself exponent times; exponent 0 or any negative exponent gives 1, and
    * large results wrap around in int.
    */
   public static int power(int base, int exponent) {
      int result = 1;
      if (exponent == 0) {
         return 1;
      } else {
         if (exponent >= 1) {
            for (int i = 0; i < exponent; ++i) {
               result *= base;
            }
         }

         return result;
      }
   }

   /**
    * Allocates the 240 x 320 alpha buffer on first use and keeps it in logic, then refills it each
    * call with logic.fadeAlpha in the top byte and zero colour, so drawRGB lays black at that
    * opacity over the screen.
    */
   private void fillScreenFade() {
      if (this.logic.fadePixels == null) {
         this.logic.fadePixels = new int[76800];
      }

      for (int i = 0; i < this.logic.fadePixels.length; ++i) {
         this.logic.fadePixels[i] = this.logic.fadeAlpha << 24;
      }

      this.graphics.drawRGB(this.logic.fadePixels, 0, 240, 0, 0, 240, 320, true);
   }

   /**
    * Key handling only records the key in KeyInput; the game loop reads it on its next update.
    */
   protected final void keyPressed(int keyCode) {
      KeyInput.press(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      KeyInput.release(keyCode);
   }

   public final void showNotify() {
   }

   /**
    * Clears both pressed and held keys so no key stays down while the canvas is hidden, then
    * pauses and stops the sound. showNotify does not unpause, so the pause cover stays until
    * paused is cleared.
    */
   public final void hideNotify() {
      KeyInput.clearPressed();
      KeyInput.clearHeld();
      this.paused = true;
      this.logic.sound.stop();
   }

   /**
    * Game loop on the thread started by the constructor; it returns at once when
    * ImageLoader.isHalted() is true. An exception ends the loop after printing its trace, and in
    * both cases the app is destroyed.
    */
   public final void run() {
      if (ImageLoader.isHalted()) {
         return;
      }

      try {
         while (!this.stopped) {
            long start = ImageLoader.currentTime();
            this.logic.update();
            this.logic.updateAnimation();
            // serviceRepaints blocks until paint has run, so update and drawing never overlap
            // within a frame.
            this.repaint();
            this.serviceRepaints();
            long end = ImageLoader.currentTime();
            // hold each frame at 100 ms
            if (end - start < 100L) {
               Thread.sleep(100L - (end - start));
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.midlet.destroyApp(true);
   }

   /**
    * Starts a dialog. It wraps the text to 220 px, marks it open and prepares a translucent
    * backdrop buffer. Type -9 gives a box shown in full at once, -10 a box at y 122, and other
    * values the bottom box.
    */
   public final void showDialog(String text, byte dialogType) {
      // Wrapping happens here, so the dialog reuses the shared wrappedLines and firstLine, and any
      // text wrapped earlier is replaced.
      this.dialogText = text;
      this.wrapText(this.dialogText, 220);
      this.dialogOpen = true;
      this.dialogType = dialogType;
      this.revealState[0] = 0;
      this.revealState[1] = 0;
      // 15600 ints is 240 x 65, the bottom and middle backdrop; 18080 is 226 x 80 for the -9 box.
      this.backdropPixels = new int[15600];
      if (this.dialogType == -9) {
         // Phase 2 makes drawDialog show the yes/no prompt in full from the first frame.
         this.revealState[0] = 2;
         this.backdropPixels = new int[18080];
      }

      for (int i = 0; i < this.backdropPixels.length; ++i) {
         // 2130706432 is 127 << 24: alpha 127 with no colour, so drawRGB with alpha processing
         // lays a half-transparent black over the scene.
         this.backdropPixels[i] = 2130706432;
      }

   }

   /**
    * Draws the pending dialog box and reveals its two visible lines, starting at firstLine, one
    * cell width per frame. revealState[0] is the reveal phase: 0 reveals the first line, 1 the
    * second, and 2 or more shows both. revealState[1] is the revealed width in px.
    */
   private void drawDialog() {
      if (ImageLoader.isHalted()) {
         return;
      }

      if (this.dialogText != null) {
         // Bottom dialogs put their text at y 262; types -10 and -9 use a box nearer the middle
         // with text at y 133.
         int textY = 262;
         if (this.overlayImage != null) {
            // For type 18 the overlay image is placed from the left edge; otherwise it is placed
            // from the right edge.
            if (this.dialogType == 18) {
               this.renderer.drawImage(this.overlayImage, 0, 246, 0, 36);
            } else {
               this.renderer.drawImage(this.overlayImage, 240, 246, 0, 40);
            }
         }

         if (this.dialogType != -10 && this.dialogType != -9) {
            // For these layouts backdropPixels is 240 x 65, matching the area from y 249.
            this.graphics.drawRGB(this.backdropPixels, 0, 240, 0, 249, 240, 65, true);
            this.logic.dialogPanel.draw(this.graphics, 0, 0);
            this.graphics.drawImage(this.logic.hintImages[5], 120, 245 + this.logic.counter % 2, 3);
         } else {
            textY = 133;
            if (this.dialogType == -9) {
               // For -9, backdropPixels is 226 x 80, the size showDialog allocates for that type.
               this.graphics.drawRGB(this.backdropPixels, 0, 226, 7, 119, 226, 80, true);
               this.logic.messagePanel.draw(this.graphics, 0, 32);
            } else {
               this.graphics.drawRGB(this.backdropPixels, 0, 240, 0, 122, 240, 65, true);
               this.logic.bubblePanel.draw(this.graphics, 0, 7);
               this.graphics.drawImage(this.logic.hintImages[5], 120, 191 + this.logic.counter % 2, 3);
            }

            if (this.dialogType == -9) {
               // The two answers sit 160 px apart at x 40 and 200 on the second line; the cursor
               // goes on the third line under logic.dialogChoice, shifted right by indentWidth.
               String[] choices = new String[]{"\u662f", "\u5426"};

               for (int i = 0; i < 2; ++i) {
                  this.graphics.setColor(16777215);
                  this.graphics.drawString(choices[i], 40 + i * 160, 133 + this.lineSpacing, 0);
               }

               this.renderer.drawImage(this.logic.uiImages[18], 40 + this.indentWidth + 160 * this.logic.dialogChoice, 133 + 2 * this.lineSpacing - 11, 0, 0);
            }
         }

         // reveal the text line by line, widening the clip each frame
         if (this.revealState[0] == 0) {
            // The clip grows from x 10 by revealState[1]; one extra pixel of height keeps
            // descenders visible.
            this.graphics.setClip(10, textY, 10 + this.revealState[1], this.lineHeight + 1);
         } else if (this.revealState[0] == 1) {
            this.graphics.setClip(10, textY, 220, this.lineHeight + 1);
            this.drawWrappedLines(10, textY, 2, true);
            this.graphics.setClip(10, textY + this.lineSpacing, 10 + this.revealState[1], this.lineHeight + 1);
         }

         // In phase 0 this draws only what the clip allows of the first line; in phase 1 it
         // redraws the second line through the clip set above; in phase 2 or more both lines show.
         this.drawWrappedLines(10, textY, 2, true);
         // Reveal pace: with a 12 px cell, 19 frames bring the width to 228, and the next frame
         // moves to the next phase and starts again from 0.
         if (this.revealState[1] >= 220) {
            ++this.revealState[0];
            this.revealState[1] = 0;
         } else {
            this.revealState[1] += this.cjkCharWidth;
         }

         this.graphics.setClip(0, 0, 240, 320);
      }
   }

   /**
    * Handles a confirm step. With no dialog open it advances the script. During a dialog, the first
    * call completes the reveal, later calls page two lines at a time, and the call after the last
    * page closes the dialog. Only with needsReset set does it also release the buffers and resume
    * the script.
    */
   final void advanceDialog() {
      if (!this.dialogOpen) {
         this.logic.script.advance();
         return;
      }

      if (this.dialogText != null) {
         // A confirm during the reveal jumps straight to the full two-line view instead of paging.
         if (this.revealState[0] < 2) {
            this.revealState[0] = 2;
            this.revealState[1] = 0;
            return;
         }

         // A page is two lines from firstLine. Example: with segmentCount 5 the pages are lines
         // 0-1, then 2-3, then 4.
         if (this.firstLine < this.segmentCount - 2) {
            this.revealState[0] = 0;
            this.revealState[1] = 0;
            this.firstLine += 2;
            return;
         }

         // Closes the dialog; drawDialog draws nothing once dialogText is null.
         this.closeDialog();
         if (this.needsReset) {
            this.overlayImage = null;
            this.backdropPixels = null;
            this.needsReset = false;
            this.logic.script.resume();
         }
      }

   }

   /**
    * firstLine -1 and segmentCount 0 mark that no dialog text is in progress.
    */
   final void closeDialog() {
      // Leaves overlayImage and backdropPixels in place; only the needsReset path in advanceDialog
      // drops them.
      this.dialogOpen = false;
      this.revealState[0] = 0;
      this.revealState[1] = 0;
      this.firstLine = -1;
      this.dialogText = null;
      this.segmentCount = 0;
   }

   /**
    * While fadeText is set, this shades the whole screen with black at fadeAlphaIn, draws the
    * wrapped text, then shades again at fadeAlphaOut. The second layer therefore fades the text as
    * well. frameBuffer must hold at least 240 x 320 ints.
    */
   private void drawFade() {
      if (this.fadeText != null) {
         // The first layer shades the scene under the text; the second, drawn after the text,
         // shades the text too, so raising fadeAlphaOut fades the text out.
         for (int i = 0; i < this.frameBuffer.length; ++i) {
            this.frameBuffer[i] = this.fadeAlphaIn << 24;
         }

         this.graphics.drawRGB(this.frameBuffer, 0, 240, 0, 0, 240, 320, true);
         if (this.showOverlay) {
            if (this.logic.state == 3) {
               // In state 3 three lines are centred on y 160 from x 40; otherwise two lines start
               // at x 20.
               this.drawWrappedLines(40, 160 - 2 * this.lineSpacing, 3, true);
            } else {
               this.drawWrappedLines(20, 160 - this.lineSpacing, 2, true);
            }
         }

         for (int i = 0; i < this.frameBuffer.length; ++i) {
            this.frameBuffer[i] = this.fadeAlphaOut << 24;
         }

         this.graphics.drawRGB(this.frameBuffer, 0, 240, 0, 0, 240, 320, true);
      }

   }

   // '@', '&' and '*' switch colour, '|' jumps to the next line
   private int drawColoredText(String text, int x, int y, int width, int color, int altColor, int highlightColor) {
      // Lays characters on a grid of CJK cells: perLine cells fit in width, and margin centres the
      // grid. Example: width 160 and a 12 px cell give 13 cells per line and a 2 px margin.
      int perLine = width / this.cjkCharWidth;
      int margin = width % this.cjkCharWidth / 2;
      int lastLine = 0;

      try {
         int shift = 0;
         this.graphics.setColor(color);

         // Marker characters decrease shift, so they take no cell; every other character goes to
         // cell i + shift.
         for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '@') {
               this.graphics.setColor(color);
               --shift;
            } else if (ch == '&') {
               this.graphics.setColor(altColor);
               --shift;
            } else if (ch == '*') {
               this.graphics.setColor(highlightColor);
               --shift;
            } else if (ch == '|') {
               // '|' pads to the next line: at cell 5 with 13 per line, shift grows by 7 so the
               // next character lands on cell 13; at the start of a line it only removes its own
               // cell.
               if ((i + shift) % perLine != 0) {
                  shift += perLine - (i + shift) % perLine - 1;
               } else {
                  --shift;
               }
            } else {
               lastLine = (shift + i) / perLine;
               this.graphics.drawChar(ch, x + margin + (shift + i) % perLine * this.cjkCharWidth, y + (this.lineHeight + 1) * ((shift + i) / perLine), 20);
            }
         }
      } catch (Exception e) {
      }

      // Returns the number of lines used, counted from the last drawn character; text with no
      // drawn characters still returns 1. An exception stops drawing and returns the count so far.
      return lastLine + 1;
   }

   /**
    * Draws up to count wrapped lines, lineSpacing apart from y, starting at line firstLine and
    * stopping at the last line. wrapText must have run first. With colored false, colour entries
    * are skipped and the caller's colour stays.
    */
   private void drawWrappedLines(int x, int y, int count, boolean colored) {
      // Lines before firstLine are skipped, and drawing stops at count lines or at the last
      // wrapped line, whichever comes first.
      int length = this.wrappedSegments.length;
      int line = this.firstLine;

      for (int lineY = y; line < this.firstLine + count && line < length; lineY += this.lineSpacing) {
         for (int i = 0; i < this.wrappedSegments[line].length; i += 2) {
            // A -1 entry carries a colour index for colorTable; any other entry is a piece index
            // followed by its x offset within the line.
            if (this.wrappedSegments[line][i] == -1) {
               if (colored) {
                  this.graphics.setColor(this.colorTable[this.wrappedSegments[line][i + 1]]);
               }
            } else {
               this.graphics.drawString(this.wrappedLines[this.wrappedSegments[line][i]], this.wrappedSegments[line][i + 1] + x, lineY, 20);
            }
         }

         ++line;
      }

   }

   // splits tagged text into pieces and per-line segments of (piece or -1 for colour, x offset or colour)
   final void wrapText(String text, int maxWidth) {
      // Splits tagged text into pieces no wider than maxWidth and stores them in wrappedLines and
      // wrappedSegments. It then sets firstLine to 0 so drawing starts at the first line. A tag
      // is '<', one character looked up in tagChars, then everything up to the next '>'. A
      // character that is not in tagChars makes the whole tag vanish with no effect. At most 40
      // lines and 80 pieces fit; more throws ArrayIndexOutOfBoundsException.
      if (ImageLoader.isHalted()) {
         return;
      }

      // A fresh buffer is taken for each call, so lines left over from earlier text never mix in.
      this.segmentBuffer = new short[40][];
      StringBuffer[] pieces = new StringBuffer[80];
      short piece = 0;
      // 1 while the current piece holds characters that still need a segment; a tag then closes
      // that piece first.
      int inText = 0;
      this.segmentCount = 0;
      short lineX = 0;
      short length = (short) text.length();
      short color = 0;
      this.indentWidth = (short) (this.font.charWidth('c') << 1);
      // Spacing is the font height plus half of what is left when three lines share 68 px: a 16 px
      // font gives 16 + (68 - 48) / 2 = 26.
      this.lineSpacing = (short) (this.font.getHeight() + (68 - 3 * this.font.getHeight()) / 2);
      this.addSegment(-1, (short) 0, this.segmentBuffer[this.segmentCount]);
      int i = 0;

      while (i < length) {
         if (text.charAt(i) == '<') {
            if (inText != 0) {
               this.addSegment(piece, lineX, this.segmentBuffer[this.segmentCount]);
               ++piece;
               // lineX moves past the closed piece so text after the tag continues on the same
               // line.
               lineX += this.font.stringWidth(pieces[piece - 1].toString());
            }

            // After the tag is handled, i jumps past the whole tag.
            int tagEnd = text.indexOf('>', i);
            byte tag = 0;

            while (tag < this.tagChars.length) {
               // Only the character right after '<' selects the tag; "<3>" matches tagChars[3].
               if (this.tagChars[tag] != text.charAt(i + 1)) {
                  ++tag;
                  continue;
               }

               if (tag >= 0 && tag <= 7) {
                  this.addSegment(-1, (short) tag, this.segmentBuffer[this.segmentCount]);
                  color = (short) tag;
               } else if (tag == 8) {
                  // The space tag adds an indent; if that passes maxWidth, a new line starts
                  // already indented.
                  if ((lineX += this.indentWidth) > maxWidth) {
                     lineX = this.indentWidth;
                     ++this.segmentCount;
                  }
               } else if (tag == 9) {
                  // A line break opens the next line at x 0 with the colour currently in effect,
                  // so colours carry across lines.
                  ++this.segmentCount;
                  lineX = 0;
                  this.addSegment(-1, color, this.segmentBuffer[this.segmentCount]);
               } else if (tag == 10) {
                  // The centring tag sets lineX to half the spare width of the text between this
                  // 3-character tag and the next '<' + tagChars[9] line-break tag. Example:
                  // maxWidth 220 and text 100 px wide give lineX 60. A centring tag must be
                  // followed by a line-break tag, or substring gets -1 and throws.
                  lineX = (short) ((maxWidth - this.font.stringWidth(text.substring(i + 3, text.indexOf("<\u56de", i + 3)))) >> 1);
               }
               break;
            }

            i = tagEnd + 1;
            inText = 0;
            continue;
         }

         if (pieces[piece] == null) {
            pieces[piece] = new StringBuffer();
         }

         pieces[piece].append(text.charAt(i));
         // On overflow the last character is taken back, the piece closes the line, and a new line
         // opens with the current colour; i is not advanced, so the same character is tried again
         // on the new line.
         if (lineX + this.font.stringWidth(pieces[piece].toString()) > maxWidth) {
            pieces[piece].deleteCharAt(pieces[piece].length() - 1);
            this.addSegment(piece, lineX, this.segmentBuffer[this.segmentCount]);
            ++piece;
            ++this.segmentCount;
            lineX = 0;
            this.addSegment(-1, color, this.segmentBuffer[this.segmentCount]);
         } else {
            // The last character of the text closes the final piece and counts its line, so
            // segmentCount ends as the number of lines.
            if (i >= length - 1) {
               this.addSegment(piece, lineX, this.segmentBuffer[this.segmentCount]);
               ++piece;
               ++this.segmentCount;
            }

            ++i;
         }

         inText = 1;
      }

      // Copies only the used lines, so wrappedSegments.length equals segmentCount.
      short[][] segments = new short[this.segmentCount][];

      for (int j = 0; j < this.segmentCount; ++j) {
         segments[j] = this.segmentBuffer[j];
      }

      String[] lines = new String[piece];

      for (int j = 0; j < piece; ++j) {
         lines[j] = pieces[j].toString();
      }

      this.segmentBuffer = null;
      this.wrappedLines = lines;
      this.wrappedSegments = segments;
      this.firstLine = 0;
   }

   /**
    * Appends one (value, param) pair to the current line by copying it into an array two longer;
    * the segments passed in must be segmentBuffer[segmentCount], since the result is stored back
    * into that slot.
    */
   private void addSegment(int value, short param, short[] segments) {
      short[] result;
      if (segments == null) {
         result = new short[]{(short) value, param};
      } else {
         int length = segments.length;
         result = new short[length + 2];
         System.arraycopy(segments, 0, result, 0, length);
         result[length] = (short) value;
         result[length + 1] = param;
      }

      this.segmentBuffer[this.segmentCount] = result;
   }

   /**
    * Draws the legend strip at the bottom of the map screens; mode 0 and 1 draw fixed legends, and
    * any other mode draws the movement hint plus a scrolling line.
    */
   final void drawTeleportPanel(int mode) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 232, 240, 81);
      this.renderer.drawImage(this.logic.hintImages[0], 120, 220 - this.logic.counter % 2, 0, 17);
      this.renderer.drawImage(this.logic.uiImages[5], 0, 221, 0, 20);
      this.renderer.drawImage(this.logic.uiImages[5], 129, 221, 2, 20);
      this.renderer.drawImage(this.logic.uiImages[27], 0, 313, 2, 20);
      if (mode == 0) {
         this.graphics.setColor(16777215);
         this.renderer.drawImage(this.logic.scene.mapIcons[4], 10, 248, 0, 0);
         this.graphics.drawString("\u7576\u524d\u4f4d\u7f6e", 30, 245, 0);
         this.renderer.drawImage(this.logic.scene.mapIcons[5], 110, 243, 0, 0);
         this.graphics.drawString("\u50b3\u9001\u9663", 140, 245, 0);
         this.renderer.drawImage(this.logic.scene.mapIcons[6], 10, 263, 0, 0);
         this.graphics.drawString("\u5b58\u5132\u9ede", 38, 265, 0);
         this.graphics.setColor(6833719);
         this.graphics.fillRect(110, 270, 20, 10);
         this.graphics.setColor(16777215);
         this.graphics.drawString("\u4efb\u52d9\u76ee\u6a19", 140, 267, 0);
         this.graphics.setColor(16359727);
         this.graphics.fillRect(70, 290, 20, 10);
         this.graphics.setColor(16777215);
         this.graphics.drawString("\u683c\u9b25\u5730\u9ede", 100, 287, 0);
         return;
      }

      if (mode == 1) {
         this.graphics.setColor(16777215);
         this.graphics.drawString("\uff14 \uff16\u79fb\u52d5", 120, 245, 17);
         this.renderer.drawImage(this.logic.scene.mapIcons[4], 10, 280, 0, 0);
         this.graphics.drawString("\u7576\u524d\u4f4d\u7f6e", 30, 277, 0);
         if (this.logic.counter % 2 == 0) {
            this.renderer.drawImage(this.logic.scene.mapIcons[7], 110, 280, 0, 0);
         }

         this.graphics.drawString("\u4efb\u52d9\u76ee\u6a19\u5730\u9ede", 125, 277, 0);
         return;
      }

      this.graphics.setColor(16777215);
      this.graphics.drawString("\uff12 \uff14 \uff16 \uff18\u79fb\u52d5", 120, 245, 17);
      this.renderer.drawImage(this.logic.scene.mapIcons[8], 10, 270, 0, 0);
      this.graphics.drawString("\u7121\u6cd5\u50b3\u9001", 30, 267, 0);
      this.renderer.drawImage(this.logic.scene.mapIcons[9], 110, 270, 0, 0);
      this.graphics.drawString("\u53ef\u4ee5\u50b3\u9001", 130, 267, 0);
      // Wrapping to 600 px keeps the whole sentence on one line; this runs every frame and
      // replaces the shared wrapped text and firstLine.
      this.wrapText("<1>\u5728\u5bc2\u975c\u57ce\u5821\u3001\u5e7d\u6697\u68ee\u6797\u3001\u66b4\u98a8\u96ea\u539f\u3001\u9435\u93a7\u5821\u58d8\u3001\u9738\u8005\u738b\u585a\u6311\u6230\u683c\u9b25\u6a21\u5f0f\u53ef\u7372\u5f97\u795e\u77f3\u3002", 600);
      this.graphics.setClip(20, 287, 200, 20);
      this.drawWrappedLines(150 - this.scrollOffset, 287, 1, true);
      // The line moves 5 px left per frame from x 150 and, once the offset reaches 600, starts
      // again at -100, which puts it at x 250.
      if (this.scrollOffset < 600) {
         this.scrollOffset += 5;
      } else {
         this.scrollOffset = -100;
      }

      this.graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Only sets the flag; the game thread finishes its current frame, leaves the loop and then
    * destroys the app.
    */
   public final void stop() {
      this.stopped = true;
   }
}
