package app.playerui;

import app.player.expanded.PlayerPagerAdapter;

/**
 * Matches the page type whose button view id equals viewId.
 */
public final class ViewIdFilter implements w1.a0_2 {

    public final int viewId;

    public ViewIdFilter(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public boolean test(Object object) {
        return this.viewId == ((PlayerPagerAdapter.PageType) object).idRes;
    }
}
