package com.dalrato.wfmu.widget.davidea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link RecyclerView} that reports the adapter position and view id of the
 * item whose context menu is shown.
 */
public final class FlexibleRecyclerView extends RecyclerView {

    public FlexibleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Scrolls by one pixel in the first direction the list can scroll, then back.
     */
    public void nudge() {
        final int down = 1, up = -1;
        final v1.l_2 directions = v1.l_2.z(down, up);
        final w1.q_2 canScroll = this::canScrollVertically;
        // Down is tried before up, so a list that can scroll both ways is nudged downwards.
        final z1.c_2 matches = new z1.c_2(directions.b, canScroll);
        final v1.s_2 optInt;
        if (matches.hasNext()) {
            optInt = new v1.s_2(matches.a());
        } else {
            optInt = v1.s_2.c;
        }
        if (optInt.a) {
            final int dir = optInt.b;
            scrollBy(0, dir);
            // The second call reverses the first, so the scroll position ends where it started.
            // Nothing scrolls if neither direction can.
            scrollBy(0, dir * -1); // undo
        }
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }
    /**
     * Set by showContextMenuForChild and kept after the menu closes; null until a context menu is
     * first shown.
     */
    public RecyclerContextMenuInfo contextMenuInfo;

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        View view = originalView;
        // Climbs from the touched view to the direct child of this list, the one whose layout
        // params are RecyclerView.LayoutParams.
        while (view != null && !(view.getLayoutParams() instanceof RecyclerView.LayoutParams)) {
            final ViewParent p = view.getParent();
            view = p instanceof View ? (View) p : null;
        }
        if (view != null) {
            final int position = getChildAdapterPosition(view);
            // A negative position means the child has no adapter position, and no menu is shown.
            if (position >= 0) {
                final long itemId = adapter.getItemId(position);
                contextMenuInfo = new RecyclerContextMenuInfo(position, itemId, view.getId());
                return super.showContextMenuForChild(view);
            }
        }
        return false;
    }

    public static final class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;
        public final int viewId;

        RecyclerContextMenuInfo(int position, long itemId, int viewId) {
            this.position = position;
            this.viewId = viewId;
        }
    }
}
