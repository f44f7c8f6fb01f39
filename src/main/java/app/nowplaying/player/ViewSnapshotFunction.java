/*
 * Maps each View to the parent that SnackbarUtils.findSuitableParent picks for it, always passing
 * true as the second argument.
 */
package app.nowplaying.player;

import android.view.View;

import app.util2.SnackbarUtils;

import com.annimon.stream.function.Function;

public final class ViewSnapshotFunction implements Function {

    public static final ViewSnapshotFunction INSTANCE = new ViewSnapshotFunction();

    @Override
    public final Object apply(Object t) {
        return SnackbarUtils.findSuitableParent((View) t, true);
    }
}
