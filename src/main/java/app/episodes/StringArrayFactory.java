/*
 * Allocates a String array of the requested length, so apply(3) returns three null slots.
 */
package app.episodes;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {

	public static final StringArrayFactory INSTANCE = new StringArrayFactory();

	@Override
	public String[] apply(final int size) {
		return new String[size];
	}
}
