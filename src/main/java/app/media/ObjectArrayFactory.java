package app.media;

import com.annimon.stream.function.IntFunction;

/**
 * Creates Object arrays of the requested length, for stream calls that need an array constructor.
 */
public final class ObjectArrayFactory implements IntFunction {

    public static final ObjectArrayFactory instance = new ObjectArrayFactory();

    @Override
    public final Object apply(int arg0) {
        return new Object[arg0];
    }
}
