package app.data.functions;

public final class ContainsStringPredicate implements w1.a0_2<String> {
	@Override
	public final boolean test(String s) {
		// Case-sensitive substring match; a null needle throws NullPointerException.
		return s.contains(needle);
	}
	
	public ContainsStringPredicate(String needle) {
		this.needle = needle;
	}
	
	public final String needle;
}
