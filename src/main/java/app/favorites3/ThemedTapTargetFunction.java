package app.favorites3;

import android.content.Context;

import app.util.AppHelpers;

import util.function.i_2;

public final class ThemedTapTargetFunction implements i_2<y6.c_2, y6.c_2> {
    public final Context context;

    public ThemedTapTargetFunction(final Context context) {
        this.context = context;
    }

    @Override
    public final y6.c_2 apply(final y6.c_2 data) {
        // The same target passed in is returned, after going to the theme helper.
        AppHelpers.readThemeColors(context, data);
        return data;
    }
}
