/*
 * Deferred job that loads a result row's artwork into its image view, choosing the full cover or
 * the thumbnail. While the scrim still carries the holder's default tint, it attaches a listener
 * so the loaded image can retint the scrim and image views.
 */
package app.collection;

import android.graphics.drawable.Drawable;
import android.view.View;
import app.detail.ArtworkBinder;
import app.util2.TintBackgroundRequestListener;
import okhttp3.HttpUrl;
import app.image2.ImageRequestBuilder;

public final class ViewStateUpdater implements Runnable {
	public final DiscogsResultItem presenter;
	public final boolean preferAlternate;
	public final DiscogsResultItem.ViewHolder viewHolder;
	public final boolean forceUpdate;

	@Override
	public final void run() {
		DiscogsResultItem presenter = this.presenter;
		boolean preferAlternate = this.preferAlternate;
		DiscogsResultItem.ViewHolder holder = this.viewHolder;
		boolean forceUpdate = this.forceUpdate;
		HttpUrl url;
		// preferAlternate picks coverImageUrl and otherwise thumbUrl. forceUpdate goes to
		// loadArtwork unchanged.
		if (preferAlternate) {
			url = presenter.item.coverImageUrl;
		} else {
			url = presenter.item.thumbUrl;
		}
		ImageRequestBuilder<Drawable> builder = presenter.loadArtwork(holder.image, url, forceUpdate);
		// This is an identity comparison: the tint listener is attached only while the scrim's
		// tint list is still the very scrimTint object.
		if (holder.scrim.getBackgroundTintList() == holder.scrimTint) {
			View[] views = { holder.scrim, holder.image };
			builder.listener(new TintBackgroundRequestListener(presenter.cancelSignal, holder.scrimTint, ArtworkBinder.DEFAULT_TRANSFORMS, views, true));
		}
		// into starts the load, so the listener has to be set before this call.
		builder.into(holder.image);
	}

	public ViewStateUpdater(final DiscogsResultItem presenter, final boolean preferAlternate, final DiscogsResultItem.ViewHolder viewHolder, final boolean forceUpdate) {
		super();
		this.presenter = presenter;
		this.preferAlternate = preferAlternate;
		this.viewHolder = viewHolder;
		this.forceUpdate = forceUpdate;
	}
}
