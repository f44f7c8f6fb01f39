/*
 * When run, it disconnects the client of the connection held by the given callbacks.
 */
package app.api.call;

public final class ConnectionDisconnectTask implements Runnable {
    public final ConnectionCallbacks callbacks;

    public ConnectionDisconnectTask(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        callbacks.connection.client.disconnect();
    }
}
