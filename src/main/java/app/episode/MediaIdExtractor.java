/*
 * Extracts the numeric row id from a media description's URI. It accepts only URIs that the
 * provider's matcher maps to the UriType at ordinal 3 and throws IllegalArgumentException for any
 * other.
 */
package app.episode;

import android.content.ContentUris;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.annimon.stream.function.ToLongFunction;

public final class MediaIdExtractor implements ToLongFunction {

	public static final MediaIdExtractor INSTANCE = new MediaIdExtractor();

	@Override
	public final long applyAsLong(Object o) {
		MediaDescriptionCompat description = (MediaDescriptionCompat) o;
		String tag = MediaSessionCallback.TAG;
		Uri mediaUri = description.getMediaUri();
		// Only URIs of the expected provider type carry a parsable id.
		if (WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match(mediaUri)).ordinal() != 3) {
			throw new IllegalArgumentException();
		}
		// parseId reads the last path segment as a long, e.g. an id path ending in 42 yields 42.
		return ContentUris.parseId(mediaUri);
	}
}
