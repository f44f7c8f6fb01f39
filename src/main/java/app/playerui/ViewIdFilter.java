/*
 * Predicate that accepts the page type whose button id equals a given view id, as used to find the
 * page for a clicked button.
 */
package app.playerui;

import app.player.expanded.PlayerPagerAdapter;
import com.annimon.stream.function.Predicate;

public final class ViewIdFilter implements Predicate {

    public final int viewId;

    public ViewIdFilter(int viewId) {
        this.viewId = viewId;
    }

    @Override
    public boolean test(Object object) {
        // Ids are compared as plain ints, so a view id of 0 matches page types whose idRes is 0.
        return this.viewId == ((PlayerPagerAdapter.PageType) object).idRes;
    }
}
