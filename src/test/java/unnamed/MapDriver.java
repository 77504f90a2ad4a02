package unnamed;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The player on the map, driven as a user would: arrow keys held down, taps on cells of the map.
 * Also reads where the stand-in server keeps the player (its world, in this JVM).
 */
final class MapDriver {

    private MapDriver() {
    }

    /**
     * The way in as a user goes it (LoginDriver, EntryDriver): the account test logs in, takes the
     * first server and enters the world with its character 行者 (race 1, class 1); the HUD opens.
     */
    static void enterTheWorld() throws Exception {
        EntryDriver.start("test:\u884c\u8005:11");
        EntryDriver.logIn();
        EntryDriver.pickServer(0);
        Emulator.waitForCell(29, 1, 0, "\u884c\u8005 1\u7ea7");
        EntryDriver.tapSlot(0);
        EntryDriver.tapButton(EntryDriver.ENTER);
        Emulator.waitForPage(3);
    }

    /** The HUD is up and map mapId is built (1110, then the map from 1407 or the record store). */
    static void waitForMap(final int mapId) {
        Emulator.waitFor("map " + mapId + " on the screen", new Emulator.Condition() {
            public boolean holds() {
                MapController map = MapController.getInstance();
                return map.mapId == mapId && map.tileMap != null && Emulator.topPage() == 3;
            }
        });
    }

    static Emulator.Condition onMap(final int mapId) {
        return new Emulator.Condition() {
            public boolean holds() {
                return MapController.getInstance().mapId == mapId && MapController.getInstance().tileMap != null;
            }
        };
    }

    static Emulator.Condition at(final int col, final int row) {
        return new Emulator.Condition() {
            public boolean holds() {
                AutoPathUnit player = GameWorld.player;
                return player.x == col && player.y == row && player.path == null;
            }
        };
    }

    /** Keeps the key pressed until the condition holds, then lets it go. */
    static void hold(int keyCode, String what, Emulator.Condition until) {
        Emulator.display().keyPressed(keyCode);
        try {
            Emulator.waitFor(what, until);
        } finally {
            Emulator.display().keyReleased(keyCode);
        }
    }

    /** The HUD's route icon (control 17) once 1403 mode 52 has set it. */
    static Icon routeIcon() {
        final Icon icon = (Icon) Settings.getInstance().getControl(17);
        Emulator.waitFor("the route icon", new Emulator.Condition() {
            public boolean holds() {
                return icon.isVisible() && icon.state == 100;
            }
        });
        return icon;
    }

    /** Taps the route icon until the walk starts: a tap that comes while the game waits on the network is dropped. */
    static void followRoute(Icon icon) throws InterruptedException {
        for (int i = 0; i < 20 && !GameWorld.player.autoPathing && MapController.getInstance().mapId == 1001; i++) {
            Emulator.tap(icon.x + icon.width / 2, icon.y + icon.height / 2);
            Thread.sleep(500);
        }
    }

    /** Taps the middle of map cell (col, row) where the map shows it now. */
    static void tapCell(int col, int row) {
        TileMap map = MapController.getInstance().tileMap;
        int half = TileSprite.cellWidth / 2;
        Emulator.tap(col * TileSprite.cellWidth + half - map.scrollX, row * TileSprite.cellHeight + half - map.scrollY);
    }

    /** Whether the map blocks cell (col, row) (its layout flag, as PathFinder and taps read it). */
    static boolean blocked(int col, int row) {
        return MapController.getInstance().isBlocked(col, row);
    }

    /** The player's position (pixels) as the stand-in keeps it from the client's 1005. */
    static int[] keptPosition() throws Exception {
        Object world = field(Class.forName("standin.GameServer"), null, "world");
        Object session = ((List) field(world.getClass(), world, "players")).get(0);
        Object role = field(Class.forName("standin.Session"), session, "role");
        return new int[] {((Integer) field(role.getClass(), role, "px")).intValue(),
                ((Integer) field(role.getClass(), role, "py")).intValue()};
    }

    /** The value of the field name of owner (null: a static field) declared by type, read by reflection. */
    static Object field(Class type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
