/*
 * Receives loader messages for a PlaylistDialogFragment and turns a finished selection into an
 * onPlaylistChosen call on the fragment's listener. msg.what indexes PlaylistLoaderEvent, and only
 * the event with ordinal 0 is accepted. Unless the fragment's cancel signal has fired, the
 * fragment is dismissed after the callback, even when the listener is missing or throws.
 */
package app.playlist3;

import android.os.Handler;
import android.os.Message;

/**
 * Handles loader messages on behalf of a {@link PlaylistDialogFragment}.
 */
public final class PlaybackMessageHandler implements Handler.Callback {

    public final PlaylistDialogFragment owner;


    public PlaybackMessageHandler(PlaylistDialogFragment owner) {
        this.owner = owner;
    }


    @Override
    public final boolean handleMessage(Message msg) {
        final PlaylistDialogFragment owner = this.owner;

        // An out-of-range what throws ArrayIndexOutOfBoundsException from values() before the
        // ordinal is checked.
        if (PlaylistDialogFragment.PlaylistLoaderEvent.values()[msg.what].ordinal() != 0) {
            throw new IllegalStateException();
        }

        if (!owner.cancelSignal.isCanceled()) {
            try {
                final PlaylistDialogFragment.PlaylistDialogListener listener = owner.listener;

                if (listener != null) {
                    final PlaylistDialogFragment.PlaylistSelectionLoader.SelectionResult result1 =
                        (PlaylistDialogFragment.PlaylistSelectionLoader.SelectionResult) msg.obj;

                    // arg1 supplies the high 32 bits of the id and arg2 the low 32. Masking arg2
                    // stops its sign bit from spreading, so arg1 = 1 and arg2 = -1 give
                    // 0x1FFFFFFFF, which is 8589934591.
                    if (result1 != null) {
                        // The id is split across the two int arguments of the message.
                        final long id = (((long) msg.arg1) << 32) | (msg.arg2 & 0xffffffffL);
                        final int position = result1.position;

                        // Only a result with position -1 gets through; any other value throws, and
                        // the finally block still dismisses the fragment.
                        if (position != -1) {
                            throw new IllegalStateException();
                        }

                        listener.onPlaylistChosen(owner, id, position);
                    }
                }

            } finally {
                owner.dismiss();
            }
        }

        return true;
    }
}
