package app.playerui;

import android.content.Context;

import app.settings.SettingsFragment;

import com.annimon.stream.function.Function;

/**
 * Maps a PreferenceKey to its key string, resolved through the held context.
 */
public final class StringResolver implements Function {
    public final Context context;

    public StringResolver(final Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(final Object o) {
        return this.context.getString(((SettingsFragment.PreferenceKey) o).keyResId);
    }
}
