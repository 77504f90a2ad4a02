/*
 * Holds one signed byte as a dynamic value whose type code is 2; asInt sign-extends it.
 */
package unnamed;

public final class ByteValue extends DynamicValue {
    public byte value = 0;

    public ByteValue(byte bt) {
        this.value = bt;
    }

    public ByteValue(int raw) {
        this.value = (byte) raw;
    }

    /**
     * Maps an unsigned 0..255 value onto the signed byte; for example, 200 becomes -56.
     */
    public final void setTypeTag(int raw) {
        if (raw > 127)
            this.value = (byte) (raw - 256);
        else
            this.value = (byte) raw;
    }

    public final int getType() {
        return 2;
    }

    public final int asInt() {
        return this.value;
    }


    public final String toString() {
        return String.valueOf(this.value);
    }
}
