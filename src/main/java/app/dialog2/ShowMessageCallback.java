/*
 * Dispatches handler messages to the owning fragment: message.what indexes ScreenEvent, and
 * ON_INTERACTIVE_CHANGED calls onScreenStateChanged with a nonzero arg1 read as true.
 */
package app.dialog2;

import android.os.Handler;
import android.os.Message;

public final class ShowMessageCallback implements Handler.Callback {
    public final ScreenAwareFragment owner;

    public ShowMessageCallback(ScreenAwareFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(android.os.Message message) {
        // A what value outside the enum throws ArrayIndexOutOfBoundsException here.
        ScreenAwareFragment.ScreenEvent screenEvent = ScreenAwareFragment.ScreenEvent.values()[message.what];
        ScreenAwareFragment fragment = owner;

        switch (screenEvent) {
            case ON_INTERACTIVE_CHANGED:
                fragment.onScreenStateChanged(message.arg1 != 0);
                return true;
            default:
                throw new IllegalStateException();
        }
    }
}
