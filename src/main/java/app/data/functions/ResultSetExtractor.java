/*
 * Singleton stream-to-stream Function for places that need such a mapping; apply returns exactly
 * the stream object passed in.
 */
package app.data.functions;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;

public final class ResultSetExtractor
		implements Function<Stream, Stream> {
	// passes the stream through unchanged
	@Override
	public final Stream apply(Stream resultStream) {
		return resultStream;
	}
	
	public static final ResultSetExtractor INSTANCE = new ResultSetExtractor();
}
