/*
 * Maps an entry to whether the fragment's playlist holds a status token for the entry's archive
 * and episode IDs.
 */
package app.playlist4;

import app.archive.segments.ProviderBatchOps;

import com.annimon.stream.function.Function;

public final class ItemBooleanMapper implements Function<PlaylistEntryItem, Boolean> {

	public final PlaylistFragment fragment;

	public ItemBooleanMapper(PlaylistFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public Boolean apply(PlaylistEntryItem item) {
		final PlaylistFragment fragment = this.fragment;
		Boolean result;
		result = null;
		PlaylistDataSource playlist = fragment.adapter;
		Integer archiveId, episodeId;
		PlaylistEntryItem type = item;
		archiveId = type.getArchiveId();
		episodeId = type.getEpisodeId();
		// Entries that fail hasBothIds map to null rather than false, so null marks entries that
		// lack both IDs, as distinct from entries that have no token.
		if (ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
			result = Boolean.valueOf(playlist.hasStatusToken(archiveId.intValue(), episodeId.intValue()));
		}
		return result;
	}

}
