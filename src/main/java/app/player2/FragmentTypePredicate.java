/*
 * Matches fragment types whose fragmentClass the stored fragment is an instance of; a null
 * fragment matches none.
 */
package app.player2;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Predicate;

public final class FragmentTypePredicate implements Predicate<ShowDialogFragment.FragmentType> {
    public final Fragment fragment;

    public FragmentTypePredicate(final Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean test(ShowDialogFragment.FragmentType type) {
        return type.fragmentClass.isInstance(fragment);
    }
}
