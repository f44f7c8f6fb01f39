/*
 * Forwards preference clicks to the fragment's listener. With no listener set the click is
 * reported as unhandled; otherwise the listener's return value decides.
 */
package app.settings;

import androidx.preference.Preference;

public final class PreferenceClickDelegate implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public PreferenceClickDelegate(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return fragment.listener != null
               && fragment.listener.onPreferenceClicked(fragment, preference);
    }
}
