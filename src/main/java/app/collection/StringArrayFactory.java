package app.collection;

import util.function.o_2;

/**
 * Gives a String array of the asked length for collecting into an array.
 */
public final class StringArrayFactory implements o_2 {
	public static final StringArrayFactory INSTANCE = new StringArrayFactory();

	@Override
	public final Object a(final int length) {
		return new String[length];
	}
}
