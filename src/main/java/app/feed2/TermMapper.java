/*
 * Maps each pattern to a matcher over the fixed term; Segment's constructor uses it to test a
 * title against set-break patterns.
 */
package app.feed2;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.annimon.stream.function.Function;

public final class TermMapper implements Function<Pattern, Matcher> {
	public final String term;

	public TermMapper(String term) {
		this.term = term;
	}

	@Override public Matcher apply(Pattern pattern) {
		return pattern.matcher(term);
	}
}
