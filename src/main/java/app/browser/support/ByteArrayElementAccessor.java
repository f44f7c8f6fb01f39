/*
 * Maps an int index to the metadata entry at that position of the wrapped Metadata; Id3FrameMapper
 * uses it over the range zero to length minus one.
 */
package app.browser.support;

import com.google.android.exoplayer2.metadata.Metadata;

import com.annimon.stream.function.IntFunction;

public final class ByteArrayElementAccessor implements IntFunction
{
    public final Metadata source;

    public ByteArrayElementAccessor(Metadata sourceArg)
    {
        source = sourceArg;
    }

    @Override
    public Object apply(int index)
    {
        return source.get(index);
    }
}
