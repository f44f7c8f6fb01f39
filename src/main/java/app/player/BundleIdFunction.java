/*
 * Reads a long from a Bundle passed as a plain Object, for stream code that needs a ToLongFunction
 * over bundles.
 */
package app.player;

import android.os.Bundle;

import app.episode.MediaSessionCallback;
import com.annimon.stream.function.ToLongFunction;

public final class BundleIdFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(final Object bundle) {
        // Bundle.getLong yields 0 when the key is absent, and a non-Bundle argument fails the
        // cast.
        return ((Bundle) bundle).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
    }

    public static final BundleIdFunction INSTANCE = new BundleIdFunction();
}
