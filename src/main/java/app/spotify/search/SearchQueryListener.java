/*
 * Passes each received string to setExpandedState on the fragment's adapter, with false; the
 * adapter must be non-null when this runs, or it throws.
 */
package app.spotify.search;

import com.annimon.stream.function.Consumer;

public final class SearchQueryListener implements Consumer {
    public final SpotifySearchFragment fragment;

    public SearchQueryListener(SpotifySearchFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void accept(Object query) {
        SpotifySearchFragment owner = fragment;
        owner.adapter.setExpandedState((String) query, false);
    }
}
