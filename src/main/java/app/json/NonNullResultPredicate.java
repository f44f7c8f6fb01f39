/*
 * Accepts an image only when its width is set, so later code can unbox the width without a
 * NullPointerException.
 */
package app.json;

import com.annimon.stream.function.Predicate;

public final class NonNullResultPredicate implements Predicate {
    public static final NonNullResultPredicate INSTANCE = new NonNullResultPredicate();

    @Override
    public boolean test(Object arg) {
	SpotifyAuth.JsonParsers.Image obj = (SpotifyAuth.JsonParsers.Image) arg;
	return obj.width != null;
    }
}
