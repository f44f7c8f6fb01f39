package app.nowplaying.info;

import android.view.MenuItem;

import util.function.f_2;

public final class MenuListenerSetter implements f_2 {

    public final MenuItem.OnMenuItemClickListener listener;

    public MenuListenerSetter(MenuItem.OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Every item passed in gets the same listener instance.
     */
    @Override
    public final void a(Object t) {
        ((MenuItem) t).setOnMenuItemClickListener(this.listener);
    }
}
