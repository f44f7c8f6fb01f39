package app.settings;

import android.content.Context;

public final class PreferenceKeyMatcher implements w1.a0_2 {
    public final String key;
    public final Context context;

    public PreferenceKeyMatcher(String key, Context context) {
        this.key = key;
        this.context = context;
    }

    @Override
    public final boolean test(Object it) {
        return key.equals(context.getString(((SettingsFragment.PreferenceKey) it).keyResId));
    }
}
