/*
 * Returns the given stream unchanged; the shared INSTANCE serves wherever a Function from Stream
 * to Stream is required.
 */
package app.archive;

import androidx.annotation.NonNull;
import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

 public final
class IdentityMapper implements Function<Stream, Stream> {

    public static final IdentityMapper INSTANCE = new IdentityMapper();

    @NonNull
    @Override
    public Stream apply(Stream stream) {
        return stream;
    }
}
