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
 * Seeks to the start of the segment before the current one. Like skipping to the previous item,
 * a segment played for a while is restarted instead unless
 * {@link MediaSessionCallback#RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS} is false.
 */
public final class SkipToPreviousSegmentCustomAction implements SessionConnector.CustomActionProvider {
    public static final String ACTION_SKIP_TO_PREVIOUS_SEGMENT =
        TextUtils.join(".", new String[]{IntentKeys.actionKey, "SKIP_TO_PREVIOUS_SEGMENT"});

    public final Context context;
    public final MediaSessionCallback helper;

    public SkipToPreviousSegmentCustomAction(Context context, MediaSessionCallback helper) {
        this.context = context;
        this.helper = helper;
    }

    @Override
    public void onCustomAction(Player player, String action, Bundle extras) {
        helper.skipToPreviousSegment(player, extras == null
            || extras.getBoolean(MediaSessionCallback.RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS, true));
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
        if (!player.isCurrentWindowSeekable()
            || MediaSessionCallback.timedSegments(helper.findCurrentQueueItem(player)).isEmpty()) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_PREVIOUS_SEGMENT,
            context.getText(R.string.action_skip_to_previous_segment), R.drawable.ic_fast_rewind_black_24dp).build();
    }
}
