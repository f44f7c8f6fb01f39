/*
 * Runs the player fragment's delayed UI work when messages reach its Handler, with message.what
 * taken as the ordinal of a HandlerMessage. Time labels and extended-control hiding drop queued
 * duplicates before running, the periodic update reschedules itself, and the favourite button and
 * playlist title are refreshed from posted results. Visible work is skipped when the fragment is
 * hidden, the screen is not interactive, the view is gone or loading was cancelled.
 */
package app.playerui;

import android.os.Handler;
import android.os.Message;

import org.threeten.bp.Duration;

import app.playlist4.PlaylistFragment;

public final class PlayerMessageCallback implements Handler.Callback {

    public final TransportFragment fragment;

    public PlayerMessageCallback(TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message message) {
        final TransportFragment fragment = this.fragment;
        // A what value outside the enum's range throws ArrayIndexOutOfBoundsException.
        switch (TransportFragment.HandlerMessage.values()[message.what]) {
            case UPDATE_CHRONOLOGY_TEXT_VIEWS_NOW: {
                // Removing pending messages of the same kind makes a burst of requests update the
                // labels once.
                message.getTarget().removeMessages(message.what);

                // Labels are left unchanged while the fragment is not visible or the screen is not
                // interactive.
                if (fragment.getUserVisibleHint() && fragment.isScreenInteractive()) {
                    final TransportFragment.HandlerMessage.MessagePayload payload =
                            (TransportFragment.HandlerMessage.MessagePayload) message.obj;
                    final Duration position = payload.position;

                    fragment.updateSessionLabels(position, payload.duration);
                    fragment.updateSegmentLabels(position);
                }
                break;
            }
            case UPDATE_PERIODIC_VIEWS: {
                fragment.updateSleepTimerText();

                // arg1 is the repeat interval in milliseconds; 0 or less makes the update run
                // once.
                int interval = message.arg1;
                if (interval > 0) {
                    // A copy is sent because the message being handled is recycled after dispatch
                    // and cannot be queued again.
                    message.getTarget().sendMessageDelayed(Message.obtain(message), interval);
                }
                break;
            }
            case HIDE_EXTENDED_CONTROLS_NOW: {
                message.getTarget().removeMessages(message.what);

                if (fragment.expanded && fragment.getView() != null) {
                    // A non-zero arg1 is passed on as true.
                    fragment.hideExtendedControls(message.arg1 != 0);
                }
                break;
            }
            case UPDATE_FAVORITE_SEGMENT_BUTTON: {
                // A cancelled signal means the fragment's work has been cancelled, so the button
                // is not touched.
                if (fragment.cancelSignal.isCanceled()) break;
                if (fragment.favoriteButton != null) fragment.updateFavoriteButton();
                break;
            }
            case ON_POST_EXECUTE_QUERY_PLAYLIST_TITLE: {
                if (fragment.playlistTitleText != null) {
                    final TransportFragment.PlaylistTitleLoader.LoadResult loadResult =
                            (TransportFragment.PlaylistTitleLoader.LoadResult) message.obj;
                    CharSequence title = null;
                    // A null result clears the title; a result without a title falls back to the
                    // ad hoc title built from its playlist id.
                    if (loadResult != null) {
                        title = loadResult.title != null
                                ? loadResult.title
                                : PlaylistFragment.adHocPlaylistTitle(fragment.getResources(), loadResult.playlistId);
                    }
                    fragment.playlistTitleText.setText(title);
                }
                break;
            }
            // Event values this callback does not handle are rejected with an exception.
            default: throw new IllegalStateException();
        }
        return true;
    }
}
