package app.spotify.search;

import util.function.f_2;

public final class SearchQueryListener implements f_2 {
    public final SpotifySearchFragment fragment;

    public SearchQueryListener(SpotifySearchFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void a(Object query) {
        SpotifySearchFragment owner = fragment;
        // Marks the given query string as not expanded in the adapter.
        owner.adapter.setExpandedState((String) query, false);
    }
}
