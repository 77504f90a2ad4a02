package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * On page 12 (HUD grid 2, cell 3) a mail to the name in field 7 with the text of field 8 goes
 * out with "写信" (1500 mode 5; the result in the message box) and reaches the other player (1103,
 * 1500 mode 9). A mail from it comes in the same way; "收信" lists the mails in grid 4 (1103 modes
 * 0-4, 1500 mode 2), a tap on one reads it into text 5 (1500 mode 3), "删信" deletes it (1500 mode 4) and
 * empties text 5.
 */
public class MailTest {

    @Test
    public void aNewUserSendsReadsAndDeletesMail() throws Exception {
        Peer.startAndEnter();
        Peer peer = Peer.enter();
        Peer.userEnters();
        Peer.tapHudGrid(3, 12);

        Emulator.tap(60, 254);
        LoginDriver.confirmForm(new String[] {Peer.NAME});
        Emulator.tap(170, 254);
        LoginDriver.confirmForm(new String[] {"\u4f60\u597d"});
        Peer.tapItem(ScreenManager.getInstance().getTop(), 6, 3);
        Emulator.waitForMessage("\u90ae\u4ef6\u5df2\u53d1\u9001\u7ed9" + Peer.NAME);
        List<Object> mail = peer.await(1103);
        assertEquals("\u4f60\u597d", mail.get(8));
        peer.awaitMode(1500, 9);
        Emulator.tap(120, 160);
        Emulator.waitForPage(12);

        peer.send(1500, (short) 5, Peer.USER, "\u6536\u5230\u4e86");
        Emulator.waitFor("the new-mail notice", new Emulator.Condition() {
            public boolean holds() {
                return DialogHost.getInstance().lastMailTime != 0;
            }
        });
        Peer.tapItem(ScreenManager.getInstance().getTop(), 6, 2);
        Emulator.waitForCell(12, 4, 0, Peer.NAME + " \u6536\u5230\u4e86");

        Peer.tapCell(4, 0);
        Emulator.waitFor("the mail read into text 5", new Emulator.Condition() {
            public boolean holds() {
                return ((ScrollList) ScreenManager.getInstance().getTop().getControl(5)).getText().indexOf("\u6536\u5230\u4e86") >= 0;
            }
        });
        Peer.tapItem(ScreenManager.getInstance().getTop(), 6, 4);
        Emulator.waitForCell(12, 4, 0, null);
        Emulator.waitFor("its text gone from the reading pane", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.text(ScreenManager.getInstance().getTop(), 5).equals("");
            }
        });
    }
}
