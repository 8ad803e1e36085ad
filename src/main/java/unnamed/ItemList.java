/*
 * Keeps items in a fixed array in insertion order, with size counting the filled slots from index
 * 0.
 */
package unnamed;

/**
 * A list of fixed capacity.
 */
public final class ItemList {

   public int size;
   public Object[] items;

   public ItemList(int capacity) {
      this.items = new Object[capacity];
   }

   public Object get(int index) {
      return this.items[index];
   }

   /**
    * Returns false when the list is full.
    */
   public boolean add(Object item) {
      if (this.size == this.items.length) {
         return false;
      }

      this.items[this.size++] = item;
      return true;
   }

   public Object remove(int index) {
      Object item = this.items[index];
      // Shifts the later items down one slot and clears the freed last slot, so order is kept;
      // index must be below size. For example, removing index 2 of 5 moves 2 items.
      System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
      this.items[--this.size] = null;
      return item;
   }
}
