package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A dialog the server opens (1605) shows its text and buttons on page 1, and the
 * button the user chooses sends the dialog's packet: button 0 with mode modes / 100000, the others
 * with modes % 100000, nothing for mode 0.
 */
public class DialogTest {

    private static Loopback server;

    @BeforeClass
    public static void connect() throws Exception {
        Emulator.start();
        Emulator.key(Config.keyCodes[4]);
        Emulator.waitForPage(109);
        server = new Loopback();
        server.connectClient();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        server.close();
    }

    /** 1605 [T text, I packet id, I modes, I value, I count]: opens the dialog, returns its page. */
    private static BaseScreen openDialog(String text, int packetId, int modes, int value) throws Exception {
        server.send(Loopback.packet(1605, text, packetId, modes, value, 0));
        Emulator.waitForPage(1);
        // showDialog keeps the dialog's packet after it has filled the page
        Emulator.waitFor("the dialog's packet", () -> DialogHost.getInstance().pendingDialog != null);
        return ScreenManager.getInstance().getTop();
    }

    @Test
    public void theChosenButtonSendsTheDialogsPacket() throws Exception {
        BaseScreen dialog = openDialog("要进入副本吗？", 1170, 400003, 77);
        assertEquals("要进入副本吗？", ((ScrollList) dialog.getControl(1)).getText());
        assertArrayEquals(new String[] {"返回", "确定"}, ((ItemList) dialog.getControl(2)).getItemStrings());

        // a tap on the right button ("确定", at 120..200 x 180..200)
        Emulator.tap(160, 190);
        assertEquals(Arrays.<Object>asList(1170, (short) 3, 77), Loopback.decode(server.nextPacket()));
        Emulator.waitForPage(109);

        // the fire key on the left button ("返回"), selected when the dialog opens
        openDialog("要进入副本吗？", 1170, 400003, 78);
        Emulator.key(Config.keyCodes[6]);
        assertEquals(Arrays.<Object>asList(1170, (short) 4, 78), Loopback.decode(server.nextPacket()));
        Emulator.waitForPage(109);
    }

    @Test
    public void aButtonWithModeZeroSendsNothing() throws Exception {
        // modes 3: the left button has mode 0 and only closes the dialog
        openDialog("交出任务物品？", 2402, 3, 5);
        Emulator.key(Config.keyCodes[6]);
        Emulator.waitForPage(109);

        // the right button, moved onto with the right key and confirmed
        openDialog("交出任务物品？", 2402, 3, 6);
        Emulator.key(Config.keyCodes[3]);
        Emulator.key(Config.keyCodes[6]);
        // the next packet on the socket is the second dialog's: the first sent none
        assertEquals(Arrays.<Object>asList(2402, (short) 3, 6), Loopback.decode(server.nextPacket()));
        Emulator.waitForPage(109);
    }
}
