/*
 * Stand-in for the game server that can't be had, written from the client's own protocol
 * (unnamed.PacketRouter, PacketSender/ValueWriter, SocketClient, MessageSender, GameNetwork).
 *
 *   java -cp <classes> standin.GameServer [accountPort [gamePort [switchPort [httpPort [probePort]]]]]
 *
 * Listens on 127.0.0.1 only. Each port can also be set as a system property
 * (-Dstandin.accountPort=... etc.); 0 turns a listener off. Defaults are the ports the client
 * names: 5918 (account address GameNetwork.buildServerUrl falls back to), 5910 (MessageSender's
 * HTTP address), 5911 (ConnectionThread's account probe); the game ports 5920/5921 are the
 * stand-in's own, handed to the client in 1068 and 1052. The account ports take both the raw
 * socket protocol and HTTP batches (told apart by the first bytes).
 * Other properties: standin.host (the address put in 1068/1052, default 127.0.0.1),
 * standin.switch=true (map 1002 lives on the switch port: crossing to it goes through 1052),
 * standin.accounts=name:password,... (accounts there from the start, default test:1234),
 * standin.roles=account:name:look,... (characters of those accounts there from the start, each in
 * its account's first free slot; look = class*10+race, both 1-based),
 * standin.quiet=true (no packet log), standin.guide=step,... (the tutorial guide steps a new character
 * is given, see GuideHandlers).
 * standin.pingSeconds=15 (1012 keep-alive interval; a player who leaves a ping unanswered until the
 * next is dropped), standin.clientVersion=310 (the newest client version; the GM command "/release n"
 * raises it and offers the update). GM commands: "/http" moves the player's game to the HTTP
 * port (1066), "/drop name" closes that player's connection.
 * standin.points=100 (the shop points a character starts with, see ShopHandlers; no payment).
 *
 * Handlers are registered per packet id (on(id, handler)), each XxxHandlers.register() its own
 * (main calls them in turn).
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class GameServer {

    interface Handler {
        void handle(Session session, Packet packet);
    }

    /** A server/line entry of the 1073 list: name, info text, and the game port it hands over. */
    static final class ServerEntry {
        final String name;
        final int port;

        ServerEntry(String name, int port) {
            this.name = name;
            this.port = port;
        }

        String info() {
            return host + ":" + port;
        }
    }

    static int accountPort, gamePort, switchPort, httpPort, probePort;
    static String host;
    static boolean switchMaps;
    static boolean quiet;
    static ServerEntry[] servers;
    static final World world = new World();
    private static final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();

    public static void main(String[] args) throws Exception {
        accountPort = port(args, 0, "standin.accountPort", 5918);
        gamePort = port(args, 1, "standin.gamePort", 5920);
        switchPort = port(args, 2, "standin.switchPort", 5921);
        httpPort = port(args, 3, "standin.httpPort", 5910);
        probePort = port(args, 4, "standin.probePort", 5911);
        host = System.getProperty("standin.host", "127.0.0.1");
        switchMaps = Boolean.getBoolean("standin.switch");
        quiet = Boolean.getBoolean("standin.quiet");
        servers = new ServerEntry[]{new ServerEntry("试炼一区", gamePort), new ServerEntry("试炼二区", switchPort)};
        for (String pair : System.getProperty("standin.accounts", "test:1234").split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                world.register(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
            }
        }
        for (String role : System.getProperty("standin.roles", "").split(",")) {
            String[] fields = role.split(":");
            World.Account account = fields.length == 3 ? world.account(fields[0].trim()) : null;
            if (account != null) {
                world.createRole(account, fields[1].trim(), Integer.parseInt(fields[2].trim()), account.roles.size());
            }
        }

        AccountHandlers.register();
        WorldHandlers.register();
        ChatHandlers.register();
        NpcHandlers.register();
        BattleHandlers.register();
        DungeonHandlers.register();
        ArtHandlers.register();
        ShopHandlers.register();
        TaskHandlers.register();
        RewardHandlers.register();
        ActivityHandlers.register();
        SocialHandlers.register();
        ItemHandlers.register();
        PetHandlers.register();
        CharacterHandlers.register();
        GuideHandlers.register();

        Net.listen(accountPort, true);
        Net.listen(httpPort, true);
        Net.listen(probePort, true);
        Net.listen(gamePort, false);
        Net.listen(switchPort, false);
        System.out.println("stand-in game server on 127.0.0.1: account " + accountPort + ", http " + httpPort
                + ", probe " + probePort + ", game " + gamePort + ", switch " + switchPort
                + (switchMaps ? " (map 1002 on the switch port)" : "") + "; hands over " + host);

        Thread ticker = new Thread(new Runnable() {
            public void run() {
                for (long tick = 1; ; tick++) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (world) {
                        try {
                            WorldHandlers.tick(tick);
                            ChatHandlers.tick(tick);
                            ActivityHandlers.tick(tick);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "ticker");
        ticker.setDaemon(true);
        ticker.start();
    }

    private static int port(String[] args, int index, String property, int fallback) {
        if (args.length > index) {
            return Integer.parseInt(args[index]);
        }
        return Integer.getInteger(property, fallback);
    }

    static void on(int id, Handler handler) {
        handlers.put(id, handler);
    }

    /** The handler registered for id so far (a later register() can pass packets on to it); null if none. */
    static Handler handler(int id) {
        return handlers.get(id);
    }

    /** Runs the handler of one client packet; all state changes happen under the world's lock. */
    static void dispatch(Session session, Packet packet) {
        synchronized (world) {
            log(session, "in ", packet);
            Handler handler = handlers.get(packet.id);
            if (handler == null) {
                log(session, "---", "no handler for " + packet.id + ", ignored");
                return;
            }
            try {
                handler.handle(session, packet);
            } catch (RuntimeException e) {
                log(session, "err", "handler " + packet.id + " failed: " + e);
                e.printStackTrace();
            }
        }
    }

    static void disconnected(Session session) {
        synchronized (world) {
            log(session, "---", "disconnected");
            BattleHandlers.leave(session);
            SocialHandlers.leave(session);
            WorldHandlers.leave(session);
            ItemHandlers.leave(session);
            PetHandlers.leave(session);
        }
    }

    static void log(Session session, String direction, Object what) {
        if (quiet) {
            return;
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        System.out.println(time + " " + (session == null ? "-" : session.toString()) + " " + direction + " " + what);
    }
}
