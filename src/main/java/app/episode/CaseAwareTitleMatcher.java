/*
 * Predicate over Channel objects that tests the channel title against a fixed text. With the flag
 * set it needs an exact match ignoring case, otherwise a case-insensitive containment check
 * through AppHelpers.
 */
package app.episode;

import app.feed2.ChannelListParser;
import app.util.AppHelpers;
import com.annimon.stream.function.Predicate;

public final class CaseAwareTitleMatcher implements Predicate {
    public final String text;
    public final boolean ignoreCase;

    /**
     * Constructor
     *
     * @param ignoreCase Ignore case
     * @param text       Text
     */
    public CaseAwareTitleMatcher(boolean ignoreCase, String text) {
        this.ignoreCase = ignoreCase;
        this.text = text;
    }

    @Override
    public final boolean test(final Object o) {
        final ChannelListParser.Channel channel = (ChannelListParser.Channel) o;
        // The title is dereferenced directly, so a null title throws NullPointerException. The
        // caller drops such channels first with NonNullCandidateFilter. Example: text "Radio" with
        // the flag set matches "RADIO" but not "Radio Two".
        return ignoreCase
                ? channel.title.equalsIgnoreCase(text)
                : AppHelpers.containsIgnoreCase(channel.title, text);
    }
}
