package unnamed;

final class SendLoop implements Runnable {
    private final SocketClient connection;

    SendLoop(SocketClient connection) {
        this.connection = connection;
    }

    public final void run() {
        // writerStopped stays false while this writer runs; ReconnectLoop waits for it to
        // become true again.
        SocketClient.setWriterStopped(connection, false);

        for (; !SocketClient.isClosed(this.connection); ) {
            if (!SocketClient.getOutgoingQueue(this.connection).isEmpty()) {
                // The head is only peeked here; it is removed after a successful write, so a
                // packet that fails to send stays queued.
                byte[] byteArray = (byte[]) SocketClient.getOutgoingQueue(this.connection).elementAt(0);

                // write() handles a failed send itself: it closes the streams and returns to login.
                this.connection.write(byteArray);
                SocketClient.getOutgoingQueue(this.connection).removeElement(byteArray);
            }

            try {
                Thread.sleep(15L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // When the queue is empty, this thread blocks until some producer calls notify on the
            // queue object.
            synchronized (SocketClient.getOutgoingQueue(this.connection)) {
                if (SocketClient.getOutgoingQueue(this.connection).size() == 0) {
                    try {
                        SocketClient.getOutgoingQueue(this.connection).wait();
                    } catch (InterruptedException e) {
                        GameNetwork.resetToLogin("发送数据失败 ！！");
                    }
                }
            }
        }
        SocketClient.setWriterStopped(this.connection, true);
    }
}
