/*
 * Stateless Function used to project (Integer, value) pairs onto their Integer part, for example
 * to keep only the position from such a pair. The shared INSTANCE serves every caller.
 */
package app.browser.support;

import android.util.Pair;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.Function;

/**
 * Extracts the first {@link Integer} in the {@link Pair} container.
 */
public final class FirstIntegerMapper implements Function<Pair<Integer, ?>, Integer> {
    public static final FirstIntegerMapper INSTANCE = new FirstIntegerMapper();

    public FirstIntegerMapper() {
    }

    @Override
    public Integer apply(Pair<Integer, ?> pair) {
        final String TAG = PlayerMediaBrowserService.TAG;

        // Returns the stored Integer as is, so a null first component comes back as null.
        return pair.first;
    }
}
