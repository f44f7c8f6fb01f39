/*
 * Yields the keyResId string of a SettingsFragment.PreferenceKey through the stored context; a
 * missing resource id makes getString throw.
 */
package app.settings;

import android.content.Context;
import com.annimon.stream.function.Function;

public final class ResourceTitleMapper implements Function {
    public final Context context;

    public ResourceTitleMapper(Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object it) {
        return context.getString(((SettingsFragment.PreferenceKey) it).keyResId);
    }
}
