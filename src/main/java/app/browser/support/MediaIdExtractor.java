/*
 * Maps an archive episode to its pubDate field; going by the code, the publication instant is
 * returned as is and no id string is built.
 */
package app.browser.support;

import android.content.UriMatcher;

import app.feed2.ArchiveEpisodeLoader;

import com.annimon.stream.function.Function;

public final class MediaIdExtractor implements Function
{
    public static final MediaIdExtractor INSTANCE = new MediaIdExtractor();

    public MediaIdExtractor() {
        super();
    }

    @Override
    public Object apply(final Object episodeObj) {
        // The input must be an ArchiveEpisodeLoader.Episode; anything else throws
        // ClassCastException.
        final ArchiveEpisodeLoader.Episode episode = (ArchiveEpisodeLoader.Episode) episodeObj;
        final UriMatcher matcher = MediaTreeProvider.uriMatcher;
        return episode.pubDate;
    }
}
