/*
 * Selects (position, item) pairs where the playlist's status token for the item's archive and
 * episode IDs disagrees with whether that key is in the given set.
 */
package app.playlist4;

import android.util.Pair;

import app.feed2.ArchiveEpisodeLoader;

import app.archive.segments.ProviderBatchOps;

import androidx.collection.ArraySet;

import com.annimon.stream.function.Predicate;

public final class DuplicateItemFilter implements Predicate<Pair<Integer, Object>> {

	public final PlaylistDataSource playlist;
	public final ArraySet<ArchiveEpisodeLoader.ArchiveShowKey> pairs;

	/*
	 * Constructs an instance with the given adapter and key set.
	 */
	public DuplicateItemFilter(PlaylistDataSource playlist, ArraySet<ArchiveEpisodeLoader.ArchiveShowKey> pairs) {
		this.playlist = playlist;
		this.pairs = pairs;
	}

	/*
	 * Tests if the item has both IDs and its status token differs from its membership in the set.
	 */
	@Override
	public boolean test(Pair<Integer, Object> pair) {
		final PlaylistDataSource playlist = this.playlist;
		final ArraySet<ArchiveEpisodeLoader.ArchiveShowKey> pairs = this.pairs;
		boolean result;
		// The pair's second element must be a PlaylistEntryItem, and any other type throws
		// ClassCastException.
		PlaylistEntryItem item = (PlaylistEntryItem) pair.second;
		Integer archiveId, episodeId;
		archiveId = item.getArchiveId();
		episodeId = item.getEpisodeId();
		// When hasBothIds is false the result stays false, and neither the playlist nor the set is
		// consulted.
		result = ProviderBatchOps.hasBothIds(archiveId, episodeId);
		if (result) {
			boolean itemResult, setResult;
			int archiveKey = archiveId.intValue(), episodeKey = episodeId.intValue();
			itemResult = playlist.hasStatusToken(archiveKey, episodeKey);
			ArchiveEpisodeLoader.ArchiveShowKey pair2 = new ArchiveEpisodeLoader.ArchiveShowKey(archiveKey, episodeKey);
			// indexOf returns -1 when the key is absent, so any index of 0 or more counts as
			// present.
			int pairsIndex = pairs.indexOf(pair2);
			setResult = pairsIndex >= 0;
			// True only on a mismatch, either a token with no key or a key with no token, while
			// matching states give false.
			result = itemResult != setResult;
		}
		return result;
	}

}
