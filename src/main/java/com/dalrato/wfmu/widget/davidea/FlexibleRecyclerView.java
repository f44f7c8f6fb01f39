/*
 * Lets context menus opened inside a list item know which item they belong to.
 * showContextMenuForChild climbs from the touched view to its item view and records the item's
 * adapter position and view id in contextMenuInfo. It then lets the base class show the menu,
 * which reads that record back through getContextMenuInfo. nudge is separate: it scrolls one pixel
 * and straight back.
 */
package com.dalrato.wfmu.widget.davidea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.function.IntPredicate;
import com.annimon.stream.IntStream;
import com.annimon.stream.OptionalInt;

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
        // Down is tried before up; IntFilter lazily yields only the directions for which
        // canScrollVertically is true, and just the first match is taken.
        final int down = 1, up = -1;
        final IntStream directions = IntStream.of(down, up);
        final IntPredicate canScroll = this::canScrollVertically;
        final IntFilter matches = new IntFilter(directions.iterator(), canScroll);
        final OptionalInt optInt;
        if (matches.hasNext()) {
            optInt = OptionalInt.of(matches.nextInt());
        } else {
            optInt = OptionalInt.empty();
        }
        // Empty when the list can scroll neither way, for example when its content fits; then
        // nothing is scrolled.
        if (optInt.isPresent()) {
            final int dir = optInt.getAsInt();
            scrollBy(0, dir);
            scrollBy(0, dir * -1); // undo
        }
    }

    @Override
    public ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }
    /**
     * Null until the first menu is shown for an item; afterwards it holds the last item's info and
     * is not cleared.
     */
    public RecyclerContextMenuInfo contextMenuInfo;

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final RecyclerView.Adapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        View view = originalView;
        // Walks up from the touched view until a view carries RecyclerView.LayoutParams, that is,
        // an item view; a parent that is not a View ends the walk with null, and no menu is shown.
        while (view != null && !(view.getLayoutParams() instanceof RecyclerView.LayoutParams)) {
            final ViewParent p = view.getParent();
            view = p instanceof View ? (View) p : null;
        }
        if (view != null) {
            final int position = getChildAdapterPosition(view);
            // Negative when the view has no adapter position, such as NO_POSITION; then no menu is
            // shown.
            if (position >= 0) {
                final long itemId = adapter.getItemId(position);
                contextMenuInfo = new RecyclerContextMenuInfo(position, itemId, view.getId());
                // The item view, not the originally touched view, is passed to the base class.
                return super.showContextMenuForChild(view);
            }
        }
        return false;
    }

    /**
     * Returned by getContextMenuInfo; its fields are final, so each menu request builds a new
     * instance.
     */
    public static final class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public final int position;
        public final int viewId;

        RecyclerContextMenuInfo(int position, long itemId, int viewId) {
            this.position = position;
            this.viewId = viewId;
        }
    }
}
