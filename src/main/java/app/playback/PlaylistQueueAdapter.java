/*
 * Shows tracks from paged loader results in a sticky-header list topped by an attribution header.
 * setItems flattens every loaded page, in index order, into list items and replaces or appends the
 * data set, also storing the total and the page size. onBindViewHolder uses those values to ask
 * the listener for another page when the last row is bound. The constructor's listener doubles as
 * the endless-scroll listener and, if it implements that interface, the annotation click listener.
 */
package app.playback;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.einzelcode.woofmoo.R;

import app.detail.AttributionItem;
import app.detail.ItemDetailFragment;
import app.json.SpotifyAuth.JsonParsers;
import app.spotify.loader.PagedLoader;
import app.ui.headers.StickyHeaderAdapter;

import java.util.Iterator;
import java.util.List;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFlatMap;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class PlaylistQueueAdapter extends StickyHeaderAdapter<IFlexible<?>> {
	public int itemCount;
	
	public final FlexibleAdapter.EndlessScrollListener pageListener;
	
	static {
		INITIAL_INDEX = 0;
	}
	
	public static final int INITIAL_INDEX;
	
	public PlaylistQueueAdapter(List<EpisodeListItem> items, Object listener, Context context) {
		super(null, listener, false);
		
		// A listener that is not an EndlessScrollListener throws ClassCastException here; null is
		// allowed and turns off page requests.
		this.pageListener = (FlexibleAdapter.EndlessScrollListener) listener;
		
		// Add the attribution item
		final CharSequence attributionText;
		{
			final CharSequence rawText =
				context.getText(R.string.attribution_heavily_played_spotify);
			
			CharSequence parsedText;
			// A listener without AnnotationClickListener makes the cast fail, and the plain text
			// is kept.
			try {
				parsedText = ItemDetailFragment.addAnnotationClicks(
						rawText, (ItemDetailFragment.AnnotationClickListener) listener);
			} catch (ClassCastException err) {
				parsedText = rawText;
			}
			
			attributionText = parsedText;
		}
		this.addScrollableHeader(new AttributionItem(attributionText));
	}
	
	@SuppressWarnings("unchecked")
	public void setItems(PagedLoader.PageCollection<JsonParsers.TrackPage> pageCollection, boolean appendPage) {
		this.setEndlessTargetCount((pageCollection == null)
			? 0
			: pageCollection.getTotal());
		
		// Page size, used to turn an item position into a page number; zero when there are no
		// pages, which also blocks page requests.
		this.itemCount = (pageCollection == null)
			? 0
			: pageCollection.getPageSize();
		
		final List<EpisodeListItem> playlistItems;
		if (pageCollection == null) {
			playlistItems = null;
		} else {
			// Flat-maps the pages, in index order, into their items and collects them into a list
			final IntStream pageIndices = IntStream.range(0, pageCollection.pages.size());
			// Pages are read by storage index 0 to size-1, not by key lookup.
			final IntFunction pageAt = pageCollection.pages::valueAt;
			final IntMapToObj pages = new IntMapToObj<>(pageIndices.iterator(), pageAt);
			final Iterator iterator = new ObjFlatMap<>(pages, PlaylistItemListMapper.INSTANCE);
			final Collector collector = Collectors.toList();
			final Object container = ((Collector) collector).supplier().get();
			while (iterator.hasNext()) {
				final Object element = iterator.next();
				((Collector) collector).accumulator().accept(container, element);
			}
			final Function finisher = ((Collector) collector).finisher();
			playlistItems = (List<EpisodeListItem>) (finisher != null ? finisher.apply(container) : container);
		}
		
		this.updateDataSet((List) playlistItems, appendPage);
	}
	
	/**
	 * When the last item is bound to a view and not all items are listed yet, notifies the
	 * listener with its position and the page it belongs to.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
		super.onBindViewHolder(holder, position, payloads);
		
		// Only the last row triggers a request, and only while the shown count falls short of the
		// total.
		if ((this.pageListener != null)
				&& (this.itemCount > 0)
				&& (this.getMainItemCount() != this.getEndlessTargetCount())
				&& (position + 1 == this.getItemCount())) {
			EpisodeListItem item = EpisodeListItem.class.cast(this.getItem(position));
			if (item != null) {
				// Integer division gives the page: with itemCount 20 and an item position of 45,
				// page 45 / 20 = 2 is requested.
				this.pageListener
						.onLoadMore(position, item.position / this.itemCount);
			}
		}
	}
}
