/*
 * Allocates a String array of the requested length, so a stream's toArray can produce a String[]
 * rather than an Object[].
 */
package app.playback2;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object apply(int i) {
        String key = PlaybackListAdapter.PLAYBACK_POSITION_KEY;
        return new String[i];
    }
}
