/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * The game socket: the client's 1052 after the hand-over, the player record,
 * map entry and map download, positions, routes across maps, other units, keep-alive.
 * Every layout here is the one the client's PacketRouter handler reads (see each method).
 */
package standin;

import java.util.ArrayList;
import java.util.List;

final class WorldHandlers {

    private WorldHandlers() {
    }

    static void register() {
        GameServer.on(1052, WorldHandlers::enterGame);
        GameServer.on(1010, WorldHandlers::unitCommand);
        GameServer.on(1407, WorldHandlers::resource);
        GameServer.on(1005, WorldHandlers::position);
        GameServer.on(1014, WorldHandlers::unitRecord);
        GameServer.on(1145, WorldHandlers::route);
        GameServer.on(1012, WorldHandlers::keepAlive);
        GameServer.on(1074, (s, p) -> GameServer.log(s, "---", "session type " + p.num(0)));
    }

    private static World world() {
        return GameServer.world;
    }

    /** The game port a map lives on: with standin.switch, map 1002 is on the switch port. */
    static int homePort(int mapId, int current) {
        if (!GameServer.switchMaps) {
            return current;
        }
        return mapId == 1002 ? GameServer.switchPort : GameServer.gamePort;
    }

    // ---- 1052 [I session, I role, B line, B client type, T device, I 310] -> 1006 mode 2, 1017 ----

    private static void enterGame(Session s, Packet p) {
        World.Ticket t = world().tickets.get(p.num(0));
        byte[] header = s instanceof Session.SocketSession ? ((Session.SocketSession) s).header : null;
        if (t == null || t.role.id != p.num(1) || header == null || header[0] != t.key1 || header[1] != t.key2) {
            AccountHandlers.refuse(s, "登录已失效，请重新登录");
            return;
        }
        world().tickets.remove(t.sessionId);
        if (t.port != s.port) {
            GameServer.log(s, "---", "ticket was for port " + t.port + ", client came in on " + s.port);
        }
        Session old = world().sessionOf(t.role.id);
        if (old != null) {
            leave(old);
            old.close();
        }
        s.role = t.role;
        s.account = t.role.owner;
        s.line = p.num(2);
        s.clientVersion = p.num(5);
        s.onMap = false;
        world().players.add(s);
        s.send(playerRecord(t.role));
        s.send(BattleHandlers.vitals(t.role));
    }

    /**
     * 1006 mode 2, the player record (the whole list becomes the player's attributes):
     * [0]S 2, [1]S direction, [2]I id, [3]I model, [4]T name, [5]B level, [8]S avatar, [15]I exp,
     * [16]I exp to level, [18]I MP, [19]I max MP, [20]T, [21]B stars, [22]B job, [33]I status flags, [34]I,
     * [35]S tile x, [36]S tile y, [37]I money, [38]T guild, [42]T title, [44]B rank, [71]B camp,
     * [72]I power, [73]B guide step (-1 none), [74]B guide state (-1 free); every other index I 0, 76 values.
     */
    static Packet playerRecord(World.Role r) {
        Packet p = new Packet(1006).padTo(76);
        p.set(0, (short) 2).set(1, (short) 0).set(2, r.id).set(3, r.model()).set(4, r.name).set(5, (byte) r.level)
                .set(8, (short) r.look).set(15, r.exp).set(16, 100).set(18, 100).set(19, 100).set(20, "")
                .set(21, (byte) 0).set(22, (byte) r.job()).set(33, 0).set(35, (short) r.tileX()).set(36, (short) r.tileY())
                .set(37, r.money).set(38, "").set(42, "").set(44, (byte) 0).set(71, (byte) 0).set(72, 0)
                .set(73, (byte) r.guideStep()).set(74, (byte) -1);
        return p;
    }

    // ---- 1010 [I 0, I unit, S x, S y, S 0, I value, S command] ----

    private static void unitCommand(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        int command = p.num(6);
        if (command == 137) {
            // "Where am I": answer event 137 with the kept tile; the first time, the map follows.
            s.send(placeEvent(s.role));
            if (!s.onMap) {
                showMap(s);
            }
        }
        if (command == 130 && s.onMap) {
            usePortal(s, p.num(5), p.num(2), p.num(3));
        }
        // 105 (after 137), 270-272 (answers to 138-140) need no answer here.
    }

    /**
     * 1010 command 130 [I 0, I id, S cell x, S cell y, S 0, I portal number, S 130]: the client
     * (MapController.pickupAt) stands within a cell of portal `number` of its 1126 list.
     */
    private static void usePortal(Session s, int number, int x, int y) {
        MapData m = MapData.get(s.role.mapId);
        MapData.Portal portal = number >= 1 && number <= m.portals.size() ? m.portals.get(number - 1) : null;
        if (portal == null || Math.abs(portal.x - x) > 1 || Math.abs(portal.y - y) > 1) {
            GameServer.log(s, "---", "portal " + number + " is not next to " + x + "," + y + " on map " + m.id + ", ignored");
            return;
        }
        transfer(s, portal);
    }

    /** 1010 event 137 [I 0, I id, S tile x, S tile y, S 0, I 0, S 137]: the client puts the player there. */
    private static Packet placeEvent(World.Role r) {
        return new Packet(1010).i(0).i(r.id).s(r.tileX()).s(r.tileY()).s(0).i(0).s(137);
    }

    /** 1010 event 141 [I 0, I id, S 0, S 0, S 0, I 0, S 141]: the client drops that unit. */
    private static Packet removeEvent(int unitId) {
        return new Packet(1010).i(0).i(unitId).s(0).s(0).s(0).i(0).s(141);
    }

    // ---- map entry (1110) and map download (1407) ----

    /** 1110 [I map, I map, I 0 (map flags), T name, I version, B 0], then the units of the map. */
    private static void showMap(Session s) {
        MapData m = MapData.get(s.role.mapId);
        s.onMap = true;
        s.send(new Packet(1110).i(m.id).i(m.id).i(m.dungeon ? DungeonHandlers.MAP_FLAG : 0).t(m.name).i(m.version).b(0));
        DungeonHandlers.entered(s, m);
        BattleHandlers.entered(s);
        sendUnits(s, m);
        s.send(wishSpot(s.role));
        for (Session other : world().playersOn(m.id, s)) {
            other.send(playerUnit(s.role));
        }
    }

    /**
     * 1403 mode 52 [S 52, I coins put in, I coins wanted, I map, S x, S y]: where the wishing spot
     * is; the client's HUD route icon (control 17) takes the player there.
     */
    private static Packet wishSpot(World.Role r) {
        World w = world();
        return new Packet(1403).s(52).i(r.wishCoins).i(w.wishTotal).i(w.wishMap).s(w.wishX).s(w.wishY);
    }

    /**
     * 1407 [B 51, I map, x server, I 310, I stored version] -> 1037 [B 3, T] (loading text),
     * 1407 [B 12, I map, Y tiles], 1407 [B 16, I map, Y layout, I 0], 1407 [B 60, I map, I version];
     * the client builds the map and keeps it in its record store MA<map>.
     */
    private static void resource(Session s, Packet p) {
        int kind = p.num(0);
        if (kind != 51) {
            GameServer.log(s, "---", "1407 kind " + kind + " is not served by the stand-in");
            return;
        }
        MapData m = MapData.get(p.num(1));
        if (m == null) {
            s.send(AccountHandlers.message(2023, "SYSTEM", "地图" + p.num(1) + "不存在"));
            return;
        }
        s.send(new Packet(1037).b(3).t("正在下载地图：" + m.name));
        s.send(new Packet(1407).b(12).i(m.id).y(m.tileBytes()));
        s.send(new Packet(1407).b(16).i(m.id).y(m.layoutBytes()).i(0));
        s.send(new Packet(1407).b(60).i(m.id).i(m.version));
        if (s.inGame() && s.role.mapId == m.id) {
            sendUnits(s, m);
        }
    }

    // ---- units ----

    /**
     * Portal markers 1126 [B 0, B n, n x (B portal number, S cell x, S cell y, T name)], NPCs and
     * monsters 2030, their states 1142, other players 1014.
     */
    private static void sendUnits(Session s, MapData m) {
        Packet portals = new Packet(1126).b(0).b(m.portals.size());
        for (int k = 0; k < m.portals.size(); k++) {
            MapData.Portal portal = m.portals.get(k);
            portals.b(k + 1).s(portal.x).s(portal.y).t(portal.name);
        }
        s.send(portals);
        Packet states = new Packet(1142).b(0);
        int count = 0;
        for (World.Npc npc : world().npcs) {
            if (npc.mapId == m.id) {
                s.send(npcUnit(npc));
                states.i(npc.id).b(npc.state);
                count++;
            }
        }
        states.set(0, (byte) count);
        s.send(states);
        for (Session other : world().playersOn(m.id, s)) {
            s.send(playerUnit(other.role));
        }
        // The stand-in's walkers are not announced: their first 1005 makes the client ask with 1014.
    }

    /**
     * 2030 with no parts: [0]I id, [1]S tile x, [2]S tile y, [3]I template, [4]S action*10+loop,
     * [5]S type, [6]T name, [7]I patrol radius, [8]I, [9]I model, [10]B rank, [11]I, [12]I, [13]I,
     * [14]T, [15]S, [16]I, [17]B 0 parts, [18]I, [19]I, [20]I, [21]T dialogue line.
     */
    static Packet npcUnit(World.Npc n) {
        return new Packet(2030).i(n.id).s(n.x).s(n.y).i(n.template).s(0).s(n.type).t(n.name).i(n.radius).i(0)
                .i(n.template).b(0).i(1).i(1).i(0).t("").s(0).i(0).b(0).i(1).i(1).i(0).t(n.line);
    }

    /** 2031 [I id, I 0, I 0, I 0, S 2]: the client removes that NPC. */
    private static Packet npcGone(World.Npc n) {
        return new Packet(2031).i(n.id).i(0).i(0).i(0).s(2);
    }

    /**
     * 1014, another player (30 values): [0]I id, [1]I model, [2]I, [3]I flags, [4]S direction,
     * [5]S x*100/cell, [6]S y*100/cell, [8]B state, [9]S, [10]T name, [13]B, [14]B rank, [16]T label
     * ("无" = none), [17]I model (client type 1), [18]B, [20]T title, [21]B stars, [29]B; others I 0.
     */
    private static Packet unitRecord(int id, int model, String name, int x100, int y100) {
        Packet p = new Packet(1014).padTo(30);
        p.set(0, id).set(1, model).set(4, (short) 0).set(5, (short) x100).set(6, (short) y100).set(8, (byte) 0)
                .set(9, (short) 0).set(10, name).set(13, (byte) 0).set(14, (byte) 0).set(16, "无").set(17, model)
                .set(18, (byte) 0).set(20, "").set(21, (byte) 0).set(29, (byte) 0);
        return p;
    }

    static Packet playerUnit(World.Role r) {
        return unitRecord(r.id, r.model(), r.name, hundredths(r.px), hundredths(r.py));
    }

    private static Packet walkerUnit(World.Walker w) {
        return unitRecord(w.id, 100000 + w.look, w.name, w.x * 100 + 50, w.y * 100 + 50);
    }

    private static int hundredths(int pixels) {
        return pixels * 100 / MapData.CELL;
    }

    /** 1014 [I id]: the client saw a 1005 for a unit it does not know. */
    private static void unitRecord(Session s, Packet p) {
        if (!s.inGame() || !s.onMap) {
            return;
        }
        int id = p.num(0);
        Session other = world().sessionOf(id);
        World.Walker w = world().walker(id);
        if (other != null && other != s && other.onMap && other.role.mapId == s.role.mapId) {
            s.send(playerUnit(other.role));
        } else if (w != null && w.mapId == s.role.mapId) {
            s.send(walkerUnit(w));
        } else {
            s.send(removeEvent(id));
        }
    }

    // ---- 1005 [I id, B type, S pixel x, S pixel y, B session] ----

    private static void position(Session s, Packet p) {
        if (!s.inGame() || !s.onMap) {
            return;
        }
        World.Role r = s.role;
        if (System.currentTimeMillis() - r.arrivedAt < 1500) {
            return; // a report sent before the last map change arrived
        }
        int x = p.num(2), y = p.num(3);
        MapData m = MapData.get(r.mapId);
        int tx = x / MapData.CELL, ty = y / MapData.CELL;
        if (x < 0 || y < 0 || m.blocked(tx, ty)) {
            GameServer.log(s, "---", "position " + x + "," + y + " (cell " + tx + "," + ty + ") is blocked on map " + m.id + ", not kept");
            return;
        }
        if (x == r.px && y == r.py) {
            return;
        }
        r.px = x;
        r.py = y;
        if (s.routeEnd != null && s.routeEnd[0] == m.id && Math.abs(s.routeEnd[1] - tx) <= 1 && Math.abs(s.routeEnd[2] - ty) <= 1) {
            // At (or a cell from) the end of the route: 1010 event 137 puts the player on its end
            // and takes the route's last step off the client. (The client reports its cell at most
            // once a second and not after every last step, so the cell next to the end counts.)
            r.placeAt(s.routeEnd[1], s.routeEnd[2]);
            s.routeEnd = null;
            s.send(placeEvent(r));
        }
        Packet move = new Packet(1005).i(r.id).s(hundredths(x)).s(hundredths(y));
        for (Session other : world().playersOn(m.id, s)) {
            other.send(move);
        }
    }

    /**
     * Through a portal (1010 command 130): the old map's units go (2031 / 1010 event 141), the player is placed with
     * 1010 event 137 (which also pops the client's route step) and enters the new map with 1110.
     * With standin.switch and the new map on the other game port, 1052 [I session, I role, I port,
     * T host, B key1, B key2, T ""] sends the client there instead.
     */
    static void transfer(Session s, MapData.Portal portal) {
        World.Role r = s.role;
        MapData old = MapData.get(r.mapId);
        for (Session other : world().playersOn(old.id, s)) {
            other.send(removeEvent(r.id));
        }
        r.mapId = portal.to;
        r.placeAt(portal.toX, portal.toY);
        r.arrivedAt = System.currentTimeMillis();
        int port = homePort(portal.to, s.port);
        if (port != s.port) {
            World.Ticket t = world().issueTicket(r, port);
            s.send(new Packet(1052).i(t.sessionId).i(r.id).i(port).t(GameServer.host).b(t.key1).b(t.key2).t(""));
            leave(s);
            return;
        }
        for (World.Npc npc : world().npcs) {
            if (npc.mapId == old.id) {
                s.send(npcGone(npc));
            }
        }
        for (Session other : world().playersOn(old.id, s)) {
            s.send(removeEvent(other.role.id));
        }
        for (World.Walker w : world().walkers) {
            if (w.mapId == old.id) {
                s.send(removeEvent(w.id));
            }
        }
        s.send(placeEvent(r));
        showMap(s);
    }

    // ---- 1145 [S 0, I map, B x, B y] -> 1145 [S 1, B n, n x (I map, S x, S y, I next map)] ----
    // Each step ends with 1010 event 137: at a portal the map change sends it, at the route's end
    // position() does once the client reports that cell.

    private static void route(Session s, Packet p) {
        if (!s.inGame()) {
            return;
        }
        int targetMap = p.num(1), x = p.num(2) & 0xff, y = p.num(3) & 0xff;
        List<int[]> steps = MapData.route(s.role.mapId, targetMap, x, y);
        if (steps == null) {
            s.send(AccountHandlers.message(2023, "SYSTEM", "无法到达目标位置"));
            return;
        }
        s.routeEnd = new int[]{targetMap, x, y};
        Packet reply = new Packet(1145).s(1).b(steps.size());
        for (int[] step : steps) {
            reply.i(step[0]).s(step[1]).s(step[2]).i(step[3]);
        }
        s.send(reply);
    }

    // ---- leaving, and the once-a-second tick ----

    static void leave(Session s) {
        if (!world().players.remove(s)) {
            return;
        }
        if (s.role != null && s.onMap) {
            for (Session other : world().playersOn(s.role.mapId, s)) {
                other.send(removeEvent(s.role.id));
            }
        }
        s.onMap = false;
        s.role = null;
    }

    /**
     * The client's answer to 1012, [I token, I now ^ token, I value]: it counts when token and
     * value are the ones of the last ping; the ping is then no longer open.
     */
    private static void keepAlive(Session s, Packet p) {
        if (s.pingOpen && p.num(0) == (int) s.pingToken && p.num(2) == s.pingValue) {
            s.pingOpen = false;
            s.pingsAnswered++;
            return;
        }
        GameServer.log(s, "---", "keep-alive answer " + p + " does not match the last ping");
    }

    /**
     * Every 2 s the walkers take a step (1005 to the players on their map); every standin.pingSeconds
     * (15) s a 1012 ping. A player who left the last ping unanswered is dropped.
     */
    static void tick(long tick) {
        if (tick % 2 == 0) {
            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (World.Walker w : world().walkers) {
                MapData m = MapData.get(w.mapId);
                int[] d = dirs[world().random.nextInt(4)];
                int nx = w.x + d[0], ny = w.y + d[1];
                if (m.blocked(nx, ny) || m.portalAt(nx, ny) != null) {
                    continue;
                }
                w.x = nx;
                w.y = ny;
                Packet move = new Packet(1005).i(w.id).s(w.x * 100 + 50).s(w.y * 100 + 50);
                for (Session s : world().playersOn(w.mapId, null)) {
                    s.send(move);
                }
            }
        }
        if (tick % Integer.getInteger("standin.pingSeconds", 15) == 0) {
            for (Session s : new ArrayList<Session>(world().players)) {
                if (s.unfetched()) {
                    // An HTTP client gets what waits (the ping too) with the answer to its next request
                    continue;
                }
                if (s.pingOpen) {
                    GameServer.log(s, "---", "no answer to the last keep-alive, dropped");
                    GameServer.disconnected(s);
                    s.close();
                    continue;
                }
                s.pingOpen = true;
                s.pingValue = (int) (tick & 0x7fffffff);
                s.pingToken = world().random.nextInt(Integer.MAX_VALUE - 1) + 1;
                // 1012 [I token, I 0, I 0, I 0, I 0, I 0, I value]; the client answers [I token, I now^token, I value].
                s.send(new Packet(1012).i((int) s.pingToken).i(0).i(0).i(0).i(0).i(0).i(s.pingValue));
            }
        }
    }
}
