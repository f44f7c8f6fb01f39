/*
 * Predicate that checks whether the art-load cancellation signal registered for a song is the very
 * object held by target.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.annimon.stream.function.Predicate;

public final class SongMatchFilter implements Predicate<String> {
    public final PlayerMediaBrowserService service;
    public final ThumbnailLoader.Response target;

    public SongMatchFilter(PlayerMediaBrowserService service, ThumbnailLoader.Response target) {
        this.service = service;
        this.target = target;
    }

    @Override
    public boolean test(String songId) {
        final PlayerMediaBrowserService service = this.service;
        final ThumbnailLoader.Response target = this.target;

        // The comparison is by reference, so two distinct but similar signals never match. A song
        // with no entry compares null, which matches only when target's signal is also null.
        return service.artLoadSignals.getOrDefault(songId, null) == target.cancellationSignal;
    }
}
