/*
 * Array generator for toArray calls: given a size, it returns a new String array of that length.
 */
package app.cast;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public String[] apply(int size) {
        return new String[size];
    }
}
