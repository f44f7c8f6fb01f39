/*
 * Stream function that casts each argument to a Fragment and returns that fragment's view from
 * getView(), shared through INSTANCE.
 */
package app.playback2;

import androidx.fragment.app.Fragment;
import com.annimon.stream.function.Function;

public final class FragmentViewFunction implements Function {
    public static final FragmentViewFunction INSTANCE = new FragmentViewFunction();

    @Override
    public final Object apply(Object fragment) {
        return ((Fragment) fragment).getView();
    }
}
