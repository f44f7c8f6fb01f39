/*
 * Runs a single sleep timer for the session. A command cancels any pending expiry, then either
 * posts a new one on the handler or clears the timer; each way it refreshes the connector so
 * endSeconds is published. When the expiry runs, it clears the end and stops playback through the
 * session callback's onStop. release drops a pending expiry without refreshing.
 */
package app.episode;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.session.SessionConnector;

import com.google.android.exoplayer2.Player;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * The session's sleep timer: set or cancelled through {@link PlaybackStates#COMMAND_SET_SLEEP_TIMER};
 * when it runs out the session is stopped through its own stop control. Its end is published
 * with the playback state.
 */
public final class SleepTimer implements SessionConnector.CommandReceiver {

    public final SessionConnector connector;

    public final Handler handler;

    /**
     * End of the timer in epoch seconds; null while none is set.
     */
    public Long endSeconds;

    /**
     * Clears endSeconds before onStop and refresh, so the state published after the stop shows no
     * timer.
     */
    public final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            endSeconds = null;
            connector.sessionCallback.onStop();
            connector.refresh();
        }
    };

    public SleepTimer(SessionConnector connector, Handler handler) {
        this.connector = connector;
        this.handler = handler;
    }

    @Override
    public String[] getCommands() {
        return new String[]{PlaybackStates.COMMAND_SET_SLEEP_TIMER};
    }

    @Override
    public void onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
        // A missing bundle or extra means cancel; an extra of a type other than Instant fails the
        // cast.
        final Instant end = extras == null ? null : (Instant) extras.getSerializable(PlaybackStates.EXTRA_SLEEP_TIME);
        // Removing first means a new command replaces the old timer instead of adding a second
        // expiry.
        handler.removeCallbacks(expiry);
        final Instant now = Instant.now();
        // A time that has passed cancels the timer like a null one.
        if (end != null && end.isAfter(now)) {
            endSeconds = end.getEpochSecond();
            // Example: an end 30 minutes from now posts the expiry after 1,800,000 ms. endSeconds
            // keeps only whole seconds of that end.
            handler.postDelayed(expiry, Duration.between(now, end).toMillis());
        } else {
            endSeconds = null;
        }
        connector.refresh();
    }

    /**
     * Drops a pending expiry.
     */
    public void release() {
        // Does not call refresh, so the published state is not updated here.
        handler.removeCallbacks(expiry);
        endSeconds = null;
    }
}
