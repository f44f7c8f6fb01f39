package app.episodes;

import android.util.Pair;
import android.util.Range;

import app.feed2.ArchiveEpisodeLoader;
import app.ui.headers.StickyHeaderAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import v1.u_2;

import z1.a0_2;
import z1.h0_2;

/**
 * Adapter for episode rows with sticky date headers; completedEpisodes holds (archiveId,
 * episodeId) pairs.
 */
public final class EpisodeListModel extends StickyHeaderAdapter<me.f_2> {

	/**
	 * Starts empty, so rows bound before the first setCompletedEpisodes show no check mark.
	 */
	public Set<Pair<Integer, Integer>> completedEpisodes = Collections.emptySet();
	public Range<jf.c_2> visibleRange;

	public EpisodeListModel(final List<me.f_2> items, final Object listeners) {
		super(null, listeners, false);
	}

	public void setCompletedEpisodes(final Iterable<Pair<Integer, Integer>> episodeIds) {
		// The old set is kept so that only rows whose membership flipped are notified.
		final Set<Pair<Integer, Integer>> previousSelection = this.completedEpisodes;
		this.completedEpisodes = u_2.m0(episodeIds).g(v1.g_2.h());
		// collect the positions whose completed state changed
		final v1.l_2 positions = v1.l_2.B(0, this.f());
		final SelectionChangeFilter filter = new SelectionChangeFilter(this, previousSelection);
		final x1.c_2 params = positions.c;
		final z1.c_2 changedPositions = new z1.c_2(positions.b, filter);
		// Changed positions are collected into a list and notified with a null payload.
		this.notifyRangesChanged(new u_2<>(params, changedPositions).g(v1.g_2.b()), null);
	}

	public void setEpisodes(final Iterable<ArchiveEpisodeLoader.Episode> items, final boolean allowGhosts) {
		// A null source is handed on to Y0 as null, not as an empty list.
		if (items == null) {
			this.Y0(null, allowGhosts);
		}
		else {
			// A fresh cache per call, so header sharing applies only within this call.
			final t.h_2<jf.n_2, DateHeaderItem> headerCache = new t.h_2<>();
			final jf.p_2 localTimeZone = jf.p_2.v();
			// sort the episodes descending, map them to items, then sort the items descending by date
			final y1.b_2 episodes = new y1.b_2<>(items);
			final Comparator episodeComparator = Collections.reverseOrder(new v1.h_2(new v1.i_2(EpisodeFieldMapper.INSTANCE)));
			final h0_2 sortedEpisodes = new h0_2<>(episodes, episodeComparator);
			final EpisodeItemFactory itemFactory = new EpisodeItemFactory(localTimeZone, headerCache);
			final a0_2 mappedItems = new a0_2<>(sortedEpisodes, itemFactory);
			final v1.h_2 itemComparator = new v1.h_2<>(new v1.i_2(ItemDateMapper.INSTANCE));
			final v1.h_2 reversedItemComparator = new v1.h_2<>(Collections.reverseOrder(itemComparator.b));
			// Second sort by row date, because rows are dated by slotDate while the first sort
			// used pubDate.
			final y1.c_2 sortedItems = new h0_2<>(mappedItems, reversedItemComparator);
			// collect the sorted items into a list
			final v1.g_2.g_3 collector = (v1.g_2.g_3) v1.g_2.b();
			// The collector's supplier, accumulator and finisher are applied by hand; a null
			// finisher means the container itself is the result.
			final Object container = collector.a.get();
			while (sortedItems.hasNext()) {
				final Object item = sortedItems.next();
				collector.b.a(container, item);
			}
			final w1.i_2 finisher = collector.c;
			final List models = (List) (finisher != null ? finisher.apply(container) : container);
			// A live row is added only when jf.c_2.w() falls inside visibleRange; that row is
			// dated at the range's lower bound.
			if (this.visibleRange != null && this.visibleRange.contains(jf.c_2.w())) {
				final jf.c_2 lastEpisodeDate = this.visibleRange.getLower();
				final jf.n_2 date = jf.n_2.q(jf.e_2.H(lastEpisodeDate, localTimeZone));
				DateHeaderItem header = headerCache.get(date);
				if (header == null) {
					// we have to cache the header so that it will always be the same instance.
					header = new DateHeaderItem(date, true);
					headerCache.put(date, header);
				}
				final me.a liveItem = new LiveEpisodeItem(header, lastEpisodeDate);
				liveItem.d = false;
				// Inserted at index 0 above the sorted rows, so the collected list must be
				// mutable.
				models.add(0, liveItem);
			}
			// Wrapped as unmodifiable so the list handed to Y0 cannot be changed through it.
			this.Y0(Collections.unmodifiableList(models), allowGhosts);
		}
	}
}
