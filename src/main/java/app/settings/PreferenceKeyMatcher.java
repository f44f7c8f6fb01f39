/*
 * Matches a SettingsFragment.PreferenceKey whose keyResId resolves, through the given context, to
 * exactly the stored key string; the key must be non-null.
 */
package app.settings;

import android.content.Context;
import com.annimon.stream.function.Predicate;

public final class PreferenceKeyMatcher implements Predicate {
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
