/*
 * Shared array constructor that yields an empty SegmentPagerAdapter.Segment array of the requested
 * size, for stream toArray calls.
 */
package app.detail;

import com.annimon.stream.function.IntFunction;

public final class ArrayFactory
        implements IntFunction {

    public static final ArrayFactory INSTANCE = new ArrayFactory();

    @Override
    public final Object apply(final int size_) {
        return new SegmentPagerAdapter.Segment[size_];
    }
}
