package unnamed;

import java.util.Vector;

/**
 * Vector kept in ascending Node.total order by insertSorted; pop takes from the front.
 */
public final class SortedQueue extends Vector
{

    public SortedQueue()
    {
    }

    public final Node pop()
    {
        if(this != null)
        {
            Node node = (Node)elementAt(0);
            removeElement(node);
            return node;
        } else
        {
            return null;
        }
    }

    /**
     * Inserts after the last node whose total is less than or equal to the new one, so equal
     * totals come out in insertion order. Example: totals 1,3,3 plus a new 3 gives 1,3,3,3 with
     * the new node last.
     */
    public final void insertSorted(Node node)
    {
        for(int i = size() - 1; i >= 0; i--)
            if(((Node)elementAt(i)).total <= node.total)
            {
                insertElementAt(node, i + 1);
                return;
            }

        insertElementAt(node, 0);
    }
}
