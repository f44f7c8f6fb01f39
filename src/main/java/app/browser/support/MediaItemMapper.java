/*
 * Wraps each media description in a MediaItem flagged as browsable, so clients treat it as a
 * folder to open rather than an item to play.
 */
package app.browser.support;

import android.content.UriMatcher;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.annimon.stream.function.Function;

public final class MediaItemMapper implements Function
{
    public static final MediaItemMapper INSTANCE = new MediaItemMapper();

    @Override
    public Object apply(Object o)
    {
        final MediaDescriptionCompat description = (MediaDescriptionCompat) o;
        final UriMatcher uriMatcher = MediaTreeProvider.uriMatcher;
        // Only FLAG_BROWSABLE is set; FLAG_PLAYABLE is not.
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
}
