/*
 * Predicate that keeps only Channels whose title is non-null, so that later title matchers can
 * dereference the title.
 */
package app.episode;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.Predicate;

public final class NonNullCandidateFilter implements Predicate {
    public static final NonNullCandidateFilter INSTANCE = new NonNullCandidateFilter();

    @Override
    public final boolean test(final Object o) {
        return ((ChannelListParser.Channel) o).title != null;
    }
}
