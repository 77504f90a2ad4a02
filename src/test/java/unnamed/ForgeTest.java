package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * On the character window (page 8) "锻造" asks what can be forged (1303 mode 12), offered on
 * the dialog (page 1); the sword chosen is forged (1303 mode 1): the result in the message box, and
 * the window opened again shows the sword +1, more attack and less money. "宝石" shows the gem slots
 * (1103 mode 11, page 207): the bag's ruby set in the open slot (1103 mode 6), which then goes up a
 * level (1103 mode 12).
 */
public class ForgeTest {

    @Test
    public void aNewUserForgesTheSword() throws Exception {
        BattleDriver.enterWorld("smith");
        CharacterWindowTest.openWindow("\u653b\u51fb\uff1a18");
        // buttons 4 (55 x 20 from 10, 270): forge
        Emulator.tap(37, 280);
        Emulator.waitFor("the forge list on the dialog", new Emulator.Condition() {
            public boolean holds() {
                String[] items;
                return Emulator.topPage() == 1
                        && (items = ((ItemList) ScreenManager.getInstance().getTop().getControl(2)).getItemStrings()) != null
                        && items.length == 2 && "\u94c1\u5251".equals(items[1]);
            }
        });
        Emulator.tap(160, 190);
        Emulator.waitFor("the forging told", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 50 && "\u953b\u9020\u6210\u529f\uff1a\u94c1\u5251+1\uff0c\u82b1\u8d39100"
                        .equals(Emulator.text(ScreenManager.getInstance().getTop(), 1));
            }
        });
        Emulator.tap(120, 160);
        Emulator.waitForPage(8);
        // back, and the window again
        Emulator.tap(147, 280);
        Emulator.waitForPage(3);
        BaseScreen window = CharacterWindowTest.openWindow("\u653b\u51fb\uff1a23");
        assertEquals(true, Emulator.text(window, 1).indexOf("\u91d1\u94b1\uff1a900") >= 0);
        assertEquals("\u94c1\u5251+1", Emulator.cell(window, 2, 0));

        // gems: the slots on page 207 (grid 1, cells of 72 x 48 from 10, 40), the first open
        Emulator.tap(92, 280);
        Emulator.waitFor("the gem slots", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 207 && "0".equals(Emulator.cell(1, 0))
                        && "\u9501".equals(Emulator.cell(1, 1));
            }
        });
        // the bag's ruby set in slot 1, then the slot a level up
        Emulator.tap(46, 64);
        Emulator.tap(37, 280);
        Emulator.waitFor("the ruby in slot 1", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.findItem(3004, GameWorld.bagItems) == null;
            }
        });
        Emulator.tap(92, 280);
        Emulator.waitFor("the slot levelled up", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 50 && "\u5347\u7ea7\u6210\u529f".equals(Emulator.text(ScreenManager.getInstance().getTop(), 1))
                        && "1".equals(Emulator.cell(ScreenManager.getInstance().findByPage(207), 1, 0));
            }
        });
    }
}
