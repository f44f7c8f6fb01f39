package app.episodes;

/**
 * Array generator that returns a String[] of the requested size.
 */
public final class StringArrayFactory implements w1.o_2<String[]> {

	public static final StringArrayFactory INSTANCE = new StringArrayFactory();

	@Override
	public String[] a(final int size) {
		return new String[size];
	}
}
