/*
 * Predicate over indexed Bundles. It keeps only the entries whose segment start offset is present
 * and not later than maxTime.
 */
package app.browser.support;

import android.os.Bundle;

import app.episode.MediaSessionCallback;
import app.util.AppHelpers;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.IntPair;
import com.annimon.stream.function.Predicate;

public final class MaxTimestampFilter implements Predicate<IntPair<Bundle>> {
    public final long maxTime;

    public MaxTimestampFilter(long maxTime) {
        this.maxTime = maxTime;
    }

    @Override
    public boolean test(IntPair<Bundle> entry) {
        final String TAG = PlayerMediaBrowserService.TAG;
        final long maxTime = this.maxTime;

        Long offset = AppHelpers.getBundleLong(entry.getSecond(),
                MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
        // Entries without the offset are rejected. The bound is inclusive: with maxTime 5000, an
        // offset of 5000 is kept and 5001 is dropped.
        return offset != null && offset <= maxTime;
    }
}
