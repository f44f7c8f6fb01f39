/*
 * Function that maps a fragment to its root view, which is null when the fragment has no view yet.
 */
package app.playlist;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Function;

public final class FragmentFieldExtractor
        implements Function {

    public static final app.playlist.FragmentFieldExtractor INSTANCE
            = new app.playlist.FragmentFieldExtractor();

    @Override
    public Object apply(Object item) {
        final Object retval;
        retval = ((Fragment) item).getView();
        return retval;
    }
}
