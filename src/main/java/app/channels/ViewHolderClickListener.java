package app.channels;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public final class ViewHolderClickListener implements View.OnClickListener {
  public final ChannelItem.ViewHolder holder;

  public ViewHolderClickListener(final ChannelItem.ViewHolder holder) {
    this.holder = holder;
  }

  @Override
  public final void onClick(final View view) {
      // The position is read at click time. The click is passed on only when holder.getBindingAdapter().isItemEnabled accepts
      // it.
      final int position = holder.getFlexibleAdapterPosition();
      if (((FlexibleAdapter) holder.getBindingAdapter()).isItemEnabled(position)) {
        final ChannelListFragment.OnItemClickListener listener = ((ChannelListFragment) holder.getBindingAdapter()).itemClickListener;
        if (listener != null) {
          listener.onItemClick(view, position);
        }
      }
  }
}
