package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player for the jobs that need two (team, friends, mail, trade): the character 乙 of
 * account peer, played over the raw socket protocol against the stand-in in this JVM as a second
 * phone's client would (log in on the account port with header "B1", choose the first server,
 * enter with the character, 1052 on the game port, 1010 command 137 onto the map). What the
 * stand-in sends it is kept; keep-alives are answered.
 */
final class Peer {

    static final String NAME = "\u4e59", USER = "\u7532";

    /** The stand-in with the account test (character 甲) and peer (乙), then the MIDlet; test logs into the world. */
    static void startAndEnter() throws Exception {
        System.setProperty("standin.roles", "test:" + USER + ":11,peer:" + NAME + ":12");
        LoginDriver.start("test:1234,peer:1234");
    }

    /** The user 甲 enters the village (EntryDriver's taps), with the peer there already when online. */
    static void userEnters() throws Exception {
        EntryDriver.logIn();
        EntryDriver.pickServer(0);
        Emulator.waitForCell(29, 1, 0, USER + " 1\u7ea7");
        EntryDriver.tapSlot(0);
        EntryDriver.tapButton(EntryDriver.ENTER);
        Emulator.waitFor("the village", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player != null && MapController.getInstance().mapId == 1001
                        && MapController.getInstance().tileMap != null && Emulator.topPage() == 3;
            }
        });
    }

    /**
     * The left soft key opens HUD menu 50; a tap on entry index (4 the team) opens the page. Key and
     * tap are given again while they go unanswered: the game drops them while it waits on the network.
     */
    static void openMenuEntry(int index, int page) throws InterruptedException {
        for (int i = 0; i < 20 && Emulator.topPage() != page; i++) {
            if (!Settings.getInstance().getControl(50).isVisible()) {
                Emulator.key(Config.keyCodes[1]);
            } else {
                tapItem(Settings.getInstance(), 50, index);
            }
            Thread.sleep(500);
        }
        Emulator.waitForPage(page);
    }

    /** A tap on cell index of the HUD's grid 2 (3 the friends and mail page 12), again while it goes unanswered. */
    static void tapHudGrid(int index, int page) throws InterruptedException {
        Emulator.waitForPage(3);
        int[] point = cellPoint(2, index);
        Emulator.tapForPage(point[0], point[1], page);
    }

    /**
     * A tap on item index of list controlId on the page, where the list laid it out: at the first
     * point of its box that no earlier item's box holds (the list takes the first item hit).
     */
    static void tapItem(BaseScreen page, int controlId, int index) {
        java.util.Vector items = ((ItemList) page.getControl(controlId)).items;
        ScrollList item = (ScrollList) items.elementAt(index);
        int y = item.y + 2;
        for (int x = item.x + 2; x < item.x + item.width; x += 2) {
            boolean earlier = false;
            for (int i = 0; i < index; i++) {
                ScrollList other = (ScrollList) items.elementAt(i);
                earlier |= x >= other.x && x < other.x + other.width && y >= other.y && y < other.y + other.height;
            }
            if (!earlier) {
                Emulator.tap(x + 4, y);
                return;
            }
        }
        throw new AssertionError("item " + index + " of list " + controlId + " lies under the items before it");
    }

    /** A tap in the middle of cell index of grid controlId on the page on top. */
    static void tapCell(int controlId, int index) {
        int[] point = cellPoint(controlId, index);
        Emulator.tap(point[0], point[1]);
    }

    /** The middle of cell index of grid controlId on the page on top. */
    private static int[] cellPoint(int controlId, int index) {
        PagedGrid grid = (PagedGrid) ScreenManager.getInstance().getTop().getControl(controlId);
        int col = index % grid.columnWidths.length, row = index / grid.columnWidths.length;
        int x = grid.x + grid.columnWidths[col] / 2, y = grid.y + grid.rowHeights[row] / 2;
        for (int i = 0; i < col; i++) {
            x += grid.columnWidths[i];
        }
        for (int i = 0; i < row; i++) {
            y += grid.rowHeights[i];
        }
        return new int[] {x, y};
    }

    /** The row of the peer among the picker's players (page 164, grid 2, two cells a row). */
    static int pickerRow() {
        final int[] row = {-1};
        Emulator.waitFor(NAME + " in the picker", new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; Emulator.topPage() == 164 && i < 6; i++) {
                    if (NAME.equals(Emulator.cell(2, i * 2))) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        return row[0];
    }

    private Socket socket;
    private DataOutputStream out;
    private final List<List<Object>> received = new ArrayList<List<Object>>();
    int roleId;

    /** Logs 乙 in and onto the village map. */
    static Peer enter() throws Exception {
        Peer peer = new Peer();
        peer.connect(5918, new byte[] {'B', '1'});
        peer.send(1004, 0, (short) 2101, (short) 0, 0, "", "1234", "peer");
        peer.await(1073);
        peer.send(1080);
        peer.roleId = (Integer) peer.await(1080).get(2);
        peer.send(1068, peer.roleId);
        List<Object> ticket = peer.await(1068);
        peer.socket.close();
        peer.connect((Integer) ticket.get(7), new byte[] {(Byte) ticket.get(9), (Byte) ticket.get(10)});
        peer.send(1052, ticket.get(5), peer.roleId, (byte) 1, (byte) 1, "peer", 310);
        peer.await(1006);
        peer.send(1010, 0, peer.roleId, (short) 0, (short) 0, (short) 0, 0, (short) 137);
        peer.await(1110);
        return peer;
    }

    private void connect(int port, byte[] header) throws IOException {
        synchronized (received) {
            received.clear();
        }
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        out.write(header);
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final Socket mine = socket;
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        byte[] packet = new byte[in.readUnsignedShort() - 2];
                        in.readFully(packet);
                        List<Object> values = Loopback.decode(packet);
                        if (values.get(0).equals(1012)) {
                            // keep-alive: [I token, I now ^ token, I value]
                            int token = (Integer) values.get(1);
                            send(1012, token, (int) System.currentTimeMillis() ^ token, values.get(7));
                        }
                        synchronized (received) {
                            received.add(values);
                        }
                    }
                } catch (IOException ended) {
                    // the socket closed
                }
            }
        }, "peer-" + port);
        reader.setDaemon(true);
        reader.start();
    }

    synchronized void send(int id, Object... values) throws IOException {
        byte[] packet = Loopback.packet(id, values);
        out.writeShort(packet.length + 2);
        out.write(packet);
        out.flush();
    }

    /** Waits for (and takes) the next kept packet with that id: the id, then its values. */
    List<Object> await(int id) {
        return awaitMode(id, -1);
    }

    /** Waits for (and takes) the next kept packet with that id and first value mode (-1: any). */
    List<Object> awaitMode(final int id, final int mode) {
        final List<Object>[] found = new List[1];
        Emulator.waitFor("packet " + id + " mode " + mode + " to " + NAME, new Emulator.Condition() {
            public boolean holds() {
                synchronized (received) {
                    for (int i = 0; i < received.size(); i++) {
                        List<Object> p = received.get(i);
                        if (p.get(0).equals(id) && (mode == -1 || p.size() > 1 && ((Number) p.get(1)).intValue() == mode)) {
                            found[0] = received.remove(i);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
