/*
 * Stream mapping function that returns an episode's pubDate; a null episode makes apply throw.
 */
package app.player2;

import app.feed2.ArchiveEpisodeLoader.Episode;
import com.annimon.stream.function.Function;

public final class ChannelNameFunction implements Function<Episode,Object> {
    public static final ChannelNameFunction INSTANCE = new ChannelNameFunction();

    @Override
    public Object apply(Episode value) {
        return value.pubDate;
    }
}
