package unnamed;

import org.junit.Test;

/**
 * HUD grid 2's cell 3 opens the friends page 12 with the lists the stand-in keeps (1019 modes
 * 7/10/11 at the entry). A name typed into field 7 and "加友" add a friend (1019 mode 1), shown
 * offline; its coming online (1019 mode 6) shows; "删友" on the chosen friend removes it (1019
 * mode 4).
 */
public class FriendsTest {

    @Test
    public void aNewUserAddsAndRemovesAFriend() throws Exception {
        Peer.startAndEnter();
        Peer.userEnters();
        Peer.tapHudGrid(3, 12);
        Emulator.waitForCell(12, 1, 0, null);

        Emulator.tap(60, 254);
        LoginDriver.confirmForm(new String[] {Peer.NAME});
        Peer.tapItem(ScreenManager.getInstance().getTop(), 6, 0);
        Emulator.waitForCell(12, 1, 0, Peer.NAME);
        Emulator.waitForCell(12, 1, 1, "\u79bb\u7ebf");

        Peer.enter();
        Emulator.waitForCell(12, 1, 1, "\u5728\u7ebf");

        Peer.tapCell(1, 0);
        Peer.tapItem(ScreenManager.getInstance().getTop(), 6, 1);
        Emulator.waitForCell(12, 1, 0, null);
    }
}
