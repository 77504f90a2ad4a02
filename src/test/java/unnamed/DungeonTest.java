package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * In the cave (a dungeon map) the HUD's button 16 goes down a floor (1170 mode 6), and the
 * back key asks "确定要离开副本吗？"; confirming (1170 mode 5) takes the user out to the village.
 */
public class DungeonTest {

    private static void waitForMap(final int mapId) {
        Emulator.waitFor("map " + mapId, new Emulator.Condition() {
            public boolean holds() {
                return MapController.getInstance().mapId == mapId && Emulator.topPage() == 3;
            }
        });
    }

    /** The HUD shows its dungeon buttons again once the new map is drawn. */
    private static void waitForButtons(final Settings hud) {
        Emulator.waitFor("the leave button", new Emulator.Condition() {
            public boolean holds() {
                return hud.getControl(8).isVisible() && hud.getControl(16).isVisible();
            }
        });
    }

    @Test
    public void aUserGoesDownTheCaveAndLeavesIt() throws Exception {
        BattleDriver.enterWorld("caver");
        // the cave's entrance, three cells below the start (cell 2,10 of the village)
        long end = System.currentTimeMillis() + 20000;
        while (MapController.getInstance().mapId != 1003 && System.currentTimeMillis() < end) {
            TileMap map = MapController.getInstance().tileMap;
            Emulator.tap(2 * 30 + 15 - map.scrollX, 10 * 30 + 15 - map.scrollY);
            Thread.sleep(1000);
        }
        waitForMap(1003);
        final Settings hud = Settings.getInstance();
        waitForButtons(hud);
        assertEquals("\u53f3\u952e\u79bb\u5f00", ((Icon) hud.getControl(8)).getText());

        // button 16: the next floor
        Emulator.tap(218, 118);
        waitForMap(1004);
        waitForButtons(hud);

        // the back key asks first (pressed again while the game waits on the network, which drops
        // keys); 确定 leaves for the village
        for (int i = 0; i < 10 && Emulator.topPage() != 1; i++) {
            Emulator.key(Config.keyCodes[0]);
            Thread.sleep(1000);
        }
        Emulator.waitForPage(1);
        // showDialog keeps the dialog's packet once it has filled the page
        Emulator.waitFor("the dialog's packet", new Emulator.Condition() {
            public boolean holds() {
                return DialogHost.getInstance().pendingDialog != null;
            }
        });
        assertEquals("\u786e\u5b9a\u8981\u79bb\u5f00\u526f\u672c\u5417\uff1f",
                ((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText());
        Emulator.tap(160, 190);
        waitForMap(1001);
        Emulator.waitFor("the player by the cave's entrance", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.x == 4 && GameWorld.player.y == 7;
            }
        });
    }
}
