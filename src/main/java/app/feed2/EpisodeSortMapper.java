/*
 * Maps a stream of channel streams to one that keeps only items passing BitrateFilter, then orders
 * them highest bitrate first with EpisodeDescComparator. Both operators wrap the source iterator.
 */
package app.feed2;

import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Params;
import com.annimon.stream.Stream;

public final class EpisodeSortMapper implements Function<Stream<ChannelListParser.Channel.Stream>, Stream<ChannelListParser.Channel.Stream>> {
    public static final EpisodeSortMapper INSTANCE = new EpisodeSortMapper();

    @Override
    public Stream<ChannelListParser.Channel.Stream> apply(Stream<ChannelListParser.Channel.Stream> streams) {
        // Filtering runs before sorting, so only the items that pass are sorted.
        final ObjFilter filtered = new ObjFilter<>(streams.iterator(), BitrateFilter.INSTANCE);
        return Stream.of(new ObjSorted<>(filtered, EpisodeDescComparator.INSTANCE));
    }
}
