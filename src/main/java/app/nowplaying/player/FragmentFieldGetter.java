package app.nowplaying.player;

import androidx.fragment.app.Fragment;

import util.function.i_2;

public final class FragmentFieldGetter implements i_2 {

    public static final FragmentFieldGetter INSTANCE = new FragmentFieldGetter();

    @Override
    public final Object apply(Object t) {
        // Returns the fragment's G field as it is.
        return ((Fragment) t).G;
    }
}
