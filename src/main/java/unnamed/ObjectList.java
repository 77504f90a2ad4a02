/*
 * Synchronized growable array. add appends and grows the array by exactly one slot when it is
 * full, so every add past the starting capacity copies the whole array. get returns null, and
 * removeAt does nothing, for an index outside 0 to size-1. removeAt shifts later items left and
 * clears the freed slot.
 */
package unnamed;

public final class ObjectList {
 private int capacity = 1;
 private Object[] items;
 private int size = 0;
 
 public ObjectList() {
   items = new Object[capacity];
 }
 
 public ObjectList(int cap) {
   this.capacity = cap;
   items = new Object[this.capacity];
 }
 
 private synchronized void ensureCapacity(int newCapacity) {
   if (newCapacity < size) {
     return;
   }
   if (size > 0) {
     Object[] old = items;
     items = new Object[newCapacity];
     System.arraycopy(old, 0, items, 0, size);
   } else {
     items = new Object[newCapacity];
   }
   capacity = newCapacity;
 }
 
 public final synchronized boolean add(Object item) {
   try {
     if (size >= capacity) {
       // Example: capacity 1 holding one item grows to 2, copying that item.
       ensureCapacity(capacity + 1);
     }
     items[size++] = item;
     return true;
   } catch (Exception e) {
     e.printStackTrace();
     return false;
   }
 }
 
 public final synchronized Object get(int index) {
   if (index < 0 || index >= size) {
     return null;
   }
   return items[index];
 }
 
 public final synchronized void removeAt(int index) {
   if (index < 0 || index >= size) {
     return;
   }
   System.arraycopy(items, index + 1, items, index, size - index - 1);
   size--;
   items[size] = null;
 }
 
 public final synchronized void clear() {
   for (int i = 0; i < size; i++) {
     items[i] = null;
   }
   size = 0;
 }
}
