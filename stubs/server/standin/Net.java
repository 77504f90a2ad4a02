/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * Transports:
 *  - raw socket (unnamed.SocketClient): the client first writes 2 header bytes ("B1" by default,
 *    the key bytes of 1068/1052 on a game connection), then u16-length frames both ways;
 *  - HTTP (unnamed.MessageSender): POST body = u16 (n+9), I session, I seq, u8 count, count frames
 *    (a poll is u16 0, I session, I seq, u8 254); the response body = u16 L, I session, I seq,
 *    then L-8 bytes: u8 count + count frames.
 * The account ports accept both (an HTTP request starts with a method name); game ports take sockets only.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class Net {

    private static final Map<Integer, Session.HttpSession> httpSessions = new HashMap<Integer, Session.HttpSession>();
    /** HTTP sessions a 1066 hand-over made, waiting for their client's first request (by the path it names, "/id"). */
    private static final Map<String, Session.HttpSession> handovers = new HashMap<String, Session.HttpSession>();
    private static final Random random = new Random();

    private Net() {
    }

    static void listen(final int port, final boolean account) throws IOException {
        if (port <= 0) {
            return;
        }
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        Thread connection = new Thread(new Runnable() {
                            public void run() {
                                serve(socket, port, account);
                            }
                        }, "conn-" + port);
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        System.out.println("accept on " + port + " failed: " + e);
                    }
                }
            }
        }, "listen-" + port);
        thread.start();
    }

    private static void serve(Socket socket, int port, boolean account) {
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            int first = in.read();
            int second = first == -1 ? -1 : in.read();
            if (second == -1) {
                // The account probe (ConnectionThread) opens and closes at once.
                GameServer.log(null, "---", "port " + port + ": connection closed before a header (probe)");
                socket.close();
                return;
            }
            if (account && Character.isUpperCase(first) && Character.isUpperCase(second) && first != 'B') {
                serveHttp(socket, port, in, (char) first + "" + (char) second);
                return;
            }
            serveSocket(socket, port, in, new byte[]{(byte) first, (byte) second});
        } catch (IOException e) {
            GameServer.log(null, "err", "port " + port + ": " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void serveSocket(Socket socket, int port, DataInputStream in, byte[] header) throws IOException {
        Session.SocketSession session = new Session.SocketSession(socket, port);
        session.header = header;
        GameServer.log(session, "---", "connected on " + port + ", header "
                + String.format("%02x %02x", header[0] & 0xff, header[1] & 0xff));
        try {
            Packet packet;
            while (!session.closed && (packet = Packet.readFrame(in)) != null) {
                GameServer.dispatch(session, packet);
            }
        } catch (IOException e) {
            if (!session.closed) {
                GameServer.log(session, "---", "read ended: " + e.getMessage());
            }
        } finally {
            session.close();
            GameServer.disconnected(session);
        }
    }

    private static void serveHttp(Socket socket, int port, DataInputStream in, String start) throws IOException {
        String requestLine = start + readLine(in);
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)).length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        byte[] body = readBody(in, headers);
        OutputStream out = socket.getOutputStream();
        if (!requestLine.startsWith("POST")) {
            writeHttp(out, 405, "text/plain", "stand-in game server: POST batches only\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        DataInputStream batch = new DataInputStream(new java.io.ByteArrayInputStream(body));
        batch.readUnsignedShort();
        int sessionId = batch.readInt();
        int seq = batch.readInt();
        int count = batch.readUnsignedByte();
        Session.HttpSession session;
        synchronized (httpSessions) {
            session = httpSessions.get(sessionId);
            if (session == null && sessionId == 0) {
                String[] request = requestLine.split(" ");
                session = handovers.remove(request.length > 1 ? request[1] : "");
            }
            if (session == null && sessionId == 0) {
                do {
                    sessionId = random.nextInt(Integer.MAX_VALUE - 1) + 1;
                } while (httpSessions.containsKey(sessionId));
                session = new Session.HttpSession(sessionId, port);
                httpSessions.put(sessionId, session);
                GameServer.log(session, "---", "http session " + sessionId + " on " + port
                        + " (X-Online-Host " + headers.get("x-online-host") + ")");
            }
        }
        if (session == null) {
            // a session the stand-in has ended (or never had), as a server that lost it
            GameServer.log(null, "---", "http session " + sessionId + " is gone");
            writeHttp(out, 404, "text/plain", "no such session\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (count != 254) {
            for (int k = 0; k < count; k++) {
                Packet packet = Packet.readFrame(batch);
                if (packet == null) {
                    break;
                }
                GameServer.dispatch(session, packet);
            }
        }
        List<Packet> replies;
        synchronized (GameServer.world) {
            replies = session.drain();
        }
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        packets.write(replies.size());
        for (Packet p : replies) {
            packets.write(p.frame());
        }
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(response);
        data.writeShort(8 + packets.size());
        data.writeInt(session.id);
        data.writeInt(seq + 1 == 0 ? 1 : seq + 1);
        packets.writeTo(data);
        writeHttp(out, 200, "application/octet-stream", response.toByteArray());
    }

    /**
     * Moves a socket player's game to an HTTP session of its own, tells the client with 1066
     * [T "host:httpPort/id"] (it posts to "http://" + that text from then on) and puts the new
     * session in the player's place, so the socket the client then closes has left the world. The
     * first request naming /id in its path with session 0 gets the session; the client takes the id
     * from the response. False without an HTTP port, or when the player is not on a socket.
     */
    static boolean handOver(Session s) {
        if (GameServer.httpPort <= 0 || !(s instanceof Session.SocketSession) || !s.inGame()) {
            return false;
        }
        Session.HttpSession h;
        synchronized (httpSessions) {
            int id;
            do {
                id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
            } while (httpSessions.containsKey(id));
            h = new Session.HttpSession(id, GameServer.httpPort);
            httpSessions.put(id, h);
            handovers.put("/" + id, h);
        }
        s.send(new Packet(1066).t(GameServer.host + ":" + GameServer.httpPort + "/" + h.id));
        h.takeOver(s);
        List<Session> players = GameServer.world.players;
        players.set(players.indexOf(s), h);
        return true;
    }

    static void forget(Session.HttpSession h) {
        synchronized (httpSessions) {
            httpSessions.remove(h.id);
        }
    }

    private static byte[] readBody(DataInputStream in, Map<String, String> headers) throws IOException {
        String length = headers.get("content-length");
        if (length != null) {
            byte[] body = new byte[Integer.parseInt(length)];
            in.readFully(body);
            return body;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                body.write(chunk);
                readLine(in);
            }
            while (readLine(in).length() > 0) {
                // trailers
            }
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void writeHttp(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Method Not Allowed") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
