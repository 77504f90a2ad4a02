/*
 * Stand-in for the game server that can't be had, written from the client's own protocol
 * (unnamed.ValueWriter / PacketRouter.readPackets). Not part of the client build.
 *
 * One packet: u16 id, then tagged values up to the end of the frame:
 *   tag 2 byte, tag 3 (and 1) short, tag 4 (and 5) int, tag 6 u16 length + UTF-8, tag 7 u16 length + bytes.
 * Values are kept as Byte, Short, Integer, String and byte[]; writing maps them back to tags 2, 3, 4, 6, 7.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Packet {

    final int id;
    final List<Object> values = new ArrayList<Object>();

    Packet(int id) {
        this.id = id;
    }

    // ---- building (server -> client) ----

    Packet b(int v) { values.add(Byte.valueOf((byte) v)); return this; }
    Packet s(int v) { values.add(Short.valueOf((short) v)); return this; }
    Packet i(int v) { values.add(Integer.valueOf(v)); return this; }
    Packet t(String v) { values.add(v == null ? "" : v); return this; }
    Packet y(byte[] v) { values.add(v); return this; }

    /** Pads with int 0 up to size values (records the client keeps whole and reads by index). */
    Packet padTo(int size) {
        while (values.size() < size) {
            values.add(Integer.valueOf(0));
        }
        return this;
    }

    /** Replaces value index (the list must already reach it). */
    Packet set(int index, Object v) {
        values.set(index, v);
        return this;
    }

    // ---- reading (client -> server); any numeric tag is accepted where a number is wanted ----

    int size() { return values.size(); }

    int num(int index) {
        if (index >= values.size()) {
            return 0;
        }
        Object v = values.get(index);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    String str(int index) {
        if (index >= values.size()) {
            return "";
        }
        Object v = values.get(index);
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Number) {
            return String.valueOf(v);
        }
        return "";
    }

    // ---- wire form ----

    /** The packet body: u16 id + values (without the u16 frame length). */
    byte[] body() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(id);
            for (Object v : values) {
                if (v instanceof Byte) {
                    out.writeByte(2);
                    out.writeByte((Byte) v);
                } else if (v instanceof Short) {
                    out.writeByte(3);
                    out.writeShort((Short) v);
                } else if (v instanceof Integer) {
                    out.writeByte(4);
                    out.writeInt((Integer) v);
                } else if (v instanceof String) {
                    byte[] utf = ((String) v).getBytes(StandardCharsets.UTF_8);
                    out.writeByte(6);
                    out.writeShort(utf.length);
                    out.write(utf);
                } else if (v instanceof byte[]) {
                    byte[] raw = (byte[]) v;
                    out.writeByte(7);
                    out.writeShort(raw.length);
                    out.write(raw);
                } else {
                    throw new IllegalArgumentException("no tag for " + v);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** u16 total length (including these 2 bytes) + body; the client reads the length as a signed short. */
    byte[] frame() {
        byte[] body = body();
        int total = body.length + 2;
        if (total > 32767) {
            throw new IllegalStateException("packet " + id + " too long for one frame: " + total);
        }
        byte[] frame = new byte[total];
        frame[0] = (byte) (total >> 8);
        frame[1] = (byte) total;
        System.arraycopy(body, 0, frame, 2, body.length);
        return frame;
    }

    /** Parses a body (u16 id + tagged values). An unknown tag ends the list (the client would desync). */
    static Packet parse(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        Packet p = new Packet(in.readUnsignedShort());
        int tag;
        while ((tag = in.read()) != -1) {
            switch (tag) {
                case 1:
                case 3:
                    p.values.add(Short.valueOf(in.readShort()));
                    break;
                case 2:
                    p.values.add(Byte.valueOf(in.readByte()));
                    break;
                case 4:
                case 5:
                    p.values.add(Integer.valueOf(in.readInt()));
                    break;
                case 6: {
                    byte[] utf = new byte[in.readUnsignedShort()];
                    in.readFully(utf);
                    p.values.add(new String(utf, StandardCharsets.UTF_8));
                    break;
                }
                case 7: {
                    byte[] raw = new byte[in.readUnsignedShort()];
                    in.readFully(raw);
                    p.values.add(raw);
                    break;
                }
                default:
                    p.values.add("?tag" + tag);
                    return p;
            }
        }
        return p;
    }

    /** Reads one u16-length frame (length includes itself) and parses it; null at a clean end of stream. */
    static Packet readFrame(DataInputStream in) throws IOException {
        int hi = in.read();
        if (hi == -1) {
            return null;
        }
        int lo = in.read();
        if (lo == -1) {
            throw new EOFException("half a frame length");
        }
        int total = (hi << 8) | lo;
        if (total < 4) {
            throw new IOException("bad frame length " + total);
        }
        byte[] body = new byte[total - 2];
        in.readFully(body);
        return parse(body);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(id).append(" [");
        for (int k = 0; k < values.size(); k++) {
            Object v = values.get(k);
            if (k > 0) {
                sb.append(", ");
            }
            if (k >= 40) {
                sb.append("... ").append(values.size() - k).append(" more");
                break;
            }
            if (v instanceof Byte) {
                sb.append("B ").append(v);
            } else if (v instanceof Short) {
                sb.append("S ").append(v);
            } else if (v instanceof Integer) {
                sb.append("I ").append(v);
            } else if (v instanceof String) {
                sb.append("T \"").append(v).append('"');
            } else if (v instanceof byte[]) {
                sb.append("Y ").append(((byte[]) v).length).append(" bytes");
            } else {
                sb.append(v);
            }
        }
        return sb.append(']').toString();
    }
}
