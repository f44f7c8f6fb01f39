package app.feed2;

/**
 * Pairs each pattern with the fixed term given at construction.
 */
public final class TermMapper implements w1.i_2<bb.c_2, bb.b_2> {
	public final String term;

	public TermMapper(String term) {
		this.term = term;
	}

	@Override public bb.b_2 apply(bb.c_2 pattern) {
		return new bb.b_2(pattern, term);
	}
}
