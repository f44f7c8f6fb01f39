/*
 * Maps a segment bundle to the long stored under its start-offset key, as read by
 * AppHelpers.getBundleLong, for use as a stream mapping function.
 */
package app.media.queue;

import android.os.Bundle;

import app.episode.MediaSessionCallback;

import app.util.AppHelpers;
import com.annimon.stream.function.Function;

/**
 * Maps a segment bundle to its value under SEGMENTS_VALUE_START_OFFSET.
 */
public final class BundleConverter implements Function {

    /**
     * A single shared instance is enough because the converter keeps no state.
     */
    public static final BundleConverter INSTANCE = new BundleConverter();

    @Override
    public Object apply(Object object) {
        final Bundle segmentBundle = (Bundle) object;
        return AppHelpers.getBundleLong(
                segmentBundle,
                MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
    }
}
