package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A map the record store lacks comes from the server (1407 chunks) and is kept in the record
 * store MA<map>; entering it again builds it from there.
 */
public class MapDownloadTest {

    private static int storeVersion(int mapId) throws Exception {
        RecordStore store = RecordStore.openRecordStore(UiUtil.platformTag + "MA" + mapId, false);
        try {
            return store.getVersion();
        } finally {
            store.closeRecordStore();
        }
    }

    private static int savedMapVersion(int mapId) throws Exception {
        RecordStore store = RecordStore.openRecordStore(UiUtil.platformTag + "MA" + mapId, false);
        try {
            return UiUtil.readInt(store.getRecord(RecordStoreHelper.headerRecord), 0);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void aMapIsDownloadedOnceAndThenTakenFromTheRecordStore() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        // the village (20 x 15 cells, rocks at 5..7,5..6) came in 1407 chunks and was saved with the version of its 1110
        assertNull(ScreenManager.getInstance().findByPage(223));
        assertEquals(20, MapController.getInstance().tileMap.getCols());
        assertEquals(15, MapController.getInstance().tileMap.getRows());
        assertTrue(MapDriver.blocked(6, 5));
        assertEquals(1, savedMapVersion(1001));
        int written = storeVersion(1001);

        // east along the road through the portal (18,7) to the valley, then back west through its portal (1,7)
        MapDriver.hold(Config.keyCodes[3], "the valley", MapDriver.onMap(1002));
        MapDriver.waitForMap(1002);
        assertEquals(1, savedMapVersion(1002));
        MapDriver.hold(Config.keyCodes[2], "the village again", MapDriver.onMap(1001));
        MapDriver.waitForMap(1001);

        // built from the record store: nothing was downloaded and saved again
        assertEquals(written, storeVersion(1001));
        assertEquals(20, MapController.getInstance().tileMap.getCols());
        assertTrue(MapDriver.blocked(6, 5));
        // on the road east, where the valley's portal leads
        assertEquals(7, GameWorld.player.y);
        assertTrue(GameWorld.player.x > 10);
    }
}
