package app.json;

/**
 * Keeps only images whose width is set. A null image throws.
 */
public final class NonNullPredicate implements w1.a0_2<ImageLookup.Result.Image> {
	public static final NonNullPredicate INSTANCE = new NonNullPredicate();
	
	@Override
	public final boolean test(ImageLookup.Result.Image t) {
		return t.width != null;
	}
}
