/*
 * Maps a fragment to its view for use in stream chains; the single stateless INSTANCE is shared by
 * all callers.
 */
package app.favorites2;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

/**
 * The fragment's view, or null before it is created.
 */
public final class FragmentViewFinder implements Function<Fragment, View> {
    public static final FragmentViewFinder INSTANCE = new FragmentViewFinder();

    @Override
    public final View apply(Fragment fragment) {
        return fragment.getView();
    }
}
