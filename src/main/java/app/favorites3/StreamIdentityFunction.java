/*
 * Returns the given Stream unchanged, so it can be passed wherever a Stream-to-Stream mapping is
 * required but no change is wanted.
 */
package app.favorites3;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Function;

public final class StreamIdentityFunction implements Function<Stream, Stream> {
    public static final StreamIdentityFunction INSTANCE = new StreamIdentityFunction();

    @Override
    public final Stream apply(final Stream stream) {
        return stream;
    }
}
