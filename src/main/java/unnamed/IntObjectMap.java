package unnamed;

/**
 * Keys and values sit in two lists at matching positions. Every method synchronizes on the map, so
 * each call is atomic.
 */
public final class IntObjectMap
{

    public IntObjectMap()
    {
        keys = new IntList();
        values = new ObjectList();
    }

    public IntObjectMap(int i)
    {
        keys = new IntList(i);
        values = new ObjectList(i);
    }

    public final synchronized void clear()
    {
        keys.clear();
        values.clear();
    }

    public final synchronized int size()
    {
        return keys.size;
    }

    private synchronized int indexOf(int i)
    {
        return keys.indexOf(i);
    }

    /**
     * Never replaces an existing entry: for a known key it returns false and keeps the old value.
     */
    public final synchronized boolean put(int i, Object obj)
    {
        int j;
        if((j = indexOf(i)) < 0)
        {
            keys.add(i);
            values.add(obj);
            return true;
        } else
        {
            return false;
        }
    }

    public final synchronized Object get(int i)
    {
        int j;
        if((j = indexOf(i)) < 0)
            return null;
        else
            return values.get(j);
    }

    /**
     * Takes a position, not a key.
     */
    public final synchronized Object valueAt(int i)
    {
        return values.get(i);
    }

    /**
     * Removes from both lists at the same position to keep them aligned; an absent key does
     * nothing.
     */
    public final synchronized void remove(int i)
    {
        int j;
        if((j = indexOf(i)) != -1)
        {
            keys.removeAt(j);
            values.removeAt(j);
        }
    }

    private IntList keys;
    private ObjectList values;
}
