package app.player2;

import app.feed2.ArchiveEpisodeLoader.Episode;
import com.annimon.stream.function.IntFunction;

/**
 * Array generator for Episode[], the same as EpisodeArrayFactory.
 */
public final class PlaylistArrayFactory implements IntFunction<Episode[]> {
    public static final PlaylistArrayFactory INSTANCE = new PlaylistArrayFactory();

    @Override
    public Episode[] apply(int value) {
        return new Episode[value];
    }
}
