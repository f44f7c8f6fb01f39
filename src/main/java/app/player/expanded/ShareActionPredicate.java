/*
 * Tests whether a menu item's action provider is an AppCompat ShareActionProvider. An item with no
 * provider fails, because instanceof is false for null.
 */
package app.player.expanded;

import android.view.MenuItem;

import androidx.appcompat.widget.ShareActionProvider;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

import androidx.core.view.MenuItemCompat;
import com.annimon.stream.function.Predicate;

public final class ShareActionPredicate implements Predicate<Object> {

    public static final ShareActionPredicate INSTANCE = new ShareActionPredicate();

    @Override
    public boolean test(Object o) {
        MenuItem item = (MenuItem) o;
        final String DOWNLOAD_RATIONALE_TAG = ExpandedPlayerFragment.DOWNLOAD_RATIONALE_TAG;
        return MenuItemCompat.getActionProvider(item) instanceof ShareActionProvider;
    }
}
