/*
 * Applies a content-pager scroll state to the expanded player. It refreshes whether the title is
 * enabled, then tells the pager adapter whether the pager is idle and which state it is in.
 */
package app.player.expanded;

import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.dalrato.wfmu.widget.ViewPager2;

import app.dialog2.CarouselAdapter;

public final class PageScrollRunnable implements Runnable {

    public final ExpandedPlayerFragment.PageChangeListener fragment;
    public final Integer scrollState;
    public final int defaultState;

    public PageScrollRunnable(ExpandedPlayerFragment.PageChangeListener fragment, Integer scrollState, int defaultState) {
        this.fragment = fragment;
        this.scrollState = scrollState;
        this.defaultState = defaultState;
    }

    @Override
    public void run() {
        ExpandedPlayerFragment.PageChangeListener fragment = this.fragment;
        final Integer scrollState = this.scrollState;
        final int defaultState = this.defaultState;

        ViewPager2 pager_;
        final int state;
        // The state is chosen in order: the value given at construction if it is non-null, else
        // contentPager's live scroll state, else defaultState.
        if (scrollState != null) {
            state = scrollState;
        } else if ((pager_ = fragment.owner.contentPager) != null) {
            state = pager_.getScrollState();
        } else {
            state = defaultState;
        }

        // This call runs even when no adapter exists; only the adapter updates below depend on
        // pagerAdapter.
        fragment.owner.refreshTitleEnabled();
        CarouselAdapter adapter = fragment.owner.pagerAdapter;
        if (adapter != null) {
            // setIdle gets true only for SCROLL_STATE_IDLE (0); dragging (1) and settling (2) give
            // false.
            adapter.setIdle(state == ViewPager.SCROLL_STATE_IDLE);
            fragment.owner.pagerAdapter.setScrollState(state);
        }
    }
}
