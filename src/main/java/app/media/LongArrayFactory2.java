package app.media;

/**
 * Produces boxed Long arrays of the requested length, not long[].
 */
public final class LongArrayFactory2 implements w1.o_2 {
	public static final LongArrayFactory2 INSTANCE = new LongArrayFactory2();

	@Override
	public final Object a(int value) {
		return new Long[value];
	}
}
