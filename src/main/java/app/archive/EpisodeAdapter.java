/*
 * Builds and maintains the archive list: a sticky-header adapter whose two scrollable headers are
 * a random-episode item and a nested recent-episodes section, followed by shows grouped under
 * section headers. updateEpisodes sorts the shows once by title, then chains a favorites block
 * (shows with pending values), a pinned block resolved from pinnedItems and the full alphabetical
 * index, all drawing headers from one shared map. replacePendingValues and setPlaybackState change
 * shared state and notify only the positions they affect. setPinnedItems only stores the list, so
 * updateEpisodes must run afterwards for the change to appear.
 */
package app.archive;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.einzelcode.woofmoo.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import eu.davidea.flexibleadapter.Payload;

import org.threeten.bp.Instant;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;

import app.feed2.ScheduleLoader;
import app.feed2.TitleComparator;

import app.util2.ThreeTenParcelables;

import androidx.collection.ArrayMap;

import app.ui.headers.StickyHeaderAdapter;
import app.ui.headers.SubheaderItem;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;

public final class EpisodeAdapter extends StickyHeaderAdapter<IFlexible> {
    /**
     * joinKeys prefixes the class name and upper-cases each part, so this key is
     * "app.archive.EpisodeAdapter.RECENT_EPISODES_ITEM".
     */
    public static final String RECENT_EPISODES_ITEM_KEY = joinKeys("RECENT_EPISODES_ITEM");
    public static final String NOW_KEY = joinKeys("NOW");

    /**
     * Instant for time-dependent rows; it starts at construction and is replaced by state restore
     * or setPlaybackState.
     */
    public Instant playbackState = Instant.now();
    /**
     * Keyed by showId; favorites include a show only when it has an entry here, and the map object
     * is never replaced, only cleared and refilled.
     */
    public final ArrayMap<String, ContentValues> pendingValues = new ArrayMap<>();
    /**
     * Held distinct by key; its order sets the order of the pinned block built in updateEpisodes.
     */
    public final ArrayList<PinnedItem> pinnedItems;
    /**
     * Passed to every subheader the mappers create.
     */
    public final boolean showEmpty;
    public final ArchiveLuckyEpisodeItem historyModel;
    public final RecentArchiveSection recyclerState;

    /**
     * pinnedItemSize is only the initial capacity of pinnedItems; each header item is added as a
     * scrollable header if it passes MissingPositionPredicate.
     */
    public EpisodeAdapter(Object listener, int pinnedItemSize, boolean compactMode) {
        super(null, listener, false);
        this.pinnedItems = new ArrayList<>(pinnedItemSize);
        this.showEmpty = compactMode;
        this.historyModel = new ArchiveLuckyEpisodeItem();
        this.recyclerState = new RecentArchiveSection(null, null);

        Stream.of(new AbstractFlexibleItem[]{this.historyModel, this.recyclerState})
                .filter(new MissingPositionPredicate(this))
                .forEach(item -> addScrollableHeader((IFlexible) item));
    }

    /**
     * Upper-cases with Locale.ENGLISH so keys don't depend on the device locale; joinKeys("now")
     * gives "app.archive.EpisodeAdapter.NOW".
     */
    public static String joinKeys(String... keys) {
        String name = EpisodeAdapter.class.getName();
        return TextUtils.join(".", Stream.concat(Stream.of(name), Stream.of(keys).map(UpperCaseMapper.INSTANCE))
                .toArray(StringArrayFactory.INSTANCE));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // savedInstanceState must be non-null, since it is dereferenced directly.
        playbackState = ThreeTenParcelables.readInstant(savedInstanceState.getBundle(NOW_KEY));

        Bundle bundle2 = savedInstanceState.getBundle(RECENT_EPISODES_ITEM_KEY);
        if (bundle2 != null) {
            // The hierarchy is kept on the section; onSaveInstanceState writes it back out while
            // the section has no holder, so it survives repeated save and restore without a bound
            // view.
            RecentArchiveSection section = recyclerState;
            section.savedState = bundle2.getSparseParcelableArray("RECYCLER_VIEW_HIERARCHY");
            Bundle state = bundle2.getBundle("ADAPTER");
            if (state != null) {
                section.adapter.onRestoreInstanceState(state);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(NOW_KEY, ThreeTenParcelables.instantToBundle(playbackState));

        Bundle bundle2 = new Bundle();
        RecentArchiveSection section = recyclerState;
        SparseArray<Parcelable> sparseArray;
        // A live view hierarchy wins over stored state; without a holder the earlier restored
        // hierarchy, if any, is saved again.
        if (section.holder != null) {
            sparseArray = new SparseArray<>();
            section.holder.recycler.saveHierarchyState(sparseArray);
        } else {
            sparseArray = section.savedState;
        }
        if (sparseArray != null) {
            bundle2.putSparseParcelableArray("RECYCLER_VIEW_HIERARCHY", sparseArray);
        }

        Bundle adapterState = new Bundle();
        section.adapter.onSaveInstanceState(adapterState);
        // Empty bundles are left out, so the null checks in onRestoreInstanceState skip those
        // parts.
        if (!adapterState.isEmpty()) {
            bundle2.putBundle("ADAPTER", adapterState);
        }
        if (!bundle2.isEmpty()) {
            outState.putBundle(RECENT_EPISODES_ITEM_KEY, bundle2);
        }
    }

    /**
     * Returns null for a showId without pending values.
     */
    public ContentValues getPendingValues(String showId) {
        return pendingValues.getOrDefault(showId, null);
    }

    public boolean replacePendingValues(ArrayMap<String, ContentValues> values) {
        // Since && binds before ||, this returns false with no notification when the new map is
        // null and the current one empty, or the two maps are equal (an empty map equals the
        // cleared one).
        if (values == null && this.pendingValues.isEmpty() || Objects.equals(values, this.pendingValues)) {
            return false;
        }
        ShowItemPredicate itemFilter = new ShowItemPredicate(this);
        // positions affected before and after the change both need a refresh
        Set<Integer> allIds = IntStream.range(0, getItemCount())
                .mapToObj(this::getItem)
                .indexed()
                .filter(itemFilter)
                .map(ChildValueExtractor.INSTANCE)
                .collect(Collectors.toSet());
        // The map is cleared and refilled rather than replaced, copying the caller's entries so
        // its later changes don't leak in.
        this.pendingValues.clear();
        if (values != null) {
            this.pendingValues.putAll((Map<String, ContentValues>) values);
        }
        Set<Integer> finalIds = IntStream.range(0, getItemCount())
                .mapToObj(this::getItem)
                .indexed()
                .filter(itemFilter)
                .map(ChildValueExtractor.INSTANCE)
                .collect(Collectors.toSet());
        // The union covers rows that gained or lost values: before {3, 5} and after {5, 8} notify
        // positions 3, 5 and 8.
        allIds.addAll(finalIds);
        notifyRangesChanged(allIds, Payload.CHANGE);
        return true;
    }

    public boolean setPinnedItems(List<PinnedItem> packedItems) {
        // Same no-change rule as replacePendingValues; no list notification is sent here on
        // change.
        if (packedItems == null && this.pinnedItems.isEmpty() || Objects.equals(packedItems, this.pinnedItems)) {
            return false;
        }
        this.pinnedItems.clear();
        if (packedItems != null) {
            // distinctBy keeps the first item for each key, so a later duplicate key is dropped.
            this.pinnedItems.addAll(Stream.ofNullable(packedItems)
                    .distinctBy(PinnedItemKeyMapper.INSTANCE)
                    .collect(Collectors.toList()));
        }
        return true;
    }

    public boolean setPlaybackState(Instant playbackState) {
        // The nested adapter is synced before the early return, so its clock is updated even when
        // this adapter's instant already matches.
        RecentEpisodeAdapter adapter = recyclerState.adapter;
        Payload payload = Payload.CHANGE;
        if (!Objects.equals(playbackState, adapter.clock)) {
            adapter.clock = playbackState;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), payload);
        }
        if (Objects.equals(playbackState, this.playbackState)) {
            return false;
        }
        this.playbackState = playbackState;

        List<IHeader> headers = getHeaderItems();
        // Headers passing HistoryFilter are expanded by ItemIndexCollector into the positions of
        // their child rows, and only those rows are notified.
        Set<Integer> indices = Stream.of(headers)
                .filter(HistoryFilter.INSTANCE)
                .map(new ItemIndexCollector(this))
                .flatMap((Function<List<Integer>, Stream<Integer>>) Stream::of)
                .collect(Collectors.toSet());
        notifyRangesChanged(indices, payload);
        return true;
    }

    /**
     * favorites and pinnedItems turn on their blocks; loadState is passed through to
     * updateDataSet.
     */
    public void updateEpisodes(Collection<ScheduleLoader.Show> result, boolean favorites, boolean pinnedItems, boolean loadState) {
        // Maps title to showId for shows with a title. A repeated title keeps the last showId, and
        // a null result gives an empty map.
        ArrayMap<String, String> descriptions = new ArrayMap<>(result == null ? 0 : result.size());
        Stream.ofNullable(result)
                .filterNot(UnsetChannelPredicate.INSTANCE)
                .forEach(info -> descriptions.put(((ScheduleLoader.Show) info).title, ((ScheduleLoader.Show) info).showId));
        RecentEpisodeAdapter adapter = recyclerState.adapter;
        // The nested adapter is rebound only when the title-to-showId mapping differs from the one
        // it holds.
        if (!descriptions.equals(adapter.descriptions)) {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.putAll((Map<String, String>) descriptions);
            adapter.descriptions = arrayMap;
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), Payload.CHANGE);
        }

        // One map serves all three mappers, so each key gets a single header: -1 for the pinned
        // block and a code point per index letter.
        ArrayMap<Integer, SubheaderItem> subheaderItems = new ArrayMap<>(34);
        // Sorted once with an English collator; the list is unmodifiable and every block streams
        // from it.
        Collection<ScheduleLoader.Show> shows = Stream.ofNullable(result)
                .sorted(new TitleComparator(Collator.getInstance(Locale.ENGLISH)))
                .collect(Collectors.toUnmodifiableList());

        Stream<IFlexible> stream1 = Stream.of(shows)
                .map(new ItemSectionMapper(this, subheaderItems));

        Stream<IFlexible> stream2 = favorites
                ? Stream.of(shows)
                .filter(new CachedKeyFilter(this))
                .map(new FavoriteShowMapper(this, subheaderItems))
                : Stream.empty();

        Stream<IFlexible> stream3;
        // The pinned block is built only when enabled and both shows and pins exist; a repeated
        // showId keeps the last show in showMap.
        if (pinnedItems && !shows.isEmpty() && !this.pinnedItems.isEmpty()) {
            ArrayMap<String, ScheduleLoader.Show> showMap = new ArrayMap<>(shows.size());
            for (ScheduleLoader.Show show : shows) {
                showMap.put(show.showId, show);
            }
            // Pins that the lookup maps to null are dropped, so pins without a current show
            // vanish.
            stream3 = Stream.of(this.pinnedItems)
                    .map(new ShowLookupMapper(showMap))
                    .filter(Predicate.Util.<ScheduleLoader.Show>notNull())
                    .map(new HistoryItemMapper(this, subheaderItems));
        } else {
            stream3 = null;
        }

        // Blocks appear in the order favorites, pinned, index; withoutNulls removes the absent
        // pinned block, while a disabled favorites block is just empty.
        Stream<IFlexible> entries = Stream.of(stream2, stream3, stream1)
                .withoutNulls()
                .flatMap((Function) IdentityMapper.INSTANCE);

        List<IFlexible> items = entries.collect(Collectors.toUnmodifiableList());

        // the first section header gets no divider
        SubheaderItem sub = Stream.of(items)
                .select(AbstractSectionableItem.class)
                .findFirst()
                .map(item -> item.getHeader())
                .select(SubheaderItem.class)
                .orElse(null);
        // sub is null when no item is sectionable or the first header is not a SubheaderItem.
        if (sub != null) {
            sub.dividerStart = 0;
        }
        updateDataSet(items, loadState);
    }

    /**
     * Value type for a pin; equals calls key.equals and playbackState.equals directly, so both
     * must be non-null, while position and count may be null.
     */
    public static final class PinnedItem {
        public final String key;
        public final Instant playbackState;
        public final Integer position;
        public final Integer count;

        public PinnedItem(String key, Instant playbackState, Integer position, Integer count) {
            this.key = key;
            this.playbackState = playbackState;
            this.position = position;
            this.count = count;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || PinnedItem.class != o.getClass()) return false;
            PinnedItem other = (PinnedItem) o;
            return key.equals(other.key) && playbackState.equals(other.playbackState) && Objects.equals(position, other.position) && Objects.equals(count, other.count);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, playbackState, position, count);
        }
    }

    /**
     * SHOW_INDEX has zero for both resources; the other two carry a title string and an icon.
     */
    public enum Section {
        FAVORITES(R.string.title_navigation_favorites, R.drawable.ic_collections_bookmark_black_24dp),
        HISTORY(R.string.title_archive_recent, R.drawable.ic_history_black_24dp),
        SHOW_INDEX;

        public int titleRes;

        public int iconRes;

        Section() {
            this.titleRes = 0;
            this.iconRes = 0;
        }

        Section(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }
}
