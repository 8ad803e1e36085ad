/*
 * Plain mutable state for one fighter, which Battle and GameLogic read and change directly every
 * frame.
 */
package main;

/**
 * The player or an enemy. y is the feet on the ground line; top is the head.
 */
public final class Actor {

   int x;
   int y = 260;
   int top = 220;
   int hp;
   int maxHp;
   int anger;
   int maxAnger;
   int attack;
   /**
    * 1 facing right, -1 facing left.
    */
   int facing = 1;
   int speedX;
   int speedY;
   /**
    * Frames left until an enemy's blow lands; 0 while it walks.
    */
   int attackTimer;
}
