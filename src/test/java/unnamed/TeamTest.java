package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * HUD menu entry 4 opens the team page 15; its button "邀请" asks for the player picker (1010
 * event 186, page 164), and a tap on the other player there invites it (1023 mode 2 at its end).
 * Its acceptance (1023 mode 3) makes the team: both members listed (1026) on the team tab, opened
 * by 1023 mode 11. "离队" leaves it, and the list empties (1023 mode 12). Being invited and
 * following the leader: TeamFollowTest.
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

        Emulator.waitForCell(15, 2, 0, Peer.USER);
        Emulator.waitForCell(15, 2, 1, Peer.NAME);
        assertEquals(1, ((ItemList) ScreenManager.getInstance().getTop().getControl(1)).selectedIndex);

        Peer.tapItem(ScreenManager.getInstance().getTop(), 3, 1);
        Emulator.waitForCell(15, 2, 0, null);
        assertEquals(0, GameWorld.teamMembers.size());
    }
}
