package app.archive;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import data.provider.ShowBookmarkColumns;
import app.feed2.ArchiveEpisodeLoader;
import app.util2.ThreeTenParcelables;
import app.ui.headers.StickyHeaderAdapter;

public final class RecentEpisodeAdapter extends StickyHeaderAdapter<RecentEpisodeItem> {

  /** Bundle key about the state of the "now" clock used to measure episode age. */
  public static final String NOW_KEY = buildKey("NOW");
  /** Bundle key for the background images to show for each archive episode. */
  public static final String BACKGROUND_IMAGES_KEY = buildKey("BACKGROUND_IMAGES");

  /**
   * Maps a program title, or "<title> with <DJ>", to the id used for cachedValues lookups.
   */
  public t.h_2<String, String> descriptions = new t.h_2<>(0);
  /**
   * Null until assigned. While null, hasNewEpisodes is always false.
   */
  public t.h_2<String, ContentValues> cachedValues;
  public Set<ArchiveEpisodeLoader.ArchiveShowKey> favorites = Collections.emptySet();
  public jf.c_2 clock = jf.c_2.w();
  public HashMap<ArchiveEpisodeLoader.Episode, Uri> imageUris = new HashMap<>();
  public Collection<ArchiveEpisodeLoader.Episode> episodes;
  public Set<Pair<Integer, Integer>> completedKeys = Collections.emptySet();

  public RecentEpisodeAdapter(
      Collection<ArchiveEpisodeLoader.Episode> episodes,
      @SuppressWarnings("SameParameterValue") Object localCategory
  ) {

    super(null, localCategory, true);

    setEpisodes(episodes, false);
  }

  public static String buildKey(String... parts) {

    v1.u_2 prefix = v1.u_2.l0(new String[] {RecentEpisodeAdapter.class.getName()});
    v1.u_2 names = v1.u_2.l0(parts);
    return TextUtils.join(
        ".",
        v1.u_2.m(
            prefix,
            new v1.u_2<>(names.c, new z1.a0_2<>(names.b, UpperCaseMapper2.INSTANCE))
        ).x0(StringArrayFactory2.INSTANCE)
    );
  }

  @Override
  public void F0(Bundle savedInstanceState) {

    super.F0(savedInstanceState);

    // Expects both entries written by G0. The map cast is unchecked.
    imageUris = (HashMap<ArchiveEpisodeLoader.Episode, Uri>) savedInstanceState.getSerializable(BACKGROUND_IMAGES_KEY);
    clock = ThreeTenParcelables.readInstant(savedInstanceState.getBundle(NOW_KEY));
  }

  @Override
  public void G0(Bundle bundle) {

    super.G0(bundle);

    bundle.putBundle(NOW_KEY, ThreeTenParcelables.instantToBundle(clock));
    bundle.putSerializable(BACKGROUND_IMAGES_KEY, imageUris);
  }

  public boolean isFavorite(ArchiveEpisodeLoader.Episode episode) {
    return favorites.contains(new ArchiveEpisodeLoader.ArchiveShowKey(episode.archiveId, episode.episodeId));
  }

  /**
   * True only when the row is subscribed, flags new episodes, and its last published date equals
   * this episode's pubDate.b. That means only the episode matching the stored date qualifies.
   */
  public boolean hasNewEpisodes(
      String id,
      ArchiveEpisodeLoader.Episode episode
  ) {

    if (cachedValues == null) {
      return false;
    }

    boolean result = false;
    ContentValues values = cachedValues.getOrDefault(id, null);
    if (values != null) {
      // check if it is subscribed && has new episodes
      result = Objects.equals(
          Boolean.TRUE,
          values.getAsBoolean(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName())
      ) && Objects.equals(
          Boolean.TRUE,
          values.getAsBoolean(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName())
      ) && Objects.equals(
          Long.valueOf(episode.pubDate.b),
          values.getAsLong(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName())
      );
    }
    return result;
  }
  public void setCompleted(Iterable<Pair<Integer, Integer>> completed) {

    Set<Pair<Integer, Integer>> previousFavorites = completedKeys;
    // Assigned before the predicate runs, because the predicate reads completedKeys as the new
    // state and previousFavorites as the old one.
    completedKeys = v1.u_2.m0(completed).g(v1.g_2.h());

    //noinspection UnnecessaryLocalVariable
    final RecentEpisodeAdapter adapter = this;

    // Notify only the positions whose completed state changed
    v1.l_2 positions = v1.l_2.B(0, adapter.f());
    z1.c_2 changedPositions = new z1.c_2(positions.b, new FavoriteChangePredicate(adapter, previousFavorites));
    // Only positions whose completed state flipped are notified, with a null payload.
    adapter.notifyItemsChanged(new v1.u_2<>(positions.c, changedPositions).g(v1.g_2.b()), null);
  }

  public void setFavorites(Collection<ArchiveEpisodeLoader.ArchiveShowKey> favorites) {
    t.c_2<ArchiveEpisodeLoader.ArchiveShowKey> pendingFavorites = new t.c_2<>(0);
    // A null collection is treated as no favorites.
    if (favorites != null) {
      pendingFavorites.addAll(favorites);
    }

    //noinspection UnnecessaryLocalVariable
    final RecentEpisodeAdapter adapter = this;
    // Collect the positions whose favorite state differs from the pending set
    v1.l_2 positions = v1.l_2.B(0, adapter.f());
    z1.f_2 indexedItems = new z1.f_2<>(positions.b, new ItemPairFactory(adapter));
    z1.u_2 changedItems = new z1.u_2<>(indexedItems, new PendingFavoritePredicate(adapter, pendingFavorites));
    Iterator changedPositions = new z1.a0_2<>(changedItems, PairFirstTagMapper.INSTANCE);
    v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.d();
    Object container = collector.a.get();
    while (changedPositions.hasNext()) {
      collector.b.a(container, changedPositions.next());
    }
    w1.i_2 finisher = collector.c;
    Set modified = (Set) (finisher != null ? finisher.apply(container) : container);
    // Replaced only after the changed positions are gathered. PendingFavoritePredicate compares
    // the old set (via isFavorite) against the pending one.
    adapter.favorites = pendingFavorites;

    // The CHANGE payload also makes RecentEpisodeItem reload the image.
    adapter.notifyItemsChanged(modified, je.f_2.CHANGE);
  }

  public void setEpisodes(Collection<ArchiveEpisodeLoader.Episode> episodes, boolean animate) {

    // The raw collection is kept for search in RecentArchiveSection.o.
    this.episodes = episodes;
    v1.u_2 episodeStream = v1.u_2.m0(episodes);
    // Each call wraps every episode in a new item, so cached descriptions are rebuilt.
    Iterator items = new z1.a0_2<>(
        episodeStream.b,
        (w1.i_2<ArchiveEpisodeLoader.Episode, RecentEpisodeItem>) RecentEpisodeItem::new
    );
    v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.e();
    Object container = collector.a.get();
    while (items.hasNext()) {
      collector.b.a(container, items.next());
    }
    w1.i_2 finisher = collector.c;

    Y0((List) (finisher != null ? finisher.apply(container) : container), animate);
  }

}
