package app.collection;

import util.function.i_2;

public final class ToStringMapper implements i_2 {
	public static final ToStringMapper INSTANCE = new ToStringMapper();

	@Override
	public final Object apply(final Object object) {
		// Null passes through as null instead of throwing.
		return object == null? null: object.toString();
	}
}
