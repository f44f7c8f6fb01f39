/*
 * Lists the adapter positions of the rows grouped under a header. The scan starts just after the
 * header's global position and stops at the first row under another header; a header at 4 with
 * three rows gives [5, 6, 7].
 */
package app.archive;

import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;

import com.annimon.stream.function.Function;

public final class ItemIndexCollector implements Function<IHeader, List<Integer>> {
    public final EpisodeAdapter adapter;

    public ItemIndexCollector(EpisodeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public List<Integer> apply(IHeader header) {
        EpisodeAdapter adapter = this.adapter;
        ArrayList<Integer> indices = new ArrayList<>();
        // positions of the items that follow the header and belong to it
        int i = adapter.getGlobalPositionOf(header) + 1;
        for (IFlexible item = adapter.getItem(i); adapter.hasSameHeader(item, header); item = adapter.getItem(i)) {
            indices.add(Integer.valueOf(i));
            i++;
        }
        return indices;
    }
}
