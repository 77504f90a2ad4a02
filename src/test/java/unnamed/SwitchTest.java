package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * With the valley on the stand-in's second game port (standin.switch), the route icon walks the
 * player through the village's portal; the stand-in answers with 1052 and the client reconnects to
 * that port, enters the valley there and carries on: the position of a walk goes to the stand-in there.
 */
public class SwitchTest {

    @Test
    public void thePortalMovesThePlayerToTheSecondPortAndTheGameGoesOn() throws Exception {
        System.setProperty("standin.switch", "true");
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        MapDriver.followRoute(MapDriver.routeIcon());
        Emulator.waitFor("the player in the valley", new Emulator.Condition() {
            public boolean holds() {
                return MapController.getInstance().mapId == 1002 && MapController.getInstance().tileMap != null
                        && Emulator.topPage() == 3;
            }
        });
        assertEquals(5921, port());

        // on the new connection: two cells right by key, and the stand-in keeps where the player stands
        final AutoPathUnit player = GameWorld.player;
        final int x = player.x;
        MapDriver.hold(Config.keyCodes[3], "the player two cells right", new Emulator.Condition() {
            public boolean holds() {
                return player.x >= x + 2;
            }
        });
        Emulator.waitFor("the stand-in keeping the player's cell", new Emulator.Condition() {
            public boolean holds() {
                try {
                    int[] kept = MapDriver.keptPosition();
                    return player.isIdle(7) && kept[0] == player.primaryKey && kept[1] == player.secondaryKey;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertEquals(5921, port());
    }

    private static int port() throws Exception {
        Object world = MapDriver.field(Class.forName("standin.GameServer"), null, "world");
        Object session = ((List) MapDriver.field(world.getClass(), world, "players")).get(0);
        return ((Integer) MapDriver.field(Class.forName("standin.Session"), session, "port")).intValue();
    }
}
