package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * HUD menu entry 6 opens the points page 235 with the stand-in's points (1184); its "商城" lists
 * the goods (1182, page 165), a tap shows one (page 166), "购买" asks (1403 mode 31, page 304) and
 * "确认购买" buys it from the points (1403 mode 36); goods dearer than the points left are refused.
 */
public class ShopTest {

    /** Waits for the message box (page 50) to say text, then taps it away. */
    static void closeMessage(final String text) {
        Emulator.waitFor("the message " + text, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 50
                        && text.equals(((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText());
            }
        });
        Emulator.tap(120, 160);
    }

    static String points() {
        return ((Icon) ScreenManager.getInstance().findByPage(235).getControl(2)).getText();
    }

    /** From shop page 165: a tap on goods row, "购买" on page 166, "确认购买" on page 304. */
    static void buy(int row, String shown) {
        Emulator.tap(120, 60 + 20 * row);
        Emulator.waitForPage(166);
        assertEquals(shown, ((ScrollList) ScreenManager.getInstance().getTop().getControl(2)).getText());
        Emulator.tap(80, 230);
        Emulator.waitForPage(304);
        Emulator.tap(80, 230);
    }

    @Test
    public void aNewUserBuysWithPointsAndIsRefusedWhenShort() throws Exception {
        MapDriver.enterTheWorld();
        MapDriver.waitForMap(1001);
        Peer.openMenuEntry(6, 235);
        assertEquals("100", points());

        Emulator.tap(80, 170);
        Emulator.waitForPage(165);
        Emulator.waitForCell(165, 1, 0, "\u5c0f\u8fd8\u4e39 30\u70b9\u5238");
        Emulator.waitForCell(165, 1, 2, "\u767d\u9a6c 500\u70b9\u5238");

        buy(0, "\u5c0f\u8fd8\u4e39\u4ef7\u683c:30");
        closeMessage("\u8d2d\u4e70\u6210\u529f\u83b7\u5f97\u5c0f\u8fd8\u4e39\uff0c\u82b1\u8d3930\u70b9\u5238");
        Emulator.waitFor("70 points on page 235", new Emulator.Condition() {
            public boolean holds() {
                return "70".equals(points());
            }
        });

        // back to the shop; the horse costs more than the points left
        Emulator.tap(160, 230);
        Emulator.waitForPage(165);
        buy(2, "\u767d\u9a6c\u4ef7\u683c:500");
        closeMessage("\u70b9\u5238\u4e0d\u8db3\u8d2d\u4e70\u767d\u9a6c\u9700\u8981500\u70b9\u5238\uff0c\u60a8\u73b0\u670970\u70b9\u5238");
        assertEquals("70", points());
    }
}
