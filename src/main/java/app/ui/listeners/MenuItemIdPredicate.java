/*
 * Matches menu items whose id equals the stored one; input that is not a MenuItem throws
 * ClassCastException.
 */
package app.ui.listeners;

import android.view.MenuItem;
import com.annimon.stream.function.Predicate;

public final class MenuItemIdPredicate implements Predicate {

    public final int itemId;

    public @Override boolean test(Object value) {
        return ((MenuItem)value).getItemId() == itemId;
    }

    public MenuItemIdPredicate(int itemId) {
        this.itemId = itemId;
    }
}
