/*
 * Starts the artwork request for a track row and hands it to the cover view, passing the image
 * URL, or null when there is no image.
 */
package app.spotify.search;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.detail.ArtworkBinder;
import app.json.SpotifyAuth;
import app.util2.TintBackgroundRequestListener;
import app.image2.ImageRequestBuilder;

/**
 * Loads the cover image, adding a tint listener while the scrim's background tint is the
 * holder's tint list.
 */
public final class ApplyTintRunnable implements Runnable {
    public final SpotifyTrackItem owner;
    public final SpotifyAuth.JsonParsers.Image item;
    public final SpotifyTrackItem.ViewHolder holder;
    public final boolean flag;

    public ApplyTintRunnable(SpotifyTrackItem owner, SpotifyAuth.JsonParsers.Image item, SpotifyTrackItem.ViewHolder holder, boolean flag) {
        super();
        this.owner = owner;
        this.item = item;
        this.holder = holder;
        this.flag = flag;
    }

    @Override
    public void run() {
        final ArtworkBinder owner = this.owner;
        final SpotifyAuth.JsonParsers.Image item = this.item;
        final SpotifyTrackItem.ViewHolder holder = this.holder;
        final boolean flag = this.flag;

        final ImageRequestBuilder<Drawable> request = owner.loadArtwork(
            holder.coverImageView,
            item == null ? null : item.url,
            flag
        );

        final ColorStateList backgroundTintList = holder.scrim.getBackgroundTintList();
        final ColorStateList tintList = holder.tintList;
        // The tint lists are compared by reference, so the listener is attached only while the
        // scrim still holds the holder's own ColorStateList instance, not an equal copy.
        if (backgroundTintList == tintList) {
            // The listener receives the owner's cancel signal, the tint list, the default
            // transforms and both the scrim and cover views.
            request.listener(
                new TintBackgroundRequestListener(
                    owner.cancelSignal,
                    tintList,
                    ArtworkBinder.DEFAULT_TRANSFORMS,
                    new View[] { holder.scrim, holder.coverImageView },
                    true
                )
            );
        }
        // into runs only after the optional listener has been set, so the listener is configured
        // on the request before the request is handed to the cover view.
        request.into(holder.coverImageView);
    }
}
