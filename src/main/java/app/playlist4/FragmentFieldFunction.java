/*
 * Maps a fragment to its root view through getView, which is null before the fragment's view is
 * created or after it is destroyed.
 */
package app.playlist4;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

public final class FragmentFieldFunction implements Function<Fragment, Object> {

    public static final FragmentFieldFunction INSTANCE = new FragmentFieldFunction();

    @Override
    public final Object apply(Fragment input) {
        return input.getView();
    }
}
