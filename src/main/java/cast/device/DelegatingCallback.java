/*
 * Wraps an optional ResultCallback so that a result clears the owner's pending field before
 * forwarding. Timeouts are forwarded without clearing it.
 */
package cast.device;

public final class DelegatingCallback implements ResultCallback {

    public final CallbackOwner owner;
    public final ResultCallback delegate;

    public DelegatingCallback(CallbackOwner callbacks, ResultCallback resultCallback) {
        this.owner = callbacks;
        this.delegate = resultCallback;
    }

    @Override
    public final void onResult(long requestId, int statusCode, Object data) {
        // Cleared even when the delegate is null, and before the delegate runs, so the delegate
        // already sees no pending callback.
        this.owner.pending = null;
        if (this.delegate != null) {
            this.delegate.onResult(requestId, statusCode, data);
        }
    }

    @Override
    public final void onTimeout(long requestId) {
        if (this.delegate != null) {
            this.delegate.onTimeout(requestId);
        }
    }
}
