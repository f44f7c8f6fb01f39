package app.playlist4;

import util.function.o_2;

public final class StringArrayFactory implements o_2<String[]> {

	public static final StringArrayFactory INSTANCE = new StringArrayFactory();

	/**
	 * Returns a String array of that length; negative throws NegativeArraySizeException.
	 */
	@Override
	public String[] a(int value) {
		return new String[value];
	}

}
