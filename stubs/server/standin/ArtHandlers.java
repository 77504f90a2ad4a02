/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Art download: a model or effect the client has neither in its resources nor in its
 * record stores is asked for with 1407 [B 50, I art id, I stress, I 310, I type]
 * (unnamed.Animation.requestImage). The stand-in has no art of its own: it serves the blank
 * placeholder, in the layouts tools/mkres.py writes for the client's resources (animation() and
 * packed_image() there), in the chunks PacketRouter.handleResourceChunk reads. The client builds
 * it, puts it on the units that wait for it and keeps it in record store gp<id> (model) or
 * ep<id> (effect).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class ArtHandlers {

    /** The version the client keeps with the art (1407 kind 61). */
    static final int VERSION = 1;

    private ArtHandlers() {
    }

    static void register() {
        final GameServer.Handler before = GameServer.handler(1407);
        GameServer.on(1407, (s, p) -> {
            if (p.num(0) == 50) {
                serve(s, p.num(1));
            } else if (before != null) {
                before.handle(s, p);
            }
        });
    }

    /**
     * Family 7 ids (the client's UnitSprite.setTypeCode group 7) are effects: 1407 [B 41, I id, S len, Y animation],
     * then [B 61, I id, I version, B 1]. Every other id is a model: [B 33, I id, S len, Y animation] (the header),
     * [B 27, I id, S 1, Y {0}] (part 1 goes to image slot 0), [B 29, I id, I part id, S len, Y image] (the
     * part, its id the art id), then [B 61, I id, I version, B 0].
     */
    private static void serve(Session s, int id) {
        byte[] header = animation(34);
        if (id / 100000 == 7) {
            s.send(new Packet(1407).b(41).i(id).s(header.length).y(header));
            s.send(new Packet(1407).b(61).i(id).i(VERSION).b(1));
            return;
        }
        byte[] image = packedImage(60, 20, 0x80, 0x80, 0x80);
        s.send(new Packet(1407).b(33).i(id).s(header.length).y(header));
        s.send(new Packet(1407).b(27).i(id).s(1).y(new byte[]{0}));
        s.send(new Packet(1407).b(29).i(id).i(id).s(image.length).y(image));
        s.send(new Packet(1407).b(61).i(id).i(VERSION).b(0));
    }

    /**
     * An animation with its u16 LE length L before L+1 bytes: S slots (image id 0), no entries,
     * one empty group, one record (one sub-frame showing group 0, key 0).
     */
    static byte[] animation(int slots) {
        ByteBuffer data = ByteBuffer.allocate(7 + 4 * slots + 1 + 1 + 4 + 2);
        data.put((byte) slots).put((byte) 0).put((byte) 0).put((byte) 1).put((byte) 1).put((byte) 1).put((byte) 0);
        data.put(new byte[4 * slots]).put((byte) 0).put((byte) 1).put(new byte[4]).put(new byte[2]);
        int length = data.capacity() - 1;
        ByteBuffer out = ByteBuffer.allocate(2 + data.capacity());
        out.put((byte) length).put((byte) (length >> 8)).put(data.array());
        return out.array();
    }

    /** A packed image (GameImage): the 25-byte header, then the zlib IDAT data with its CRC. RGB, no palette. */
    static byte[] packedImage(int w, int h, int r, int g, int b) {
        byte[] raw = new byte[(1 + 3 * w) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * (1 + 3 * w) + 1 + 3 * x;
                raw[at] = (byte) r;
                raw[at + 1] = (byte) g;
                raw[at + 2] = (byte) b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        byte[] compressed = idat.toByteArray();
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        ByteBuffer body = ByteBuffer.allocate(compressed.length + 4).put(compressed).putInt(crc("IDAT", compressed));
        ByteBuffer out = ByteBuffer.allocate(25 + body.capacity());
        out.putShort((short) w).putShort((short) h).put((byte) 8).put((byte) -1).putInt(0).putInt(0)
                .putInt(crc("IHDR", ihdr.array())).putShort((short) 0).putShort((short) body.capacity())
                .put((byte) 2).put((byte) 0).put((byte) 0).put(body.array());
        return out.array();
    }

    private static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        crc.update(data);
        return (int) crc.getValue();
    }
}
