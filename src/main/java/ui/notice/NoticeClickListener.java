/*
 * Routes clicks on a notice's close button to the adapter's ItemClickListener. It does this only
 * when the adapter implements NoticeItem.ClickHandlerProvider and returns a non-null listener;
 * otherwise the click is ignored.
 */
package ui.notice;

import android.view.View;

import app.detail.ItemDetailFragment;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class NoticeClickListener implements View.OnClickListener {
    public final NoticeItem.NoticeViewHolder holder;

    public NoticeClickListener(NoticeItem.NoticeViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        NoticeItem.NoticeViewHolder holder = this.holder;
        FlexibleAdapter adapter = (FlexibleAdapter) holder.getBindingAdapter();
        ItemDetailFragment.ItemClickListener listener = adapter instanceof NoticeItem.ClickHandlerProvider ? ((NoticeItem.ClickHandlerProvider) adapter).getClickListener() : null;
        if (listener != null) {
            // The position is read when the click happens, so it reflects any moves made since the
            // row was bound.
            listener.onItemViewClick(view, holder.getFlexibleAdapterPosition());
        }
    }
}
