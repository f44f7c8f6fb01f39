/*
 * Shared array constructor producing a boxed Long array of the requested length, for stream
 * toArray calls.
 */
package app.data.functions;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory implements IntFunction<Long[]> {
	@Override
	public final Long[] apply(int length) {
		return new Long[length];
	}
	
	public static final LongArrayFactory INSTANCE = new LongArrayFactory();
}
