package app.dialog2;

import android.view.MenuItem;

/**
 * Matches menu items by id; other argument types throw ClassCastException.
 */
public final class MenuItemIdPredicate implements w1.a0_2 {

	public final int itemId;

	public MenuItemIdPredicate(int searchMenuItemId) {
		itemId = searchMenuItemId;
	}

	@Override
	public final boolean test(Object item) {
		return ((MenuItem) item).getItemId() == itemId;
	}

}
