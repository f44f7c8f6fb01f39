/*
 * Maps an int index to the TrackGroup at that position of the wrapped TrackGroupArray, so the
 * groups can be streamed over an index range.
 */
package app.browser.support;

import com.google.android.exoplayer2.source.TrackGroupArray;

import com.annimon.stream.function.IntFunction;

public final class ArrayElementAccessor implements IntFunction
{
    public final TrackGroupArray source;

    public ArrayElementAccessor(TrackGroupArray sourceArr)
    {
        source = sourceArr;
    }

    @Override
    public Object apply(int index)
    {
        // Valid indexes run from zero to the array's length minus one.
        return source.get(index);
    }
}
