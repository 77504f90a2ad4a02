package unnamed;

/**
 * A linked list cell. cost, estimate and total start at zero.
 */
public final class Node {
   public int cost;
   public int estimate;
   public int total;
   public Node parent;
   public int x;
   public int y;

   public Node(int x, int y) {
      this.x = x;
      this.y = y;
      this.parent = null;
   }
}
