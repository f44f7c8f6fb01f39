package app.feed2;

public final class StartOffsetGetter implements w1.i_2<SegmentsParser.Segment, jf.b_2> {

	/**
	 * A shared stateless instance. The offset it returns may be null.
	 */
	public static final StartOffsetGetter INSTANCE = new StartOffsetGetter();

	@Override
	public jf.b_2 apply(SegmentsParser.Segment segment) {
		return segment.startOffset;
	}
}
