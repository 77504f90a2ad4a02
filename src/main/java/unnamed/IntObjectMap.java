/*
 * Maps int keys to objects through two parallel lists, where the key at index i pairs with the
 * value at index i. Every lookup is a linear scan of keys. Each public method is synchronized on
 * the map, so one call finishes before another on the same map starts. put never replaces: for a
 * key already present it returns false and keeps the old value. valueAt reads by position rather
 * than by key.
 */
package unnamed;

public final class IntObjectMap
{

    public IntObjectMap()
    {
        keys = new IntList();
        values = new ObjectList();
    }

    public IntObjectMap(int capacity)
    {
        keys = new IntList(capacity);
        values = new ObjectList(capacity);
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

    private synchronized int indexOf(int key)
    {
        return keys.indexOf(key);
    }

    public final synchronized boolean put(int key, Object value)
    {
        int j;
        if((j = indexOf(key)) < 0)
        {
            keys.add(key);
            values.add(value);
            return true;
        } else
        {
            return false;
        }
    }

    public final synchronized Object get(int key)
    {
        int j;
        if((j = indexOf(key)) < 0)
            return null;
        else
            return values.get(j);
    }

    public final synchronized Object valueAt(int index)
    {
        return values.get(index);
    }

    /**
     * A missing key does nothing. Removing at the same index from both lists keeps them aligned.
     */
    public final synchronized void remove(int key)
    {
        int j;
        if((j = indexOf(key)) != -1)
        {
            keys.removeAt(j);
            values.removeAt(j);
        }
    }

    private IntList keys;
    private ObjectList values;
}
