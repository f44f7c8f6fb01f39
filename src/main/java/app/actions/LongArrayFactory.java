/*
 * Array generator that returns a boxed Long array of the requested size for stream toArray calls.
 */
package app.actions;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory implements IntFunction {

    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    @Override
    public final Object apply(int size) {
        return new Long[size];
    }

}
