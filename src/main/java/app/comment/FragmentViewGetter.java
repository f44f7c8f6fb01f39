/*
 * Maps a fragment to its parent fragment; a null input, or a fragment with no parent, yields null.
 */
package app.comment;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.UnaryOperator;

public final class FragmentViewGetter implements UnaryOperator {
    public static final FragmentViewGetter INSTANCE = new FragmentViewGetter();
    
    @Override
    public Object apply(Object input) {
        final Fragment f = (Fragment) input;
        return ((f != null) ? f.getParentFragment() : null);
    }
}
