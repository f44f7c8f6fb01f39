/*
 * Maps an int, used as a view ID, to the matching view inside the owner's sidebar;
 * ViewCompat.requireViewById throws instead of returning null when no view has that ID.
 */
package app.actions;

import androidx.core.view.ViewCompat;
import com.annimon.stream.function.IntFunction;

public final class QueueItemLookup implements IntFunction {

    public final PlaylistEntryFragment owner;

    public QueueItemLookup(PlaylistEntryFragment owner) {
        this.owner = owner;
    }

    /**
     * Delegates to ViewCompat.requireViewById with the owner's sidebar and the position.
     */
    @Override
    public final Object apply(int itemPosition) {
        return ViewCompat.requireViewById(owner.sidebar, itemPosition);
    }

}
