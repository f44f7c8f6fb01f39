package app.settings;

import android.content.Context;

public final class ResourceKeyMapper implements w1.i_2 {
    public final Context context;

    public ResourceKeyMapper(Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object it) {
        return context.getString(((SettingsFragment.PreferenceKey) it).keyResId);
    }
}
