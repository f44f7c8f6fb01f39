/*
 * Creates Object arrays of the requested length, for stream calls that need an array constructor.
 */
package app.media;

import com.annimon.stream.function.IntFunction;

public final class ArrayFactory implements IntFunction {

    public static final ArrayFactory instance = new ArrayFactory();

    @Override
    public final Object apply(int arg0) {
        return new Object[arg0];
    }
}
