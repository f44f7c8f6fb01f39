/*
 * Maps a stream of channel streams to one that keeps only items with a non-null bitrate, via
 * HasSlotFilter, then orders them with BitrateComparator. Both operators wrap the source iterator.
 */
package app.feed2;

import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Params;
import com.annimon.stream.Stream;

public final class SlotSortMapper implements Function<Stream<ChannelListParser.Channel.Stream>, Stream<ChannelListParser.Channel.Stream>> {
    public static final SlotSortMapper INSTANCE = new SlotSortMapper();

    @Override
    public Stream<ChannelListParser.Channel.Stream> apply(Stream<ChannelListParser.Channel.Stream> episodeStream) {
        // The null-bitrate items are removed before sorting, so the comparator never receives
        // them.
        final ObjFilter filtered = new ObjFilter<>(episodeStream.iterator(), HasSlotFilter.INSTANCE);
        return Stream.of(new ObjSorted<>(filtered, BitrateComparator.INSTANCE));
    }
}
