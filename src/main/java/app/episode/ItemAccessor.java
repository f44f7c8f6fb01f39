/*
 * IntFunction that maps an index to the entry at that position in the wrapped Metadata, for
 * walking its entries by index.
 */
package app.episode;

import com.google.android.exoplayer2.metadata.Metadata;
import com.annimon.stream.function.IntFunction;

public final class ItemAccessor implements IntFunction {
    public final Metadata items;

    /**
     * Constructor
     *
     * @param items Items
     */
    public ItemAccessor(Metadata items) {
        this.items = items;
    }

    @Override
    public final Object apply(int index) {
        // The index must lie between 0 and the Metadata's length minus one.
        return items.get(index);
    }
}
