/*
 * Stream mapper that gives each element's toString and passes null elements through as null.
 */
package app.collection;

import com.annimon.stream.function.Function;

public final class ToStringMapper implements Function {
	public static final ToStringMapper INSTANCE = new ToStringMapper();

	@Override
	public final Object apply(final Object object) {
		return object == null? null: object.toString();
	}
}
