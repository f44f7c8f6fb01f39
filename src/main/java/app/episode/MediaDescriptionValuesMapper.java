/*
 * Converts a MediaDescriptionCompat back into playlist-entry column values. It reads the media
 * URI, falling back to a backup URI in the extras, then the publish date, the three text fields
 * and optional ids and URIs from the extras. Optional fields are written only when present, so
 * absent ones stay unset rather than null.
 */
package app.episode;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

import data.provider.PlaylistEntryColumns;

import app.util2.CursorUtils;
import com.annimon.stream.function.Function;

public final class MediaDescriptionValuesMapper implements Function {

	/**
	 * Holds no state, so this single shared instance serves every call.
	 */
	public static final MediaDescriptionValuesMapper INSTANCE = new MediaDescriptionValuesMapper();

	@Override
	public final Object apply(Object o) {
		final MediaDescriptionCompat description = (MediaDescriptionCompat) o;
		// Sixteen is only the initial capacity; at most twelve columns are written.
		final ContentValues descValues = new ContentValues(16);

		// Source URL.
		final Bundle extras = description.getExtras();
		Uri sourceUrl = description.getMediaUri();
		// The extras are read unconditionally. So they must be non-null, and they must hold a
		// backup URI whenever the description has no media URI, or toString throws.
		if (sourceUrl == null) {
			sourceUrl = extras.getParcelable(MediaSessionCallback.BACKUP_MEDIA_URI);
		}
		descValues.put(PlaylistEntryColumns.SOURCE_URL.columnName(), sourceUrl.toString());

		// Date published.
		descValues.put(PlaylistEntryColumns.DATE_PUBLISHED.columnName(),
				extras.getLong(MediaSessionCallback.DESCRIPTION_DATE_PUBLISHED));

		// Rest of columns.
		CursorUtils.putIfNotNull(descValues, PlaylistEntryColumns.TITLE.columnName(), description.getTitle());
		CursorUtils.putIfNotNull(descValues, PlaylistEntryColumns.SUBTITLE.columnName(), description.getSubtitle());
		CursorUtils.putIfNotNull(descValues, PlaylistEntryColumns.DESCRIPTION.columnName(), description.getDescription());
		// Bundle.getLong returns 0 for a missing key, so containsKey separates an absent id from a
		// real zero and leaves the column unset in that case.
		Long archiveId = extras.containsKey(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID)
				? extras.getLong(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID)
				: null;
		if (archiveId != null) {
			descValues.put(PlaylistEntryColumns.ARCHIVE_ID.columnName(), archiveId);
		}
		Long episodeId = extras.containsKey(MediaSessionCallback.DESCRIPTION_EPISODE_ID)
				? extras.getLong(MediaSessionCallback.DESCRIPTION_EPISODE_ID)
				: null;
		if (episodeId != null) {
			descValues.put(PlaylistEntryColumns.EPISODE_ID.columnName(), episodeId);
		}
		CursorUtils.putIfNotNull(descValues, PlaylistEntryColumns.SHOW_ID.columnName(),
				extras.getString(MediaSessionCallback.DESCRIPTION_SHOW_ID));
		// URIs are stored as strings because ContentValues has no Uri type.
		final Uri segmentsUrl = extras.getParcelable(MediaSessionCallback.DESCRIPTION_SEGMENTS_URL);
		if (segmentsUrl != null) {
			descValues.put(PlaylistEntryColumns.SEGMENTS_URL.columnName(), segmentsUrl.toString());
		}
		final Uri infoUrl = extras.getParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL);
		if (infoUrl != null) {
			descValues.put(PlaylistEntryColumns.INFO_URL.columnName(), infoUrl.toString());
		}
		final Uri artUri = extras.getParcelable(MediaSessionCallback.DESCRIPTION_ART_URI);
		if (artUri != null) {
			descValues.put(PlaylistEntryColumns.ART_URI.columnName(), artUri.toString());
		}
		CursorUtils.putIfNotNull(descValues, PlaylistEntryColumns.WARNING_MESSAGE.columnName(),
				extras.getString(MediaSessionCallback.WARNING_MESSAGE));
		return descValues;
	}
}
