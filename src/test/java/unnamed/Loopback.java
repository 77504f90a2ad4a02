package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The game server's end of the client's socket channel, on a free loopback port: the client's
 * SocketClient is pointed here, and packets go both ways in the socket framing (a big-endian u16
 * length that counts its own two bytes, then the packet id and its tagged values).
 */
final class Loopback {

    private final ServerSocket server;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /** The two bytes the client writes first on a new connection (WorkerThread.header). */
    final byte[] key = new byte[2];

    Loopback() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
    }

    /** Points the client's game channel here and starts it, as PacketRouter.connectToServer does. */
    void connectClient() throws IOException {
        WorkerThread channel = GameNetwork.getInstance().secondaryChannel;
        channel.url = "socket://127.0.0.1:" + server.getLocalPort();
        channel.start();
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        in.readFully(key);
    }

    /** The next packet the client wrote, without its length prefix. */
    byte[] nextPacket() throws IOException {
        byte[] packet = new byte[in.readUnsignedShort() - 2];
        in.readFully(packet);
        return packet;
    }

    /** Frames the packet and writes it to the client. */
    void send(byte[] packet) throws IOException {
        out.writeShort(packet.length + 2);
        out.write(packet);
        out.flush();
    }

    /** A packet: the id, then each value with its tag (Byte 2, Short 3, Integer 4, String 6). */
    static byte[] packet(int id, Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(id);
        for (Object value : values) {
            if (value instanceof Byte) {
                data.writeByte(2);
                data.writeByte((Byte) value);
            } else if (value instanceof Short) {
                data.writeByte(3);
                data.writeShort((Short) value);
            } else if (value instanceof Integer) {
                data.writeByte(4);
                data.writeInt((Integer) value);
            } else {
                data.writeByte(6);
                data.writeUTF((String) value);
            }
        }
        return bytes.toByteArray();
    }

    /** The packet id (an Integer), then its values as Byte, Short, Integer or String. */
    static List<Object> decode(byte[] packet) throws IOException {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(packet));
        List<Object> values = new ArrayList<Object>();
        values.add(data.readUnsignedShort());
        int tag;
        while ((tag = data.read()) != -1) {
            switch (tag) {
                case 2:
                    values.add(data.readByte());
                    break;
                case 3:
                    values.add(data.readShort());
                    break;
                case 4:
                    values.add(data.readInt());
                    break;
                case 6:
                    values.add(data.readUTF());
                    break;
                default:
                    throw new IOException("tag " + tag);
            }
        }
        return values;
    }

    void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
