/*
 * Resolves a SettingsFragment.PreferenceKey to the string of its keyResId using the stored
 * context; inputs of any other type fail the cast.
 */
package app.settings;

import android.content.Context;
import com.annimon.stream.function.Function;

public final class ResourceLabelMapper implements Function {
    public final Context context;

    public ResourceLabelMapper(Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object it) {
        return context.getString(((SettingsFragment.PreferenceKey) it).keyResId);
    }
}
