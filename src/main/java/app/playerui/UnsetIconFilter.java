/*
 * Predicate that accepts page types with no icon resource set.
 */
package app.playerui;

import app.player.expanded.PlayerPagerAdapter;
import com.annimon.stream.function.Predicate;

public final class UnsetIconFilter implements Predicate {

    public static final UnsetIconFilter INSTANCE = new UnsetIconFilter();

    @Override
    public boolean test(Object object) {
    	// An icon resource of 0 means no icon has been assigned.
    	return (((PlayerPagerAdapter.PageType) object).iconRes == 0);
    }
}
