package app.episode;

public final class StringArrayFactoryFour implements w1.o_2 {

	public static final StringArrayFactoryFour INSTANCE = new StringArrayFactoryFour();

	@Override
	public final Object a(int size) {
		String tag = MediaSessionCallback.TAG;
		// Elements start as null; a negative size throws NegativeArraySizeException.
		return new String[size];
	}
}
