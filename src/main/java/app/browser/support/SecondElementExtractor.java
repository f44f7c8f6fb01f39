/*
 * Maps an android.util.Pair whose second element is an ID3 picture frame to that frame, dropping
 * the first element.
 */
package app.browser.support;

import android.util.Pair;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.google.android.exoplayer2.metadata.id3.ApicFrame;

import com.annimon.stream.function.Function;

public final class SecondElementExtractor implements Function
{
    public static final SecondElementExtractor INSTANCE = new SecondElementExtractor();

    public SecondElementExtractor() {
        super();
    }

    @Override
    public Object apply(final Object pairObj) {
        // The input must be an android.util.Pair; anything else throws ClassCastException.
        final Pair pair = (Pair) pairObj;
        final String tag = PlayerMediaBrowserService.TAG;
        // Returns pair.second as an ApicFrame; null passes through, and other types throw
        // ClassCastException.
        return (ApicFrame) pair.second;
    }
}
