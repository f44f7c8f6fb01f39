/*
 * Predicate that keeps only APIC frames carrying picture bytes and rejects frames whose
 * pictureData is null or has zero length.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.google.android.exoplayer2.metadata.id3.ApicFrame;

import com.annimon.stream.function.Predicate;

public final class HasDataFilter implements Predicate
{
    public static final HasDataFilter INSTANCE = new HasDataFilter();

    public HasDataFilter() {
        super();
    }

    @Override
    public boolean test(final Object item) {
        // The input must already be an ApicFrame, so this filter runs after frames have been
        // narrowed to that type.
        final ApicFrame payload = (ApicFrame) item;
        final String tag = PlayerMediaBrowserService.TAG;
        return payload.pictureData != null && payload.pictureData.length > 0;
    }
}
