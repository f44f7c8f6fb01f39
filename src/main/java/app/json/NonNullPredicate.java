/*
 * Keeps only images whose width is set; the one shared INSTANCE works because it holds no state.
 */
package app.json;

import com.annimon.stream.function.Predicate;

public final class NonNullPredicate implements Predicate<SpotifyAuth.JsonParsers.Image> {
	public static final NonNullPredicate INSTANCE = new NonNullPredicate();
	
	@Override
	public final boolean test(SpotifyAuth.JsonParsers.Image t) {
		return t.width != null;
	}
}
