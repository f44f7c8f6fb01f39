/*
 * Forwards a row click to the adapter's propertyLayoutCallback with the row's current position,
 * but only for enabled items.
 */
package app.spotify.search;

import android.view.View;

import app.detail.ItemDetailFragment;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class ItemClickHandler implements View.OnClickListener {
    public final SpotifyTrackItem.ViewHolder holder;

    public ItemClickHandler(SpotifyTrackItem.ViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        final SpotifyTrackItem.ViewHolder holder = this.holder;
        // The position is read at click time, not at bind time, so a recycled or moved holder
        // reports the row it shows now.
        final int position = holder.getFlexibleAdapterPosition();

        if (((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
            ItemDetailFragment.ItemClickListener propertyLayoutCallback = ((TrackListAdapter) holder.getBindingAdapter()).propertyLayoutCallback;

            if (propertyLayoutCallback != null) {
                propertyLayoutCallback.onItemViewClick(v, position);
            }
        }
    }
}
