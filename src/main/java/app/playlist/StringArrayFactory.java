/*
 * Array generator for stream toArray calls; it returns a String array of the requested length.
 */
package app.playlist;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory
        implements IntFunction {
    public static final app.playlist.StringArrayFactory INSTANCE = new app.playlist.StringArrayFactory();

    @Override
    public Object apply(final int length) {
        return new String[length];
    }
}
