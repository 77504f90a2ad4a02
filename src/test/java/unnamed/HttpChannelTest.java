package unnamed;

import java.util.List;

import org.junit.Test;

/**
 * The GM's "/http" makes the stand-in send 1066 with its HTTP address; the client stops the
 * game socket and goes on over HTTP (MessageSender): a chat line goes out in a POST and comes back
 * on the chat strip in the response; once the stand-in has dropped the session, its 404 counts as a failed exchange.
 */
public class HttpChannelTest {

    @Test
    public void after1066TheGameGoesOnOverHttp() throws Exception {
        System.setProperty("standin.httpPort", "5910");
        // in the village with its map and units there (requests still on the socket are dropped with it)
        BattleDriver.enterWorld("\u884c\u8005");
        LoginDriver.chat("1", "/http");
        Emulator.waitFor("the player on the stand-in's HTTP port", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return ((Integer) MapDriver.field(Class.forName("standin.Session"), session(), "port")).intValue() == 5910;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });

        LoginDriver.chat("1", "\u4f60\u597d");
        Emulator.waitFor("the line back on the chat strip", new Emulator.Condition() {
            public boolean holds() {
                try {
                    ScrollList strip = (ScrollList) MapDriver.field(Settings.class, null, "chatPanel");
                    return Emulator.topPage() == 3 && strip != null && strip.getText().indexOf("\uff1a\u4f60\u597d") >= 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });

        // after "/drop" the stand-in answers the next line with 404, which the sender marks as a bad response (bit 64)
        LoginDriver.chat("1", "/drop \u884c\u8005");
        LoginDriver.chat("1", "\u4f60\u597d");
        Emulator.waitFor("a 404 marked as a bad response", new Emulator.Condition() {
            public boolean holds() {
                return (GameNetwork.getInstance().primaryChannel.stateFlags & 64) != 0;
            }
        });
    }

    private static Object session() throws Exception {
        Object world = MapDriver.field(Class.forName("standin.GameServer"), null, "world");
        return ((List) MapDriver.field(world.getClass(), world, "players")).get(0);
    }
}
