package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The HUD's button 4 ("角色") asks the character window (1006 mode 21), which page 8 shows: the
 * character's lines in text 1, the worn items in grid 2; a tap on the worn sword asks its details
 * (2401 mode 2), shown on page 9; a tap on them closes page 9. The title button (35) puts the
 * title on (1015 mode 28).
 */
public class CharacterWindowTest {

    /** Taps the HUD's button 4 and waits for page 8 saying what, down to its last line (the worn items). */
    static BaseScreen openWindow(final String what) throws InterruptedException {
        Emulator.tapForPage(218, 46, 8);
        Emulator.waitFor("page 8 saying " + what, new Emulator.Condition() {
            public boolean holds() {
                String lines;
                return Emulator.topPage() == 8 && (lines = Emulator.text(ScreenManager.getInstance().getTop(), 1)).indexOf(what) >= 0
                        && lines.indexOf("\u88c5\u5907\uff1a") >= 0;
            }
        });
        return ScreenManager.getInstance().getTop();
    }

    @Test
    public void aNewUserOpensTheCharacterWindowAndTheSwordsDetails() throws Exception {
        BattleDriver.enterWorld("hero");
        BaseScreen window = openWindow("\u540d\u5b57\uff1ahero");
        String lines = Emulator.text(window, 1);
        assertEquals(lines, true, lines.indexOf("\u7b49\u7ea7\uff1a1") >= 0 && lines.indexOf("\u91d1\u94b1\uff1a1000") >= 0);
        // grid 2 is filled after the text
        Emulator.waitForCell(8, 2, 0, "\u94c1\u5251");

        // grid 2, cell 0 (10..120 x 130..154): the sword's details
        Emulator.tap(65, 142);
        Emulator.waitFor("page 9 with the sword", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 9 && Emulator.text(ScreenManager.getInstance().getTop(), 3).indexOf("\u5df2\u88c5\u5907") >= 0;
            }
        });
        BaseScreen info = ScreenManager.getInstance().getTop();
        assertEquals("\u94c1\u5251", Emulator.text(info, 2));
        assertEquals(true, Emulator.text(info, 3).indexOf("\u653b\u51fb+8") >= 0);
        Emulator.tap(120, 200);
        Emulator.waitForPage(8);

        // title button 35 puts the title on (1015 mode 28)
        assertEquals("\u4f7f\u7528", ((Icon) window.getControl(35)).getText());
        Emulator.tap(200, 12);
        Emulator.waitFor("the title worn", new Emulator.Condition() {
            public boolean holds() {
                return "\u505c\u7528".equals(((Icon) ScreenManager.getInstance().getTop().getControl(35)).getText());
            }
        });
    }
}
