package app.browser.support;

import metadata.Id3Tag;

import com.annimon.stream.function.IntFunction;

public final class ByteArrayElementAccessor implements IntFunction
{
    public final Id3Tag source;

    public ByteArrayElementAccessor(Id3Tag sourceArg)
    {
        source = sourceArg;
    }

    @Override
    public Object apply(int index)
    {
        // Returns frames[index]; out-of-range indexes throw ArrayIndexOutOfBoundsException.
        return source.frames[index];
    }
}
