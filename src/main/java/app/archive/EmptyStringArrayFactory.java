/*
 * Allocates a String array of the requested length, for example as a typed toArray generator,
 * through one shared instance.
 */
package app.archive;

import com.annimon.stream.function.IntFunction;

public final class EmptyStringArrayFactory implements IntFunction<String[]> {
    public static final IntFunction<String[]> instance = new EmptyStringArrayFactory();

    @Override
    public String[] apply(int value) {
        return new String[value];
    }
}
