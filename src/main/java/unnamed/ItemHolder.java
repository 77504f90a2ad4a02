/*
 * Holds one Vector of items, created empty with the holder.
 */
package unnamed;

import java.util.Vector;

public final class ItemHolder {
    public Vector items = null;

    public ItemHolder() {
        items = new Vector();
    }
}
