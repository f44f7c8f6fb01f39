/*
 * Maps an index to the pager adapter's channel at that position, reading the adapter's current
 * list on every call.
 */
package app.carousel;

import com.annimon.stream.function.IntFunction;

public final class ItemSupplier implements IntFunction {

    public final SegmentPagerAdapter adapter;

    public ItemSupplier(final SegmentPagerAdapter adapter) {this.adapter = adapter;}

    @Override
    public final Object apply(final int position) {return adapter.channels.get(position);}
}
