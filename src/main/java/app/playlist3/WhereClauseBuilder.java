package app.playlist3;

import app.feed2.ArchiveEpisodeLoader;

import data.provider.PlaylistEntryColumns;

import v1.u_2;

import util.function.i_2;

import z1.a0_2;

public final class WhereClauseBuilder implements i_2<ArchiveEpisodeLoader.Episode, String> {

    public static final WhereClauseBuilder INSTANCE = new WhereClauseBuilder();


    @Override
    public final String apply(ArchiveEpisodeLoader.Episode value) {
        final u_2 columns = u_2.l0(new PlaylistEntryColumns[]{
                PlaylistEntryColumns.ARCHIVE_ID, PlaylistEntryColumns.EPISODE_ID
        });
        final i_2<PlaylistEntryColumns, String> nameMapper = PlaylistEntryColumns::qualifiedName;

        // The names fill the placeholders in order. ARCHIVE_ID pairs with the first argument from
        // SelectionBuilder, and EPISODE_ID with the second.
        return String.format("%s = ? AND %s = ?", new u_2(columns.c, new a0_2<>(columns.b, nameMapper)).w0());
    }
}
