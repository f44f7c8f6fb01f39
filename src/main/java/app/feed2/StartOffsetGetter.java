/*
 * Returns a segment's start offset, possibly null; SegmentsParser maps collected segments through
 * it before dropping nulls.
 */
package app.feed2;

import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;

public final class StartOffsetGetter implements Function<SegmentsParser.Segment, Duration> {

	public static final StartOffsetGetter INSTANCE = new StartOffsetGetter();

	@Override
	public Duration apply(SegmentsParser.Segment segment) {
		return segment.startOffset;
	}
}
