/*
 * Keeps only headers whose view type, used as an index into the given section table, maps to
 * SHOW_INDEX.
 */
package app.archive;

import eu.davidea.flexibleadapter.items.IHeader;
import com.annimon.stream.function.Predicate;

public final class IndexTypeFilter implements Predicate<IHeader> {
    public final EpisodeAdapter.Section[] typesByIndex;

    /**
     * Only the array reference is stored, so later changes to its elements change which headers
     * pass.
     */
    public IndexTypeFilter(EpisodeAdapter.Section[] value) {
        typesByIndex = value;
    }

    @Override
    public boolean test(IHeader data) {
        // Throws ArrayIndexOutOfBoundsException when data.getItemViewType() is outside typesByIndex; only
        // SHOW_INDEX entries pass.
        return typesByIndex[data.getItemViewType()] == EpisodeAdapter.Section.SHOW_INDEX;
    }
}
