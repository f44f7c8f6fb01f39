/*
 * Stream predicate over track Bundles that keeps a track when its start time falls inside the
 * selected schedule slot's time range.
 */
package app.playback2;

import android.os.Bundle;

import app.episode.MediaSessionCallback;
import app.feed2.ScheduleLoader;
import app.util.AppHelpers;
import org.threeten.bp.Instant;
import com.annimon.stream.function.Predicate;

public final class SelectedTrackPredicate implements Predicate {

    public final Instant trackKey;

    public final ScheduleLoader.Slot selection;

    public SelectedTrackPredicate(Instant trackKey, ScheduleLoader.Slot selection) {
        this.trackKey = trackKey;
        this.selection = selection;
    }

    @Override
    public final boolean test(Object bundle) {
        Instant trackKey = this.trackKey;
        ScheduleLoader.Slot selection = this.selection;

        // A bundle without a start offset never matches; otherwise the millisecond offset is added
        // to trackKey, so an offset of 90000 checks trackKey plus 90 seconds.
        Long start = AppHelpers.getBundleLong((Bundle) bundle, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
        if (start == null) return false;

        Instant trackOffset = trackKey.plusMillis(start);
        return selection.timeRange.contains(trackOffset);
    }
}
