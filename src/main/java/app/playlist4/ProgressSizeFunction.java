package app.playlist4;

import util.function.e0_2;

public final class ProgressSizeFunction implements e0_2<PlaylistEntryItem> {
    public static final ProgressSizeFunction INSTANCE = new ProgressSizeFunction();

    /**
     * Unknown size is stored as -1, so an item without a download id counts it as zero.
     */
    @Override
    public final long a(final PlaylistEntryItem item) {
        return item.getDownloadId() == null
                ? Math.max(0, item.fileSize)
                : item.downloadProgress;
    }
}
