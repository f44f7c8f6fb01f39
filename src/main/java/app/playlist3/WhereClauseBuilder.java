/*
 * Builds a SQL condition that matches playlist entries on their archive id and episode id columns,
 * each compared against a ? placeholder.
 */
package app.playlist3;

import app.feed2.ArchiveEpisodeLoader;

import data.provider.PlaylistEntryColumns;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

import com.annimon.stream.operator.ObjMap;

public final class WhereClauseBuilder implements Function<ArchiveEpisodeLoader.Episode, String> {

    public static final WhereClauseBuilder INSTANCE = new WhereClauseBuilder();


    @Override
    public final String apply(ArchiveEpisodeLoader.Episode value) {
        final Stream columns = Stream.of(new PlaylistEntryColumns[]{
                PlaylistEntryColumns.ARCHIVE_ID, PlaylistEntryColumns.EPISODE_ID
        });
        final Function<PlaylistEntryColumns, String> nameMapper = PlaylistEntryColumns::qualifiedName;

        // The episode argument is not read. toArray yields the two qualified names in order, and
        // they fill the format as "<archive id column> = ? AND <episode id column> = ?".
        return String.format("%s = ? AND %s = ?", columns.map(nameMapper).toArray());
    }
}
