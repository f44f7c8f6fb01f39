/*
 * Maps a FavoritesPagerAdapter.TabType to the fragment class of its page as one shared, stateless
 * function; onChildFragmentDetached uses it to test detached children.
 */
package app.favorites4;

import com.annimon.stream.function.Function;

public final class FragmentClassMapper implements Function {
    public static final FragmentClassMapper INSTANCE;

    static {
        FragmentClassMapper fragmentClassMapper = new FragmentClassMapper();
        INSTANCE = fragmentClassMapper;
    }

    @Override
    public final Object apply(Object obj) {
        return ((FavoritesPagerAdapter.TabType) obj).fragmentClass;
    }
}
