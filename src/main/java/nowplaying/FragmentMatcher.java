/*
 * Predicate fixed to one fragment that keeps the classes that fragment is an instance of,
 * including its superclasses and interfaces. With a null fragment it passes no class.
 */
package nowplaying;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Predicate;

/**
 * True for the classes the fragment is an instance of.
 */
public final class FragmentMatcher implements Predicate<Class> {

    public final Fragment fragment;

    public FragmentMatcher(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean test(Class type) {
        return type.isInstance(fragment);
    }
}
