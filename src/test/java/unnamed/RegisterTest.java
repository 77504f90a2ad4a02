package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** A new user registers on the login page ("ACCOK"), then logs in and gets the server list (1073). */
public class RegisterTest {

    @Test
    public void aNewUserRegistersAndLogsIn() throws Exception {
        LoginDriver.start("test:1234");
        LoginDriver.openLoginPage();
        // with the fields empty, the register button asks for account, password and the password again
        LoginDriver.tapButton(LoginDriver.REGISTER);
        LoginDriver.confirmForm(new String[] {"newbie", "pw1", "pw1"});
        assertEquals("newbie", LoginDriver.text(LoginDriver.ACCOUNT));
        LoginDriver.tapButton(LoginDriver.REGISTER);
        Emulator.waitForMessage("\u6ce8\u518c\u6210\u529f");
        assertNotNull("the login page under the message", ScreenManager.getInstance().findByPage(109));
        Emulator.waitFor("the account remembered", new Emulator.Condition() {
            public boolean holds() {
                return "newbie|pw1".equals(RecordStoreHelper.readStringRecord("HX_OL_LOGIN_NAME_PASSWORD", 1));
            }
        });
        LoginDriver.closeMessage();

        LoginDriver.tapButton(LoginDriver.LOG_IN);
        Emulator.waitFor("the server list (1073) in place of the login page", new Emulator.Condition() {
            public boolean holds() {
                return ScreenManager.getInstance().findByPage(109) == null;
            }
        });
    }
}
