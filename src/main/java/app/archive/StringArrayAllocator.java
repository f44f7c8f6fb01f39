/*
 * Creates a String array of the requested size; one shared instance serves as a typed toArray
 * generator.
 */
package app.archive;

import com.annimon.stream.function.IntFunction;

public final class StringArrayAllocator implements IntFunction<String[]> {
    public static final IntFunction<String[]> instance = new StringArrayAllocator();

    @Override
    public String[] apply(int value) {
        return new String[value];
    }
}
