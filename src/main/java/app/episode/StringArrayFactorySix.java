package app.episode;

public final class StringArrayFactorySix implements w1.o_2 {

	public static final StringArrayFactorySix INSTANCE = new StringArrayFactorySix();

	@Override
	public final Object a(int size) {
		String tag = MediaSessionCallback.TAG;
		// Elements start as null; a negative size throws NegativeArraySizeException.
		return new String[size];
	}
}
