package app.discogs.handler;

import util.function.i_2;

/**
 * Maps a navigation tab to its fragment class; any other argument throws ClassCastException.
 */
public final class FieldExtractor implements i_2 {

	public static final FieldExtractor INSTANCE = new FieldExtractor();

	@Override
	public Object apply(final Object obj) {
		return ((NavigationPagerAdapter.Tab)obj).fragmentClass;
	}
}
