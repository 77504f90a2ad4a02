/*
 * Loads images in the background. request queues a nonzero id that is neither pending nor in
 * loadingIds, and starts the worker thread the first time it is called. run works in passes: it
 * calls GameImage.getImage for each id pending when the pass began, records in loadingIds every id
 * that returned null, then removes that pass's ids and sleeps so a pass takes about 80 ms. The
 * pending list belongs to each instance, but loadingIds is static and shared. Nothing shown sets
 * thread back to null, so the loop keeps running.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader
    implements Runnable
{

    public ImageLoader()
    {
        pending = new IntList(5);
        thread = null;
    }

    public static ImageLoader getInstance()
    {
        if(instance == null)
            instance = new ImageLoader();
        return instance;
    }

    public final void request(int id)
    {
        // Id 0 is ignored. So is an id already pending, or one already in loadingIds, which stops
        // the same id from being queued twice.
        if(id != 0)
            if(pending.indexOf(id) == -1 && loadingIds.indexOf(id) == -1)
            {
                pending.add(id);
                // Only the first queued request starts a thread. Later ones just add to pending
                // for the running loop.
                if(thread == null)
                {
                    thread = new Thread(this);
                    thread.start();
                    return;
                }
            } else
            {
                return;
            }
    }

    public final void run()
    {
        while(thread != null)
        {
            try
            {
                long passStart = System.currentTimeMillis();
                // The count is taken at the start of the pass, so ids added while the pass runs
                // are left for the next one.
                int count = pending.size;
                for(int k = 0; k < count; k++)
                {
                    int id;
                    Image image;
                    // An id whose image came back null goes into loadingIds, and from then on
                    // request drops it.
                    if((image = GameImage.getImage(id = pending.get(k))) == null)
                        loadingIds.add(id);
                }

                // The pass's ids are removed after it, so a pending id is processed once and one
                // requested meanwhile waits for the next pass.
                for(int k = 0; k < count; k++)
                    pending.removeAt(0);
                // Example: a pass taking 30 ms sleeps 50 ms. A pass taking 80 ms or more does not
                // sleep.
                lastPassMillis = System.currentTimeMillis() - passStart;
                if(80L - lastPassMillis > 0L)
                    Thread.sleep(80L - lastPassMillis);
            }
            catch(Exception exception)
            {
                // The exception is printed and the loop goes on. If it came before the removals,
                // the same ids are tried again in the next pass.
                exception.printStackTrace();
            }
        }
    }

    public IntList pending;
    private static ImageLoader instance;
    /**
     * Shared by all instances and never emptied in the shown code.
     */
    public static IntList loadingIds = new IntList(5);
    private Thread thread;
    private static long lastPassMillis;

}
