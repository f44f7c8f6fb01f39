package app.data.functions;

import data.provider.HistorySegmentColumns;

/**
 * Creates an array of the given length; a negative length throws.
 */
public final class ContentArrayFactory implements w1.o_2<HistorySegmentColumns[]> {
	@Override
	public final HistorySegmentColumns[] a(int length) {
		return new HistorySegmentColumns[length];
	}
	
	public static final ContentArrayFactory INSTANCE = new ContentArrayFactory();
}
