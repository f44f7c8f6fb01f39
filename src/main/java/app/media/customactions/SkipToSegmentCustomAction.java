package app.media.customactions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;

import app.constants.IntentKeys;
import app.episode.MediaSessionCallback;
import app.session.SessionConnector;

import com.einzelcode.woofmoo.R;
import com.google.android.exoplayer2.Player;

/**
 * Seeks to a segment of the current item, at an offset into it. Without a segment id the current
 * segment is restarted.
 */
public final class SkipToSegmentCustomAction implements SessionConnector.CustomActionProvider {
    public static final String ACTION_SKIP_TO_SEGMENT;
    public static final String EXTRA_SEGMENT_ID;
    public static final String EXTRA_SEGMENT_OFFSET;

    static {
        ACTION_SKIP_TO_SEGMENT = TextUtils.join(".", new String[]{IntentKeys.actionKey, "SKIP_TO_SEGMENT"});
        EXTRA_SEGMENT_ID = TextUtils.join(".", new String[]{IntentKeys.extraKey, "SEGMENT_ID"});
        EXTRA_SEGMENT_OFFSET = TextUtils.join(".", new String[]{IntentKeys.extraKey, "SEGMENT_OFFSET"});
    }

    public final Context context;
    public final MediaSessionCallback helper;

    public SkipToSegmentCustomAction(Context context, MediaSessionCallback helper) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * The action of a player that can seek, or null when it can't.
     */
    public static PlaybackStateCompat.CustomAction buildRestartSegmentAction(Context context, long actions) {
        if (context == null || (actions & PlaybackStateCompat.ACTION_SEEK_TO) == 0) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_SEGMENT,
            context.getText(R.string.action_restart_segment), R.drawable.ic_replay_black_24dp).build();
    }

    /**
     * Turns the arguments of this action into a command of the local queue and the cast player:
     * with a segment id it skips to that segment, without one it restarts the current segment.
     */
    public static Pair<String, Bundle> packSkipToSegmentArgs(Bundle args) {
        final Bundle extras = new Bundle(2);
        extras.putLong(MediaSessionCallback.EXTRA_POSITION,
            args == null ? 0L : args.getLong(EXTRA_SEGMENT_OFFSET, 0L));
        if (args != null && args.containsKey(EXTRA_SEGMENT_ID)) {
            extras.putLong(MediaSessionCallback.EXTRA_SEGMENT_ID, args.getLong(EXTRA_SEGMENT_ID));
            return Pair.create(MediaSessionCallback.ACTION_SKIP_TO_SEGMENT, extras);
        }
        return Pair.create(MediaSessionCallback.ACTION_RESTART_SEGMENT, extras);
    }

    @Override
    public void onCustomAction(Player player, String action, Bundle extras) {
        final Long segmentId = extras != null && extras.containsKey(EXTRA_SEGMENT_ID)
            ? extras.getLong(EXTRA_SEGMENT_ID) : null;
        final long offset = extras == null ? 0L : extras.getLong(EXTRA_SEGMENT_OFFSET, 0L);
        helper.skipToSegment(player, segmentId, offset);
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
        // Offered only for an item with timed segments that the player can seek in.
        if (!player.isCurrentWindowSeekable()
            || MediaSessionCallback.timedSegments(helper.findCurrentQueueItem(player)).isEmpty()) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_SEGMENT,
            context.getText(R.string.action_restart_segment), R.drawable.ic_replay_black_24dp).build();
    }
}
