/*
 * Creates a String array of the requested length for typed stream-to-array conversion.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {

	public static final StringArrayFactory INSTANCE = new StringArrayFactory();

	@Override
	public String[] apply(int value) {
		return new String[value];
	}

}
