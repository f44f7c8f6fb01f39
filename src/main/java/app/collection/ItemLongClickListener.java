/*
 * Long-press handler for result rows that reports whether the press was consumed. It forwards to
 * the adapter's longClickListener, using the row position read at press time.
 */
package app.collection;

import android.view.View;
import app.detail.ItemDetailFragment;
import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Passes long clicks to the adapter's sectionFactory only when isItemEnabled(position) is true.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
	public final DiscogsResultItem.ViewHolder holder;

	@Override
	public final boolean onLongClick(View v) {
		DiscogsResultItem.ViewHolder holder = this.holder;
		int position = holder.getFlexibleAdapterPosition();
		// The result stays false for disabled rows, or when the adapter has no longClickListener,
		// which leaves the event unconsumed.
		boolean result = false;
		if (((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
			ItemDetailFragment.ItemLongClickListener longListener = ((DiscogsResultsAdapter) holder.getBindingAdapter()).longClickListener;
			if (longListener != null) {
				// The listener's own answer is returned unchanged.
				result = longListener.onItemLongClick(v, position);
			}
		}
		return result;
	}

	public ItemLongClickListener(final DiscogsResultItem.ViewHolder holder) {
		super();
		this.holder = holder;
	}
}
