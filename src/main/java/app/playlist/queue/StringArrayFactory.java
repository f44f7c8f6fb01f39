/*
 * Array generator for Stream.toArray that returns a String[] of the requested length, so the
 * stream's result can be used where a String[] is needed.
 */
package app.playlist.queue;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object apply(int i0) {
        String str1 = PlaylistQueue.ITEM_ID_COLUMN;
        return new String[i0];
    }
}
