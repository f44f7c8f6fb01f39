/*
 * Stream mapping function that returns an episode's infoUri; a null episode makes apply throw.
 */
package app.player2;

import app.feed2.ArchiveEpisodeLoader.Episode;
import com.annimon.stream.function.Function;

public final class ChannelAudioFunction implements Function<Episode,Object> {
    public static final ChannelAudioFunction INSTANCE = new ChannelAudioFunction();

    @Override
    public Object apply(Episode value) {
        return value.infoUri;
    }
}
