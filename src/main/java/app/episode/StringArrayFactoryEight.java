package app.episode;

public final class StringArrayFactoryEight implements w1.o_2 {

	public static final StringArrayFactoryEight INSTANCE = new StringArrayFactoryEight();

	@Override
	public final Object a(int size) {
		String tag = MediaPlaybackCallback.TAG;
		// Elements start as null; a negative size throws NegativeArraySizeException.
		return new String[size];
	}
}
