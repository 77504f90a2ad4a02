/*
 * Stand-in for the game server that can't be had, written from the client's own protocol.
 * The stand-in's own small maps, and their bytes in the layouts the client reads:
 *   tiles  (1407 kind 12, read by unnamed.TileMap.loadTiles): S defCount, defCount x 5 I
 *          (image id, src x, src y, width, height), S typeCount, per type the TileSprite.readFrom
 *          record (B type 0, S flags, B offsetX, B offsetY, S count, count x (S def, S dx, S dy, S transform)).
 *   layout (1407 kind 16, read by unnamed.TileMap.loadMap): S rows, S cols, B cell size, then per cell
 *          a flag byte and one byte for each of flag bits 0..2 (tile type, decoration type, solid type);
 *          flag bit 6 marks a blocked cell (TileMap.hasObjectAt / MapController.isBlocked).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MapData {

    /** Pixel size of one cell (layout byte 4; the client's own default is 30 as well). */
    static final int CELL = 30;
    /** Image ids of the tile pictures; the art itself is the client's placeholder business. */
    static final int[] TILE_IMAGES = {901, 902, 903, 904, 905, 906};
    /** Tile types: 0 grass, 1 road, 2 water, 3 rock, 4 tree (solid object), 5 flowers (decoration). */
    static final int GRASS = 0, ROAD = 1, WATER = 2, ROCK = 3, TREE = 4, FLOWERS = 5;

    /** A portal cell: using it at (x, y) takes the player to map `to` at (toX, toY). */
    static final class Portal {
        final int x, y, to, toX, toY;
        final String name;

        Portal(int x, int y, int to, int toX, int toY, String name) {
            this.x = x; this.y = y; this.to = to; this.toX = toX; this.toY = toY; this.name = name;
        }
    }

    final int id;
    final int version;
    final String name;
    final String[] rows;
    final int spawnX, spawnY;
    /** A dungeon (副本) map: 1110 carries map flag 0x200000, fleeing a battle is refused there. */
    boolean dungeon;
    final List<Portal> portals = new ArrayList<Portal>();

    private MapData(int id, int version, String name, int spawnX, int spawnY, String... rows) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.rows = rows;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        for (String r : rows) {
            if (r.length() != rows[0].length()) {
                throw new IllegalStateException("map " + id + ": ragged row \"" + r + "\"");
            }
        }
    }

    static final Map<Integer, MapData> ALL = new HashMap<Integer, MapData>();
    static final int FIRST = 1001;

    static {
        // # rock, ~ water, T tree, * flowers, = road, P portal (road), . grass
        MapData village = new MapData(1001, 1, "试炼村", 2, 7,
                "####################",
                "#....T......~~~~...#",
                "#..*.......=~~~~...#",
                "#...T......=.......#",
                "#..........=...T...#",
                "#....###...=.......#",
                "#....###...=....*..#",
                "#=================P#",
                "#..........=.......#",
                "#..T.......=...##..#",
                "#......*...=...##..#",
                "#..........=.......#",
                "#.~~~......=....T..#",
                "#.~~~......=.......#",
                "####################");
        MapData valley = new MapData(1002, 1, "试炼山谷", 2, 7,
                "####################",
                "#......#######.....#",
                "#..T...#######..T..#",
                "#......##...##.....#",
                "#.................~#",
                "#..*...........~~~~#",
                "#....T.......~~~~~~#",
                "#P=========......~~#",
                "#..........=.......#",
                "#...##.....=...T...#",
                "#...##.....=.......#",
                "#..........====....#",
                "#..T..........=..*.#",
                "#.............=....#",
                "####################");
        // Arrivals lie 2 cells from the way back: within a cell of a portal the walking client uses it
        // (MapController.pickupAt sends 1010 command 130).
        village.portals.add(new Portal(18, 7, 1002, 3, 7, "试炼山谷"));
        valley.portals.add(new Portal(1, 7, 1001, 16, 7, "试炼村"));
        // The cave (副本): two floors, map flag 0x200000; left through 1170 (DungeonHandlers), not by portal.
        // (each map at least a screen, 240 x 320, which the client's camera needs)
        MapData cave1 = new MapData(1003, 1, "试炼洞窟一层", 2, 3,
                "############",
                "#..........#",
                "#..........#",
                "#..........#",
                "#...####...#",
                "#...####...#",
                "#..........#",
                "#..........#",
                "#..........#",
                "#...T..T...#",
                "#..........#",
                "#..........#",
                "#..........#",
                "############");
        MapData cave2 = new MapData(1004, 1, "试炼洞窟二层", 2, 3,
                "############",
                "#..........#",
                "#..........#",
                "#..........#",
                "#..#....#..#",
                "#..#....#..#",
                "#..........#",
                "#..........#",
                "#....##....#",
                "#....##....#",
                "#..........#",
                "#..........#",
                "#..........#",
                "############");
        cave1.dungeon = true;
        cave2.dungeon = true;
        village.portals.add(new Portal(2, 10, 1003, 2, 3, "试炼洞窟"));
        ALL.put(cave1.id, cave1);
        ALL.put(cave2.id, cave2);
        ALL.put(village.id, village);
        ALL.put(valley.id, valley);
        for (MapData m : ALL.values()) {
            m.check();
        }
    }

    static MapData get(int id) {
        return ALL.get(id);
    }

    int cols() { return rows[0].length(); }
    int rowCount() { return rows.length; }

    char at(int x, int y) {
        return rows[y].charAt(x);
    }

    boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < cols() && y < rowCount();
    }

    boolean blocked(int x, int y) {
        if (!inside(x, y)) {
            return true;
        }
        char c = at(x, y);
        return c == '#' || c == '~' || c == 'T';
    }

    Portal portalAt(int x, int y) {
        for (Portal p : portals) {
            if (p.x == x && p.y == y) {
                return p;
            }
        }
        return null;
    }

    /** Every open cell reachable from the spawn, every portal open: a map the client can walk. */
    private void check() {
        boolean[][] seen = reach(spawnX, spawnY);
        for (int y = 0; y < rowCount(); y++) {
            for (int x = 0; x < cols(); x++) {
                if (!blocked(x, y) && !seen[y][x]) {
                    throw new IllegalStateException("map " + id + ": cell " + x + "," + y + " cut off");
                }
            }
        }
    }

    boolean[][] reach(int fromX, int fromY) {
        boolean[][] seen = new boolean[rowCount()][cols()];
        ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
        if (!blocked(fromX, fromY)) {
            seen[fromY][fromX] = true;
            queue.add(new int[]{fromX, fromY});
        }
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int[] d : dirs) {
                int nx = c[0] + d[0], ny = c[1] + d[1];
                if (!blocked(nx, ny) && !seen[ny][nx]) {
                    seen[ny][nx] = true;
                    queue.add(new int[]{nx, ny});
                }
            }
        }
        return seen;
    }

    // ---- the bytes the client's TileMap reads ----

    byte[] tileBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(TILE_IMAGES.length);
            for (int image : TILE_IMAGES) {
                out.writeInt(image);
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(CELL);
                out.writeInt(CELL);
            }
            out.writeShort(TILE_IMAGES.length);
            for (int type = 0; type < TILE_IMAGES.length; type++) {
                out.writeByte(0);      // static pieces
                out.writeShort(0);     // not animated
                out.writeByte(0);      // offsetX (half cells)
                out.writeByte(0);      // offsetY (cells)
                out.writeShort(1);     // one piece
                out.writeShort(type);  // def index
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(0);     // transform
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    byte[] layoutBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(rowCount());
            out.writeShort(cols());
            out.writeByte(CELL);
            for (int y = 0; y < rowCount(); y++) {
                for (int x = 0; x < cols(); x++) {
                    char c = at(x, y);
                    int ground = c == '=' || c == 'P' ? ROAD : c == '~' ? WATER : c == '#' ? ROCK : GRASS;
                    int flags = 0x01;
                    if (c == '*') {
                        flags |= 0x02;
                    }
                    if (c == 'T') {
                        flags |= 0x04;
                    }
                    if (blocked(x, y)) {
                        flags |= 0x40;
                    }
                    out.writeByte(flags);
                    out.writeByte(ground);
                    if (c == '*') {
                        out.writeByte(FLOWERS);
                    }
                    if (c == 'T') {
                        out.writeByte(TREE);
                    }
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Route from map `from` to cell (x, y) of map `to`: one step per map crossed, each
     * {map, x, y, next map}; the portal cell to walk to on each map, the target cell on the last.
     * Null when the target map is not reachable or the target cell is blocked.
     */
    static List<int[]> route(int from, int to, int x, int y) {
        MapData target = get(to);
        if (get(from) == null || target == null || target.blocked(x, y)) {
            return null;
        }
        Map<Integer, Portal> via = new HashMap<Integer, Portal>();
        Map<Integer, Integer> prev = new HashMap<Integer, Integer>();
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(from);
        prev.put(from, from);
        while (!queue.isEmpty() && !prev.containsKey(to)) {
            int m = queue.poll();
            for (Portal p : get(m).portals) {
                if (!prev.containsKey(p.to) && get(p.to) != null) {
                    prev.put(p.to, m);
                    via.put(p.to, p);
                    queue.add(p.to);
                }
            }
        }
        if (!prev.containsKey(to)) {
            return null;
        }
        List<int[]> steps = new ArrayList<int[]>();
        steps.add(new int[]{to, x, y, to});
        for (int m = to; m != from; m = prev.get(m)) {
            Portal p = via.get(m);
            steps.add(0, new int[]{prev.get(m), p.x, p.y, m});
        }
        return steps;
    }
}
