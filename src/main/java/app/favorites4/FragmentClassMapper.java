package app.favorites4;

import util.function.i_2;

/**
 * Stateless function from TabType to its fragment class, shared through INSTANCE.
 */
public final class FragmentClassMapper implements i_2 {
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
