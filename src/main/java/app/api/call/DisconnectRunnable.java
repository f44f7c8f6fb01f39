/*
 * Runnable that puts off the connection's handleDisconnect call until the thread or handler
 * running it calls run.
 */
package app.api.call;

public final class DisconnectRunnable implements java.lang.Runnable {
    public final ApiManager.ClientConnection connection;

    public DisconnectRunnable(ApiManager.ClientConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        connection.handleDisconnect();
    }
}
