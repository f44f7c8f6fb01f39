/*
 * Maps a position to the item that the source fragment's adapter holds there, reading the adapter
 * at each call rather than at construction.
 */
package app.episodes;

import com.annimon.stream.function.Function;
import eu.davidea.flexibleadapter.items.IFlexible;

@SuppressWarnings("PublicInnerClass")
public final class IndexedItemMapper implements Function<Integer, IFlexible> {

	public final EpisodeListFragment source;

	public IndexedItemMapper(final EpisodeListFragment source) {
		this.source = source;
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public IFlexible apply(final Integer index) {
		return this.source.adapter.getItem(index);
	}
}
