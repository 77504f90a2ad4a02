package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The password is changed from the login page ("REREG_OK"); the client is back on it with the news. */
public class PasswordChangeTest {

    @Test
    public void thePasswordIsChangedFromTheLoginPage() throws Exception {
        LoginDriver.start("test:1234");
        LoginDriver.openLoginPage();
        LoginDriver.type(LoginDriver.ACCOUNT, "test");
        LoginDriver.type(LoginDriver.PASSWORD, "1234");
        LoginDriver.type(LoginDriver.SECOND, "5678");
        LoginDriver.tapButton(LoginDriver.CHANGE_PASSWORD);
        Emulator.waitForMessage("\u5bc6\u7801\u4fee\u6539\u6210\u529f");
        assertNotNull("the login page under the message", ScreenManager.getInstance().findByPage(109));
    }
}
