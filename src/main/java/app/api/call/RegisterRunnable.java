/*
 * Runnable that puts off the connection's handleRegister call until the thread or handler running
 * it calls run.
 */
package app.api.call;

public final class RegisterRunnable implements Runnable {
    public final ApiManager.ClientConnection connection;

    public RegisterRunnable(ApiManager.ClientConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        connection.handleRegister();
    }
}
