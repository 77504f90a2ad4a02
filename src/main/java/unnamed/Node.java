package unnamed;

/**
 * A linked list cell. kind, count and index start at zero.
 */
public final class Node {
   public int kind;
   public int count;
   public int index;
   public Node next;
   public int row;
   public int col;

   public Node(int row, int col) {
      this.row = row;
      this.col = col;
      this.next = null;
   }
}
