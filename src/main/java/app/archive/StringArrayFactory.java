/*
 * Allocates a String array of the requested size, letting toArray in joinKeys return String[]
 * instead of Object[].
 */
package app.archive;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public String[] apply(int size) {
        return new String[size];
    }
}
