package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J29: key '6' sends the GM command; the stand-in's answer (1004 type 2011) scrolls across the
 * top bar. The GM command "/notice", written as a chat line, has the stand-in announce: page 306
 * with the notice (1033 modes 3 and 5) and the HUD notice control 19 (1176 mode 7) open, and
 * close when it ends (1033 mode 6, 1176 mode 5).
 */
public class NoticeTest {

    @Test
    public void aGmNoticeScrollsAndTheAnnouncementOpensAndCloses() throws Exception {
        BattleDriver.enterWorld("notice");
        Emulator.waitForPage(3);

        Emulator.key(Config.keyCodes[15]);
        Emulator.waitFor("the GM notice on the top bar", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.notices.size() > 0
                        && ((String) GameWorld.notices.elementAt(0)).startsWith("[GM]\uff1a");
            }
        });
        assertTrue(((String) GameWorld.notices.elementAt(0)).indexOf("3\u00d73") > 0);

        Emulator.key(Config.keyCodes[6]);
        Emulator.key(Config.keyCodes[6]);
        LoginDriver.confirmForm(new String[] {"1", "/notice"});
        final BaseScreen hud = ScreenManager.getInstance().findByPage(3);
        Emulator.waitFor("the announcement on page 306 and the HUD notice", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 306 && hud.getControl(19).isVisible()
                        && ((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText().indexOf("\u6b22\u8fce") >= 0;
            }
        });
        Emulator.waitForPage(3);
        Emulator.waitFor("the HUD notice hidden", new Emulator.Condition() {
            public boolean holds() {
                return !hud.getControl(19).isVisible();
            }
        });
    }
}
