/*
 * Turns each connection state change into message 1 on the ApiManager's handler, so that the
 * handler's thread receives it in order with its other messages.
 */
package app.api.call;

import android.os.Handler;

/**
 * Forwards connection state changes to the manager's handler.
 */
public final class ConnectionListenerForwarder implements ConnectionMonitor.Listener {
    public final ApiManager client;

    public ConnectionListenerForwarder(ApiManager client) {
        this.client = client;
    }

    @Override
    public final void onConnectionChanged(boolean connected) {
        final Handler mainQueue = client.handler;
        // The new state travels as a boxed Boolean in the message's obj field.
        mainQueue.sendMessage(mainQueue.obtainMessage(1, Boolean.valueOf(connected)));
    }
}
