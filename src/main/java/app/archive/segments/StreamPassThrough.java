/*
 * Returns the given string stream unchanged, so a stream of streams can be flattened by using it
 * as the flatMap mapper.
 */
package app.archive.segments;

import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

public final class StreamPassThrough implements Function<Stream<String>, Stream<String>> {

    public static final StreamPassThrough INSTANCE = new StreamPassThrough();

    @Override
    public Stream<String> apply(Stream<String> stringStream) {
        return stringStream;
    }
}
