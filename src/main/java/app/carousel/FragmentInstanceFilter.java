/*
 * Takes Class objects and passes each class that the stored fragment is an instance of, narrowing
 * a stream of candidate types to the matching ones.
 */
package app.carousel;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Predicate;

public final class FragmentInstanceFilter implements Predicate {

    public final Fragment fragment;

    public FragmentInstanceFilter(final Fragment fragment) {this.fragment = fragment;}

    @Override
    public final boolean test(final Object param) {
        return ((Class) param).isInstance(fragment);
    }
}
