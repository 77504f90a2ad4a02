package unnamed;

/**
 * Thread subclass whose onInit, onPause, onData and onFinish hooks do nothing unless overridden.
 */
public class WorkerThread extends Thread
{

    public WorkerThread()
    {
        title = "";
        header = (new byte[] {
            66, 49
        });
        GameNetwork.getInstance();
        // title ends up holding the built server URL; the empty string only lasts until this call
        // returns.
        title = GameNetwork.buildServerUrl("", false);
    }

    public void run()
    {
    }

    public void start()
    {
    }

    public void onInit() { }
    public void onPause() { }
    public void onData(byte data[]) { }
    public void onFinish() { }

    public byte kind;
    public String label;
    public String title;
    public EventListener listener;
    public byte header[];
    public Thread worker;
    public static int nextId = 0;
    public static int instanceCount = 0;
}
