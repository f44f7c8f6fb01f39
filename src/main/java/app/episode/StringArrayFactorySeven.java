package app.episode;

public final class StringArrayFactorySeven implements w1.o_2 {

	public static final StringArrayFactorySeven INSTANCE = new StringArrayFactorySeven();

	@Override
	public final Object a(int size) {
		String tag = MediaPlaybackCallback.TAG;
		// Elements start as null; a negative size throws NegativeArraySizeException.
		return new String[size];
	}
}
