package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, plays the splash and opens the login page. */
public class StartTest {

    @Test
    public void aKeyDuringTheSplashOpensTheLoginPage() {
        Emulator.start();
        assertTrue("the splash is playing", Emulator.topPage() == 0);
        Emulator.key(Config.keyCodes[4]);
        Emulator.waitForPage(109);
        assertTrue(ScreenManager.getInstance().getTop().getControl(3) instanceof TextInputField);
    }
}
