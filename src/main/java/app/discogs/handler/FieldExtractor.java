/*
 * Maps a navigation tab to its fragment class, for use as a mapping step over tabs in streams.
 */
package app.discogs.handler;

import com.annimon.stream.function.Function;

public final class FieldExtractor implements Function {

	public static final FieldExtractor INSTANCE = new FieldExtractor();

	@Override
	public Object apply(final Object obj) {
		return ((NavigationPagerAdapter.Tab)obj).fragmentClass;
	}
}
