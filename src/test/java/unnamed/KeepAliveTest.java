package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * In the world the stand-in pings (1012, every 2 s here) and drops a player who leaves a ping
 * unanswered; the client answers each with its 1012 [I token, I now ^ token, I value] and stays on
 * the HUD, still in the stand-in's game.
 */
public class KeepAliveTest {

    @Test
    public void everyPingIsAnsweredAndThePlayerStaysInTheWorld() throws Exception {
        System.setProperty("standin.pingSeconds", "2");
        MapDriver.enterTheWorld();
        Emulator.waitFor("three keep-alives answered", new Emulator.Condition() {
            public boolean holds() {
                try {
                    List players = players();
                    return players.size() == 1 && answered(players.get(0)) >= 3;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        assertEquals(3, Emulator.topPage());
        assertEquals(1, players().size());
    }

    private static List players() throws Exception {
        Object world = MapDriver.field(Class.forName("standin.GameServer"), null, "world");
        return (List) MapDriver.field(world.getClass(), world, "players");
    }

    private static int answered(Object session) throws Exception {
        return ((Integer) MapDriver.field(Class.forName("standin.Session"), session, "pingsAnswered")).intValue();
    }
}
