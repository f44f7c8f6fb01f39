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
 * Seeks to the start of the segment after the current one.
 */
public final class SkipToNextSegmentCustomAction implements SessionConnector.CustomActionProvider {
    public static final String ACTION_SKIP_TO_NEXT_SEGMENT =
        TextUtils.join(".", new String[]{IntentKeys.actionKey, "SKIP_TO_NEXT_SEGMENT"});

    public final Context context;
    public final MediaSessionCallback helper;

    public SkipToNextSegmentCustomAction(Context context, MediaSessionCallback helper) {
        this.context = context;
        this.helper = helper;
    }

    @Override
    public void onCustomAction(Player player, String action, Bundle extras) {
        helper.skipToNextSegment(player);
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
        if (!helper.hasNextSegment(player)) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_NEXT_SEGMENT,
            context.getText(R.string.action_skip_to_next_segment), R.drawable.ic_fast_forward_black_24dp).build();
    }
}
