/*
 * Array constructor for stream toArray calls, shared through INSTANCE, that returns a new MenuItem
 * array of the requested length.
 */
package app.util2;

import android.view.MenuItem;

import com.annimon.stream.function.IntFunction;

public final class MenuItemArrayFactory implements IntFunction {
    public static final MenuItemArrayFactory INSTANCE = new MenuItemArrayFactory();

    @Override
    public final Object apply(final int size) {
        return new MenuItem[size];
    }
}
