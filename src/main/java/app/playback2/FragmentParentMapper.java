package app.playback2;

import androidx.fragment.app.Fragment;

import util.function.g0_2;

/**
 * Maps a Fragment to its v field. A null fragment maps to null instead of throwing.
 */
public final class FragmentParentMapper implements g0_2 {

    public static final FragmentParentMapper INSTANCE = new FragmentParentMapper();

    @Override
    public final Object apply(Object o) {
        Fragment fragment = (Fragment) o;
        int id = QueueFragment.DEFAULT_FLAGS;

        return fragment == null ? null : fragment.v;
    }
}
