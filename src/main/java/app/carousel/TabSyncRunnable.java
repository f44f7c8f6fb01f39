/*
 * Reapplies icons and tints to the home tabs by walking tab indices and pairing each tab with its
 * page item. Items without an icon are skipped, and the rest go to the tint consumer.
 */
package app.carousel;

import com.annimon.stream.IntStream;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.operator.ObjFilter;

public final class TabSyncRunnable implements Runnable {

    public final TabLayoutObserver observer;

    public TabSyncRunnable(final TabLayoutObserver observer) {this.observer = observer;}

    @Override
    public final void run() {
        // The pairing step reads both the adapter and the tab layout, so the pass is skipped
        // unless both exist.
        if (observer.homeFragment.homePagesAdapter == null || observer.homeFragment.homeTabs ==
                null) { return; }
        final IntStream range = IntStream.range(0, observer.homeFragment.homeTabs.getTabCount());
        // The chain is lazy: each next() builds one pair, and filtering happens as pairs are
        // pulled.
        final ObjFilter tabs = new ObjFilter<>(new IntMapToObj<>(range.iterator(), new TabPairSupplier(observer)),
                NonZeroTintFilter.instance);
        final TabTintConsumer tint = new TabTintConsumer(observer);
        while (tabs.hasNext()) {
            tint.accept(tabs.next());
        }
    }
}
