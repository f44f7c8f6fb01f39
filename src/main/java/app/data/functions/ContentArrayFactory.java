/*
 * Shared array constructor for stream toArray calls, creating a HistorySegmentColumns array of
 * exactly the requested length.
 */
package app.data.functions;

import data.provider.HistorySegmentColumns;
import com.annimon.stream.function.IntFunction;

public final class ContentArrayFactory implements IntFunction<HistorySegmentColumns[]> {
	@Override
	public final HistorySegmentColumns[] apply(int length) {
		return new HistorySegmentColumns[length];
	}
	
	public static final ContentArrayFactory INSTANCE = new ContentArrayFactory();
}
