package app.media.customactions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import app.constants.IntentKeys;
import app.episode.MediaSessionCallback;
import app.session.SessionConnector;

import com.einzelcode.woofmoo.R;
import com.google.android.exoplayer2.Player;

/**
 * Goes back to the previous queue item. While the flag under
 * {@link #ACTION_RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS} is set, which it is by default, an
 * item played for a while is restarted instead.
 */
public final class SkipToPreviousWindowCustomAction implements SessionConnector.CustomActionProvider {
    public static final String ACTION_SKIP_TO_PREVIOUS_WINDOW;
    public static final String ACTION_RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS;

    static {
        ACTION_SKIP_TO_PREVIOUS_WINDOW = TextUtils.join(".", new String[]{IntentKeys.actionKey, "SKIP_TO_PREVIOUS_WINDOW"});
        ACTION_RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS = TextUtils.join(".",
            new String[]{IntentKeys.extraKey, "RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS"});
    }

    public final Context context;
    public final MediaSessionCallback helper;

    public SkipToPreviousWindowCustomAction(Context context, MediaSessionCallback helper) {
        this.context = context;
        this.helper = helper;
    }

    public static PlaybackStateCompat.CustomAction buildSkipToPreviousWindowAction(Context context, long actions) {
        if (context == null || (actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_PREVIOUS_WINDOW,
            context.getText(R.string.action_skip_to_previous_playlist_entry), R.drawable.ic_skip_previous_black_24dp).build();
    }

    @Override
    public void onCustomAction(Player player, String action, Bundle extras) {
        helper.skipToPreviousWindow(player,
            extras == null || extras.getBoolean(ACTION_RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS, true));
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
        if (player.getCurrentTimeline().isEmpty()
            || (!player.hasPrevious() && !player.isCurrentWindowSeekable())) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_PREVIOUS_WINDOW,
            context.getText(R.string.action_skip_to_previous_playlist_entry), R.drawable.ic_skip_previous_black_24dp).build();
    }
}
