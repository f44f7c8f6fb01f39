package app.media;

import com.annimon.stream.function.IntFunction;

/**
 * Creates boxed Long arrays of the requested length, so that streams of Long can be turned into
 * Long[].
 */
public final class LongArrayFactory implements IntFunction {

    public static final LongArrayFactory instance = new LongArrayFactory();

    @Override
    public final Object apply(int arg0) {
        return new Long[arg0];
    }
}
