/*
 * Steps from a Fragment to its parent fragment, so applying it repeatedly walks up the nesting
 * chain; a top-level fragment or a null input both yield null, which ends the walk.
 */
package app.playback2;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.UnaryOperator;

public final class FragmentParentMapper implements UnaryOperator {

    public static final FragmentParentMapper INSTANCE = new FragmentParentMapper();

    @Override
    public final Object apply(Object o) {
        Fragment fragment = (Fragment) o;
        int id = QueueFragment.DEFAULT_FLAGS;

        return fragment == null ? null : fragment.getParentFragment();
    }
}
