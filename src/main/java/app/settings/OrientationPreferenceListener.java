/*
 * Applies the orientation preference as soon as it changes by setting the hosting
 * SettingsActivity's requested orientation, and every change is accepted.
 */
package app.settings;

import android.content.pm.ActivityInfo;

import androidx.preference.Preference;

import com.dalrato.wfmu.activity.SettingsActivity;

public final class OrientationPreferenceListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    public OrientationPreferenceListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * requireActivity throws when the fragment is detached, and the cast expects the host activity
     * to be a SettingsActivity.
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Free rotation when enabled, portrait otherwise
        ((SettingsActivity) fragment.requireActivity()).setRequestedOrientation(
            ((boolean) newValue)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return true;
    }
}
