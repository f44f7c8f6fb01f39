package app.carousel;

import v1.l_2;
import z1.f_2;
import z1.u_2;

public final class TabSyncRunnable implements Runnable {

    public final TabLayoutObserver observer;

    public TabSyncRunnable(final TabLayoutObserver observer) {this.observer = observer;}

    @Override
    public final void run() {
        // Either field may be unset, and the whole pass is then skipped.
        if (observer.homeFragment.homePagesAdapter == null || observer.homeFragment.homeTabs ==
                null) { return; }
        // homePagesAdapter.l must have an entry for every tab index, since TabPairSupplier reads
        // both at each index.
        final l_2 range = l_2.B(0, observer.homeFragment.homeTabs.getTabCount());
        // Pairs whose item has iconRes 0 are dropped before tinting.
        final u_2 tabs = new u_2<>(new f_2<>(range.b, new TabPairSupplier(observer)),
                NonZeroTintFilter.instance);
        final TabTintConsumer tint = new TabTintConsumer(observer);
        while (tabs.hasNext()) {
            tint.a(tabs.next());
        }
    }
}
