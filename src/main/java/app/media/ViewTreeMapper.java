package app.media;

import android.view.View;

import app.util2.SnackbarUtils;
import com.annimon.stream.function.Function;

/**
 * Maps a view to the parent that SnackbarUtils.findSuitableParent picks for it, passing true as
 * the second argument.
 */
public final class ViewTreeMapper implements Function {

    public static final ViewTreeMapper instance = new ViewTreeMapper();

    @Override
    public final Object apply(Object arg0) {
        return SnackbarUtils.findSuitableParent((View) arg0, true);
    }
}
