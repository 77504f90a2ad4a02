package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A held arrow key steps the player; a tap on a rock does nothing, a tap on open ground
 * walks there around the rocks; the position goes to the server (1005), which keeps it.
 */
public class WalkTest {

    @Test
    public void keysAndTapsWalkThePlayerAroundTheRocks() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        final AutoPathUnit player = GameWorld.player;
        assertEquals(2, player.x);
        assertEquals(7, player.y);

        // right along the road, as long as the key is held
        MapDriver.hold(Config.keyCodes[3], "the player at column 8", new Emulator.Condition() {
            public boolean holds() {
                return player.x >= 8;
            }
        });
        Emulator.waitFor("the player standing", new Emulator.Condition() {
            public boolean holds() {
                return player.isIdle(7);
            }
        });
        int x = player.x;
        assertEquals(7, player.y);

        // the rocks at columns 5..7, rows 5..6: a tap on one starts no walk
        assertTrue(MapDriver.blocked(6, 5));
        MapDriver.tapCell(6, 5);
        // the tap is taken (its marker goes to that cell), and no walk starts
        Emulator.waitFor("the tap marker on 6,5", new Emulator.Condition() {
            public boolean holds() {
                return MapController.overlayX / TileSprite.cellWidth == 6 && MapController.overlayY / TileSprite.cellHeight == 5;
            }
        });
        assertNull(player.path);
        assertEquals(x, player.x);

        // grass beyond the rocks: the route goes round them
        MapDriver.tapCell(5, 4);
        Emulator.waitFor("a route to 5,4", new Emulator.Condition() {
            public boolean holds() {
                return player.path != null && player.path.size() > 1;
            }
        });
        Vector route = new Vector(player.path);
        for (int i = 0; i < route.size(); i++) {
            Node cell = (Node) route.elementAt(i);
            assertFalse("step " + i + " " + cell.x + "," + cell.y, MapDriver.blocked(cell.x, cell.y));
        }
        Emulator.waitFor("the player at 5,4", MapDriver.at(5, 4));

        // the server keeps where the player stands (1005, at most once a second)
        Emulator.waitFor("the stand-in keeping 5,4", new Emulator.Condition() {
            public boolean holds() {
                try {
                    int[] kept = MapDriver.keptPosition();
                    return kept[0] == player.primaryKey && kept[1] == player.secondaryKey
                            && kept[0] / TileSprite.cellWidth == 5 && kept[1] / TileSprite.cellHeight == 4;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
