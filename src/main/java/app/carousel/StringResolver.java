/*
 * Looks up the string that a PreferenceKey's keyResId names in the given context; getString throws
 * Resources.NotFoundException for an unknown id.
 */
package app.carousel;

import android.content.Context;

import com.annimon.stream.function.Function;

import app.settings.SettingsFragment;

public final class StringResolver implements Function<SettingsFragment.PreferenceKey, String> {
    public final Context context;

    public StringResolver(final Context context) {
        this.context = context;
    }

    @Override
    public String apply(final SettingsFragment.PreferenceKey key) {
        return context.getString(key.keyResId);
    }
}
