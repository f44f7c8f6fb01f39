/*
 * Singleton stream-to-stream Function for places that need such a mapping; apply hands back the
 * same stream object it receives.
 */
package app.data.functions;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;

public final class KeySetExtractor
		implements Function<Stream, Stream> {
	// passes the stream through unchanged
	@Override
	public final Stream apply(Stream stream) {
		return stream;
	}
	
	public static final KeySetExtractor INSTANCE = new KeySetExtractor();
}
