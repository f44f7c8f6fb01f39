package app.browser.support;

import tracks.FrameArray;

import com.annimon.stream.function.IntFunction;

public final class ArrayElementAccessor implements IntFunction
{
    public final FrameArray source;

    public ArrayElementAccessor(FrameArray sourceArr)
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
