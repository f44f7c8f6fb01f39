/*
 * Backs the inner list of recent episodes by wrapping each episode in a RecentEpisodeItem. It also
 * holds the lookup state that items read while binding: descriptions, cached bookmark rows,
 * favorite keys, completed keys, background image URIs and the clock used for episode age. Each
 * setter replaces one piece of that state and notifies only the positions whose rendering may
 * change, found by comparing old and new state for each position through small stream helpers. The
 * clock and the image URIs survive instance-state saves in a Bundle, under keys made by buildKey.
 */
package app.archive;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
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
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Stream;
import eu.davidea.flexibleadapter.Payload;

public final class RecentEpisodeAdapter extends StickyHeaderAdapter<RecentEpisodeItem> {

  /** Bundle key about the state of the "now" clock used to measure episode age. */
  public static final String NOW_KEY = buildKey("NOW");
  /** Bundle key for the background images to show for each archive episode. */
  public static final String BACKGROUND_IMAGES_KEY = buildKey("BACKGROUND_IMAGES");

  /**
   * Maps a program title, or "title with DJ", to a description string. findDescription tries both
   * forms, and the string it returns is also the key into cachedValues.
   */
  public ArrayMap<String, String> descriptions = new ArrayMap<>(0);
  /**
   * Bookmark rows keyed by the description string. The field is null until setCachedValues is
   * called, and until then hasNewEpisodes returns false for every item.
   */
  public ArrayMap<String, ContentValues> cachedValues;
  /**
   * Starts as an empty set, so isFavorite works before setFavorites is first called.
   */
  public Set<ArchiveEpisodeLoader.ArchiveShowKey> favorites = Collections.emptySet();
  /**
   * Items measure age as the duration from an episode's pubDate to this instant. Saving and
   * restoring it keeps displayed ages the same across a recreation.
   */
  public Instant clock = Instant.now();
  /**
   * An episode with no entry here makes bindViewHolder load a null URI for its background.
   */
  public HashMap<ArchiveEpisodeLoader.Episode, Uri> imageUris = new HashMap<>();
  public Collection<ArchiveEpisodeLoader.Episode> episodes;
  /**
   * Holds (archiveId, episodeId) pairs. It starts empty and is replaced as a whole by
   * setCompleted.
   */
  public Set<Pair<Integer, Integer>> completedKeys = Collections.emptySet();

  public RecentEpisodeAdapter(
      Collection<ArchiveEpisodeLoader.Episode> episodes,
      @SuppressWarnings("SameParameterValue") Object localCategory
  ) {

    // No items go to the base class here; setEpisodes supplies them right after, without
    // animation.
    super(null, localCategory, true);

    setEpisodes(episodes, false);
  }

  /**
   * Joins the class name and each part, upper-cased in the English locale, with dots. For example,
   * buildKey("now") gives "app.archive.RecentEpisodeAdapter.NOW".
   */
  public static String buildKey(String... parts) {

    Stream prefix = Stream.of(new String[] {RecentEpisodeAdapter.class.getName()});
    Stream names = Stream.of(parts);
    return TextUtils.join(
        ".",
        Stream.concat(
            prefix,
            names.map(UpperCaseMapper2.INSTANCE)
        ).toArray(StringArrayFactory2.INSTANCE)
    );
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);

    // Expects both entries written by onSaveInstanceState. The map cast is unchecked.
    imageUris = (HashMap<ArchiveEpisodeLoader.Episode, Uri>) savedInstanceState.getSerializable(BACKGROUND_IMAGES_KEY);
    // The restored clock keeps "time since published" values equal to the ones shown before the
    // save.
    clock = ThreeTenParcelables.readInstant(savedInstanceState.getBundle(NOW_KEY));
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {

    super.onSaveInstanceState(bundle);

    bundle.putBundle(NOW_KEY, ThreeTenParcelables.instantToBundle(clock));
    // The image map is stored as a Serializable, and onRestoreInstanceState casts it back to a
    // HashMap.
    bundle.putSerializable(BACKGROUND_IMAGES_KEY, imageUris);
  }

  public boolean isFavorite(ArchiveEpisodeLoader.Episode episode) {
    // Favorites are keyed by the episode's (archiveId, episodeId) pair wrapped in an
    // ArchiveShowKey.
    return favorites.contains(new ArchiveEpisodeLoader.ArchiveShowKey(episode.archiveId, episode.episodeId));
  }

  /**
   * True only when the row is subscribed, flags new episodes, and its last published date equals
   * this episode's pubDate.getEpochSecond(). That means only the episode matching the stored date qualifies.
   */
  public boolean hasNewEpisodes(
      String id,
      ArchiveEpisodeLoader.Episode episode
  ) {

    // With no rows loaded, no item is flagged as new.
    if (cachedValues == null) {
      return false;
    }

    boolean result = false;
    ContentValues values = cachedValues.getOrDefault(id, null);
    // Comparing against Boolean.TRUE with Objects.equals treats a missing or null column as false,
    // without unboxing null.
    if (values != null) {
      // check if it is subscribed && has new episodes
      result = Objects.equals(
          Boolean.TRUE,
          values.getAsBoolean(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName())
      ) && Objects.equals(
          Boolean.TRUE,
          values.getAsBoolean(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName())
      ) && Objects.equals(
          Long.valueOf(episode.pubDate.getEpochSecond()),
          values.getAsLong(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName())
      );
    }
    return result;
  }
  public void setCachedValues(ArrayMap<String, ContentValues> values) {

    // Positions flagged new before and after the change both need a refresh
    Set<Integer> changedPositions = newEpisodePositions();
    cachedValues = values;
    changedPositions.addAll(newEpisodePositions());
    notifyRangesChanged(changedPositions, Payload.CHANGE);
  }

  public Set<Integer> newEpisodePositions() {
    // Builds an (index, item) pair for every position, keeps the pairs ValidTitleFilter accepts,
    // and collects just their indices.
    Stream items = IntStream.range(0, getItemCount()).mapToObj(new IndexedItemFactory(this));
    return (Set<Integer>) items.filter(new ValidTitleFilter(this))
        .map(PairFirstIdMapper.INSTANCE)
        .collect(Collectors.toSet());
  }

  public void setCompleted(Iterable<Pair<Integer, Integer>> completed) {

    Set<Pair<Integer, Integer>> previousFavorites = completedKeys;
    // This must be assigned before the filter runs, because FavoriteChangePredicate reads the
    // adapter's completedKeys as the new set and compares it with previousFavorites. A null
    // argument gives an empty set.
    completedKeys = Stream.ofNullable(completed).collect(Collectors.toUnmodifiableSet());

    //noinspection UnnecessaryLocalVariable
    final RecentEpisodeAdapter adapter = this;

    // Notify only the positions whose completed state changed
    IntStream positions = IntStream.range(0, adapter.getItemCount());
    // Notification uses a null payload, unlike the Payload.CHANGE used by the other setters.
    IntFilter changedPositions = new IntFilter(positions.iterator(), new FavoriteChangePredicate(adapter, previousFavorites));
    adapter.notifyRangesChanged(Stream.of(changedPositions).collect(Collectors.toList()), null);
  }

  public void setFavorites(Collection<ArchiveEpisodeLoader.ArchiveShowKey> favorites) {
    // Copying into a new ArraySet means later changes to the caller's collection do not reach the
    // adapter. A null argument gives an empty set.
    ArraySet<ArchiveEpisodeLoader.ArchiveShowKey> pendingFavorites = new ArraySet<>(0);
    if (favorites != null) {
      pendingFavorites.addAll(favorites);
    }

    //noinspection UnnecessaryLocalVariable
    final RecentEpisodeAdapter adapter = this;
    // Collect the positions whose favorite state differs from the pending set
    IntStream positions = IntStream.range(0, adapter.getItemCount());
    // The comparison has to finish before favorites is replaced below, because
    // PendingFavoritePredicate reads the adapter's current favorites as the old state.
    IntMapToObj indexedItems = new IntMapToObj<>(positions.iterator(), new IndexedPairFactory(adapter));
    ObjFilter changedItems = new ObjFilter<>(indexedItems, new PendingFavoritePredicate(adapter, pendingFavorites));
    Iterator changedPositions = new ObjMap<>(changedItems, PairFirstTagMapper.INSTANCE);
    Collector collector = (Collector) Collectors.toSet();
    // Runs the collector by hand: get a container from the supplier, accumulate each changed
    // index, then apply the finisher when there is one.
    Object container = collector.supplier().get();
    while (changedPositions.hasNext()) {
      collector.accumulator().accept(container, changedPositions.next());
    }
    Function finisher = collector.finisher();
    Set modified = (Set) (finisher != null ? finisher.apply(container) : container);
    // Only now does the pending set become current, after the changed positions have been found.
    adapter.favorites = pendingFavorites;

    adapter.notifyRangesChanged(modified, Payload.CHANGE);
  }

  public void setEpisodes(Collection<ArchiveEpisodeLoader.Episode> episodes, boolean animate) {

    // The raw collection is kept for search in RecentArchiveSection.filter.
    this.episodes = episodes;
    Stream episodeStream = Stream.ofNullable(episodes);
    // Each episode is wrapped in a new RecentEpisodeItem. Item equality delegates to the episode,
    // so updateDataSet can match new items to old ones.
    Iterator items = new ObjMap<>(
        episodeStream.iterator(),
        (Function<ArchiveEpisodeLoader.Episode, RecentEpisodeItem>) RecentEpisodeItem::new
    );
    Collector collector = (Collector) Collectors.toUnmodifiableList();
    Object container = collector.supplier().get();
    while (items.hasNext()) {
      collector.accumulator().accept(container, items.next());
    }
    Function finisher = collector.finisher();

    // The unmodifiable list, empty for null episodes, is handed to updateDataSet together with the
    // animate flag.
    updateDataSet((List) (finisher != null ? finisher.apply(container) : container), animate);
  }

}
