/*
 * Applies one (tab, home item) pair to its tab by setting the item's icon and, if the item names a
 * color resource, tinting that icon. The tint is resolved through the home fragment's context, so
 * the fragment must be attached.
 */
package app.carousel;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import app.feed2.HomeConfigLoader;
import com.annimon.stream.function.Consumer;

public final class TabTintConsumer implements Consumer {

    public final TabLayoutObserver observer;

    public TabTintConsumer(final TabLayoutObserver observer) {this.observer = observer;}

    @Override
    public final void accept(final Object param) {

        final Pair<TabLayout.Tab, HomeConfigLoader.HomeItem> pair =
                (Pair<TabLayout.Tab, HomeConfigLoader.HomeItem>) param;
        final TabLayout.Tab tab = pair.first;
        final HomeConfigLoader.HomeItem item = pair.second;
        tab.setIcon(item.iconRes);
        // Color resource 0 means no tint, and the icon stays as loaded.
        if (item.colorRes != 0) {
            final Drawable icon = tab.getIcon();
            final ColorStateList tint = ContextCompat.getColorStateList(observer.homeFragment.requireContext(), item.colorRes);
            if (icon != null && tint != null) {
                // mutate() gives this icon its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                icon.mutate().setTintList(tint);
            }
        }
    }
}
