package app.playback;

import app.json.SpotifyRequests;

/**
 * Handles one track's remote call: a failure shows the error dialog, and a result gets success and
 * error handlers bound to the same track.
 */
public class ResponseHandler implements vd.e_2.a {
    public final SpotifyPlaylistFragment fragment;

    public final SpotifyRequests.JsonParsers.Track track;

    public ResponseHandler(SpotifyPlaylistFragment fragment, SpotifyRequests.JsonParsers.Track track) {
        this.fragment = fragment;
        this.track = track;
    }

    @Override
    public void a(final Throwable throwable) {
        SpotifyPlaylistFragment.showErrorDialog(this.fragment, throwable);
    }

    @Override
    public void b(final vd.i_2 remote) {
        final wd.o_2 api = remote.c;
        final yd.c_2 callResult = (api == null) ? null : api.a();
        // With no remote.c there is no call result, so neither handler is registered.
        if (api == null) {
            return;
        }
        callResult.f(new CallResultHandler(this, remote, this.track));
        callResult.e(new CallErrorHandler(this));
    }
}
