/*
 * Moves the owner's title pager to the position given at construction, with setCurrentItem's
 * smooth scroll turned on.
 */
package app.player.expanded;

import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

public final class PageSelectRunnable implements Runnable {

    public final ExpandedPlayerFragment.PageChangeListener fragment;
    public final int position;

    public PageSelectRunnable(ExpandedPlayerFragment.PageChangeListener fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        ExpandedPlayerFragment.PageChangeListener fragment = this.fragment;
        int position = this.position;
        ViewPager titlePager = fragment.owner.titlePager;
        // When titlePager is null the position is dropped, not queued, so a later pager starts
        // wherever it starts.
        if (titlePager != null) {
            titlePager.setCurrentItem(position, true);
        }
    }
}
