/*
 * Maps a fragment to its root view, which is null when the fragment has no view.
 */
package app.player2;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

public final class FragmentGetter implements Function<Fragment, Object> {
    public static final FragmentGetter INSTANCE = new FragmentGetter();

    @Override
    public Object apply(Fragment fragment) {
        return fragment.getView();
    }
}
