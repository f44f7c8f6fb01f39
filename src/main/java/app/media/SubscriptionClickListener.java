/*
 * Undo action for a subscription snackbar: a click asks the fragment to set the show with itemId
 * to the opposite of subscribed, so true becomes false. Clicks do nothing once the fragment's
 * cancellation signal is set.
 */
package app.media;

import android.view.View;

public final class SubscriptionClickListener implements View.OnClickListener {
	public final AbstractPlaylistFragment fragment;
	public final Long itemId;
	public final Boolean subscribed;

	public SubscriptionClickListener(AbstractPlaylistFragment fragment, Long itemId, Boolean subscribed) {
		this.fragment = fragment;
		this.itemId = itemId;
		this.subscribed = subscribed;
	}

	@Override
	public final void onClick(View v) {
		AbstractPlaylistFragment fragment = this.fragment;
		Long itemId = this.itemId;
		Boolean subscribed = this.subscribed;
		if (!fragment.cancellationSignal.isCanceled()) {
			fragment.updateShowSubscription(itemId, !subscribed, false);
		}
	}
}
