package app.spotify.search;

import yd.f_2;

public final class ShowErrorHandler implements f_2 {
    public final SpotifyConnectListener owner;

    public ShowErrorHandler(SpotifyConnectListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void a(Throwable t) {
        final SpotifyConnectListener owner = this.owner;
        // Routes the failure to the host fragment's error message display.
        SpotifySearchFragment.showErrorMessage(owner.host, t);
    }
}
