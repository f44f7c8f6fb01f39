package app.settings;

import androidx.preference.Preference;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class AnalyticsPreferenceListener implements Preference.OnPreferenceChangeListener {
    public static final AnalyticsPreferenceListener INSTANCE
        = new AnalyticsPreferenceListener();

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only enabling calls FirebaseCrashlytics. Disabling is still accepted and stored, but triggers nothing
        // here.
        if ((boolean) newValue) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
        return true;
    }
}
