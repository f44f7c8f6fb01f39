/*
 * Array factory that creates a String array of the requested length, in the form a stream's
 * toArray call takes.
 */
package app.media.queue;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public Object apply(int length) {
        // A length of 0 gives an empty array.
        return new String[length];
    }
}
