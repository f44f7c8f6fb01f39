/*
 * Predicate over archive episodes that tests the program title against the stored string through
 * AppHelpers.containsIgnoreCase.
 */
package app.browser.support;

import app.feed2.ArchiveEpisodeLoader;

import app.util.AppHelpers;

import com.annimon.stream.function.Predicate;

// Matches episodes whose program title matches the search string
public final class ValueMatchesFilter implements Predicate
{
    public final String expected;

    public ValueMatchesFilter(String expectedStr)
    {
        expected = expectedStr;
    }

    @Override
    public boolean test(final Object episodeObj) {
        final String searchString = expected;
        final ArchiveEpisodeLoader.Episode episode = (ArchiveEpisodeLoader.Episode) episodeObj;
        // An episode with no program title never matches, and the null check comes first, so the
        // helper is never given a null title.
        final boolean contains =
            episode.programTitle != null &&
                AppHelpers.containsIgnoreCase(episode.programTitle, searchString);
        return contains;
    }
}
