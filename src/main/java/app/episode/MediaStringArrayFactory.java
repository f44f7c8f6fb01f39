/*
 * Array generator for calls that need an IntFunction, such as a stream's toArray: the shared
 * INSTANCE allocates a String array of the requested length, so collected elements come back typed
 * as String[].
 */
package app.episode;

import com.dalrato.wfmu.service.media.session.MediaButtonReceiver;

import org.threeten.bp.Duration;
import com.annimon.stream.function.IntFunction;

public final class MediaStringArrayFactory implements IntFunction {
    public static final MediaStringArrayFactory INSTANCE = new MediaStringArrayFactory();

    private MediaStringArrayFactory() {

    }

    @Override
    public final Object apply(final int count) {
        final Duration duration = MediaButtonReceiver.defaultDelay;
        // A zero count gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        return new String[count];
    }
}
