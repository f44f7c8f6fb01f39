/*
 * Stateless function that wraps each description as a media item. Only the playable flag is set,
 * so clients can play the item but cannot open it as a browsable folder.
 */
package app.browser.support;

import android.content.UriMatcher;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.annimon.stream.function.Function;

/**
 * Converts a {@link MediaDescriptionCompat} to a {@link MediaBrowserCompat.MediaItem}.
 */
public final class MediaItemMapper2 implements Function<MediaDescriptionCompat, MediaBrowserCompat.MediaItem> {

    /** Stateless singleton */
    public static final MediaItemMapper2 INSTANCE = new MediaItemMapper2();

    public MediaItemMapper2() {
    }

    @Override
    public MediaBrowserCompat.MediaItem apply(MediaDescriptionCompat descr) {
        final UriMatcher uriMatcher = MediaTreeProvider.uriMatcher;

        // FLAG_PLAYABLE alone; FLAG_BROWSABLE is not added.
        return new MediaBrowserCompat.MediaItem(descr, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }
}
