package app.carousel;

import androidx.fragment.app.Fragment;

import util.function.a0_2;

public final class FragmentInstanceFilter implements a0_2 {

    public final Fragment fragment;

    public FragmentInstanceFilter(final Fragment fragment) {this.fragment = fragment;}

    @Override
    public final boolean test(final Object param) {
        return ((Class) param).isInstance(fragment);
    }
}
