/*
 * Forwards an action-button click on a favorite-show row to the adapter's item click listener,
 * with the row's current position.
 */
package app.favorites3;

import android.view.View;

public final class FavoriteShowClickListener implements View.OnClickListener {
    public final FavoriteShowItem.ViewHolder holder;

    public FavoriteShowClickListener(FavoriteShowItem.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        final int position = holder.getFlexibleAdapterPosition();
        // A click on a position the adapter reports as not selectable is ignored.
        if (((FavoriteShowAdapter) holder.getBindingAdapter()).isSelectable(position)) {
            final FavoriteShowAdapter.OnItemClickListener listener =
                    ((FavoriteShowAdapter)holder.getBindingAdapter()).clickListener;
            // When no listener has been set, the click is dropped.
            if (listener != null) {
                listener.onActionClick(v, position);
            }
        }
    }
}
