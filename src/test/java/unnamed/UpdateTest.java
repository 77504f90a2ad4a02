package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import elvodex.main.MyMidlet;

/**
 * A GM's "/release 311" makes the stand-in offer the update to the client that named 310:
 * the version page (1527 mode 4) and the offer (1504). The client keeps the address; the update
 * button hands it to the platform (the emulator tells of the request) and the MIDlet ends.
 */
public class UpdateTest {

    @Test
    public void theOfferedUpdateGoesToThePlatformAndTheMidletEnds() throws Exception {
        final Vector shown = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable cause) {
                shown.addElement(text);
            }
        });
        MapDriver.enterTheWorld();
        // the map's download (its loading page, then its pages) would cover or close the offer
        MapDriver.waitForMap(1001);

        LoginDriver.chat("1", "/release 311");
        Emulator.waitForPage(1);
        // showDialog keeps the offer's listener once it has filled the page
        Emulator.waitFor("the offer's listener", new Emulator.Condition() {
            public boolean holds() {
                return DialogHost.getInstance().pendingPage != null;
            }
        });
        assertNotNull("the version page under the offer", ScreenManager.getInstance().findByPage(306));
        final String url = "http://127.0.0.1:5918/client/311.jad";
        assertEquals(url, MyMidlet.m_Midlet.UpdateAddr);

        Emulator.tap(80, 190);
        Emulator.waitFor("the platform request and the MIDlet ended", new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(MyMidlet.m_Midlet) == null && shown.toString().indexOf(url) >= 0;
            }
        });
    }
}
