package app.playlist3;

import app.feed2.ArchiveEpisodeLoader;

import v1.l_2;
import v1.u_2;

import util.function.i_2;
import util.function.o_2;

import z1.f_2;

public final class SelectionBuilder implements i_2<ArchiveEpisodeLoader.Episode, u_2<String>> {

    public static final SelectionBuilder INSTANCE = new SelectionBuilder();


    @Override
    public final u_2<String> apply(ArchiveEpisodeLoader.Episode episode) {
        final l_2 ids = l_2.z(episode.archiveId, episode.episodeId);
        final o_2 toText = String::valueOf;

        // Arguments are archiveId and then episodeId, both as text, in the placeholder order used
        // by WhereClauseBuilder.
        return new u_2<>(ids.c, new f_2<>(ids.b, toText));
    }
}
