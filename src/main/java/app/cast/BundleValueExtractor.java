/*
 * Maps each segment Bundle to the start offset value that AppHelpers.getBundleLong reads from it;
 * the one stateless INSTANCE can serve every caller.
 */
package app.cast;

import android.os.Bundle;

import app.episode.MediaSessionCallback;
import app.util.AppHelpers;

import com.annimon.stream.function.Function;

public final class BundleValueExtractor implements Function<Bundle, Object> {

    public static final BundleValueExtractor INSTANCE = new BundleValueExtractor();

    @Override
    public Object apply(Bundle mapValue) {
        return AppHelpers.getBundleLong(mapValue, MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
    }
}
