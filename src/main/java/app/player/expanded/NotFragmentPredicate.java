/*
 * Passes every object except the single fragment instance given at construction.
 */
package app.player.expanded;

import androidx.fragment.app.Fragment;
import com.annimon.stream.function.Predicate;

public final class NotFragmentPredicate implements Predicate<Object> {

    public final Fragment fragment;

    public NotFragmentPredicate(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean test(Object o) {
        Fragment fragment = this.fragment;
        // The comparison is by reference, so a different fragment of the same class passes, and so
        // does null.
        return fragment != (Fragment) o;
    }
}
