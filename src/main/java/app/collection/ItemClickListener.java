/*
 * Row click handler that reads the adapter position at click time, so a row that has moved since
 * it was bound reports its current place to the adapter's clickListener.
 */
package app.collection;

import android.view.View;
import app.detail.ItemDetailFragment;
import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Passes the click to the adapter's itemFactory only when isItemEnabled(position) is true and a
 * listener is set.
 */
public final class ItemClickListener implements View.OnClickListener {
	public final DiscogsResultItem.ViewHolder holder;

	@Override
	public final void onClick(View v) {
		DiscogsResultItem.ViewHolder holder = this.holder;
		int position = holder.getFlexibleAdapterPosition();
		// Clicks on disabled rows are swallowed. The bound adapter must be a
		// DiscogsResultsAdapter, or the cast fails.
		if (((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
			ItemDetailFragment.ItemClickListener clickListener = ((DiscogsResultsAdapter) holder.getBindingAdapter()).clickListener;
			// With no listener set, the click is dropped.
			if (clickListener != null) {
				clickListener.onItemViewClick(v, position);
			}
		}
	}

	public ItemClickListener(final DiscogsResultItem.ViewHolder holder) {
		super();
		this.holder = holder;
	}
}
