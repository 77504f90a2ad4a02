package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * HUD menu entry 0 opens the bag (page 5: the bag items in grid 1, the item actions in list
 * 12). The cloth armour used (1008 mode 3) is put on and leaves the bag; the ore can't be used (the
 * failure, slot -55, in the message box); split (1008 mode 1), the bag shows both stacks; one
 * dropped (1009 mode 3), it is gone; the ruby sold (1009 mode 3 with a 1), gone and the money up
 * (1017). The warehouse (page
 * 216, 1147) lists its items; one taken out joins the bag.
 */
public class BagTest {

    /** Page 5's grid 1 cells (110 x 24 from 10, 110) and its action buttons (44 x 20 from 10, 240). */
    static final int VIEW = 32, USE = 76, SPLIT = 120, DROP = 164, SELL = 208, ACTIONS = 250;

    static void tapCell(int index) {
        Emulator.tap(65 + index % 2 * 110, 122 + index / 2 * 24);
    }

    /** Waits for page on top listing these items in the first six cells of its grid 1. */
    static void waitForList(final int page, final String items) {
        Emulator.waitFor("page " + page + " with " + items, new Emulator.Condition() {
            public boolean holds() {
                BaseScreen top = ScreenManager.getInstance().getTop();
                StringBuffer shown = new StringBuffer();
                for (int i = 0; i < 6; i++) {
                    String cell = Emulator.cell(top, 1, i);
                    shown.append(i == 0 ? "" : ",").append(cell == null ? "" : cell);
                }
                return Emulator.topPage() == page && shown.toString().equals(items);
            }
        });
    }

    static void waitForBag(String items) {
        waitForList(5, items);
    }

    @Test
    public void aNewUserPutsOnTheArmourAndDropsTheOre() throws Exception {
        BattleDriver.enterWorld("packer");
        Peer.openMenuEntry(0, 5);
        waitForBag("\u4f24\u836f,\u5e03\u7532,\u94c1\u77ff\u77f3,\u7ea2\u5b9d\u77f3,,");
        BaseScreen bag = ScreenManager.getInstance().getTop();
        assertEquals("packer\u7b49\u7ea7 1", Emulator.text(bag, 5));

        // the armour, used: worn, out of the bag
        tapCell(1);
        Emulator.tap(USE, ACTIONS);
        waitForBag("\u4f24\u836f,\u94c1\u77ff\u77f3,\u7ea2\u5b9d\u77f3,,,");
        assertEquals("\u5e03\u7532", ((Item) GameWorld.equipItems.lastElement()).name);

        // the ore can't be used
        tapCell(1);
        Emulator.tap(USE, ACTIONS);
        Emulator.waitFor("the failure told", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 50 && "\u94c1\u77ff\u77f3\u64cd\u4f5c\u5931\u8d25"
                        .equals(Emulator.text(ScreenManager.getInstance().getTop(), 1));
            }
        });
        Emulator.tap(120, 160);
        waitForBag("\u4f24\u836f,\u94c1\u77ff\u77f3,\u7ea2\u5b9d\u77f3,,,");

        // split: the six ore are two stacks of three
        tapCell(1);
        Emulator.tap(SPLIT, ACTIONS);
        waitForBag("\u4f24\u836f,\u94c1\u77ff\u77f3,\u7ea2\u5b9d\u77f3,\u94c1\u77ff\u77f3,,");
        assertEquals(3, ((Item) GameWorld.bagItems.elementAt(1)).quantity);
        assertEquals(3, ((Item) GameWorld.bagItems.elementAt(3)).quantity);

        // one dropped, it is gone
        tapCell(1);
        Emulator.tap(DROP, ACTIONS);
        waitForBag("\u4f24\u836f,\u7ea2\u5b9d\u77f3,\u94c1\u77ff\u77f3,,,");

        // the ruby sold: gone, the money shown 10 more
        final String money = "\u91d1\u94b1 " + (GameWorld.player.getMoney() + 10);
        tapCell(1);
        Emulator.tap(SELL, ACTIONS);
        waitForBag("\u4f24\u836f,\u94c1\u77ff\u77f3,,,,");
        Emulator.waitFor("the money up", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.text(ScreenManager.getInstance().getTop(), 11).endsWith(money);
            }
        });

        // the warehouse (button 13, page 216 from 1147): the scroll taken out goes into the bag
        Emulator.tap(92, 280);
        waitForList(216, "\u56de\u57ce\u7b26,\u6728\u76fe,,,,");
        Emulator.tap(65, 52);
        Emulator.tap(37, 280);
        waitForList(216, "\u6728\u76fe,,,,,");
        Emulator.tap(92, 280);
        waitForBag("\u4f24\u836f,\u94c1\u77ff\u77f3,\u56de\u57ce\u7b26,,,");
    }
}
