package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Routes found around blocked cells, and a unit stepping along its route to the target.
 */
public class PathTest {

    /**
     * A 10 x 12 map of 30 px cells (no smaller than the screen, which the camera needs): a wall (#)
     * over columns 2-4 that the rows from 4 down pass under.
     */
    private static final String[] MAP = {
        "..###.....",
        "..###.....",
        "..###.....",
        "..###.....",
        "..........",
        "..........",
        "..........",
        "..........",
        "..........",
        "..........",
        "..........",
        ".........."};
    private static final int CELL = 30;

    @BeforeClass
    public static void enterTheMap() {
        Emulator.start();
        Emulator.key(Config.keyCodes[4]);
        Emulator.waitForPage(109);
        // the player in the top left corner, as 1006 makes it
        AutoPathUnit player = new AutoPathUnit(0, 0, (byte) 0, 101101, 0, 0, 1000001, "me", 0);
        player.setPosition(0, 0);
        GameWorld.player = player;
        // the map's tiles and layout as 1407 kinds 12 and 16 bring them, built as kind 60 builds it
        MapController.tileData = new byte[] {0, 0, 0, 0};
        MapController.layoutData = layout();
        MapController.getInstance().initLevel(1);
        assertNotNull(MapController.getInstance().tileMap);
    }

    /** The layout TileMap.loadMap reads: S rows, S cols, B cell size, a flag byte per cell (bit 6 blocked). */
    private static byte[] layout() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(MAP.length);
        out.write(0);
        out.write(MAP[0].length());
        out.write(CELL);
        for (int row = 0; row < MAP.length; row++) {
            for (int col = 0; col < MAP[row].length(); col++) {
                out.write(MAP[row].charAt(col) == '#' ? 0x40 : 0);
            }
        }
        return out.toByteArray();
    }

    private static boolean wall(int col, int row) {
        return MAP[row].charAt(col) == '#';
    }

    @Test
    public void theRouteGoesUnderTheWallAndNoneLeadsIntoIt() {
        // path nodes hold the column in x and the row in y, as UnitSprite.moveToTile makes them
        Vector route = PathFinder.getInstance().findPath(new Node(1, 1), new Node(5, 1), 1000);
        assertNotNull(route);
        Node first = (Node) route.firstElement();
        Node last = (Node) route.lastElement();
        assertEquals(1, first.x);
        assertEquals(1, first.y);
        assertEquals(5, last.x);
        assertEquals(1, last.y);
        boolean underTheWall = false;
        for (int i = 0; i < route.size(); i++) {
            Node step = (Node) route.elementAt(i);
            assertFalse("step " + i + " (" + step.x + "," + step.y + ") is in the wall", wall(step.x, step.y));
            underTheWall |= step.x == 3 && step.y == 4;
            if (i > 0) {
                Node before = (Node) route.elementAt(i - 1);
                int dx = Math.abs(step.x - before.x);
                int dy = Math.abs(step.y - before.y);
                assertTrue("step " + i + " goes to a neighbouring cell", dx <= 1 && dy <= 1 && dx + dy > 0);
            }
        }
        assertTrue(underTheWall);
        // a blocked cell is never reached, however close
        assertNull(PathFinder.getInstance().findPath(new Node(1, 1), new Node(2, 1), 1000));
        assertNull(PathFinder.getInstance().findPath(new Node(5, 4), new Node(3, 2), 1000));
    }

    @Test
    public void anotherPlayerWalksAroundTheWallToWhereTheServerSendsIt() throws InterruptedException {
        // another player on the map (1014), told to move to the far side of the wall (1005)
        final GameUnit walker = GameWorld.createActor(1000002, "walker", 1, 1, 101101, 0, 0, 0);
        walker.moveToTile((short) 5, (short) 1);
        Set visited = new HashSet();
        long end = System.currentTimeMillis() + 20000;
        while (walker.path != null && System.currentTimeMillis() < end) {
            visited.add(walker.x + "," + walker.y);
            Thread.sleep(5);
        }
        assertNull("the walk ends", walker.path);
        assertEquals(5, walker.x);
        assertEquals(1, walker.y);
        // it stops in the middle of the target cell, idle
        assertEquals(5 * CELL + CELL / 2, walker.primaryKey);
        assertEquals(CELL + CELL / 2, walker.secondaryKey);
        assertTrue(walker.isIdle(7));
        // on the way it went under the wall, never through it
        assertTrue(visited.toString(), visited.contains("3,4"));
        for (int col = 2; col <= 4; col++) {
            for (int row = 0; row <= 2; row++) {
                assertFalse(visited.toString(), visited.contains(col + "," + row));
            }
        }
    }
}
