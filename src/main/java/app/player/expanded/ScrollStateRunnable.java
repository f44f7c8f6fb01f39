/*
 * Title-pager counterpart of PageScrollRunnable: it pushes a scroll state to playerPagerAdapter2.
 */
package app.player.expanded;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

public final class ScrollStateRunnable implements Runnable {

    public final ExpandedPlayerFragment.ScrollStateListener
            fragment;
    public final Integer scrollState;
    public final int defaultState;

    public ScrollStateRunnable(ExpandedPlayerFragment.ScrollStateListener fragment, Integer scrollState, int defaultState) {
        this.fragment = fragment;
        this.scrollState = scrollState;
        this.defaultState = defaultState;
    }

    /**
     * Pushes a scroll state to the title adapter. Nothing happens at all while playerPagerAdapter2 is
     * null.
     */
    @Override
    public void run() {
        ExpandedPlayerFragment.ScrollStateListener fragment = this.fragment;
        final Integer scrollState = this.scrollState;
        final int defaultState = this.defaultState;

        ExpandedPlayerFragment expandedPlayerFragment = fragment.owner;
        int state;
        if (expandedPlayerFragment.playerPagerAdapter2 != null) {
            // The state is chosen in order: the given value, else titlePager's live state, else
            // defaultState. For example, with a null value and titlePager settling, the adapter
            // gets 2.
            if (scrollState != null) {
                state = scrollState;
            } else if (expandedPlayerFragment.titlePager != null) {
                state = expandedPlayerFragment.titlePager.getScrollState();
            } else {
                state = defaultState;
            }

            fragment.owner.playerPagerAdapter2.setScrollState(state);
        }
    }
}
