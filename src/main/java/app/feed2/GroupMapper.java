/*
 * Maps each regex pattern to a matcher over the held segment's rawShowName, so several patterns
 * can be tried against one name.
 */
package app.feed2;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.annimon.stream.function.Function;

public final class GroupMapper implements Function<Pattern, Matcher> {
	public final LiveShowLoader.LiveSegment source;

	public GroupMapper(LiveShowLoader.LiveSegment segment) {
		this.source = segment;
	}

	@Override public Matcher apply(Pattern pattern) {
		return pattern.matcher(source.rawShowName);
	}
}
