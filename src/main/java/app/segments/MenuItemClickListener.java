/*
 * Handles context-menu clicks on segment rows by finding the clicked track item and passing it,
 * with the menu item, to the fragment's host.
 */
package app.segments;

import android.view.MenuItem;

import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;

public final class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final SegmentsFragment fragment;

    public MenuItemClickListener(SegmentsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        SegmentsFragment fragment = this.fragment;
        final SegmentsFragment.SegmentsHost host = fragment.host;
        // Returning false leaves the click unconsumed, so nothing is handled while the fragment is
        // hidden or has no host.
        if (!fragment.getUserVisibleHint() || host == null) {
            return false;
        }
        final FlexibleRecyclerView.RecyclerContextMenuInfo info =
                (FlexibleRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            // A click without recycler menu info is consumed with no action.
            return true;
        }
        final TrackSegmentItem li = (TrackSegmentItem) fragment.adapter.getItem(info.position);
        return host.onSegmentMenuItemClick(fragment, li.track, item);
    }
}
