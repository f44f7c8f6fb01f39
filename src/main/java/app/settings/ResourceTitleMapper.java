package app.settings;

import android.content.Context;

public final class ResourceTitleMapper implements w1.i_2 {
    public final Context context;

    public ResourceTitleMapper(Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object it) {
        return context.getString(((SettingsFragment.PreferenceKey) it).keyResId);
    }
}
