/*
 * Runnable that hands a URI to the owner's listener, together with the archived episode stored
 * under "ARCHIVED_EPISODE" in the loader's saved state and the owner's show id.
 */
package app.player2;

import android.net.Uri;
import android.os.Bundle;

import app.feed.HtmlPreviewLoader;
import app.feed.NetworkLoader;
import app.feed2.ArchiveEpisodeLoader.Episode;

public final class ArchivedEpisodeTask implements Runnable {
    public final ShowDialogFragment owner;
    public final Uri uri;
    public final HtmlPreviewLoader args;

    public ArchivedEpisodeTask(final ShowDialogFragment owner, final HtmlPreviewLoader args, final Uri uri) {
        this.owner = owner;
        this.args = args;
        this.uri = uri;
    }

    @Override
    public void run() {
        final ShowDialogFragment owner = this.owner;
        final NetworkLoader args = this.args;
        final Uri uri = this.uri;
        // savedState must hold a Bundle; a null one makes the getParcelable call throw.
        final Bundle savedState = (Bundle) args.savedState;
        final Episode episode = (Episode) savedState.getParcelable("ARCHIVED_EPISODE");
        String showId = owner.getShowId();
        // Forwards if either the episode or the show id is present; the other may be null.
        if (episode != null || (showId != null)) {
            owner.listener.handleEpisodeUri(owner, uri, episode, showId);
        }
    }
}
