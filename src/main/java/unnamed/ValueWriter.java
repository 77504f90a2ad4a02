/*
 * Builds a binary message in memory: beginShort empties the buffer and writes one untagged leading
 * short, then each write appends a tag byte (2 byte, 3 short, 4 int, 6 string) and the value in
 * DataOutputStream's big-endian form. IOExceptions are caught and dropped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ValueWriter {

    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private DataOutputStream data = new DataOutputStream(buffer);

    /**
     * Call first for each message, since it discards everything written before.
     */
    public final void beginShort(int value) {
        try {
            this.buffer.reset();
            this.data.writeShort(value);
        } catch (IOException e) {
            DialogHost.getInstance();
            e.getMessage();
        }
    }

    public final void writeString(String str) {
        try {
            // The length is written as a short of the UTF-8 byte count, so "ab" gives 6, then 0
            // and 2, then its two bytes.
            byte[] bytes = str.getBytes("UTF-8");
            this.data.writeByte(6);
            this.data.writeShort(bytes.length);
            int length = bytes.length;
            this.data.write(bytes, 0, length);
        } catch (IOException e) {
            DialogHost.getInstance();
            e.getMessage();
        }
    }

    public final void writeByte(int value) {
        try {
            this.data.writeByte(2);
            this.data.writeByte(value);
        } catch (IOException e) {
            DialogHost.getInstance();
            e.getMessage();
        }
    }

    public final void writeShort(int value) {
        try {
            this.data.writeByte(3);
            this.data.writeShort(value);
        } catch (IOException e) {
            DialogHost.getInstance();
            e.getMessage();
        }
    }

    public final void writeInt(int value) {
        try {
            this.data.writeByte(4);
            this.data.writeInt(value);
        } catch (IOException e) {
            DialogHost.getInstance();
            e.getMessage();
        }
    }

    public final void writeValue(DynamicValue dynamic) {
        // Type 5 is written with tag 4 like an int; types outside 2 to 6 write nothing.
        switch (dynamic.getType()) {
            case 2:
                writeByte(dynamic.asInt());
                break;
            case 3:
                writeShort(dynamic.asInt());
                break;
            case 4:
            case 5:
                writeInt(dynamic.asInt());
                break;
            case 6:
                writeString(dynamic.toString());
                break;
        }
    }
}
