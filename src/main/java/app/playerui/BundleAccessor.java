/*
 * Returns the item at index n of the adapter's items list cast to Bundle; an index outside the
 * list throws from get.
 */
package app.playerui;

import android.os.Bundle;

import com.annimon.stream.function.IntFunction;

public final class BundleAccessor implements IntFunction {
    public final SegmentPagerAdapter adapter;

    public BundleAccessor(final SegmentPagerAdapter segmentPagerAdapter) {
        this.adapter = segmentPagerAdapter;
    }

    @Override
    public final Object apply(final int n) {
        return (Bundle) this.adapter.items.get(n);
    }
}
