/*
 * Binds one text, so mapping a stream of Patterns yields each pattern's Matcher over that same
 * text, as readMetadata does.
 */
package app.stream;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.annimon.stream.function.Function;

public final class MatcherFunction implements Function<Pattern, Matcher> {

    public final String text;

    public MatcherFunction(final String text) {
        this.text = text;
    }

    @Override
    public Matcher apply(final Pattern value) {
        return value.matcher(text);
    }
}
