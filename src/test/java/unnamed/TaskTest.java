package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * HUD menu entry 2 opens the task list (page 302, 2402 mode 0); a tap on a task shows its
 * detail (page 303, 2402 mode 1) with the buttons that apply; "接受" accepts it and "进度" shows its
 * progress (page 301, 2402 mode 2), read by the stand-in from the character's money.
 */
public class TaskTest {

    static BaseScreen detail(final boolean accepted) {
        Emulator.waitFor("the detail, accepted " + accepted, new Emulator.Condition() {
            public boolean holds() {
                BaseScreen page = ScreenManager.getInstance().getTop();
                return Emulator.topPage() == 303 && page.getSlotObject(0) != null
                        && page.getControl(3).isVisible() != accepted && page.getControl(4).isVisible() == accepted;
            }
        });
        return ScreenManager.getInstance().getTop();
    }

    @Test
    public void aNewUserOpensTheTaskListAndATasksDetail() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        Peer.openMenuEntry(2, 302);
        Emulator.waitForCell(302, 1, 0, "\u79ef\u6512\u76d8\u7f20");
        Emulator.waitForCell(302, 1, 1, "\u521d\u5165\u5546\u57ce");

        Emulator.tap(120, 50);
        BaseScreen page = detail(false);
        assertEquals("\u79ef\u6512\u76d8\u7f20\u51fa\u95e8\u5728\u5916\uff0c\u8eab\u4e0a\u8981\u67091500\u4e24\u76d8\u7f20\u3002\u91d1\u94b1 200",
                ((ScrollList) page.getControl(1)).getText());
        assertFalse(page.getControl(5).isVisible());

        // "接受", then "进度": 1000 of the 1500 the task asks for
        Emulator.tap(45, 270);
        page = detail(true);
        assertFalse(page.getControl(5).isVisible());
        Emulator.tap(95, 270);
        Emulator.waitForPage(301);
        Emulator.waitForCell(301, 1, 0, "\u8eab\u4e0a\u7684\u94b1 1000/1500");
        assertEquals("1000/1500", ((ScrollList) ScreenManager.getInstance().getTop().getControl(2)).getText());
        assertTrue(ScreenManager.getInstance().findByPage(302) != null);
    }
}
