/*
 * Turns a Metadata object into a lazy Stream that holds only its ID3 frames, ready for later
 * filtering such as picking APIC picture frames.
 */
package app.browser.support;

import com.google.android.exoplayer2.metadata.Metadata;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.google.android.exoplayer2.metadata.id3.Id3Frame;

import com.annimon.stream.function.Function;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.operator.IntMapToObj;

public final class Id3FrameMapper implements Function
{
    public static final Id3FrameMapper INSTANCE = new Id3FrameMapper();

    public Id3FrameMapper() {
        super();
    }

    @Override
    public Object apply(final Object item) {
        final Metadata tag = (Metadata) item;
        final String tag2 = PlayerMediaBrowserService.TAG;
        // Every entry from zero to length minus one is read through ByteArrayElementAccessor, then
        // select keeps the Id3Frame instances and drops entries of other metadata types.
        final IntStream range = IntStream.range(0, tag.length());
        return
            range.mapToObj
                (
                    new ByteArrayElementAccessor(tag)
                )
            .select(Id3Frame.class);
    }
}
