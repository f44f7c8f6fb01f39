/*
 * Allocates a String array of the requested length, the generator a stream's toArray takes.
 */
package app.spotify.search;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    public StringArrayFactory() {
        super();
    }

    @Override
    public String[] apply(int length) {
        return new String[length];
    }
}
