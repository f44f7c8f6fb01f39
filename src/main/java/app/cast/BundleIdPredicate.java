/*
 * Stream filter that accepts a Bundle when the long stored under the segment id key equals the
 * expected id.
 */
package app.cast;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

import com.annimon.stream.function.Predicate;

public final class BundleIdPredicate implements Predicate<Bundle> {

    public final long expectedId;

    public BundleIdPredicate(long expectedId) {
        this.expectedId = expectedId;
    }

    @Override
    public boolean test(Bundle bundle) {
        // Bundle.getLong returns 0 for a missing key, so an expected id of 0 also matches bundles
        // that lack the key.
        return expectedId == bundle.getLong(MediaSessionCallback.SEGMENTS_VALUE_ID);
    }
}
