package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * On the character list (page 29) a new character is made on page 114 ("NEW_ROLE", then the
 * new list 1080), chosen with a tap (name, level, race and class shown), and deleted after the
 * dialog's OK (1081), its name leaving the page.
 */
public class CharacterTest {

    @Test
    public void aCharacterIsCreatedShownAndDeleted() throws Exception {
        EntryDriver.start("");
        EntryDriver.logIn();
        EntryDriver.pickServer(0);
        Emulator.waitForCell(29, 1, 0, "");

        EntryDriver.tapButton(EntryDriver.CREATE);
        Emulator.waitForPage(114);
        Emulator.tap(120, 70);
        LoginDriver.confirmForm(new String[] {"\u963f\u98de"});
        // race 2 (x 90 to 150), class 3 (x 120 to 170), then the create button
        Emulator.tap(120, 120);
        Emulator.tap(145, 160);
        Emulator.tap(160, 220);
        Emulator.waitForPage(29);
        Emulator.waitForCell(29, 1, 0, "\u963f\u98de 1\u7ea7");

        EntryDriver.tapSlot(0);
        EntryDriver.waitForLabel(7, "\u963f\u98de");
        EntryDriver.waitForLabel(8, "1\u7ea7");
        EntryDriver.waitForLabel(9, Config.genderNames[1] + Config.jobNames[2]);

        EntryDriver.tapButton(EntryDriver.DELETE);
        Emulator.waitForPage(1);
        Emulator.tap(160, 190);
        Emulator.waitFor("the message \"\u89d2\u8272\u5220\u9664\u6210\u529f\"", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 50
                        && "\u89d2\u8272\u5220\u9664\u6210\u529f".equals(((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText());
            }
        });
        assertEquals("", ((Icon) ((PagedGrid) ScreenManager.getInstance().findByPage(29).getControl(1)).getCell(0)).getText());
        // the deleted character's name leaves the page
        assertEquals("", ((Icon) ScreenManager.getInstance().findByPage(29).getControl(7)).getText());
    }
}
