/*
 * Matches a menu item by id. test casts its argument to MenuItem, so passing any other type throws
 * ClassCastException.
 */
package app.dialog2;

import android.view.MenuItem;
import com.annimon.stream.function.Predicate;

public final class MenuItemIdPredicate implements Predicate {

	public final int itemId;

	public MenuItemIdPredicate(int searchMenuItemId) {
		itemId = searchMenuItemId;
	}

	@Override
	public final boolean test(Object item) {
		return ((MenuItem) item).getItemId() == itemId;
	}

}
