/*
 * Tests an adapter position for a change in its episode's completed state. It builds the
 * (archiveId, episodeId) pair and reports true when membership in the adapter's current
 * completedKeys differs from membership in the earlier set.
 */
package app.archive;

import android.util.Pair;

import java.util.Set;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.IntPredicate;

public final class FavoriteChangePredicate implements IntPredicate {

  public final RecentEpisodeAdapter adapter;
  public final Set previousFavorites;

  public FavoriteChangePredicate(RecentEpisodeAdapter adapter, Set previousFavorites) {

    super();
    this.adapter = adapter;
    this.previousFavorites = previousFavorites;
  }

  @Override
  public boolean test(int position) {

    ArchiveEpisodeLoader.Episode episode = ((RecentEpisodeItem) adapter.getItem(position)).episode;
    Pair<Integer, Integer> key = Pair.create(episode.archiveId, episode.episodeId);
    // The adapter must already hold the new set when this runs. For example, a key that is in the
    // old set but not the new one gives false != true, which is true.
    return (adapter.completedKeys.contains(key) != previousFavorites.contains(key));
  }
}
