/*
 * Reads a long from a Bundle under MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET through
 * AppHelpers.getBundleLong, as a stream mapping function; one shared INSTANCE serves every caller.
 */
package app.playback2;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

import app.util.AppHelpers;
import com.annimon.stream.function.Function;

public final class BundleKeyExtractor implements Function {

    public static final BundleKeyExtractor INSTANCE = new BundleKeyExtractor();

    @Override
    public final Object apply(Object o) {
        Bundle v = (Bundle) o;
        int id = QueueFragment.DEFAULT_FLAGS;
        return AppHelpers.getBundleLong(v, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
    }
}
