/*
 * Pairs the tab at an index with the home pages adapter's item at the same index. Both lists must
 * line up one to one, and the adapter must exist.
 */
package app.carousel;

import android.util.Pair;

import com.annimon.stream.function.IntFunction;

public final class TabPairSupplier implements IntFunction {
    public final TabLayoutObserver observer;

    public TabPairSupplier(final TabLayoutObserver observer) {this.observer = observer;}

    @Override
    public final Object apply(final int index) {
        return Pair.create(observer.homeFragment.homeTabs.getTabAt(index),
                    observer.homeFragment.homePagesAdapter.items.get(index));
    }
}
