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
 * Goes on to the next queue item.
 */
public final class SkipToNextWindowCustomAction implements SessionConnector.CustomActionProvider {
    public static final String ACTION_SKIP_TO_NEXT_WINDOW =
        TextUtils.join(".", new String[]{IntentKeys.actionKey, "SKIP_TO_NEXT_WINDOW"});

    public final Context context;
    public final MediaSessionCallback helper;

    public SkipToNextWindowCustomAction(Context context, MediaSessionCallback helper) {
        this.context = context;
        this.helper = helper;
    }

    @Override
    public void onCustomAction(Player player, String action, Bundle extras) {
        helper.skipToNextWindow(player);
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
        if (!player.hasNext()) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_NEXT_WINDOW,
            context.getText(R.string.action_skip_to_next_playlist_entry), R.drawable.ic_skip_next_black_24dp).build();
    }
}
