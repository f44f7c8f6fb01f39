package app.carousel;

import android.util.Pair;

import util.function.o_2;

public final class TabPairSupplier implements o_2 {
    public final TabLayoutObserver observer;

    public TabPairSupplier(final TabLayoutObserver observer) {this.observer = observer;}

    @Override
    public final Object a(final int index) {
        return Pair.create(observer.homeFragment.homeTabs.g(index),
                    observer.homeFragment.homePagesAdapter.l.get(index));
    }
}
