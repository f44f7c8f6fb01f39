package app.playlist4;

import util.function.o_2;

public final class LongArrayFactory2 implements o_2<Long[]> {

	public static final LongArrayFactory2 INSTANCE = new LongArrayFactory2();

	/**
	 * Boxed Long array whose slots start null; negative size throws.
	 */
	@Override
	public Long[] a(int size) {
		return new Long[size];
	}

}
