package app.playback2;

import androidx.fragment.app.Fragment;

public final class FragmentViewFunction implements w1.i_2 {
    public static final FragmentViewFunction INSTANCE = new FragmentViewFunction();

    /**
     * The argument must be a Fragment; any other type throws ClassCastException.
     */
    @Override
    public final Object apply(Object fragment) {
        return ((Fragment) fragment).G;
    }
}
