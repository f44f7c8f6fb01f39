/*
 * The Cast framework asks this provider for the notification's actions, and separately for which
 * of them the collapsed notification shows. The two answers are tied only by list position.
 */
package cast;

import android.content.Context;

import com.einzelcode.woofmoo.R;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationAction;
import com.google.android.gms.cast.framework.media.NotificationActionsProvider;

import java.util.ArrayList;
import java.util.List;

import app.media.customactions.SkipToNextSegmentCustomAction;
import app.media.customactions.SkipToPreviousSegmentCustomAction;

/**
 * The cast notification's buttons: the segment skips (handled by CastMediaIntentReceiver) around
 * rewind and play/pause, then stop casting.
 */
public final class CastNotificationActionsProvider extends NotificationActionsProvider {

    public CastNotificationActionsProvider(Context context) {
        super(context);
    }

    @Override
    public List<NotificationAction> getNotificationActions() {
        final Context context = getApplicationContext();
        // Order matters: getCompactViewActionIndices refers to positions 0 to 4 here, so adding,
        // removing or moving an action means updating that array as well.
        final List<NotificationAction> actions = new ArrayList<>(5);
        // Index 0. Unlike the framework actions at 1, 2 and 4, the segment skips are given an
        // explicit icon and content description here.
        actions.add(new NotificationAction.Builder()
                .setAction(SkipToPreviousSegmentCustomAction.ACTION_SKIP_TO_PREVIOUS_SEGMENT)
                .setIconResId(R.drawable.ic_skip_previous_black_24dp)
                .setContentDescription(context.getString(R.string.action_skip_to_previous_segment))
                .build());
        // Index 1, built with only the action string; no icon or description is set here.
        actions.add(new NotificationAction.Builder()
                .setAction(MediaIntentReceiver.ACTION_REWIND)
                .build());
        actions.add(new NotificationAction.Builder()
                .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
                .build());
        actions.add(new NotificationAction.Builder()
                .setAction(SkipToNextSegmentCustomAction.ACTION_SKIP_TO_NEXT_SEGMENT)
                .setIconResId(R.drawable.ic_skip_next_black_24dp)
                .setContentDescription(context.getString(R.string.action_skip_to_next_segment))
                .build());
        actions.add(new NotificationAction.Builder()
                .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
                .build());
        return actions;
    }

    /**
     * The compact view keeps the skips and play/pause.
     */
    @Override
    public int[] getCompactViewActionIndices() {
        // Positions 0, 2 and 3 of the list above; rewind at 1 and stop casting at 4 appear only in
        // the expanded notification.
        return new int[]{0, 2, 3};
    }
}
