/*
 * Turns a media metadata key into a thumbnail load request for that artwork slot. The album-art
 * key loads fallbackArt at normal priority, sized by media_metadata_album_art_size. The art key
 * loads artKey at low priority, sized by media_metadata_art_size. Any other key throws. When the
 * chosen source is null it returns null. Otherwise it attaches the signature from
 * getLastModifiedSignature when one exists.
 */
package app.browser.support;

import android.content.res.Resources;
import android.support.v4.media.MediaMetadataCompat;

import app.util.AppHelpers;

import com.bumptech.glide.Priority;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.einzelcode.woofmoo.R;

import com.bumptech.glide.request.RequestOptions;

import signature.ObjectKey;

import com.annimon.stream.function.Function;

public final class ArtworkLoaderFunction implements Function<String, ThumbnailLoader.Param> {

    public final PlayerMediaBrowserService service;
    /**
     * Template options shared by every call; apply clones them before changing anything.
     */
    public final RequestOptions requestBuilder;
    public final Object artKey;
    public final Resources resources;
    /**
     * Source used for the album-art slot; artKey is the source for the art slot.
     */
    public final Object fallbackArt;

    public ArtworkLoaderFunction(PlayerMediaBrowserService service, RequestOptions requestBuilder, Object artKey, Resources resources, Object fallbackArt) {
        this.service = service;
        this.requestBuilder = requestBuilder;
        this.artKey = artKey;
        this.resources = resources;
        this.fallbackArt = fallbackArt;
    }

    @Override
    public ThumbnailLoader.Param apply(String field) {
        final PlayerMediaBrowserService service = this.service;
        // The clone is needed because priority and override change the options object they are
        // called on. Without it, each call would alter the shared template and leak one slot's
        // size and priority into the next request.
        final RequestOptions requestOptions = (RequestOptions) this.requestBuilder.clone();
        final Object artKey = this.artKey;
        final Resources resources = this.resources;

        final RequestOptions options;
        final Object key;
        switch (field) {
            case MediaMetadataCompat.METADATA_KEY_ALBUM_ART:
                key = this.fallbackArt;
                options = ((RequestOptions) requestOptions.priority(Priority.NORMAL)).override(
                        resources.getDimensionPixelSize(R.dimen.media_metadata_album_art_size));
                break;
            case MediaMetadataCompat.METADATA_KEY_ART:
                key = artKey;
                options = ((RequestOptions) requestOptions.priority(Priority.LOW)).override(
                        resources.getDimensionPixelSize(R.dimen.media_metadata_art_size));
                break;
            // Only the two artwork keys are supported; passing any other field is a programming
            // error.
            default: throw new IllegalStateException();
        }
        final ThumbnailLoader.Param result;
        // A missing source yields null instead of a request, so callers can skip loading that
        // slot.
        if (key != null) {
            final ObjectKey signature = AppHelpers.getLastModifiedSignature(service, key);
            // The signature is added only when one was found; otherwise the sized options are used
            // unchanged.
            final RequestOptions modifiedOptions = signature != null
                    ? options.signature(signature) : options;
            result = new ThumbnailLoader.Param(key, null, modifiedOptions);
        } else {
            result = null;
        }
        return result;
    }
}
