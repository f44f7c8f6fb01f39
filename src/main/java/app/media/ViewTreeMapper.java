package app.media;

import android.view.View;

import app.util2.SnackbarUtils;

public final class ViewTreeMapper implements w1.i_2 {

    public static final ViewTreeMapper instance = new ViewTreeMapper();

    @Override
    public final Object apply(Object arg0) {
        // Always passes true along with the view.
        return SnackbarUtils.findSuitableParent((View) arg0, true);
    }
}
