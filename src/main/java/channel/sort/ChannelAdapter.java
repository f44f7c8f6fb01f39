/*
 * RecyclerView adapter for ChannelItem rows; the sort dialog supplies its rows afterwards through
 * updateDataSet.
 */
package channel.sort;

import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class ChannelAdapter extends FlexibleAdapter<ChannelItem> {

    public ChannelAdapter(List<ChannelItem> items, Object listeners) {
        super((List) null, listeners, true);
    }
}
