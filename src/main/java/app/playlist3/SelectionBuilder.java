/*
 * Turns an episode into its two selection arguments as strings, archiveId first and episodeId
 * second, in the same order as the columns WhereClauseBuilder names.
 */
package app.playlist3;

import app.feed2.ArchiveEpisodeLoader;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;

import com.annimon.stream.operator.IntMapToObj;

public final class SelectionBuilder implements Function<ArchiveEpisodeLoader.Episode, Stream<String>> {

    public static final SelectionBuilder INSTANCE = new SelectionBuilder();


    @Override
    public final Stream<String> apply(ArchiveEpisodeLoader.Episode episode) {
        final IntStream ids = IntStream.of(episode.archiveId, episode.episodeId);
        final IntFunction toText = String::valueOf;

        // For archiveId 12 and episodeId 345, the stream yields "12" and then "345".
        return ids.mapToObj(toText);
    }
}
