/*
 * Consumer that installs one shared click listener on each MenuItem it is given. The new listener
 * replaces any listener the item had before.
 */
package app.nowplaying.info;

import android.view.MenuItem;

import com.annimon.stream.function.Consumer;

public final class MenuListenerSetter implements Consumer {

    public final MenuItem.OnMenuItemClickListener listener;

    public MenuListenerSetter(MenuItem.OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object t) {
        ((MenuItem) t).setOnMenuItemClickListener(this.listener);
    }
}
