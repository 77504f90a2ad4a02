package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * J17: HUD menu entry 4 opens the team page 15; its button "邀请" asks for the player picker (1010
 * event 186, page 164), and a tap on the other player there invites it (1023 mode 2 at its end).
 * Its acceptance (1023 mode 3) makes the team: both members listed (1026) on the team tab, opened
 * by 1023 mode 11. "离队" leaves it, and the list empties (1023 mode 12). Invited in turn (1023
 * mode 2), the user accepts on the dialog (1023 mode 3) and joins the inviter's team; "返回" closes
 * the page, and the user walks with its leader (1038).
 */
public class TeamTest {

    @Test
    public void aNewUserInvitesAPlayerAndSeesTheTeam() throws Exception {
        Peer.startAndEnter();
        Peer peer = Peer.enter();
        Peer.userEnters();

        Peer.openMenuEntry(4, 15);
        Peer.tapItem(ScreenManager.getInstance().getTop(), 3, 0);
        Emulator.waitForPage(164);
        Peer.tapCell(2, Peer.pickerRow() * 2);
        Emulator.waitForPage(15);

        List<Object> invitation = peer.await(1023);
        assertEquals((short) 2, invitation.get(1));
        assertEquals(Peer.USER, invitation.get(3));
        peer.send(1023, (short) 3, invitation.get(2));

        Peer.waitForCell(15, 2, 0, Peer.USER);
        Peer.waitForCell(15, 2, 1, Peer.NAME);
        assertEquals(1, ((ItemList) ScreenManager.getInstance().getTop().getControl(1)).selectedIndex);

        Peer.tapItem(ScreenManager.getInstance().getTop(), 3, 1);
        Peer.waitForCell(15, 2, 0, null);
        assertEquals(0, GameWorld.teamMembers.size());

        // the other player invites the user, who accepts on the dialog: the inviter leads the list
        peer.send(1023, (short) 2, GameWorld.player.getId());
        Emulator.waitFor("the invitation asking", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 1 && DialogHost.getInstance().pendingDialog != null
                        && ((ScrollList) ScreenManager.getInstance().getTop().getControl(1)).getText().indexOf(Peer.NAME) >= 0;
            }
        });
        Emulator.tap(160, 190);
        Peer.waitForCell(15, 2, 0, Peer.NAME);
        Peer.waitForCell(15, 2, 1, Peer.USER);
        Peer.tapItem(ScreenManager.getInstance().getTop(), 3, 2);
        Emulator.waitForPage(3);

        // the leader walks along the road; its member walks with it (1038)
        peer.send(1005, peer.roleId, (byte) 0, (short) (6 * 30 + 15), (short) (7 * 30 + 15), (byte) 0);
        Emulator.waitFor("the user at its leader's cell 6,7", MapDriver.at(6, 7));
    }
}
