/*
 * Matches the PageType whose idRes equals the view id given at construction; TabClickListener uses
 * this test to find the tab that was clicked.
 */
package app.player.expanded;

import com.annimon.stream.function.Predicate;

public final class PageTypePredicate implements Predicate {

    public final int pageId;

    public PageTypePredicate(int pageId) {
        this.pageId = pageId;
    }

    @Override
    public boolean test(Object o) {
        int pageId = this.pageId;
        return ((PlayerPagerAdapter.PageType) o).idRes == pageId;
    }
}
