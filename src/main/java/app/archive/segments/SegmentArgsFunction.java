/*
 * Turns a segment key into its title, artist and album as a stream of selection arguments, in that
 * order and with nulls included.
 */
package app.archive.segments;

import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

public final class SegmentArgsFunction implements Function<ProviderBatchOps.SegmentLookupTask.SegmentKey, Stream<String>> {

    public static final SegmentArgsFunction INSTANCE = new SegmentArgsFunction();

    @Override
    public Stream<String> apply(ProviderBatchOps.SegmentLookupTask.SegmentKey segmentKey) {
        return Stream.of(new String[]{segmentKey.title, segmentKey.artist, segmentKey.album});
    }
}
