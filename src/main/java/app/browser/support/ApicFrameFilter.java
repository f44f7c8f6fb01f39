/*
 * Predicate that keeps only ID3 frames whose id is APIC, the ID3 attached-picture frame, compared
 * without regard to case; one shared stateless INSTANCE serves every caller.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.google.android.exoplayer2.metadata.id3.Id3Frame;

import com.annimon.stream.function.Predicate;

public final class ApicFrameFilter implements Predicate
{
    public static final ApicFrameFilter INSTANCE = new ApicFrameFilter();

    public ApicFrameFilter() {
        super();
    }

    @Override
    public boolean test(final Object frameObj) {
        // The input must be an Id3Frame; anything else throws ClassCastException.
        final Id3Frame frame = (Id3Frame) frameObj;
        final String tag = PlayerMediaBrowserService.TAG;
        return "APIC".equalsIgnoreCase(frame.id);
    }
}
