/*
 * Unboxes Long values to primitive longs for stream mapToLong calls; a null value throws
 * NullPointerException.
 */
package app.actions;

import com.annimon.stream.function.ToLongFunction;

public final class LongUnboxer implements ToLongFunction<Long> {
	public static final LongUnboxer INSTANCE = new LongUnboxer();

	@Override
	public long applyAsLong(Long v) {
		return v; // auto-unboxing
	}
}
