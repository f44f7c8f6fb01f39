package app.episodes;

/**
 * Resolves an adapter position to the item currently held at that position in the fragment's
 * adapter.
 */
@SuppressWarnings("PublicInnerClass")
public final class IndexedItemMapper implements w1.i_2<Integer, me.f_2> {

	public final EpisodeListFragment source;

	public IndexedItemMapper(final EpisodeListFragment source) {
		this.source = source;
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public me.f_2 apply(final Integer index) {
		return this.source.adapter.i0(index);
	}
}
