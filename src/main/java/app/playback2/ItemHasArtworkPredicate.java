package app.playback2;

import eu.davidea.flexibleadapter.items.IFlexible;
import com.annimon.stream.function.IntPredicate;

/**
 * True only for TrackItem positions whose getStartOffset() is non-null. Other item kinds always give
 * false.
 */
public final class ItemHasArtworkPredicate implements IntPredicate {

    public final PlaybackListAdapter list;

    public ItemHasArtworkPredicate(PlaybackListAdapter list) {
        this.list = list;
    }

    @Override
    public final boolean test(int n) {
        IFlexible listItem2 = list.getItem(n);

        return listItem2 instanceof TrackItem
                && ((TrackItem) listItem2).getStartOffset() != null;
    }
}
