/*
 * Allocates a String array of the requested length, the generator form a stream's toArray takes.
 */
package app.favorites;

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
