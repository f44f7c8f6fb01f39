package app.browser.support;

import android.content.UriMatcher;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import util.function.i_2;

/**
 * Wraps each description as a browsable item. Only FLAG_BROWSABLE is set, so the item is not
 * flagged playable.
 */
public final class MediaItemMapper implements i_2
{
    public static final MediaItemMapper INSTANCE = new MediaItemMapper();

    @Override
    public Object apply(Object o)
    {
        final MediaDescriptionCompat description = (MediaDescriptionCompat) o;
        final UriMatcher uriMatcher = MediaTreeProvider.uriMatcher;
        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }
}
