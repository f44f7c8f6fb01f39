/*
 * Handles messages for HistoryEpisodesFragment, picking the action by using message.what as an
 * index into PendingAction.values(). Ordinal 0 stamps the adapter with the current time and
 * reposts itself every arg1 milliseconds; ordinal 1 shows a snackbar built by makeCountSnackbar
 * from arg1, anchored to the episode actions view.
 */
package app.playback3;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import org.threeten.bp.Instant;

import util.ArrayUtils;

import app.archive.segments.ProviderBatchOps;

public final class SnackbarHandler implements Handler.Callback {
    public final HistoryEpisodesFragment fragment;

    public SnackbarHandler(HistoryEpisodesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean handleMessage(Message message) {
        HistoryEpisodesFragment target = fragment;
        Objects.requireNonNull(target);
        final boolean handled;
        // A what outside the PendingAction range throws ArrayIndexOutOfBoundsException, and any
        // ordinal above 1 throws IllegalArgumentException below.
        int ordinal = HistoryEpisodesFragment.PendingAction.values()[message
                .what].ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                throw new IllegalArgumentException();
            }
            if (target.cancellationSignal.isCanceled()) {
                handled = true;
                return handled;
            }

            final int delay = message.arg1;
            // Nothing is shown for a non-positive arg1 or before episodeActions exists, but the
            // message still counts as handled.
            if (delay <= 0 || target.episodeActions == null) {
                handled = true;
                return handled;
            }

            View anchor = target.episodeActions.getAnchorView();
            if (anchor != null) {
                final Snackbar snackbar =
                        ProviderBatchOps.CountSnackbarTask.makeCountSnackbar(
                                target.requireContext(), anchor,
                                delay, Long.class);
                if (snackbar != null) {
                    ArrayUtils.showSnackbar(snackbar, R.id.system_window_inset_bottom,
                            snackbar, Gravity.BOTTOM);
                }
            }

            handled = true;
            return handled;
        }

        // Periodic date refresh.
        target.adapter.setDate(Instant.now());

        final int delay = message.arg1;
        // A non-positive arg1 makes the date refresh run once only.
        if (delay <= 0) {
            handled = true;
            return handled;
        }

        // The delivered message is recycled after dispatch, so a copy, which keeps what, arg1 and
        // the target handler, is reposted; arg1 of 60000 refreshes once a minute.
        Message copy = Message.obtain(message);
        Handler handler = copy.getTarget();
        handler.sendMessageDelayed(copy, delay);

        handled = true;
        return handled;
    }
}
