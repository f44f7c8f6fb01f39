package app.playlist4;

import app.archive.segments.ProviderBatchOps;

/**
 * True for entry items with both ids set. The cast throws for any other item type.
 */
public final class PlaylistItemPredicate implements w1.a0_2 {
    
    public static final PlaylistItemPredicate INSTANCE =
            new PlaylistItemPredicate();
    
    @Override
    public boolean test(final Object item) {
        final PlaylistEntryItem plItem =
                (PlaylistEntryItem) item;
        return ProviderBatchOps.hasBothIds(
                plItem.getArchiveId(),
                plItem.getEpisodeId());
    }
    
}
