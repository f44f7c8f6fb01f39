/*
 * Creates boxed Long arrays of the requested length through one shared instance.
 */
package app.media;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory2 implements IntFunction {
	public static final LongArrayFactory2 INSTANCE = new LongArrayFactory2();

	@Override
	public final Object apply(int value) {
		return new Long[value];
	}
}
