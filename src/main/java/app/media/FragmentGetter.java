package app.media;

import androidx.fragment.app.Fragment;

public final class FragmentGetter implements w1.i_2 {

    public static final FragmentGetter instance = new FragmentGetter();

    @Override
    public final Object apply(Object arg0) {
        // Reads field G. An argument that is not a Fragment throws ClassCastException.
        return ((Fragment) arg0).G;
    }
}
