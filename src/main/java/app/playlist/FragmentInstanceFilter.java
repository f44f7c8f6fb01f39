/*
 * Predicate that accepts a fragment only when it is a DialogFragment or a subclass of one.
 */
package app.playlist;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Predicate;

public final class FragmentInstanceFilter
        implements Predicate {
    public static final app.playlist.FragmentInstanceFilter INSTANCE
            = new app.playlist.FragmentInstanceFilter();

    @Override
    public boolean test(Object item) {
        return ((Fragment)item) instanceof androidx.fragment.app.DialogFragment;
    }
}
