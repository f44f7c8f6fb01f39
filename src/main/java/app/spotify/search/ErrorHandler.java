package app.spotify.search;

import yd.f_2;

public final class ErrorHandler implements f_2 {
    public final SpotifyConnectListener owner;

    public ErrorHandler(SpotifyConnectListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void a(Throwable t) {
        final SpotifyConnectListener owner = this.owner;
        // Reports the failure through the host fragment's shared error display.
        SpotifySearchFragment.showErrorMessage(owner.host, t);
    }
}
