/*
 * Creates a Long array of the requested length for typed stream-to-array conversion.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory2 implements IntFunction<Long[]> {

	public static final LongArrayFactory2 INSTANCE = new LongArrayFactory2();

	@Override
	public Long[] apply(int size) {
		return new Long[size];
	}

}
