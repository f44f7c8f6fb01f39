package app.settings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.Objects;

public final class ListPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    public static final ListPreferenceChangeListener INSTANCE
        = new ListPreferenceChangeListener();

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // A value equal to getValue() is rejected with false, so nothing is stored and AppCompatDelegate.setDefaultNightMode is not
        // called again.
        if (!Objects.equals(newValue, ((ListPreference) preference).getValue())) {
            AppCompatDelegate.setDefaultNightMode(
                SettingsFragment.parseNightMode(preference.getContext(),
                                                (String) newValue));
            return true;
        }
        return false;
    }
}
