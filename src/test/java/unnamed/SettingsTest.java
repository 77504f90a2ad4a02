package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In the world, the left soft key opens HUD menu 50 and its entry 10 the settings (page 23);
 * item 0 of list 1 turns the HUD chat strip off. The choice is kept in record store
 * LW_OL_SystemSet_New and the game's start (the GameMain the MIDlet builds) reads it back.
 */
public class SettingsTest {

    @Test
    public void theChatStripTurnedOffStaysOffAfterTheStart() throws Exception {
        MapDriver.enterTheWorld();
        // the map's loading page (223) comes and goes over the HUD first and would take the taps
        MapDriver.waitForMap(1001);
        assertTrue(Settings.showChat);

        Peer.openMenuEntry(10, 23);
        // list 1: items chat, names, back in cells of 60 x 20 from (50, 124)
        Emulator.tap(80, 130);
        // the flag flips, then the game writes the record
        Emulator.waitFor("the chat strip off and kept", new Emulator.Condition() {
            public boolean holds() {
                return !Settings.showChat && "||0|0|1|0|0|0|0".equals(RecordStoreHelper.readStringRecord("LW_OL_SystemSet_New", 1));
            }
        });
        assertTrue(Settings.showNames);
        Emulator.tap(200, 130);
        Emulator.waitForPage(3);

        // The next start: the statics as a new JVM has them, then what the MIDlet's start builds.
        Settings.cfg1 = 0;
        Settings.showChat = true;
        new GameMain();
        assertFalse(Settings.showChat);
        assertEquals(1, Settings.cfg1);
    }
}
