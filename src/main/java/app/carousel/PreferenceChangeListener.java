package app.carousel;

import android.content.SharedPreferences;

import util.function.f_2;

public final class PreferenceChangeListener implements f_2 {

    public final HomeFragment listener;
    public final SharedPreferences prefs;

    public PreferenceChangeListener(final HomeFragment listener, final SharedPreferences prefs) {
        this.listener = listener;
        this.prefs = prefs;
    }

    @Override
    public final void a(final Object param) {
        listener.onSharedPreferenceChanged(prefs, (String) param);
    }
}
