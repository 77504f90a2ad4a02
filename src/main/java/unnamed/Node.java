package unnamed;

/**
 * A linked list cell. kind, count and index start at zero.
 */
public final class Node {
   public int kind;
   public int count;
   public int index;
   public Node next;
   public int x;
   public int y;

   public Node(int x, int y) {
      this.x = x;
      this.y = y;
      this.next = null;
   }
}
