package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void theLoginPageFileGivesEachFieldItsPlaceLengthAndMasking() {
        BaseScreen login = ScreenManager.getInstance().findByPage(109);
        // id, row, longest input, password: as the page file lists them
        int[][] fields = {{3, 100, 13, 0}, {10, 140, 10, 1}, {12, 180, 10, 1}};
        for (int i = 0; i < fields.length; i++) {
            int id = fields[i][0];
            Widget control = login.getControl(id);
            assertTrue("control " + id + " is a text field", control instanceof TextInputField);
            // found by its id within the page or by its full id
            assertSame(control, login.getControl(109000 + id));
            assertEquals(30, control.x);
            assertEquals(fields[i][1], control.y);
            assertEquals(180, control.width);
            assertEquals(20, control.height);
            TextInputField field = (TextInputField) control;
            assertEquals(fields[i][2], field.inputParams[0]);
            assertEquals("control " + id + " masks its input", fields[i][3] == 1, field.inputParams[1] == 4);
        }
        assertNull("the page file has no control 4", login.getControl(4));
    }
}
