package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * The login page offers the account remembered from the last run; a login the server refuses
 * brings the client back to the login page with the server's text.
 */
public class LoginTest {

    @Test
    public void theRememberedAccountIsOfferedAndAWrongPasswordIsRefused() throws Exception {
        LoginDriver.start("test:1234");
        // what the last run's login left (PacketRouter's 1068 handler writes it)
        UiUtil.saveCredentials("test", "1234", "server", 0);
        LoginDriver.openLoginPage();
        assertEquals("test", LoginDriver.text(LoginDriver.ACCOUNT));
        assertEquals("1234", LoginDriver.text(LoginDriver.PASSWORD));

        LoginDriver.type(LoginDriver.PASSWORD, "4321");
        LoginDriver.tapButton(LoginDriver.LOG_IN);
        Emulator.waitForMessage("\u5bc6\u7801\u9519\u8bef");
        assertNotNull("the login page under the message", ScreenManager.getInstance().findByPage(109));
        LoginDriver.closeMessage();
        assertEquals("", LoginDriver.text(LoginDriver.PASSWORD));
    }
}
