/*
 * Function that maps each view to what SnackbarUtils.findSuitableParent returns for it, with true
 * as the second argument.
 */
package app.playlist;

import android.view.View;

import com.annimon.stream.function.Function;

public final class ViewHierarchyMapper
        implements Function {

    public static final app.playlist.ViewHierarchyMapper INSTANCE
            = new app.playlist.ViewHierarchyMapper();

    @Override
    public Object apply(Object item) {
        return app.util2.SnackbarUtils.findSuitableParent((View) item, true);
    }
}
