/*
 * Runs the expanded player fragment's Handler messages. These are a self-repeating progress-bar
 * tick, menu refreshes after download actions, and opening a loaded live-segment page in a custom
 * tab. msg.what must be a PlayerMessage ordinal.
 */
package app.player.expanded;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.PlaybackStateCompat;

import app.util.AppHelpers;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

/**
 * Handles the expanded player's messages; what is a PlayerMessage ordinal.
 */
public final class ExpandedPlayerMessageHandler implements Handler.Callback {

    public final ExpandedPlayerFragment fragment;

    public ExpandedPlayerMessageHandler(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        ExpandedPlayerFragment fragment = this.fragment;
        // A code outside the enum's range fails with ArrayIndexOutOfBoundsException. A
        // PlayerMessage without a case below ends in the IllegalStateException.
        switch (ExpandedPlayerFragment.PlayerMessage.values()[msg.what]) {
            case UPDATE_PROGRESS_BAR: {
                // Each tick reads the fragment's latest state, so the message carries no state of
                // its own.
                PlaybackStateCompat state = fragment.getPlaybackState();
                if (state != null) {
                    fragment.updateProgressFromState(state);
                }
                // arg1 is the period; a copy goes out because msg is recycled after this returns.
                if (msg.arg1 > 0) {
                    msg.getTarget().sendMessageDelayed(Message.obtain(msg), msg.arg1);
                }
                return true;
            }
            case ON_POST_ENQUEUE_DOWNLOADS:
            case ON_POST_DELETE_DOWNLOADS:
            case ON_POST_CANCEL_DOWNLOADS:
                // Once the fragment's signal is cancelled, late download completions leave the
                // menu alone.
                if (!fragment.cancellationSignal.isCanceled()) {
                    fragment.invalidateOptionsMenu();
                }
                return true;
            case ON_LIVE_SEGMENT_LOADED:
                // msg.obj must be a Uri. The page opens only while the signal is live and the
                // fragment still has a context.
                if (!fragment.cancellationSignal.isCanceled() && fragment.getContext() != null) {
                    AppHelpers.openCustomTab(fragment.getContext(), (Uri) msg.obj);
                }
                return true;
            default:
                throw new IllegalStateException();
        }
    }
}
