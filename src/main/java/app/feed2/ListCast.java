package app.feed2;

/**
 * Unchecked cast: a null passes through, any other type throws.
 */
public final class ListCast implements w1.i_2<Object, v1.u_2> {

	public static final ListCast INSTANCE = new ListCast();

	@Override
	public v1.u_2 apply(Object o) {
		return (v1.u_2) o;
	}
}
