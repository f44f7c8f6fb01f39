/*
 * Allocates a String array of the requested length for stream toArray calls; the stateless
 * INSTANCE can be shared.
 */
package app.playlist3;

import com.annimon.stream.function.IntFunction;

/**
 * Creates {@link java.lang.String} array instances.
 */
public final class StringArrayFactory implements IntFunction {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();


    @Override
    public final Object apply(int value) {
        return new String[value];
    }
}
