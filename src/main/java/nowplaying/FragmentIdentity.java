/*
 * Shared stateless predicate that drops null fragments from a stream, for example empty slots of a
 * pager.
 */
package nowplaying;

import androidx.fragment.app.Fragment;

import com.annimon.stream.function.Predicate;

/**
 * Passes every fragment that is there.
 */
public final class FragmentIdentity implements Predicate<Fragment> {

    public static final FragmentIdentity INSTANCE = new FragmentIdentity();

    @Override
    public boolean test(Fragment fragment) {
        return fragment != null;
    }
}
