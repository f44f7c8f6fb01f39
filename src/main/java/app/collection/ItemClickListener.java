package app.collection;

import android.view.View;
import app.detail.ItemDetailFragment;

/**
 * Passes the click to the adapter's itemFactory only when holder.w.A0(position) is true and a
 * listener is set.
 */
public final class ItemClickListener implements View.OnClickListener {
	public final DiscogsResultItem.ViewHolder holder;

	@Override
	public final void onClick(View v) {
		DiscogsResultItem.ViewHolder holder = this.holder;
		int position = holder.E();
		if (holder.w.A0(position)) {
			ItemDetailFragment.OnItemClickListener clickListener = ((DiscogsResultsAdapter) holder.w).itemFactory;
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
