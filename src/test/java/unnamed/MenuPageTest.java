package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * HUD menu 50's entry 3 opens page 21, which nothing fills: its title, and its list 1 closes it
 * back to the HUD (DialogHost.onPageCommand). The number key 1 slides in page 271, closed the same way.
 */
public class MenuPageTest {

    @Test
    public void pagesTheMenuAndTheKeyOpenShowTheirTitleAndClose() throws Exception {
        MapDriver.enterTheWorld();
        Peer.openMenuEntry(3, 21);
        assertEquals("\u7cfb\u7edf", ScreenManager.getInstance().getTop().labels[0]);
        Peer.tapItem(ScreenManager.getInstance().getTop(), 1, 0);
        Emulator.waitForPage(3);

        for (int i = 0; i < 20 && Emulator.topPage() != 271; i++) {
            Emulator.display().keyPressed(Config.keyCodes[10]);
            Thread.sleep(100);
            Emulator.display().keyReleased(Config.keyCodes[10]);
            Thread.sleep(200);
        }
        Emulator.waitForPage(271);
        Peer.tapItem(ScreenManager.getInstance().getTop(), 1, 0);
        Emulator.waitForPage(3);
    }
}
