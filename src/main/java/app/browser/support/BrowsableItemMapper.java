/*
 * Wraps each MediaDescriptionCompat in a MediaBrowserCompat.MediaItem, turning a stream of
 * descriptions into items a media browser can return.
 */
package app.browser.support;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.annimon.stream.function.Function;

public final class BrowsableItemMapper implements Function
{
    public static final BrowsableItemMapper INSTANCE = new BrowsableItemMapper();

    public BrowsableItemMapper() {
        super();
    }

    @Override
    public Object apply(final Object descriptionObj) {
        final MediaDescriptionCompat description = (MediaDescriptionCompat) descriptionObj;
        // Only FLAG_PLAYABLE is set, so clients treat every item as a leaf they can play, never as
        // a folder to browse into.
        return
            new MediaBrowserCompat.MediaItem
            (
                description,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            );
    }
}
