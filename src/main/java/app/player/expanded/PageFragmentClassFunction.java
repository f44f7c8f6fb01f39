package app.player.expanded;

/**
 * Maps a page type to the fragment class it hosts. PageType.matches relies on this.
 */
public final class PageFragmentClassFunction implements w1.i_2 {

    public static final PageFragmentClassFunction INSTANCE = new PageFragmentClassFunction();

    @Override
    public Object apply(Object o) {
        return ((PlayerPagerAdapter.PageType) o).fragmentClass;
    }
}
