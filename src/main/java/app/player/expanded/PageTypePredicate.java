package app.player.expanded;

public final class PageTypePredicate implements w1.a0_2 {

    public final int pageId;

    public PageTypePredicate(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Matches the page type whose idRes equals the given view id.
     */
    @Override
    public boolean test(Object o) {
        int pageId = this.pageId;
        return ((PlayerPagerAdapter.PageType) o).idRes == pageId;
    }
}
