/*
 * Forwards context-menu creation from a card's segment info button to the adapter's
 * contextMenuListener, wrapping the card's adapter position in a ContextMenuPositionInfoImpl so
 * the handler knows which channel it serves.
 */
package app.channels;

import android.view.ContextMenu;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

    public final class ViewHolderContextMenuListener implements View.OnCreateContextMenuListener {
        public final ChannelItem.ViewHolder holder;

        public ViewHolderContextMenuListener(final ChannelItem.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public final void onCreateContextMenu(final ContextMenu menu, final View v,
                                              final ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu opens, and the menu is built only when
            // holder.getBindingAdapter().isItemEnabled accepts it.
            final int position = holder.getFlexibleAdapterPosition();
            if (((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
                // The adapter is cast to ChannelListFragment, so the holder must be bound to that
                // adapter type.
                final View.OnCreateContextMenuListener contextListener = ((ChannelListFragment) holder.getBindingAdapter()).contextMenuListener;
                // With no listener set, the menu is left empty.
                if (contextListener != null) {
                    contextListener.onCreateContextMenu(menu, v, new ContextMenuPositionInfoImpl(position));
                }
            }
        }
}
