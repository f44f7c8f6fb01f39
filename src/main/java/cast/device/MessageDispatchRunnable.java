/*
 * Delivers a text message, when run, to the Cast.MessageListener registered on the device for its
 * namespace. When no listener is registered, it logs the namespace and drops the message.
 */
package cast.device;

import com.google.android.gms.cast.Cast;

public final class MessageDispatchRunnable implements Runnable {

    public final CastDevice owner;
    public final String namespace;
    public final String message;

    public MessageDispatchRunnable(CastDevice castDevice, String namespace, String message) {
        this.owner = castDevice;
        this.namespace = namespace;
        this.message = message;
    }

    @Override
    public final void run() {
        Cast.MessageListener listener;

        // The lock on messageListeners covers only the lookup, so the listener runs without
        // holding it and other threads can change the map during delivery.
        synchronized (this.owner.messageListeners) {
            listener = this.owner.messageListeners.get(namespace);
        }
        if (listener != null) {
            listener.onMessageReceived(this.owner.castDevice, namespace, message);
            // Returns so a delivered message skips the discard log below.
            return;
        }

        CastLogger logger = CastDevice.logger;
        logger.getClass();
        if (logger.isLoggable()) {
            logger.log("Discarded message for unknown namespace '%s'", namespace);
        }
    }
}
