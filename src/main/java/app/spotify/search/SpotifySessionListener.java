package app.spotify.search;

import yd.c_2;

public class SpotifySessionListener implements vd.e_2.a {

    public final SpotifySearchFragment host;
    public final String trackUri;

    public SpotifySessionListener(SpotifySearchFragment host, String trackUri) {
        this.host = host;
        this.trackUri = trackUri;
    }

    @Override
    public void a(Throwable e) {
        SpotifySearchFragment.showErrorMessage(host, e);
    }

    @Override
    public void b(vd.i_2 connection) {
        wd.o_2 userApi = connection.c;
        c_2 connectionState;
        if (userApi == null) {
            connectionState = null;
        } else {
            connectionState = userApi.a();
        }
        if (userApi == null)
            return;
        final String trackUri = this.trackUri;
        connectionState.f(new CapabilitiesCallback2(this, connection, trackUri));
        connectionState.e(new PlaybackErrorHandler(this));
    }


}
