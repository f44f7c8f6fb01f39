/*
 * Handler callback that runs PlayerFragment updates on the handler's thread. The update type is
 * chosen by msg.what, read as an ordinal of PlayerFragment.PlayerUpdateType. It refreshes the
 * playback position and can reschedule itself. It tells the host when the player stops being
 * interactive, and it forwards playlist-entry art requests as a media-session command. The first
 * two kinds are skipped once the fragment's cancellation signal is cancelled.
 */
package app.nowplaying.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.episode.MediaSessionCallback;

import com.dalrato.wfmu.fragment.player.PlayerFragment;

public final class PlayerMessageHandler implements Handler.Callback {

    public final PlayerFragment player;

    public PlayerMessageHandler(PlayerFragment player) {
        this.player = player;
    }

    @Override
    public final boolean handleMessage(Message msg) {

        final PlayerFragment player = this.player;

        // A what value outside the enum throws ArrayIndexOutOfBoundsException. A type with no case
        // below reaches the IllegalStateException.
        switch (PlayerFragment.PlayerUpdateType.values()[msg.what]) {
            case UPDATE_PLAYBACK_POSITION:

                if (!player.cancellationSignal.isCanceled()) {

                    // Obtain state
                    final PlaybackStateCompat state = msg.obj == null ?
                            player.getPlaybackState() :
                            (PlaybackStateCompat) msg.obj;

                    // Refresh screen
                    if (state != null) {
                        player.updatePosition(state);
                    }

                    // Reschedule
                    if (msg.arg1 != 0) {

                        // A nonzero arg1 turns on repeating, and arg2 is the delay in
                        // milliseconds. For example, arg1 = 1 and arg2 = 1000 refresh about once a
                        // second until the signal is cancelled.
                        final long delay = msg.arg2;

                        // A copy is posted because msg is recycled once this callback returns. The
                        // copy keeps what, arg1, arg2, obj and target, so a state passed in obj is
                        // reused on every repeat instead of being read fresh.
                        final Message forward = Message.obtain(msg);
                        forward.getTarget().sendMessageDelayed(
                                forward,
                                delay
                        );
                    }
                }
                return true;
            case PLAYER_INTERACTIVE_CLEARED:

                // Notifies the host only if isInteractive is false when the message is handled. A
                // clear that arrives after interaction has resumed is dropped.
                if (!player.cancellationSignal.isCanceled() && !player.isInteractive()) {

                    final PlayerFragment.PlayerHost host = player.host;

                    if (host != null) {
                        host.onInteractiveChanged(player);
                    }
                }
                return true;
            case UPDATE_PLAYLIST_ENTRY_ART:

                // Obtain media controller
                final MediaControllerCompat controls = player.getSessionController();
                // Without a session controller the request is dropped, but the message still
                // counts as handled.
                if (controls != null) {

                    // Run command
                    final Bundle params = (Bundle) msg.obj;
                    // msg.obj must be a Bundle or null. No result receiver is passed, so no reply
                    // comes back.
                    controls.sendCommand(
                            MediaSessionCallback.UPDATE_PLAYLIST_ENTRY_ART,
                            params,
                            null
                    );
                }
                return true;
            default:
                throw new IllegalStateException();
        }
    }
}
