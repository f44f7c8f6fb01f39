/*
 * Maps each compiled pattern to a Matcher over one fixed title, giving Matcher values of the kind
 * ExcludedDjFilter tests.
 */
package app.feed2;

import java.util.Objects;
import com.google.code.regexp.Matcher;
import com.google.code.regexp.Pattern;
import com.annimon.stream.function.Function;

public final class ShowFeedMapper implements Function<Pattern, Matcher> {
    public final String title;

    public ShowFeedMapper(String title) {
        this.title = title;
    }

    @Override
    public Matcher apply(Pattern script) {
        // A null pattern throws NullPointerException here instead of being skipped.
        Objects.requireNonNull(script);
        return script.matcher(title);
    }
}
