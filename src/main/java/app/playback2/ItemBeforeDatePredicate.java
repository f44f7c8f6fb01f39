/*
 * Tests an adapter position for a TrackItem whose start offset lies strictly before the adapter's
 * playbackPosition, read at the moment of each call.
 */
package app.playback2;

import eu.davidea.flexibleadapter.items.IFlexible;

import org.threeten.bp.Duration;
import com.annimon.stream.function.IntPredicate;

public final class ItemBeforeDatePredicate implements IntPredicate {

    public final PlaybackListAdapter list;

    public ItemBeforeDatePredicate(PlaybackListAdapter list) {
        this.list = list;
    }

    @Override
    public final boolean test(int i) {
        PlaybackListAdapter playbackListAdapter = list;

        IFlexible listItem2 = playbackListAdapter.getItem(i);

        boolean before = false;
        if (listItem2 instanceof TrackItem) {
            Duration duration = ((TrackItem) listItem2).getStartOffset();
            // With playback at 2:00, a track starting at 1:30 passes and one starting exactly at
            // 2:00 does not; a null offset or a non-track item always gives false.
            if (duration != null && duration.compareTo(playbackListAdapter.playbackPosition) < 0) {
                before = true;
            }
        }
        return before;
    }
}
