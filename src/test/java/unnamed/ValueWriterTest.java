package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The values a packet carries go out as a type tag followed by a big-endian payload. */
public class ValueWriterTest {

    private static byte[] written(DynamicValue value) {
        ValueWriter writer = new ValueWriter();
        writer.writeValue(value);
        return writer.buffer.toByteArray();
    }

    @Test
    public void aLongGoesOutAsAnIntAndABooleanNotAtAll() {
        // a long goes out under the int tag with its low 32 bits
        assertArrayEquals(new byte[] {4, 0x05, 0x06, 0x07, 0x08}, written(new DynamicValue(0x0102030405060708L)));
        // a boolean has no wire form
        assertArrayEquals(new byte[0], written(new DynamicValue(true)));
    }

    @Test
    public void aCommandStartsANewMessage() {
        ValueWriter writer = new ValueWriter();
        writer.writeInt(7);
        writer.beginShort(1004);
        writer.writeShort(-1);
        assertArrayEquals(new byte[] {0x03, (byte) 0xEC, 3, -1, -1}, writer.buffer.toByteArray());
    }
}
