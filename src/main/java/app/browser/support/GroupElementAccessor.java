/*
 * Maps an int index to the Format of that track in the wrapped TrackGroup; ElementStreamMapper
 * uses it over zero to the group's length minus one.
 */
package app.browser.support;

import com.google.android.exoplayer2.source.TrackGroup;

import com.annimon.stream.function.IntFunction;

public final class GroupElementAccessor implements IntFunction
{
    public final TrackGroup source;

    public GroupElementAccessor(TrackGroup sourceArr)
    {
        source = sourceArr;
    }

    @Override
    public Object apply(int index)
    {
        return source.getFormat(index);
    }
}
