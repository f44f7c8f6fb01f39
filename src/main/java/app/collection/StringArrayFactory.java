/*
 * Array generator for Stream.toArray that builds a String array of the requested length.
 */
package app.collection;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
	public static final StringArrayFactory INSTANCE = new StringArrayFactory();

	@Override
	public final Object apply(final int length) {
		return new String[length];
	}
}
