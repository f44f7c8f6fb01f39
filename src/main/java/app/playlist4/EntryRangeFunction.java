/*
 * Maps a playlist entry to an ArchiveShowKey, or to null when it doesn't qualify. An entry
 * qualifies when its ids pass ProviderBatchOps.hasBothIds and the owning fragment's adapter holds
 * a status token for that archive and episode pair. Because of the && order, intValue is reached
 * only after hasBothIds has accepted the ids.
 */
package app.playlist4;

import app.archive.segments.ProviderBatchOps;
import app.feed2.ArchiveEpisodeLoader;

import com.annimon.stream.function.Function;

public final class EntryRangeFunction implements Function<PlaylistEntryItem, ArchiveEpisodeLoader.ArchiveShowKey> {
    public final PlaylistFragment owner;

    public EntryRangeFunction(PlaylistFragment owner) {
        this.owner = owner;
    }

    @Override
    public final ArchiveEpisodeLoader.ArchiveShowKey apply(PlaylistEntryItem input) {
        PlaylistFragment owner = this.owner;
        Integer archiveId = input.getArchiveId();
        Integer episodeId = input.getEpisodeId();
        return ProviderBatchOps.hasBothIds(archiveId, episodeId) && owner.adapter.hasStatusToken(archiveId.intValue(), episodeId.intValue())
                ? new ArchiveEpisodeLoader.ArchiveShowKey(archiveId.intValue(), episodeId.intValue()) : null;
    }
}
