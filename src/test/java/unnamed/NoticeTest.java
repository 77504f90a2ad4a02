package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Key '6' sends the GM command; the stand-in's answer (1004 type 2011) scrolls across the
 * top bar. The GM command "/notice", written as a chat line, has the stand-in announce: page 306
 * with the notice (1033 modes 3 and 5) and the HUD notice control 19 (1176 mode 7) open, and
 * close when it ends (1033 mode 6, 1176 mode 5). Further GM commands answer from the stand-in's
 * notice list on the second bar (2029), page 306 (1527 mode 1), the message box (1521) and a
 * notice the client kept (1033 mode 11).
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

        LoginDriver.chat("1", "/notice");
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

        // From the stand-in's notice list: the newest title on the second bar (1004 type 2029),
        // the titles on page 306 (1527 mode 1), a map event (1521 mode 30) in the message box, and
        // a line added to the notice the client kept (1033 modes 11 and 5).
        gm("/tip");
        Emulator.waitFor("the title on the second bar", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.messages.indexOf("\u8bd5\u70bc\u516c\u544a") >= 0;
            }
        });
        gm("/page");
        closeOn(306, "\u7ef4\u62a4\u901a\u77e5");
        gm("/event");
        closeOn(50, "\u6b22\u8fce");
        gm("/addline 2 \u5468\u4e8c\u4e5f\u7ef4\u62a4");
        closeOn(306, "\u5468\u4e8c\u4e5f\u7ef4\u62a4");
    }

    private static void gm(String command) throws Exception {
        LoginDriver.chat("1", command);
    }

    /** Waits for page on top showing text in its text control 1, then closes it with a tap. */
    private static void closeOn(final int page, final String text) {
        Emulator.waitFor("page " + page + " showing " + text, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == page
                        && ((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText().indexOf(text) >= 0;
            }
        });
        Emulator.tap(120, 160);
        Emulator.waitForPage(3);
    }
}
