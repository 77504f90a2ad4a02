package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A page read from its page file with its controls found by id, and keys routed by the
 * page to its focused control.
 */
public class PageTest {

    @BeforeClass
    public static void openTheLoginPage() {
        Emulator.start();
        Emulator.key(Config.keyCodes[4]);
        Emulator.waitForPage(109);
    }

    private static void waitForFocus(final BaseScreen page, final int id) {
        Emulator.waitFor("control " + id + " of page " + page.getGroupId() / 1000 + " focused", new Emulator.Condition() {
            public boolean holds() {
                return page.getSelectedChild() == page.getControl(id);
            }
        });
    }

    @Test
    public void directionKeysMoveTheFocusAlongTheLinksOfTheLoginPage() {
        BaseScreen login = ScreenManager.getInstance().getTop();
        // the page file's root names field 3 as the one focused on open
        assertSame(login.getControl(3), login.getSelectedChild());
        Emulator.key(Config.keyCodes[5]);
        waitForFocus(login, 10);
        Emulator.key(Config.keyCodes[5]);
        waitForFocus(login, 12);
        Emulator.key(Config.keyCodes[4]);
        waitForFocus(login, 10);
        Emulator.key(Config.keyCodes[4]);
        waitForFocus(login, 3);
    }
}
