/*
 * Accepts playlist entries whose archive and episode ids pass ProviderBatchOps.hasBothIds and that
 * also carry a download id. One shared stateless instance serves every caller.
 */
package app.playlist4;

import app.archive.segments.ProviderBatchOps;

import com.annimon.stream.function.Predicate;

public final class DownloadedEntryPredicate implements Predicate<PlaylistEntryItem> {

    public static final DownloadedEntryPredicate INSTANCE = new DownloadedEntryPredicate();

    @Override
    public final boolean test(PlaylistEntryItem input) {
        return ProviderBatchOps.hasBothIds(input.getArchiveId(), input.getEpisodeId()) && input.getDownloadId() != null;
    }
}
