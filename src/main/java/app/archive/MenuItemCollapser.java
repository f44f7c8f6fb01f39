/*
 * Detaches a menu item's action view and expand listener by setting both to null, dropping the
 * item's references to them.
 */
package app.archive;

import android.view.MenuItem;

import com.annimon.stream.function.Consumer;

public final class MenuItemCollapser implements Consumer<MenuItem> {
    public static final MenuItemCollapser INSTANCE = new MenuItemCollapser();

    @Override
    public void accept(MenuItem item) {
        item.setActionView(null);
        item.setOnActionExpandListener(null);
    }
}
