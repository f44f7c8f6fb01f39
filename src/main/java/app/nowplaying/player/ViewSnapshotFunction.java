package app.nowplaying.player;

import android.view.View;

import app.util2.SnackbarUtils;

import util.function.i_2;

public final class ViewSnapshotFunction implements i_2 {

    public static final ViewSnapshotFunction INSTANCE = new ViewSnapshotFunction();

    @Override
    public final Object apply(Object t) {
        // Maps each view through findSuitableParent with the flag always set to true.
        return SnackbarUtils.findSuitableParent((View) t, true);
    }
}
