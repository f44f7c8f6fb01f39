/*
 * Handles a click on an item of a segment's context menu for the owning fragment. When the
 * fragment is visible to the user and has a listener, it reads the clicked row's position from the
 * menu info and looks up that row's playlist item in the fragment's adapter. It then passes the
 * item's id, the menu item and the menu info to the listener, and returns the listener's answer.
 */
package app.playlist2;

import android.view.MenuItem;

import com.dalrato.wfmu.widget.davidea.FlexibleRecyclerView;

public final class ContextMenuClickListener
        implements MenuItem.OnMenuItemClickListener {

    public final SegmentsPlaylistFragment owner;

    public ContextMenuClickListener(SegmentsPlaylistFragment owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        SegmentsPlaylistFragment owner = this.owner;

        boolean handled = false;
        // Returns false when the fragment is hidden or has no listener, so the click is reported
        // as not consumed.
        if (owner.getUserVisibleHint() && owner.listener != null) {
            handled = true;
            FlexibleRecyclerView.RecyclerContextMenuInfo menuInfo =
                    (FlexibleRecyclerView.RecyclerContextMenuInfo)
                            item.getMenuInfo();
            // Without menu info the click still counts as handled, but the listener is not called.
            if (menuInfo != null) {
                PlaylistItem adapterItem =
                        (PlaylistItem) owner.adapter.getItem(menuInfo.position);
                handled = owner.listener.onSegmentContextItemClick(
                        owner,
                        adapterItem.getId(),
                        item,
                        menuInfo);
            }
        }
        return handled;
    }
}
