package app.feed2;

/**
 * Pairs each pattern with the fixed value given at construction.
 */
public final class ValueMapper implements w1.i_2<bb.c_2, bb.b_2> {
	public final String value;

	public ValueMapper(String value) {
		this.value = value;
	}

	@Override public bb.b_2 apply(bb.c_2 pattern) {
		return new bb.b_2(pattern, value);
	}
}
