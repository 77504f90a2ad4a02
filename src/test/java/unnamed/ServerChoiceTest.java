package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The accepted login's server list (1073) opens page 10 with the stand-in's servers; a tap on
 * one picks it and its line (1702), and the character list (page 29) takes the list's place.
 */
public class ServerChoiceTest {

    @Test
    public void aTapOnAServerPicksItsLineAndOpensTheCharacterList() throws Exception {
        EntryDriver.start("");
        EntryDriver.logIn();
        Emulator.waitForCell(10, 1, 1, "\u8bd5\u70bc\u4e8c\u533a");

        EntryDriver.pickServer(1);
        assertEquals(2, DialogHost.serverLine);
        assertNull(ScreenManager.getInstance().findByPage(10));
        assertNull(ScreenManager.getInstance().findByPage(109));
    }
}
