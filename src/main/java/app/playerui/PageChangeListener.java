/*
 * Pager listener that, after the base handling, keeps the TransportFragment's segment display in
 * step with the pager. While scrolling, segment alpha follows the position and offset. Once a page
 * settles, and only while the fragment is visible to the user and the screen is interactive, it
 * updates the segment index, refreshes the current segment and the favorite button, and resets
 * alpha with an offset of 0.
 */
package app.playerui;

import app.nowplaying.player.BaseTransportFragment;

public class PageChangeListener extends BaseTransportFragment.PagerChangeListener {
    public final TransportFragment fragment;

    public PageChangeListener(final TransportFragment transportFragment) {
        // transportFragment.super() makes the fragment the enclosing instance of the inner base
        // class.
        transportFragment.super();
        this.fragment = transportFragment;
    }

    @Override
    public void onPageScrolled(final int position, final float offset, final int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        this.fragment.updateSegmentAlpha(position, offset);
    }

    @Override
    public void onPageSettled(final int position) {
        super.onPageSettled(position);
        if (this.fragment.getUserVisibleHint() && this.fragment.isScreenInteractive()) {
            this.fragment.updateSegmentIndex();
            TransportFragment.refreshCurrentSegment(this.fragment);
            this.fragment.updateFavoriteButton();
            this.fragment.updateSegmentAlpha(position, 0.0f);
        }
    }
}
