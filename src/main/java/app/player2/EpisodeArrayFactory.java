/*
 * Array generator for stream toArray: given a length, it returns a new Episode array of that size.
 */
package app.player2;

import app.feed2.ArchiveEpisodeLoader.Episode;
import com.annimon.stream.function.IntFunction;

public final class EpisodeArrayFactory implements IntFunction<Episode[]> {
    public static final EpisodeArrayFactory INSTANCE = new EpisodeArrayFactory();

    @Override
    public Episode[] apply(int value) {
        return new Episode[value];
    }
}
