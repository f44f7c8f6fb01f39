package app.playback2;

import android.os.Bundle;

import app.episode.MediaSessionCallback;
import app.feed2.ScheduleLoader;
import app.util.AppHelpers;

public final class SelectedTrackPredicate implements w1.a0_2 {

    public final jf.c_2 trackKey;

    public final ScheduleLoader.Slot selection;

    public SelectedTrackPredicate(jf.c_2 trackKey, ScheduleLoader.Slot selection) {
        this.trackKey = trackKey;
        this.selection = selection;
    }

    @Override
    public final boolean test(Object bundle) {
        jf.c_2 trackKey = this.trackKey;
        ScheduleLoader.Slot selection = this.selection;

        // Bundles without a start offset never match. Otherwise trackKey.D(start) must lie in the
        // selected slot's time range.
        Long start = AppHelpers.getBundleLong((Bundle) bundle, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
        if (start == null) return false;

        jf.c_2 trackOffset = trackKey.D(start);
        return selection.timeRange.contains(trackOffset);
    }
}
