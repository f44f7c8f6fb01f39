/*
 * Builds episode values for entries that have both archive and episode IDs but no status token in
 * the playlist. It gathers the entry's source and segments URLs, dates, text, show ID and artwork,
 * and passes them with the stored instant to buildEpisodeValues. All other entries map to null.
 */
package app.playlist4;

import android.net.Uri;

import java.util.Objects;

import app.archive.segments.ProviderBatchOps;

import data.provider.PlaylistEntryColumns;

import org.threeten.bp.Instant;

import com.annimon.stream.function.Function;

public final class MediaUriMapper implements Function<PlaylistEntryItem, Object> {

	public final PlaylistFragment fragment;
	public final Instant instant;

	public MediaUriMapper(PlaylistFragment fragment, Instant instant) {
		this.fragment = fragment;
		this.instant = instant;
	}

	@Override
	public Object apply(PlaylistEntryItem entry) {
		final PlaylistFragment fragment = this.fragment;
		final Instant instant = this.instant;
		PlaylistDataSource playlist = fragment.adapter;
		Integer archiveId, episodeId;
		archiveId = entry.getArchiveId();
		episodeId = entry.getEpisodeId();
		Object values = null;
		// The && short-circuits, so the token lookup and the unboxing run only when hasBothIds
		// passes.
		if (ProviderBatchOps.hasBothIds(archiveId, episodeId) && !playlist.hasStatusToken(archiveId.intValue(), episodeId.intValue())) {
			Uri url = Uri.parse(entry.values.getAsString(PlaylistEntryColumns.SOURCE_URL.columnName()));
			Instant published = entry.getDatePublished();
			String title = entry.getTitle();
			// Objects.toString with a null default turns the subtitle into a String and keeps a
			// null subtitle as null.
			String description = Objects.toString(entry.getSubtitle(), null);
			String details = entry.getDescription();
			String archiveName = entry.getShowId();
			Uri artworkUri = entry.getArtUri();
			String log2 = entry.values.getAsString(PlaylistEntryColumns.SEGMENTS_URL.columnName());
			// A missing segments URL is allowed and becomes a null Uri, while the source URL is
			// always parsed.
			Uri logUri = log2 != null ? Uri.parse(log2) : null;
			Uri statusUri = entry.getInfoUri();
			values = ProviderBatchOps.ArchiveEpisodeValuesTask.buildEpisodeValues(archiveId, episodeId, url, published, instant, title, description, details, statusUri,
					logUri, archiveName, artworkUri);
		}
		return values;
	}

}
