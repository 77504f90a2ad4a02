package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The NPC models the client has no art for are asked for (1407 kind 50), come in 1407 chunks,
 * are built and put on the NPCs, and are kept in record store gp<model>; when the caches are gone
 * (as at the next start) a model is built from there without asking again.
 */
public class ArtDownloadTest {

    static final int CHIEF = 100101, CHIEF_MODEL = 300001, VILLAGE_BOAR = 100102, VALLEY_BOAR = 100202, BOAR_MODEL = 300101;

    private static RecordStore store(int model) throws Exception {
        return RecordStore.openRecordStore(UiUtil.platformTag + "gp" + model, false);
    }

    private static int storeVersion(int model) throws Exception {
        RecordStore store = store(model);
        try {
            return store.getVersion();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Waits until the NPC shows the model: its animation, with the model's part (image id = model) built in slot 0. */
    private static void waitForModel(final int npcId, final int model) {
        Emulator.waitFor("NPC " + npcId + " showing model " + model, new Emulator.Condition() {
            public boolean holds() {
                Animation display = GameWorld.findNpc(npcId).display;
                return display.data != null && display.imageIds[0] == model && GameImage.frameCache.get(model) != null;
            }
        });
    }

    @Test
    public void aModelIsDownloadedOnceAndThenBuiltFromTheRecordStore() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        waitForModel(CHIEF, CHIEF_MODEL);
        RecordStore chief = store(CHIEF_MODEL);
        assertEquals(1, UiUtil.readInt(chief.getRecord(1), 0));
        chief.closeRecordStore();
        waitForModel(VILLAGE_BOAR, BOAR_MODEL);
        int boarWritten = storeVersion(BOAR_MODEL);

        // the next start has none of it in memory: only the record stores
        Animation.dataCache.clear();
        Animation.parsedCache.clear();
        Animation.animationCache.clear();
        GameImage.frameCache.remove(BOAR_MODEL);

        // east along the road to the valley: its boars are built from gp300101, its guard's model is asked for
        MapDriver.hold(Config.keyCodes[3], "the valley", MapDriver.onMap(1002));
        MapDriver.waitForMap(1002);
        waitForModel(VALLEY_BOAR, BOAR_MODEL);
        assertEquals(boarWritten, storeVersion(BOAR_MODEL));
        waitForModel(100201, 300002);
        assertNotNull(store(300002));
    }
}
