package app.episode;

import jf.b_2;

/**
 * Shared stateless factory that builds a String array of the requested length.
 */
public final class StringArrayFactoryOne implements w1.o_2 {

	public static final StringArrayFactoryOne INSTANCE = new StringArrayFactoryOne();

	@Override
	public final Object a(int size) {
		b_2 duration = PlayerCallback.DURATION;
		// Elements start as null; a negative size throws NegativeArraySizeException.
		return new String[size];
	}
}
