/*
 * Wraps each episode in a PlayRequest that carries the stored query string, with null for the last
 * two arguments; PlayerClickListener passes the show id as the query.
 */
package app.player2;

import app.feed2.ArchiveEpisodeLoader.Episode;
import app.player2.ShowDialogFragment.ActionListener.PlayRequest;
import com.annimon.stream.function.Function;

public final class EpisodeMapper implements Function<Episode,PlayRequest> {
    public final String query;

    public EpisodeMapper(String query) {
        this.query = query;
    }

    @Override
    public PlayRequest apply(Episode episode) {
        return new PlayRequest(episode, query, null, null);
    }
}
