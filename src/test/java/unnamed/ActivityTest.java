package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Activities, which the server starts (GM chat lines to the stand-in): a crit kept for the
 * player, an activity started for a few seconds (1533 mode 0 in the message box), the list on page
 * 255 (1183 mode 0) and a tap on one showing its detail with the time left and the crit (1183 modes
 * 6 and 1), the activity's end told when its time is over (1533), and the records (1618 modes 1 and
 * 3, page 210).
 */
public class ActivityTest {

    @Test
    public void aStartedActivityShowsItsDetailAndTimeLeftThenEnds() throws Exception {
        BattleDriver.enterWorld("activ");
        Emulator.waitForPage(3);

        LoginDriver.chat("1", "/crit big 20");
        LoginDriver.chat("1", "/activity 2 6");
        waitForText(50, 1, "\u5e78\u8fd0\u5b9d\u7bb1\u5f00\u59cb\u4e86\uff0c\u6301\u7eed6\u79d2");
        Emulator.tap(120, 160);
        Emulator.waitForPage(3);

        LoginDriver.chat("1", "/activity");
        Emulator.waitForPage(255);
        Emulator.waitForCell(255, 1, 1, "\u5e78\u8fd0\u5b9d\u7bb1");
        assertEquals("\u53cc\u500d\u7ecf\u9a8c", Emulator.cell(1, 0));
        Emulator.tap(120, 106);
        waitForText(255, 2, "\u8fdb\u884c\u4e2d\uff0c\u8fd8\u5269");
        assertEquals(true, Emulator.text(ScreenManager.getInstance().getTop(), 2).indexOf("\u5927\u7206\u51fb+20") > 0);

        waitForText(50, 1, "\u5e78\u8fd0\u5b9d\u7bb1\u7ed3\u675f\u4e86");
        Emulator.tap(120, 160);
        Emulator.waitForPage(255);
        Emulator.tap(120, 280);
        Emulator.waitForPage(3);

        // the records page lists name and times; asked again, the new list replaces the old
        for (int i = 0; i < 2; i++) {
            LoginDriver.chat("1", "/records");
            Emulator.waitForCell(210, 1, 0, "\u5e78\u8fd0\u5b9d\u7bb1");
            assertEquals("1", Emulator.cell(1, 1));
            assertEquals(1, DialogHost.getInstance().recordList.size());
            Emulator.tap(120, 220);
            Emulator.waitForPage(3);
        }
    }

    private static void waitForText(final int page, final int controlId, final String text) {
        Emulator.waitFor("page " + page + " showing " + text, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == page && Emulator.text(ScreenManager.getInstance().getTop(), controlId).indexOf(text) >= 0;
            }
        });
    }
}
