/*
 * Maps a PlayerPagerAdapter.PageType to the Fragment class that renders it; PageType.matches uses
 * it to scan each page's class.
 */
package app.player.expanded;

import com.annimon.stream.function.Function;

public final class PageFragmentClassFunction implements Function {

    public static final PageFragmentClassFunction INSTANCE = new PageFragmentClassFunction();

    @Override
    public Object apply(Object o) {
        return ((PlayerPagerAdapter.PageType) o).fragmentClass;
    }
}
