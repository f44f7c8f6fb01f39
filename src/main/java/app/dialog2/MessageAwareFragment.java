/*
 * A dialog fragment base whose handler carries a DISMISS_DIALOG message; dismissFromMessage picks
 * the state-loss variant when asked.
 */
package app.dialog2;

import android.os.Handler;

/**
 * A dialog fragment that can be dismissed by a message to its handler, so a dismissal asked for
 * from a callback runs once the current work is done.
 */
public abstract class MessageAwareFragment extends ScreenAwareFragment {

    public enum MessageType {
        DISMISS_DIALOG
    }

    /**
     * Built with the constructing thread's looper, so its messages are handled on that thread.
     */
    public final Handler messageHandler = new Handler(new DismissMessageCallback(this));

    /**
     * Dismisses the dialog; with allowStateLoss the state may already have been saved.
     */
    public void dismissFromMessage(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }
}
