/*
 * Maps an adapter item to its segment key, so that item streams can be compared by track. Any
 * object that is not a TrackSegmentItem throws ClassCastException.
 */
package app.segments;

import app.feed2.SegmentsParser.Segment;

import com.annimon.stream.function.Function;

public final class ItemKeyFunction implements Function<Object, Segment> {
    public static final ItemKeyFunction INSTANCE = new ItemKeyFunction();

    @Override
    public Segment apply(Object i) {
        return ((TrackSegmentItem)i).track;
    }
}
