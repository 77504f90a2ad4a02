/*
 * Reads a resource as a count of records, each holding a length followed by items that are
 * variable-length integers or length-prefixed UTF-8 strings. The constructor reads the count,
 * hasNext opens the next record once the current one is used up, and the read methods take items
 * while lowering remaining. Read errors are caught, not thrown.
 */
package unnamed;

import java.io.InputStream;

public class ResourceReader {
    private InputStream stream;
    private int count;
    private int index;
    private int remaining;

    public ResourceReader(String path) {
        this.stream = UiUtil.openResource(path);
        try {
            if (this.stream != null) {
                // A null stream, as with the no-argument constructor, leaves count 0, so hasNext
                // returns false at once.
                this.count = this.decodeInt((byte)this.stream.read());
            }

            // decodeInt also lowered remaining while reading the count, so it is reset here.
            this.remaining = 0;
            this.index = 0;
        } catch (Exception e) {
            DialogHost.getInstance();
            e.getMessage();
        }

    }

    public final boolean hasNext() {
        if (this.index >= this.count) {
            return false;
        } else {
            // While the current record still has items, this returns true without advancing.
            if (this.remaining <= 0) {
                ++this.index;

                try {
                    // The field is assigned after decodeInt returns, overwriting its decrement, so
                    // remaining becomes the record's length.
                    this.remaining = this.decodeInt((byte)this.stream.read());
                } catch (Exception e) {
                    DialogHost.getInstance();
                    e.getMessage();
                }
            }

            return true;
        }
    }

    public final Object readValue() {
        if (this.remaining <= 0) {
            return null;
        } else {
            try {
                byte head;
                // Head bits 11 mark a string whose 14-bit length comes from the low six bits and
                // the next byte: 0xC0 0x05 is 5 bytes of text, costing 7 in all.
                if (((head = (byte)this.stream.read()) & 192) == 192) {
                    short length = (short)((head & 63) << 8 | this.stream.read());
                    this.remaining -= length + 2;
                    return UiUtil.readUtf8(this.stream, length);
                } else {
                    return new Integer(this.decodeInt(head));
                }
            } catch (Exception e) {
                DialogHost.getInstance();
                e.getMessage();
                return null;
            }
        }
    }

    // Variable-length integer: the top two bits of the head byte select how many bytes follow.
    private int decodeInt(byte head) {
        int value = 0;

        try {
            int kind = head & 192;
            int bits;
            // Bit 32 sign-extends the six head bits, so head 0x25 gives -27 and 0x05 gives 5; kind
            // 01 adds one byte (0x41 0x02 is 258), kind 10 three and kind 11 four.
            if ((head & 32) == 0) {
                bits = head & 63;
            } else {
                bits = head | 192;
            }

            if (kind == 0) {
                value = (byte)bits;
            } else if (kind == 64) {
                value = bits << 8;
                value = (short)(value | (byte)this.stream.read() & 255);
            } else if (kind == 128) {
                value = bits;

                for(int n = 0; n < 3; ++n) {
                    value <<= 8;
                    value |= (byte)this.stream.read() & 255;
                }
            } else if (kind == 192) {
                value = bits;

                for(int n = 0; n < 4; ++n) {
                    value <<= 8;
                    value |= (byte)this.stream.read() & 255;
                }
            }
        } catch (Exception e) {
            DialogHost.getInstance();
            e.getMessage();
        }

        // remaining drops by the shortest encoding of the value, not by the bytes actually read.
        this.remaining -= value <= 31 && value >= -32 ? 1 : (value <= 8191 && value >= -8192 ? 2 : (value <= 536870911 && value >= -536870912 ? 4 : (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE ? 5 : 0)));

        return value;
    }

    /**
     * The string item of the current record; an int item there throws ClassCastException.
     */
    public final String readString() {
        return (String) readValue();
    }

    public final int readInt() {
        if (this.remaining <= 0) {
            return -1;
        } else {
            int value = 0;

            try {
                value = this.decodeInt((byte)this.stream.read());
            } catch (Exception e) {
                DialogHost.getInstance();
                e.getMessage();
            }

            return value;
        }
    }

    public ResourceReader() {
    }
}
