/*
 * Waits until a socket client is fully torn down, then starts a new worker thread on its runnable.
 */
package unnamed;

final class ReconnectLoop implements Runnable {
    private final SocketClient connection;

    ReconnectLoop(SocketClient connection) {
        this.connection = connection;
    }

    public final void run() {
        while (true) {
            // A restart needs every listed condition at once: closed, no worker, finished, writer
            // stopped, and no socket or streams.
            if (SocketClient.isClosed(connection) && this.connection.worker == null && SocketClient.isFinished(connection) && SocketClient.isWriterStopped(connection) && SocketClient.getSocket(connection) == null &&
                    SocketClient.getInputStream(connection) == null && SocketClient.getOutputStream(connection) == null)
                break;
            try {
                // Until then, it closes the streams again and polls every 500 ms.
                this.connection.closeStreams();
                Thread.sleep(500L);
            } catch (InterruptedException interruptedException) {
            }
        }
        SocketClient.setOpen(connection, false);
        this.connection.worker = new Thread(this.connection.runnable);
        this.connection.worker.start();
    }
}
