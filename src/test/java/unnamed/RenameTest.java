package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * On the character window (page 8) the player types a new name in field 5 and taps the rename
 * button 36 (1015 mode 29); the stand-in renames the role, the client takes the name and re-saves
 * the remembered login (HX_OL_LOGIN_NAME_PASSWORD: the playing account first again), and the
 * window, opened again, shows the new name.
 */
public class RenameTest {

    static final String LOGINS = "HX_OL_LOGIN_NAME_PASSWORD";

    @Test
    public void aRenameShowsTheNewNameAndKeepsTheLogin() throws Exception {
        BattleDriver.enterWorld("\u65c5\u4eba");
        // another account logged in on this phone since
        RecordStoreHelper.writeStringRecord(LOGINS, 1, "other|9999&test|1234");
        CharacterWindowTest.openWindow("\u540d\u5b57\uff1a\u65c5\u4eba");

        // field 5 (10..160 x 214..234), the new name, then button 36
        Emulator.tap(85, 224);
        LoginDriver.confirmForm(new String[] {"\u5251\u5ba2"});
        Emulator.tap(200, 224);
        Emulator.waitFor("the player renamed", new Emulator.Condition() {
            public boolean holds() {
                return "\u5251\u5ba2".equals(GameWorld.player.getName());
            }
        });
        assertEquals("test|1234&other|9999", RecordStoreHelper.readStringRecord(LOGINS, 1));

        // back, and the window again
        Emulator.tap(147, 280);
        Emulator.waitForPage(3);
        CharacterWindowTest.openWindow("\u540d\u5b57\uff1a\u5251\u5ba2");
    }
}
