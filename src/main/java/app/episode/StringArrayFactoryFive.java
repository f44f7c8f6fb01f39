package app.episode;

import jf.b_2;

public final class StringArrayFactoryFive implements w1.o_2 {

	public static final StringArrayFactoryFive INSTANCE = new StringArrayFactoryFive();

	@Override
	public final Object a(int size) {
		b_2 duration = PlayerCallback.DURATION;
		// Elements start as null; a negative size throws NegativeArraySizeException.
		return new String[size];
	}
}
