/*
 * Predicate over Strings that compares each element with a fixed text: with the flag set it needs
 * a whole-string match ignoring case, otherwise a substring match after lowercasing both sides.
 */
package app.episode;

import com.annimon.stream.function.Predicate;

public final class CaseAwareContainsFilter implements Predicate {
    public final String text;
    public final boolean ignoreCase;

    /**
     * Constructor
     *
     * @param ignoreCase Ignore case
     * @param text       Text
     */
    public CaseAwareContainsFilter(boolean ignoreCase, String text) {
        this.ignoreCase = ignoreCase;
        this.text = text;
    }

    @Override
    public final boolean test(final Object o) {
        final String string = (String) o;
        // Both branches ignore case, and the flag only picks whole match or substring. Text "show"
        // matches "SHOW" either way, but matches "My Show" only when the flag is false. A null
        // element throws NullPointerException.
        return ignoreCase
                ? string.equalsIgnoreCase(text)
                : string.toLowerCase().contains(text.toLowerCase());
    }
}
