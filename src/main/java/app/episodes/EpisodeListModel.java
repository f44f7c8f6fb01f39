package app.episodes;

import android.util.Pair;
import android.util.Range;

import androidx.collection.ArrayMap;
import app.feed2.ArchiveEpisodeLoader;
import app.ui.headers.StickyHeaderAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import com.annimon.stream.Stream;

import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjSorted;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.YearMonth;
import org.threeten.bp.ZoneId;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.iterator.LsaExtIterator;
import com.annimon.stream.internal.Params;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Adapter for episode rows with sticky date headers; completedEpisodes holds (archiveId,
 * episodeId) pairs.
 */
public final class EpisodeListModel extends StickyHeaderAdapter<IFlexible> {

	/**
	 * Starts empty, so rows bound before the first setCompletedEpisodes show no check mark.
	 */
	public Set<Pair<Integer, Integer>> completedEpisodes = Collections.emptySet();
	public Range<Instant> visibleRange;

	public EpisodeListModel(final List<IFlexible> items, final Object listeners) {
		super(null, listeners, false);
	}

	public void setCompletedEpisodes(final Iterable<Pair<Integer, Integer>> episodeIds) {
		// The old set is kept so that only rows whose membership flipped are notified.
		final Set<Pair<Integer, Integer>> previousSelection = this.completedEpisodes;
		this.completedEpisodes = Stream.ofNullable(episodeIds).collect(Collectors.toUnmodifiableSet());
		// collect the positions whose completed state changed
		final IntStream positions = IntStream.range(0, this.getItemCount());
		final SelectionChangeFilter filter = new SelectionChangeFilter(this, previousSelection);
		final IntFilter changedPositions = new IntFilter(positions.iterator(), filter);
		// Changed positions are collected into a list and notified with a null payload.
		this.notifyRangesChanged(Stream.of(changedPositions).collect(Collectors.toList()), null);
	}

	public void setEpisodes(final Iterable<ArchiveEpisodeLoader.Episode> items, final boolean allowGhosts) {
		// A null source is handed on to updateDataSet as null, not as an empty list.
		if (items == null) {
			this.updateDataSet(null, allowGhosts);
		}
		else {
			// A fresh cache per call, so header sharing applies only within this call.
			final ArrayMap<YearMonth, DateHeaderItem> headerCache = new ArrayMap<>();
			final ZoneId localTimeZone = ZoneId.systemDefault();
			// sort the episodes descending, map them to items, then sort the items descending by date
			final LazyIterator episodes = new LazyIterator<>(items);
			final Comparator episodeComparator = Collections.reverseOrder(new ComparatorCompat(ComparatorCompat.comparing((Function) EpisodeFieldMapper.INSTANCE)));
			final ObjSorted sortedEpisodes = new ObjSorted<>(episodes, episodeComparator);
			final EpisodeItemFactory itemFactory = new EpisodeItemFactory(localTimeZone, headerCache);
			final ObjMap mappedItems = new ObjMap<>(sortedEpisodes, itemFactory);
			final ComparatorCompat itemComparator = new ComparatorCompat<>(ComparatorCompat.comparing(ItemDateMapper.INSTANCE));
			final ComparatorCompat reversedItemComparator = itemComparator.reversed();
			// Second sort by row date, because rows are dated by slotDate while the first sort
			// used pubDate.
			final LsaExtIterator sortedItems = new ObjSorted<>(mappedItems, reversedItemComparator);
			// collect the sorted items into a list
			final Collector collector = (Collector) Collectors.toList();
			// The collector's supplier, accumulator and finisher are applied by hand; a null
			// finisher means the container itself is the result.
			final Object container = collector.supplier().get();
			while (sortedItems.hasNext()) {
				final Object item = sortedItems.next();
				collector.accumulator().accept(container, item);
			}
			final Function finisher = collector.finisher();
			final List models = (List) (finisher != null ? finisher.apply(container) : container);
			// A live row is added only when Instant.now() falls inside visibleRange; that row is
			// dated at the range's lower bound.
			if (this.visibleRange != null && this.visibleRange.contains(Instant.now())) {
				final Instant lastEpisodeDate = this.visibleRange.getLower();
				final YearMonth date = YearMonth.from(LocalDateTime.ofInstant(lastEpisodeDate, localTimeZone));
				DateHeaderItem header = headerCache.get(date);
				if (header == null) {
					// we have to cache the header so that it will always be the same instance.
					header = new DateHeaderItem(date, true);
					headerCache.put(date, header);
				}
				final AbstractFlexibleItem liveItem = new LiveEpisodeItem(header, lastEpisodeDate);
				liveItem.setSelectable(false);
				// Inserted at index 0 above the sorted rows, so the collected list must be
				// mutable.
				models.add(0, liveItem);
			}
			// Wrapped as unmodifiable so the list handed to updateDataSet cannot be changed through it.
			this.updateDataSet(Collections.unmodifiableList(models), allowGhosts);
		}
	}
}
