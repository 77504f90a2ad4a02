/*
 * Wraps a long as a DynamicValue of type 4; setTypeTag overwrites the value, asInt truncates it to
 * int, and toString prints it in decimal.
 */
package unnamed;

public final class LongValue extends DynamicValue {
    private long value = 0;

    public LongValue(long initialValue) {
        value = initialValue;
    }

    public final void setTypeTag(int value) {
        this.value = (long) value;
    }

    public final int getType() {
        return 4;
    }

    public final int asInt() {
        return (int) value;
    }

    public final String toString() {
        return String.valueOf(value);
    }
}
