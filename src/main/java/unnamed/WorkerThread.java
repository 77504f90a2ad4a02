package unnamed;

/**
 * Thread subclass whose onInit, onPause, onData and onFinish hooks do nothing unless overridden.
 */
public class WorkerThread extends Thread
{

    public WorkerThread()
    {
        serverAddress = "";
        header = (new byte[] {
            66, 49
        });
        GameNetwork.getInstance();
        // serverAddress ends up holding the built host:port of the account server; the empty string
        // only lasts until this call returns.
        serverAddress = GameNetwork.buildServerUrl("", false);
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

    public byte stateFlags;
    public String url;
    public String serverAddress;
    public EventListener listener;
    public byte header[];
    public Thread worker;
    public static int nextId = 0;
    public static int channelSession = 0;
}
