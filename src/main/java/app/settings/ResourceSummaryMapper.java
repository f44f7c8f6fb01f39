package app.settings;

import android.content.Context;

public final class ResourceSummaryMapper implements w1.i_2 {
    public final Context context;

    public ResourceSummaryMapper(Context context) {
        this.context = context;
    }

    @Override
    public final Object apply(Object it) {
        return context.getString(((SettingsFragment.PreferenceKey) it).keyResId);
    }
}
