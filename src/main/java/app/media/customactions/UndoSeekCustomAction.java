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
 * Returns to where playback was before the last seek that can be undone.
 */
public final class UndoSeekCustomAction implements SessionConnector.CustomActionProvider {
    public static final String ACTION_UNDO_SEEK =
        TextUtils.join(".", new String[]{IntentKeys.actionKey, "UNDO_SEEK"});

    public final Context context;
    public final MediaSessionCallback helper;

    public UndoSeekCustomAction(Context context, MediaSessionCallback helper) {
        this.context = context;
        this.helper = helper;
    }

    @Override
    public void onCustomAction(Player player, String action, Bundle extras) {
        helper.undoSeek(player);
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
        if (!helper.canUndoSeek(player)) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_UNDO_SEEK,
            context.getText(R.string.action_undo), R.drawable.ic_undo_black_24dp).build();
    }
}
