/*
 * Turns each Pattern into a Matcher over the stored label, so a stream of patterns can be tested
 * against one string. A null pattern throws NullPointerException.
 */
package app.media;

import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;

import java.util.Objects;
import com.annimon.stream.function.Function;

/**
 * Wraps each Pattern in a Matcher carrying this fixed label.
 */
public final class PrefixedTransform implements Function {
	public final String label;

	public PrefixedTransform(String label) {
		this.label = label;
	}

	@Override
	public final Object apply(Object o) {
		String label = this.label;
		Pattern episode = (Pattern) o;
		Objects.requireNonNull(episode);
		return episode.matcher(label);
	}
}
