/*
 * Defers a disconnect notice: running it passes the stored reason code to the owning device's
 * listener.
 */
package cast.device;

public final class ApplicationDisconnectedRunnable implements Runnable {

    public final CastDevice owner;
    public final int reason;

    public ApplicationDisconnectedRunnable(CastDevice castDevice, int reason) {
        this.owner = castDevice;
        this.reason = reason;
    }

    @Override
    public final void run() {
        // Requires the owner's listener to be non-null, since it is called unchecked.
        this.owner.listener.onApplicationDisconnected(this.reason);
    }
}
