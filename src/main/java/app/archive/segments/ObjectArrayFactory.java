/*
 * Shared constructor of Object arrays of the requested length, for stream toArray calls.
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class ObjectArrayFactory implements IntFunction<Object[]> {

    public static final ObjectArrayFactory INSTANCE = new ObjectArrayFactory();

    @Override
    public Object[] apply(int size) {
        return new Object[size];
    }
}
