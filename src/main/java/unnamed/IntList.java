/*
 * Keeps a growable list of ints in an array. Every public method is synchronized on the list, add
 * grows the array through ensureCapacity, and any read or removal with an out-of-range index is
 * ignored.
 */
package unnamed;

/**
 * 整型列表
 */
public final class IntList {
    public int size = 0;

    /**
     * Field initializers run before this body, so capacity is already 1 here.
     */
    public IntList() {
        values = new int[capacity];
    }

    private int capacity = 1;

    private int[] values;

    public IntList(int initialCapacity) {
        capacity = initialCapacity;
        values = new int[capacity];
    }

    public final synchronized boolean add(int value) {
        try {
            // When the array is full it grows by a single slot, so every add past the initial
            // capacity copies all stored elements.
            if (size >= capacity)
                ensureCapacity(capacity + 1);
            values[size] = value;
            size++;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public final synchronized int get(int index) {
        if ((index >= 0) && (index < size))
            return values[index];
        // An out-of-range index yields 0, which looks the same as a stored 0.
        return 0;
    }

    public final synchronized int indexOf(int value) {
        for (int i = 0; i < size; i++)
            if (values[i] == value)
                return i;
        return -1;
    }

    public final synchronized void removeAt(int index) {
        if ((index >= 0) && (index < size)) {
            System.arraycopy(values, index + 1, values, index, size - index - 1);
            size -= 1;
        }
    }

    private synchronized void ensureCapacity(int newCapacity) {
        if (newCapacity < size)
            return;
        if (size > 0) {
            int[] oldValues = values;
            values = new int[newCapacity];
            System.arraycopy(oldValues, 0, values, 0, size);
        } else {
            values = new int[newCapacity];
        }
        capacity = newCapacity;
    }

    public final synchronized void clear() {
        size = 0;
        for (int i = 0; i < values.length; i++)
            values[i] = 0;
    }
}
