/*
 * Maps each view to the parent that SnackbarUtils.findSuitableParent returns for it when called
 * with true.
 */
package app.player2;

import android.view.View;

import app.util2.SnackbarUtils;
import com.annimon.stream.function.Function;

public final class ViewFunction implements Function<View,Object> {
    public static final ViewFunction INSTANCE = new ViewFunction();

    @Override
    public Object apply(View value) {
        return SnackbarUtils.findSuitableParent(value, true);
    }
}
