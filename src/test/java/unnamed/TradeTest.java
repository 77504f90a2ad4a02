package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * "交易" on page 12 asks for the player picker (1010 event 186, page 164, the players around);
 * a tap on the other player opens the trade on both sides (1181 mode 0, page 19). Its offer shows
 * (1181 mode 1); "取消" closes the trade on both sides (1181 mode 2). Opened again, "确定" on both
 * sides closes it done, and the offered money is the user's.
 */
public class TradeTest {

    @Test
    public void aNewUserOpensClosesAndCompletesATrade() throws Exception {
        Peer.startAndEnter();
        Peer peer = Peer.enter();
        Peer.userEnters();
        Peer.tapHudGrid(3, 12);

        Peer.tapItem(ScreenManager.getInstance().getTop(), 6, 5);
        Emulator.waitForPage(164);
        Peer.tapCell(2, Peer.pickerRow() * 2);
        Emulator.waitForPage(19);
        List<Object> opened = peer.awaitMode(1181, 0);
        assertEquals(Peer.USER, opened.get(3));

        peer.send(1181, (short) 1, 0, (short) 100);
        Emulator.waitForCell(19, 1, 0, "\u91d1\u5e01");
        assertEquals("x100", Emulator.cell(1, 1));

        Peer.tapItem(ScreenManager.getInstance().getTop(), 4, 1);
        Emulator.waitForMessage("\u4ea4\u6613\u53d6\u6d88");
        assertEquals((byte) 0, peer.awaitMode(1181, 2).get(2));
        Emulator.tap(120, 160);
        Emulator.waitForPage(12);

        // again, and both confirm: the offered money changes hands (1017 attribute 37)
        Peer.tapItem(ScreenManager.getInstance().getTop(), 6, 5);
        Emulator.waitForPage(164);
        Peer.tapCell(2, Peer.pickerRow() * 2);
        Emulator.waitForPage(19);
        peer.send(1181, (short) 1, 0, (short) 100);
        Emulator.waitForCell(19, 1, 0, "\u91d1\u5e01");
        Peer.tapItem(ScreenManager.getInstance().getTop(), 4, 0);
        peer.send(1181, (short) 2, (byte) 1);
        Emulator.waitForMessage("\u4ea4\u6613\u6210\u529f");
        Emulator.waitFor("the user's money 1100", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.getMoney() == 1100;
            }
        });
    }
}
