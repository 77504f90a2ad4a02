/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * One client connection: a raw socket (unnamed.SocketClient framing) or an HTTP session
 * (unnamed.MessageSender batches; replies wait in an outbox for the next response).
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

abstract class Session {

    private static int serials = 0;

    final int serial = ++serials;
    /** The listener port the client came in on. */
    final int port;

    // account phase
    World.Account account;
    /** Index into GameServer.servers of the chosen server, and the chosen line. */
    int server = 0;
    int line = 1;

    // game phase (after 1052)
    World.Role role;
    /** Set once the client has been told which map it is on (1110). */
    boolean onMap;
    long pingToken;
    /** The value the last 1012 carried at [6]; whether that ping still waits for its answer; answers that matched. */
    int pingValue;
    boolean pingOpen;
    int pingsAnswered;
    /** The client version the client named in its 1052 ([5]). */
    int clientVersion;
    /** The end of the last route handed out (1145): map, cell x, cell y; null when none. */
    int[] routeEnd;

    Session(int port) {
        this.port = port;
    }

    boolean inGame() {
        return role != null;
    }

    /** This session plays on where from did (its player, line and keep-alive); from is out of the game. */
    void takeOver(Session from) {
        account = from.account;
        server = from.server;
        line = from.line;
        role = from.role;
        onMap = from.onMap;
        pingToken = from.pingToken;
        pingValue = from.pingValue;
        pingOpen = from.pingOpen;
        pingsAnswered = from.pingsAnswered;
        clientVersion = from.clientVersion;
        routeEnd = from.routeEnd;
        from.role = null;
        from.onMap = false;
    }

    /** Queues or writes one packet to the client. */
    final void send(Packet p) {
        GameServer.log(this, "out", p);
        deliver(p);
    }

    abstract void deliver(Packet p);

    /** Whether packets sent wait for the client to fetch them (an HTTP session between requests). */
    boolean unfetched() {
        return false;
    }

    abstract void close();

    abstract String kind();

    @Override
    public String toString() {
        return kind() + "#" + serial + (role != null ? " " + role.name : account != null ? " " + account.name : "");
    }

    /** A raw socket: frames are written as they are sent. */
    static final class SocketSession extends Session {
        final Socket socket;
        /** The 2 bytes the client wrote first ("B1", or the key bytes of 1068/1052). */
        byte[] header;
        private final OutputStream out;
        volatile boolean closed;

        SocketSession(Socket socket, int port) throws IOException {
            super(port);
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        void deliver(Packet p) {
            if (closed) {
                return;
            }
            try {
                synchronized (out) {
                    out.write(p.frame());
                    out.flush();
                }
            } catch (IOException e) {
                GameServer.log(this, "err", "write failed: " + e.getMessage());
                close();
            }
        }

        @Override
        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        String kind() {
            return "socket";
        }
    }

    /** An HTTP session (MessageSender): server packets ride on the response to the next POST. */
    static final class HttpSession extends Session {
        final int id;
        int seq = 1;
        private final List<Packet> outbox = new ArrayList<Packet>();

        HttpSession(int id, int port) {
            super(port);
            this.id = id;
        }

        @Override
        void deliver(Packet p) {
            outbox.add(p);
        }

        /**
         * Takes what fits one response: at most 255 packets (u8 count) and a response length field
         * (8 + body) below 32768; the rest stays for the next response.
         */
        List<Packet> drain() {
            List<Packet> batch = new ArrayList<Packet>();
            int length = 8 + 1;
            while (!outbox.isEmpty() && batch.size() < 255) {
                int next = outbox.get(0).frame().length;
                if (length + next > 32767) {
                    break;
                }
                length += next;
                batch.add(outbox.remove(0));
            }
            return batch;
        }

        @Override
        boolean unfetched() {
            return !outbox.isEmpty();
        }

        /** The session ends: what waited is gone, and a request naming it is refused (Net.serveHttp). */
        @Override
        void close() {
            outbox.clear();
            Net.forget(this);
        }

        @Override
        String kind() {
            return "http";
        }
    }
}
