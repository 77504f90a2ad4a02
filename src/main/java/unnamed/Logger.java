package unnamed;

import java.util.Vector;

/**
 * Debug log and the short tip animation. The main loop draws tip and drops it one second after
 * tipStartTime.
 */
public final class Logger {
    private static Logger instance;
    /** Events noted by log and not yet written out by flush, oldest first. */
    public Vector records = new Vector();
    public Animation tip;
    public long tipStartTime;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * Notes one logged event, by the time it happened, in records.
     */
    public static void log() {
        getInstance().records.addElement(new Long(System.currentTimeMillis()));
    }

    /**
     * Notes an event, then writes every noted event to the console and empties records.
     */
    public static void flush() {
        log();
        Vector noted = getInstance().records;
        for (int i = 0; i < noted.size(); i++) {
            System.out.println("log " + noted.elementAt(i));
        }
        noted.removeAllElements();
    }
}
