package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * In the world, the fire key opens the chat form (channel, line); the line goes out as 1004
 * on the channel's type and the stand-in relays it back, onto the HUD chat strip of
 * Settings.defaultChannel. Another channel number switches to that channel.
 */
public class ChatTest {

    @Test
    public void aLineComesBackOnTheChannelAndAnotherChannelTakesTheStrip() throws Exception {
        BattleDriver.enterWorld("chatte");
        Emulator.waitForPage(3);

        // The strip starts on; the first fire press hides it, the second shows it and opens the form.
        LoginDriver.chat("1", "\u5927\u5bb6\u597d");
        waitForStrip("\uff1a\u5927\u5bb6\u597d");

        LoginDriver.chat("3", "\u4e09\u53f7\u9891\u9053");
        waitForStrip("\uff1a\u4e09\u53f7\u9891\u9053");
        assertEquals(3, Settings.defaultChannel);
    }

    private static String strip() throws Exception {
        Field field = Settings.class.getDeclaredField("chatPanel");
        field.setAccessible(true);
        ScrollList strip = (ScrollList) field.get(null);
        return strip == null ? "" : strip.getText();
    }

    private static void waitForStrip(final String text) {
        Emulator.waitFor("\"" + text + "\" on the chat strip", new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.topPage() == 3 && strip().indexOf(text) >= 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
