/*
 * Derives an item's value and buy price from the range its id falls in. The sell price is always
 * half the buy price, so ids 4..11, which set no buy price, buy and sell for 0.
 */
package main;

/**
 * A bag, shop or socket item; value and prices come from its id and level.
 */
public final class Item {

   private static final short[] GEM_VALUES = {3, 2, 1, 10};
   short id;
   short level;
   short value;
   short buyPrice;
   short sellPrice;

   Item(int id, int level) {
      this.id = (short) id;
      this.level = (short) level;
      if (id < 4) {
         // Gems scale with level: for example, id 3 at level 2 has value 20 and price 200.
         this.value = (short) (level * GEM_VALUES[id]);
         this.buyPrice = (short) (100 * level);
      } else if (id < 12) {
         this.value = (short) (id % 2 == 0 ? 10 : 20);
      } else if (id < 20) {
         // Ids 12..17 give 5 when even and 10 when odd, while 18 and 19 give 1 and 2.
         this.value = (short) (id < 18 ? (id % 2 == 0 ? 5 : 10) : id - 17);
         this.buyPrice = (short) (id % 2 == 0 ? 300 : 600);
      } else {
         this.value = (short) (id == 20 ? 20 : 50);
         this.buyPrice = (short) (id == 20 ? 50 : id == 21 ? 150 : 500);
      }

      this.sellPrice = (short) (this.buyPrice / 2);
   }
}
