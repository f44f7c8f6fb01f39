package app.media.queue;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

/**
 * Matches segment bundles by id; a bundle lacking the id key reads as 0.
 */
public final class BundleIdFilter implements w1.a0_2 {

    public final long id;

    public BundleIdFilter(long id) {
        this.id = id;
    }

    @Override
    public boolean test(Object segment) {
        return this.id == ((Bundle) segment).getLong(MediaSessionCallback.SEGMENTS_VALUE_ID);
    }
}
