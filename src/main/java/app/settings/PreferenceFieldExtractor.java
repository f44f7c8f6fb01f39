package app.settings;

import androidx.preference.Preference;

public final class PreferenceFieldExtractor implements w1.i_2 {
    public static final PreferenceFieldExtractor INSTANCE
        = new PreferenceFieldExtractor();

    @Override
    public final Object apply(Object preference) {
        return ((Preference) preference).n;
    }
}
