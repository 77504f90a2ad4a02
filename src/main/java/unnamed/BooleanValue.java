/*
 * Holds a boolean as a DynamicValue that reports type code 8 and converts to 1 or 0 as an int.
 */
package unnamed;

public final class BooleanValue extends DynamicValue {

    private boolean value = false;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    /**
     * Sets the value from 0 or 1; any other tag leaves it unchanged.
     */
    public final void setTypeTag(int tag) {
        if (tag == 0) {
            this.value = false;
        } else if (tag == 1) {
            this.value = true;
        }
    }

    public final int getType() {
        // ValueWriter.writeValue has no case for 8, so it writes nothing for this value.
        return 8;
    }

    public final boolean getBoolValue() {
        return this.value;
    }

    public final int asInt() {
        return this.value ? 1 : 0;
    }
}
