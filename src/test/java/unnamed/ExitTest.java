package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import elvodex.main.MyMidlet;

/**
 * A GM's "/kick 行者" makes the stand-in send that player 1010 event 149; the client ends
 * the MIDlet through MyMidlet.exit (the emulator drops its context).
 */
public class ExitTest {

    @Test
    public void event149EndsTheMidlet() throws Exception {
        MapDriver.enterTheWorld();
        assertNotNull(MIDletBridge.getMIDletContext(MyMidlet.m_Midlet));

        LoginDriver.chat("1", "/kick \u884c\u8005");
        Emulator.waitFor("the MIDlet ended", new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(MyMidlet.m_Midlet) == null;
            }
        });
    }
}
