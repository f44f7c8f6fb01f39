/*
 * Shared predicate over PlaylistEntryItem objects. It passes an item when
 * ProviderBatchOps.hasBothIds accepts the item's archive id and episode id. Any other input type
 * throws ClassCastException.
 */
package app.playlist4;

import app.archive.segments.ProviderBatchOps;
import com.annimon.stream.function.Predicate;

public final class PlaylistItemPredicate implements Predicate {
    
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
