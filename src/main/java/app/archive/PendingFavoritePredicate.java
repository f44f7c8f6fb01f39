/*
 * Tests an (index, RecentEpisodeItem) pair for a pending change in favorite state. It is true when
 * the adapter's current favorites hold the episode's ArchiveShowKey but the pending set does not,
 * or the other way round.
 */
package app.archive;

import android.util.Pair;

import androidx.collection.ArraySet;
import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Predicate;

public final class PendingFavoritePredicate implements Predicate {

  public final RecentEpisodeAdapter adapter;
  public final ArraySet favoriteKeys;

  public PendingFavoritePredicate(RecentEpisodeAdapter adapter, ArraySet favoriteKeys) {

    super();
    this.adapter = adapter;
    this.favoriteKeys = favoriteKeys;
  }

  @Override
  public boolean test(Object object) {

    final Pair<Integer, RecentEpisodeItem> pair = (Pair) object;
    final RecentEpisodeAdapter adapter = this.adapter;
    final ArraySet favoriteKeys = this.favoriteKeys;

    ArchiveEpisodeLoader.Episode episode = pair.second.episode;
    //noinspection unchecked
    return (adapter.isFavorite(episode)
        != (favoriteKeys.indexOf(new ArchiveEpisodeLoader.ArchiveShowKey(episode.archiveId, episode.episodeId)) >= 0));
  }
}
