/*
 * Converts any CharSequence to a String, and a null input throws NullPointerException.
 */
package app.playlist4;

import com.annimon.stream.function.Function;

public final class ToStringMapper implements Function<CharSequence, String> {

	public static final ToStringMapper INSTANCE = new ToStringMapper();

	@Override
	public String apply(CharSequence value) {
		return value.toString();
	}

}
