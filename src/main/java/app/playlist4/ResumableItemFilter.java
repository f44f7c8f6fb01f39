/*
 * Passes items that have both an archive ID and an episode ID and either have neither a download
 * ID nor a local URI, or have a download whose status is STATUS_FAILED. Items with a running,
 * paused or successful download are excluded.
 */
package app.playlist4;

import android.app.DownloadManager;

import app.archive.segments.ProviderBatchOps;

import com.annimon.stream.function.Predicate;

public final class ResumableItemFilter implements Predicate<PlaylistEntryItem> {
    public static final ResumableItemFilter INSTANCE = new ResumableItemFilter();

    @Override
    public final boolean test(final PlaylistEntryItem item) {
        return ProviderBatchOps.hasBothIds(item.getArchiveId(), item.getEpisodeId())
                && (item.getDownloadId() == null && item.getLocalUri() == null
                || item.getDownloadId() != null && item.downloadStatus == DownloadManager.STATUS_FAILED);
    }
}
