/*
 * Predicate that accepts a string when it contains the needle substring; testing a null string
 * throws NullPointerException.
 */
package app.data.functions;

import com.annimon.stream.function.Predicate;

public final class ContainsStringPredicate implements Predicate<String> {
	@Override
	public final boolean test(String s) {
		return s.contains(needle);
	}
	
	public ContainsStringPredicate(String needle) {
		this.needle = needle;
	}
	
	public final String needle;
}
