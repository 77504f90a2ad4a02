package unnamed;

import java.util.Vector;

/**
 * Debug log and the short tip animation. The main loop draws tip and drops it one second after
 * tipStartTime.
 */
public final class Logger {
    private static Logger instance;
    /** Events noted by log since the last flush, oldest first. */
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
     * Empties records.
     */
    public static void flush() {
        getInstance().records.removeAllElements();
    }
}
