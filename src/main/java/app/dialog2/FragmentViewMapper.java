/*
 * Maps a fragment to its parent fragment and passes null through, so repeated use walks up the
 * fragment hierarchy.
 */
package app.dialog2;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.UnaryOperator;

public final class FragmentViewMapper implements UnaryOperator {
    public static final FragmentViewMapper INSTANCE = new FragmentViewMapper();

    @Override
    public final Object apply(Object fragment) {
        return (fragment != null) ? ((Fragment) fragment).getParentFragment() : null;
    }
}
