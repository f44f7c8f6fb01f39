/*
 * Click listener for a segment row that forwards the click to the binding adapter's header-click
 * handler, but only when the adapter reports the row's position as enabled.
 */
package app.segments;

import android.view.View;

import app.ui.headers.StickyHeaderAdapter;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class RowClickListener implements View.OnClickListener {
    public final SegmentItem.SegmentViewHolder holder;

    public RowClickListener(SegmentItem.SegmentViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        SegmentItem.SegmentViewHolder holder = this.holder;
        final int position = holder.getFlexibleAdapterPosition();
        // The binding adapter must be both a FlexibleAdapter and a HeaderClickListener, or these
        // casts throw ClassCastException.
        if(((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
            ((StickyHeaderAdapter.HeaderClickListener)holder.getBindingAdapter()).onHeaderClick(v, position);
        }
    }
}
