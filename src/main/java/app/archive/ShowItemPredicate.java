/*
 * Accepts an indexed item only when its value is an ArchiveShowItem whose show id has pending
 * values in the EpisodeAdapter; every other item type is rejected. The index in the IntPair is not
 * used.
 */
package app.archive;

import androidx.annotation.NonNull;
import com.annimon.stream.IntPair;
import com.annimon.stream.function.Predicate;
import eu.davidea.flexibleadapter.items.IFlexible;

 public final
class ShowItemPredicate implements Predicate<IntPair> {

    @NonNull
    public final EpisodeAdapter archive;

    public ShowItemPredicate(@NonNull EpisodeAdapter archive) {
        this.archive = archive;
    }

    @Override
    public boolean test( IntPair indexedItem) {
        IFlexible item = (IFlexible) indexedItem.getSecond();
        if (item instanceof ArchiveShowItem) {
            return archive.getPendingValues(((ArchiveShowItem) item).show.showId) != null;
        }
        return false;
    }
}
