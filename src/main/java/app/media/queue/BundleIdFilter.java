/*
 * Predicate that accepts a segment bundle only when its stored segment id equals the id given at
 * construction.
 */
package app.media.queue;

import android.os.Bundle;

import app.episode.MediaSessionCallback;
import com.annimon.stream.function.Predicate;

public final class BundleIdFilter implements Predicate {

    public final long id;

    public BundleIdFilter(long id) {
        this.id = id;
    }

    @Override
    public boolean test(Object segment) {
        // Bundle.getLong returns 0 for a missing key, so an id of 0 also matches bundles that
        // carry no id.
        return this.id == ((Bundle) segment).getLong(MediaSessionCallback.SEGMENTS_VALUE_ID);
    }
}
