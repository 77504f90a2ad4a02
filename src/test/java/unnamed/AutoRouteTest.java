package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The HUD's route icon (control 17, set by 1403 mode 52) takes the player to its target: on
 * another map along the server's route (1145), through the portal; on the same map straight there.
 */
public class AutoRouteTest {

    @Test
    public void theRouteIconTakesThePlayerToTheWishingSpotInTheValley() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        final Icon icon = MapDriver.routeIcon();
        assertEquals("\u3010\u5df2\u6295\u5165\u8bb8\u613f\u5e010/10\u3011", icon.getText());
        assertEquals(1002, icon.targetMapId);

        // the spot is in the valley: the server's route leads east through the village's portal
        MapDriver.followRoute(icon);
        Emulator.waitFor("the player at the spot in the valley", new Emulator.Condition() {
            public boolean holds() {
                return MapController.getInstance().mapId == 1002 && GameWorld.player.x == icon.targetX
                        && GameWorld.player.y == icon.targetY && GameWorld.player.path == null;
            }
        });
        // the route is used up: the server took its last step off on arrival (1010 event 137)
        Emulator.waitFor("the route done", new Emulator.Condition() {
            public boolean holds() {
                return !GameWorld.player.autoPathing;
            }
        });
        assertEquals(0, DialogHost.getInstance().routeSteps.size());

        // on the spot's own map: two cells down by key, and the icon walks the player back
        MapDriver.hold(Config.keyCodes[5], "the player two cells down", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.y >= icon.targetY + 2;
            }
        });
        Emulator.waitFor("the player standing", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.isIdle(7);
            }
        });
        assertFalse(GameWorld.player.y == icon.targetY);
        Emulator.tap(icon.x + icon.width / 2, icon.y + icon.height / 2);
        Emulator.waitFor("the player back at the spot", MapDriver.at(icon.targetX, icon.targetY));
        assertEquals(1002, MapController.getInstance().mapId);
        assertTrue(DialogHost.getInstance().routeSteps.isEmpty());
    }
}
