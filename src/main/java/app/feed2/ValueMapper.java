/*
 * Maps each regex pattern to a matcher over the stored value, letting several patterns be tried
 * against one string.
 */
package app.feed2;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.annimon.stream.function.Function;

public final class ValueMapper implements Function<Pattern, Matcher> {
	public final String value;

	public ValueMapper(String value) {
		this.value = value;
	}

	@Override public Matcher apply(Pattern pattern) {
		return pattern.matcher(value);
	}
}
