package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The stand-in drops the player's connection (the GM's "/drop 行者"); the client's reader
 * sees the socket end and GameNetwork.resetToLogin clears the game and opens the login page 109
 * (a read error passes no message, so no message box); the account logs in again from there.
 */
public class ConnectionLossTest {

    @Test
    public void aDroppedConnectionGoesBackToTheLoginPage() throws Exception {
        // in the village with its units there (nothing left to send when the stand-in drops it)
        BattleDriver.enterWorld("\u884c\u8005");
        LoginDriver.chat("1", "/drop \u884c\u8005");
        Emulator.waitForPage(109);
        assertEquals(1, ScreenManager.getInstance().stack.size());
        assertNull(GameWorld.player);

        EntryDriver.logInOnPage();
    }
}
