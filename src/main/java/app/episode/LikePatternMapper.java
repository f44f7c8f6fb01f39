/*
 * Function that wraps a string in percent signs for an SQL LIKE substring match, so "jazz" becomes
 * "%jazz%".
 */
package app.episode;

import com.annimon.stream.function.Function;

public final class LikePatternMapper implements Function {
    public static final LikePatternMapper INSTANCE = new LikePatternMapper();

    @Override
    public final Object apply(final Object o) {
        // In a format string, %% writes one literal percent sign.
        return String.format("%%%s%%", (String) o);
    }
}
