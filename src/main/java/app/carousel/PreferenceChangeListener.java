/*
 * Feeds each preference key into the home fragment's shared-preference change handler along with
 * the stored preferences, so a stream of keys follows the same path as real change callbacks.
 */
package app.carousel;

import android.content.SharedPreferences;

import com.annimon.stream.function.Consumer;

public final class PreferenceChangeListener implements Consumer {

    public final HomeFragment listener;
    public final SharedPreferences prefs;

    public PreferenceChangeListener(final HomeFragment listener, final SharedPreferences prefs) {
        this.listener = listener;
        this.prefs = prefs;
    }

    @Override
    public final void accept(final Object param) {
        listener.onSharedPreferenceChanged(prefs, (String) param);
    }
}
