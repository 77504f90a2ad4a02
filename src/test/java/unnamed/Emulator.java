package unnamed;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the README's headless start does, and
 * drives it as a user would: keys and taps go through the emulator's display to the game canvas.
 * MicroEmulator keeps one MIDlet a JVM, so each test class runs in a JVM of its own.
 */
final class Emulator {

    private Emulator() {
    }

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "elvodex.main.MyMidlet"});
        waitFor("the game canvas", new Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletAccess() != null
                        && display().getCurrent() == GameMain.getInstance();
            }
        });
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
    }

    /**
     * Taps, and taps again while the HUD stays on top (the game drops a tap that comes while it waits
     * on the network), until another page covers it; then waits for pageId.
     */
    static void tapForPage(int x, int y, int pageId) throws InterruptedException {
        for (int i = 0; i < 10 && topPage() == 3; i++) {
            tap(x, y);
            for (int j = 0; j < 20 && topPage() == 3; j++) {
                Thread.sleep(50);
            }
        }
        waitForPage(pageId);
    }

    /** The id of the page on top of the page stack, 0 while the stack is empty. */
    static int topPage() {
        return ScreenManager.getInstance().getTopId(0);
    }

    static void waitForPage(final int pageId) {
        waitFor("page " + pageId + " on top", new Condition() {
            public boolean holds() {
                return topPage() == pageId;
            }
        });
    }

    /** The text of cell index of grid controlId on page; null when the cell is empty. */
    static String cell(BaseScreen page, int controlId, int index) {
        Icon icon = (Icon) ((PagedGrid) page.getControl(controlId)).getCell(index);
        return icon == null ? null : icon.getText();
    }

    /** The same on the page on top. */
    static String cell(int controlId, int index) {
        return cell(ScreenManager.getInstance().getTop(), controlId, index);
    }

    /** Waits for the page on top to be pageId with text in cell index of grid controlId (null: empty). */
    static void waitForCell(final int pageId, final int controlId, final int index, final String text) {
        waitFor("\"" + text + "\" in cell " + index + " of grid " + controlId + " on page " + pageId, new Condition() {
            public boolean holds() {
                String shown = cell(controlId, index);
                return topPage() == pageId && (text == null ? shown == null : text.equals(shown));
            }
        });
    }

    /** The text of the text control id (a ScrollList) on page. */
    static String text(BaseScreen page, int id) {
        return ((ScrollList) page.getControl(id)).getText();
    }

    /** Waits for the message box (page 50) on top showing text. */
    static void waitForMessage(final String text) {
        waitFor("the message \"" + text + "\"", new Condition() {
            public boolean holds() {
                return topPage() == 50 && text(ScreenManager.getInstance().getTop(), 1).indexOf(text) >= 0;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException stillStarting) {
                // the game's own threads are still building what the condition reads
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what + " (top page " + topPage() + ")");
    }
}
