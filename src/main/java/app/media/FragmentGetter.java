package app.media;

import androidx.fragment.app.Fragment;
import com.annimon.stream.function.Function;

/**
 * Maps each Fragment to its root view, which is null before the fragment's view is created or
 * after it is destroyed.
 */
public final class FragmentGetter implements Function {

    public static final FragmentGetter instance = new FragmentGetter();

    @Override
    public final Object apply(Object arg0) {
        return ((Fragment) arg0).getView();
    }
}
