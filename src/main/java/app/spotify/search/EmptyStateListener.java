/*
 * Acts on links tapped in the search screen's empty state, keyed by each link's href. The
 * field-mask links choose which header fields the search covers and restart the loader only when
 * updateFieldMask returns true. refresh restarts the loader unconditionally, passing true for both
 * flags where the mask links pass false.
 */
package app.spotify.search;

import android.view.View;

import app.detail.ItemDetailFragment;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

import java.util.Collections;
import java.util.Objects;

public final class EmptyStateListener implements EmptyFrameLayout.OnInteractionListener {
    public final SpotifySearchFragment host;

    public EmptyStateListener(final SpotifySearchFragment host) {
        this.host = host;
    }

    @Override
    public final void onLinkClicked(final View view, final String href) {
        final SpotifySearchFragment host = this.host;

        Objects.requireNonNull(host);
        // A null href throws NullPointerException from the string switch, and an unlisted href
        // throws IllegalStateException.
        switch (href) {
            // narrow selects SEARCH_FIELDS and broaden the empty set, while each of the *_only
            // links selects a single HeaderField.
            case "narrow":
                if (host.updateFieldMask(SpotifySearchFragment.SEARCH_FIELDS)) {
                    host.restartLoader(false, false);
                }
                break;
            case "broaden":
                if (host.updateFieldMask(Collections.emptySet())) {
                    host.restartLoader(false, false);
                }
                break;
            case "title_only":
                if (host.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.TITLE))) {
                    host.restartLoader(false, false);
                }
                break;
            case "artist_only":
                if (host.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.ARTIST))) {
                    host.restartLoader(false, false);
                }
                break;
            case "album_only":
                if (host.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.ALBUM))) {
                    host.restartLoader(false, false);
                }
                break;
            case "web_intent": {
                // web_intent reaches the listener only when one is set, calling isEnabled on it;
                // with no listener, the link does nothing.
                final SpotifySearchFragment.Listener listener = host.listener;
                if (listener != null) {
                    listener.isEnabled();
                }
                break;
            }
            case "refresh":
                host.restartLoader(true, true);
                break;
            default:
                throw new IllegalStateException();
        }
    }
}
