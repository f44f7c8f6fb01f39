/*
 * IntPredicate over positions in the adapter's segmentsByChannel that accepts a live segment: one
 * with an episodeId, or any segment on channel id 1, the same rule ChannelItem uses for the
 * LIVE_ACTIVE token.
 */
package app.channels;

import app.feed2.LiveShowLoader;
import com.annimon.stream.function.IntPredicate;

public final class LiveSegmentPredicate implements IntPredicate {
    public final ChannelListFragment adapter;

    public LiveSegmentPredicate(final ChannelListFragment adapter) {
        this.adapter = adapter;
    }

    @Override
    public final boolean test(final int index) {
        // index is a position in the SparseArray, not a channel id, and must lie within 0 to
        // size() - 1.
        final int channelId = adapter.segmentsByChannel.keyAt(index);
        final LiveShowLoader.LiveSegment segment = adapter.segmentsByChannel.valueAt(index);
        return segment != null && (segment.episodeId != null || channelId == 1);
    }
}
