package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Drives login page 109 as a user would: the stand-in server runs in this JVM on the ports the
 * client dials (account 5918 at server.host, check 5911), fields are filled through the
 * phone's text forms the page opens, buttons are tapped.
 */
final class LoginDriver {

    /** Page 109's text fields 3, 10, 12, and the x of each button of its list 14 (row 230 to 250). */
    static final int ACCOUNT = 3, PASSWORD = 10, SECOND = 12;
    static final int LOG_IN = 50, REGISTER = 120, CHANGE_PASSWORD = 190;

    private LoginDriver() {
    }

    /** The stand-in with these accounts (name:password,...), then the MIDlet; the login page is not open yet. */
    static void start(String accounts) throws Exception {
        System.setProperty("server.host", "127.0.0.1");
        System.setProperty("standin.accounts", accounts);
        if (System.getProperty("standin.httpPort") == null) {
            System.setProperty("standin.httpPort", "0");
        }
        System.setProperty("standin.quiet", "true");
        standin.GameServer.main(new String[0]);
        Emulator.start();
    }

    /** A key ends the splash and the login page opens. */
    static BaseScreen openLoginPage() {
        Emulator.key(Config.keyCodes[4]);
        Emulator.waitForPage(109);
        return ScreenManager.getInstance().getTop();
    }

    static String text(int fieldId) {
        BaseScreen page = ScreenManager.getInstance().findByPage(109);
        return ((TextInputField) page.getControl(fieldId)).flushAndGetText().toString();
    }

    /** Taps the text field (its rows are 100, 140, 180) and types into the one-field form it opens. */
    static void type(int fieldId, String text) throws Exception {
        Emulator.tap(120, fieldId == ACCOUNT ? 110 : fieldId == PASSWORD ? 150 : 190);
        confirmForm(new String[] {text});
    }

    /**
     * The fire key shows or hides the HUD's chat strip, and showing it opens the chat form: the key
     * is pressed until the form is up (a key that comes while the game waits on the network is
     * dropped), then the channel and the line are typed and sent.
     */
    static void chat(String channel, String line) throws Exception {
        for (int i = 0; i < 40 && Emulator.display().getCurrent() == GameMain.getInstance(); i++) {
            Emulator.key(Config.keyCodes[6]);
            Thread.sleep(500);
        }
        confirmForm(new String[] {channel, line});
    }

    /** Waits for the phone's text form with as many fields as texts, types them and chooses OK. */
    static void confirmForm(final String[] texts) throws Exception {
        Emulator.waitFor("a text form with " + texts.length + " fields", new Emulator.Condition() {
            public boolean holds() {
                TextInputForm form = TextInputForm.current;
                return form != null && Emulator.display().getCurrent() == form && form.size() == texts.length;
            }
        });
        TextInputForm form = TextInputForm.current;
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.get(i)).setString(texts[i]);
        }
        Field ok = TextInputForm.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        Emulator.display().commandAction((Command) ok.get(form), form);
        Emulator.waitFor("the game canvas back", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.display().getCurrent() == GameMain.getInstance();
            }
        });
    }

    static void tapButton(int x) {
        Emulator.tap(x, 240);
    }

    /** A tap on the message box closes it. */
    static void closeMessage() {
        Emulator.tap(120, 160);
        Emulator.waitForPage(109);
    }
}
