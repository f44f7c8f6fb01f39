/*
 * Maps an index to the element at that position in the adapter's items, as an IntFunction for
 * stream code.
 */
package app.player;

import com.annimon.stream.function.IntFunction;

public final class BundleSource implements IntFunction {
    public final PlayerPagerAdapter adapter;

    public BundleSource(final PlayerPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Object apply(final int i) {
        return adapter.items.get(i);
    }
}
