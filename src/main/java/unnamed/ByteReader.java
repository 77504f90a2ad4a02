package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a resource blob. Built from a byte[] it hands the bytes back as they stand. Built from an
 * InputStream it reads a plain archive whole, so the caller may close the stream before asking for
 * an entry. Archive layout, big-endian: int count, then per entry a writeUTF name, an int length
 * and that many bytes.
 */
public final class ByteReader {

    private byte[] bytes;
    private Vector names = new Vector();
    private Hashtable entries = new Hashtable();

    public ByteReader(byte[] data) {
        this.bytes = data;
    }

    public ByteReader(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String name = in.readUTF();
            byte[] entry = new byte[in.readInt()];
            in.readFully(entry);
            this.names.addElement(name);
            this.entries.put(name, entry);
        }
    }

    public final byte[] getBytes() {
        return this.bytes;
    }

    public final byte[] toBytes() {
        return getBytes();
    }

    public final byte[] readAll() {
        return getBytes();
    }

    public final byte[] read() {
        return getBytes();
    }

    /**
     * Entry names in archive order.
     */
    public final Vector names() {
        return this.names;
    }

    /**
     * The entry's bytes, or null when the archive has no entry of that name.
     */
    public final byte[] read(String name) {
        return (byte[]) this.entries.get(name);
    }
}
