/*
 * Maps each Fragment to its root view from getView. That view is null before the view is created
 * and after it is destroyed.
 */
package app.nowplaying.player;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

public final class FragmentFieldGetter implements Function {

    public static final FragmentFieldGetter INSTANCE = new FragmentFieldGetter();

    @Override
    public final Object apply(Object t) {
        return ((Fragment) t).getView();
    }
}
