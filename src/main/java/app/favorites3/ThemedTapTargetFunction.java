/*
 * Passes each TapTarget to AppHelpers.readThemeColors together with the stored context, then
 * returns the same instance so it can sit in a map step.
 */
package app.favorites3;

import android.content.Context;

import app.util.AppHelpers;

import com.annimon.stream.function.Function;
import com.getkeepsafe.taptargetview.TapTarget;

public final class ThemedTapTargetFunction implements Function<TapTarget, TapTarget> {
    public final Context context;

    public ThemedTapTargetFunction(final Context context) {
        this.context = context;
    }

    @Override
    public final TapTarget apply(final TapTarget data) {
        AppHelpers.readThemeColors(context, data);
        return data;
    }
}
