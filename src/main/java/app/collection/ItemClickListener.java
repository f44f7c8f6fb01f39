package app.collection;

import android.view.View;
import app.detail.ItemDetailFragment;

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
		if (((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
			ItemDetailFragment.OnItemClickListener clickListener = ((DiscogsResultsAdapter) holder.getBindingAdapter()).itemFactory;
			if (clickListener != null) {
				clickListener.onItemClick(v, position);
			}
		}
	}

	public ItemClickListener(final DiscogsResultItem.ViewHolder holder) {
		super();
		this.holder = holder;
	}
}
