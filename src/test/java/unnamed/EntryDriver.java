package unnamed;

/**
 * Drives the way into the game after the login as a user would: the stand-in runs in
 * this JVM (LoginDriver), the account logs in on page 109, then taps go to the server list (page
 * 10), the character list (page 29) and the creation page (114) at the places their page files
 * put the controls.
 */
final class EntryDriver {

    /** Page 29's buttons 15, 16, 17 (row 240 to 260). */
    static final int ENTER = 50, CREATE = 120, DELETE = 190;

    private EntryDriver() {
    }

    /** The stand-in with the account test:1234 and these characters (account:name:look,...), then the MIDlet. */
    static void start(String roles) throws Exception {
        System.setProperty("standin.roles", roles);
        LoginDriver.start("test:1234");
    }

    /** Logs in as test on page 109; the server list (page 10) opens. */
    static void logIn() throws Exception {
        LoginDriver.openLoginPage();
        logInOnPage();
    }

    /** Logs in as test on the login page already open; the server list (page 10) opens. */
    static void logInOnPage() throws Exception {
        LoginDriver.type(LoginDriver.ACCOUNT, "test");
        LoginDriver.type(LoginDriver.PASSWORD, "1234");
        LoginDriver.tapButton(LoginDriver.LOG_IN);
        // 1073 opens page 10 before it fills the list, and a tap on an empty row is lost
        Emulator.waitForCell(10, 1, 0, "\u8bd5\u70bc\u4e00\u533a");
    }

    /** A tap on server row (grid 1 of page 10: rows of 28 from y 50); the character list opens. */
    static void pickServer(int row) {
        Emulator.tap(120, 50 + 28 * row + 14);
        Emulator.waitForPage(29);
    }

    /** A tap on character slot (grid 1 of page 29: rows of 28 from y 40). */
    static void tapSlot(int slot) {
        Emulator.tap(120, 40 + 28 * slot + 14);
    }

    static void tapButton(int x) {
        Emulator.tap(x, 250);
    }

    /** Waits for the label (an Icon) controlId of the page on top to show text. */
    static void waitForLabel(final int controlId, final String text) {
        Emulator.waitFor("\"" + text + "\" in label " + controlId, new Emulator.Condition() {
            public boolean holds() {
                return text.equals(((Icon) ScreenManager.getInstance().getTop().getControl(controlId)).getText());
            }
        });
    }
}
