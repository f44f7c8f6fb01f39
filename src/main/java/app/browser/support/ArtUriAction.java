/*
 * Consumer that writes one fixed art URI, given at construction, into the record of every pending
 * playback update it receives. It wraps the URI in a present Optional, so the record ends up with
 * an explicit value rather than an absent one.
 */
package app.browser.support;

import app.archive.segments.ProviderBatchOps;

import com.annimon.stream.function.Consumer;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.Optional;

public final class ArtUriAction implements Consumer<ProviderBatchOps.PlaybackUpdateTask.Update.Pending> {

    public final String artUri;

    public ArtUriAction(String artUri) {
        this.artUri = artUri;
    }

    @Override
    public void accept(ProviderBatchOps.PlaybackUpdateTask.Update.Pending pending) {
        final String TAG = PlayerMediaBrowserService.TAG;

        // Optional.of does not accept null, so the artUri passed to the constructor has to be
        // non-null.
        pending.record.artUri = Optional.of(this.artUri);
    }
}
