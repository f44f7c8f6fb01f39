/*
 * Recomputes the fragment's page-button offset from the pager's current item whenever the observed
 * view is laid out again, so the buttons follow size changes. While contentPager is null nothing
 * is done.
 */
package app.player.expanded;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

public final class PagerLayoutChangeListener implements View.OnLayoutChangeListener {
    public final ExpandedPlayerFragment fragment;

    public PagerLayoutChangeListener(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        ExpandedPlayerFragment fragment = this.fragment;
        ViewPager pager = fragment.contentPager;
        if (pager != null)
            fragment.updatePageButtonsOffset(pager.getCurrentItem());
    }
}
