package unnamed;
public final class Logger {
    public static Logger getInstance() { return null; }
}
