/*
 * Turns the delayed messages queued by CollapsedPlayerFragment2.scheduleCollapse back into a
 * layout restore, reading msg.what as a TouchAction ordinal and arg1 as the animate flag.
 */
package app.player;

import android.os.Handler;
import android.os.Message;

import java.util.Objects;

public final class CollapseHandlerCallback implements Handler.Callback {
    public final CollapsedPlayerFragment2 fragment;

    public CollapseHandlerCallback(final CollapsedPlayerFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(final Message msg) {
        final CollapsedPlayerFragment2 fragment = this.fragment;
        Objects.requireNonNull(fragment);
        // A what outside the enum's ordinals throws ArrayIndexOutOfBoundsException here, before
        // the switch is reached.
        final CollapsedPlayerFragment2.TouchAction touchAction = CollapsedPlayerFragment2.TouchAction.values()[msg.what];
        switch (touchAction) {
            case RESTORE_SINGLE_TOUCH_CONSTRAINTS:
                // The message can arrive after the view is gone, so the restore runs only while a
                // view exists.
                if (fragment.getView() != null) {
                    fragment.setCollapsed(false, msg.arg1 != 0);
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Returning true tells the Handler the message was handled.
        return true;
    }
}
