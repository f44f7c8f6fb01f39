package app.json;

import com.annimon.stream.function.Predicate;

/**
 * Keeps only images whose width is set. A null image throws.
 */
public final class NonNullPredicate implements Predicate<ImageLookup.Result.Image> {
	public static final NonNullPredicate INSTANCE = new NonNullPredicate();
	
	@Override
	public final boolean test(ImageLookup.Result.Image t) {
		return t.width != null;
	}
}
