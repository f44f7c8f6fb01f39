package app.player;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

public final class BundleIdFunction implements w1.e0_2 {
    @Override
    public final long a(final Object bundle) {
        // A missing key yields 0, the Bundle.getLong default.
        return ((Bundle) bundle).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
    }

    public static final BundleIdFunction INSTANCE = new BundleIdFunction();
}
