package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cell 2 of HUD grid 1 asks for the rewards (1609 mode 1, page 249); a tap on one the player
 * may have claims it: its contents show (1619 mode 1, page 205) and the list marks it claimed
 * (1609 mode 2); one above the player's level is refused (1619 mode 7, page 237).
 */
public class RewardTest {

    @Test
    public void aNewUserClaimsARewardAndIsRefusedOneAboveTheLevel() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        // grid 1: five cells of 28 from (30, 300)
        Emulator.tapForPage(100, 308, 249);
        Emulator.waitForCell(249, 1, 0, "\u65b0\u624b\u793c\u5305");
        assertEquals("\u672a\u9886\u53d6", Emulator.cell(1, 1));
        assertEquals("\u5341\u7ea7\u793c\u5305", Emulator.cell(1, 2));

        Emulator.tap(90, 60);
        Emulator.waitForPage(205);
        Emulator.waitForCell(205, 1, 1, "\u70b9\u5238+50");
        assertEquals("\u65b0\u624b\u793c\u5305", Emulator.cell(1, 0));
        Emulator.tap(120, 200);
        Emulator.waitForPage(249);
        Emulator.waitForCell(249, 1, 1, "\u5df2\u9886\u53d6");
        assertEquals(150, DialogHost.getInstance().points);

        Emulator.tap(90, 80);
        Emulator.waitForPage(237);
        Emulator.waitFor("the refusal", new Emulator.Condition() {
            public boolean holds() {
                return "\u5341\u7ea7\u793c\u5305\u9700\u898110\u7ea7\u624d\u80fd\u9886\u53d6\uff0c\u60a8\u73b0\u57281\u7ea7"
                        .equals(((ScrollList) ScreenManager.getInstance().getTop().getControl(2)).getText());
            }
        });
    }
}
