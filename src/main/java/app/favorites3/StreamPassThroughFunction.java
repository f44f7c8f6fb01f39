/*
 * Passes a Stream through as is, for use where a Stream mapping function is expected and the
 * values need no transformation.
 */
package app.favorites3;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

public final class StreamPassThroughFunction implements Function<Stream, Stream> {
    public static final StreamPassThroughFunction INSTANCE = new StreamPassThroughFunction();

    @Override
    public final Stream apply(Stream values) {
        return values;
    }
}
