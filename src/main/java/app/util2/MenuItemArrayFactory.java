package app.util2;

import android.view.MenuItem;

import util.function.o_2;

/**
 * Array constructor for MenuItem; a(3) yields an empty MenuItem[3]. Shared through INSTANCE.
 */
public final class MenuItemArrayFactory implements o_2 {
    public static final MenuItemArrayFactory INSTANCE = new MenuItemArrayFactory();

    @Override
    public final Object a(final int size) {
        return new MenuItem[size];
    }
}
