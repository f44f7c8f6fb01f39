/*
 * Maps action strings from links in the empty search view to changes on the host
 * DiscogsSearchFragment. Field-mask and search-type actions restart the search only when the host
 * reports that the setting actually changed. Refresh always restarts, and the two web actions go
 * to the host's listener when one is set.
 */
package app.collection;

import android.view.View;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

import app.detail.ItemDetailFragment;

import java.util.Collections;

public final class SearchInteractionListener implements EmptyFrameLayout.OnInteractionListener {
    public final DiscogsSearchFragment host;

    @Override
    public final void onLinkClicked(View view, String action) {
        DiscogsSearchFragment host = this.host;
        switch (action) {
            case "broaden":
                // An empty mask broadens the search; the full searchFields set narrows it.
                if (host.updateFieldMask(Collections.emptySet())) {
                    host.restartSearch(false, false);
                }
                break;

            case "narrow":
                if (host.updateFieldMask(DiscogsSearchFragment.searchFields)) {
                    host.restartSearch(false, false);
                }
                break;

            case "artist_only":
                // Each of the three single-field actions limits the mask to one header field.
                if (host.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.ARTIST))) {
                    host.restartSearch(false, false);
                }
                break;

            case "title_only":
                if (host.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.TITLE))) {
                    host.restartSearch(false, false);
                }
                break;

            case "album_only":
                if (host.updateFieldMask(Collections.singleton(ItemDetailFragment.HeaderField.ALBUM))) {
                    host.restartSearch(false, false);
                }
                break;

            case "refresh":
                // Refresh skips the change check and restarts with both flags true.
                host.restartSearch(true, true);
                break;

            case "switch":
                // The current type is passed back to setSearchType, and the search restarts only
                // if that call returns true.
                if (host.setSearchType(host.getSearchType())) {
                    host.restartSearch(false, false);
                }
                break;

            case "web_intent":
                DiscogsSearchFragment.SearchListener searchListener = host.listener;
                if (searchListener != null) {
                    searchListener.isEnabled();
                }
                break;

            case "web_discogs":
                searchListener = host.listener;
                if (searchListener != null) {
                    searchListener.onEmptyViewAction(host);
                }
                break;

            default:
                // Any other action string throws, so each new link action in the empty view text
                // needs its own case here.
                throw new IllegalStateException();
        }
    }

    public SearchInteractionListener(DiscogsSearchFragment host) {
        this.host = host;
    }
}
