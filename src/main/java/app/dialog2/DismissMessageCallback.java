/*
 * Dispatches handler messages to the owning fragment: message.what indexes MessageType, and
 * DISMISS_DIALOG calls dismissFromMessage with a nonzero arg1 read as true.
 */
package app.dialog2;

import android.os.Handler;
import android.os.Message;

public final class DismissMessageCallback implements Handler.Callback {
    public final MessageAwareFragment owner;

    public DismissMessageCallback(MessageAwareFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // A what value outside the enum throws ArrayIndexOutOfBoundsException here.
        MessageAwareFragment.MessageType messageType = MessageAwareFragment.MessageType.values()[message.what];
        MessageAwareFragment fragment = owner;

        switch (messageType) {
            case DISMISS_DIALOG:
                fragment.dismissFromMessage(message.arg1 != 0);
                return true;
            default:
                throw new IllegalStateException();
        }
    }
}
