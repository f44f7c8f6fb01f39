/*
 * Forwards a row long press to the adapter's sectionCallback, only for enabled items, using the
 * holder's current position.
 */
package app.spotify.search;

import android.view.View;

import app.detail.ItemDetailFragment;
import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class ItemLongClickHandler implements View.OnLongClickListener {
    public final SpotifyTrackItem.ViewHolder holder;

    public ItemLongClickHandler(SpotifyTrackItem.ViewHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        final SpotifyTrackItem.ViewHolder holder = this.holder;
        final int position = holder.getFlexibleAdapterPosition();

        if (((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
            ItemDetailFragment.ItemLongClickListener sectionCallback = ((TrackListAdapter) holder.getBindingAdapter()).sectionCallback;

            // Returns true only when a callback exists and consumes the press; false tells Android
            // the long press was not consumed.
            return (sectionCallback != null && sectionCallback.onItemLongClick(v, position));
        }

        return false;
    }
}
