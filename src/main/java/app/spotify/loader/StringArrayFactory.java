/*
 * Array generator that creates a String array of the requested length; TrackSearchLoader uses it
 * when joining its query parts.
 */
package app.spotify.loader;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public String[] apply(int length) {
        return new String[length];
    }
}
