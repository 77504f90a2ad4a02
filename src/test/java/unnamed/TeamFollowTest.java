package unnamed;

import org.junit.Test;

/**
 * The user joins the team of the other player, who stands elsewhere on the road. The team
 * gathers on the leader's cell (1010 event 142), and with the team flags (1017 attribute 33) and
 * auto-follow on (1023 mode 17) the user walks behind the leader around the corner on its own
 * (Settings.notifyChild), to stand next to it.
 */
public class TeamFollowTest {

    @Test
    public void theMemberFollowsItsLeader() throws Exception {
        Peer.startAndEnter();
        final Peer peer = Peer.enter();
        Peer.userEnters();

        walk(peer, 6, 7);
        peer.send(1023, (short) 2, GameWorld.player.getId());
        Emulator.waitFor("the invitation asking", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.topPage() == 1 && DialogHost.getInstance().pendingDialog != null;
            }
        });
        Emulator.tap(160, 190);
        Emulator.waitForCell(15, 2, 1, Peer.USER);
        Emulator.waitFor("the user on its leader's cell 6,7", new Emulator.Condition() {
            public boolean holds() {
                return GameWorld.player.x == 6 && GameWorld.player.y == 7;
            }
        });
        Peer.tapItem(ScreenManager.getInstance().getTop(), 3, 2);
        Emulator.waitForPage(3);

        walk(peer, 11, 4);
        Emulator.waitFor("the user standing next to its leader at 11,4", new Emulator.Condition() {
            public boolean holds() {
                GameUnit leader = GameWorld.findActor(peer.roleId);
                AutoPathUnit user = GameWorld.player;
                return leader.x == 11 && leader.y == 4 && (user.path == null || user.path.isEmpty())
                        && Math.max(Math.abs(user.x - leader.x), Math.abs(user.y - leader.y)) == 1;
            }
        });
    }

    /** The other player reports the cell (col, row) (1005), and the user sees it get there. */
    private static void walk(final Peer peer, final int col, final int row) throws Exception {
        peer.send(1005, peer.roleId, (byte) 0, (short) (col * 30 + 15), (short) (row * 30 + 15), (byte) 0);
        Emulator.waitFor("the leader at " + col + "," + row, new Emulator.Condition() {
            public boolean holds() {
                GameUnit leader = GameWorld.findActor(peer.roleId);
                return leader != null && leader.x == col && leader.y == row;
            }
        });
    }
}
