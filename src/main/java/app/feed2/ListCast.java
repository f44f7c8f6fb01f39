/*
 * Casts any object to a Stream through the shared INSTANCE; non-Streams throw ClassCastException.
 */
package app.feed2;

import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

public final class ListCast implements Function<Object, Stream> {

	public static final ListCast INSTANCE = new ListCast();

	@Override
	public Stream apply(Object o) {
		return (Stream) o;
	}
}
