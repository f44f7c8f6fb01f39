package app.playlist4;

import util.function.i_2;

public final class ToStringMapper implements i_2<CharSequence, String> {

	public static final ToStringMapper INSTANCE = new ToStringMapper();

	/**
	 * Copies any CharSequence into a String; null input throws NullPointerException.
	 */
	@Override
	public String apply(CharSequence value) {
		return value.toString();
	}

}
