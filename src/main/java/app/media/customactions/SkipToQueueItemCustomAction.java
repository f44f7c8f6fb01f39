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
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

/**
 * Skips to a queue item, optionally at a position into it. The arguments carry the queue item id
 * under {@link MediaSessionCallback#EXTRA_QUEUE_ITEM_ID} and the position under
 * {@link MediaSessionCallback#EXTRA_POSITION}; C.TIME_UNSET or no position resumes the item.
 */
public final class SkipToQueueItemCustomAction implements SessionConnector.CustomActionProvider {
    public static final String ACTION_SKIP_TO_QUEUE_ITEM =
        TextUtils.join(".", new String[]{IntentKeys.actionKey, "SKIP_TO_QUEUE_ITEM"});

    public final Context context;
    public final MediaSessionCallback helper;

    public SkipToQueueItemCustomAction(Context context, MediaSessionCallback helper) {
        this.context = context;
        this.helper = helper;
    }

    public static PlaybackStateCompat.CustomAction buildSkipToQueueItemAction(Context context, long actions) {
        if (context == null || (actions & PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM) == 0) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_QUEUE_ITEM,
            context.getText(R.string.action_skip_to_queue_item), R.drawable.ic_queue_music_black_24dp).build();
    }

    /**
     * Null when the arguments name no queue item.
     */
    public static Pair<String, Bundle> packSkipToQueueItemArgs(Bundle args) {
        if (args == null || !args.containsKey(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID)) {
            return null;
        }
        final Bundle extras = new Bundle(2);
        extras.putLong(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID, args.getLong(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID));
        if (args.containsKey(MediaSessionCallback.EXTRA_POSITION)) {
            extras.putLong(MediaSessionCallback.EXTRA_POSITION, args.getLong(MediaSessionCallback.EXTRA_POSITION));
        }
        return Pair.create(MediaSessionCallback.ACTION_SKIP_TO_QUEUE_ITEM, extras);
    }

    @Override
    public void onCustomAction(Player player, String action, Bundle extras) {
        if (extras == null || !extras.containsKey(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID)) {
            return;
        }
        final long position = extras.getLong(MediaSessionCallback.EXTRA_POSITION, C.TIME_UNSET);
        helper.skipToQueueItem(player, extras.getLong(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID),
            position == C.TIME_UNSET ? null : position);
    }

    @Override
    public PlaybackStateCompat.CustomAction getCustomAction(Player player) {
        if (player.getCurrentTimeline().isEmpty()) {
            return null;
        }
        return new PlaybackStateCompat.CustomAction.Builder(ACTION_SKIP_TO_QUEUE_ITEM,
            context.getText(R.string.action_skip_to_queue_item), R.drawable.ic_queue_music_black_24dp).build();
    }
}
