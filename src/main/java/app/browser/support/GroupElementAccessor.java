package app.browser.support;

import tracks.FrameTable;

import com.annimon.stream.function.IntFunction;

public final class GroupElementAccessor implements IntFunction
{
    public final FrameTable source;

    public GroupElementAccessor(FrameTable sourceArr)
    {
        source = sourceArr;
    }

    @Override
    public Object apply(int index)
    {
        // Returns elements[index]; indexes outside the array throw ArrayIndexOutOfBoundsException.
        return source.elements[index];
    }
}
