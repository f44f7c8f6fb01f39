package app.spotify.search;

import com.einzelcode.woofmoo.R;
import com.spotify.protocol.types.Capabilities;

import yd.c_2;

public final class CapabilitiesCallback implements c_2.a {
    public final SpotifyConnectListener owner;
    public final vd.i_2 connection;
    public final String uri;

    public CapabilitiesCallback(SpotifyConnectListener owner, vd.i_2 connection, String uri) {
        super();
        this.owner = owner;
        this.connection = connection;
        this.uri = uri;
    }

    @Override
    public void a(Object item) {
        final SpotifyConnectListener owner = this.owner;
        final vd.i_2 connection = this.connection;
        final String uri = this.uri;

        Capabilities capabilities = (Capabilities) item;

        // Without on-demand playback the track is not played, and an upsell dialog is shown
        // instead.
        if (!capabilities.canPlayOnDemand) {
            // The dialog is skipped when f4() is null.
            if (owner.host.f4() != null) {
                owner.host.showDialog(
                    owner.host.x4(R.string.error_spotify_message_no_play_on_demand),
                    SpotifySearchFragment.UPSELL_DIALOG_TAG,
                    owner.host.x4(R.string.action_more_information)
                );
            }
        } else {
            final wd.g_2 session = connection.b;
            // With no session there is no play attempt, so neither the success callback nor the
            // error report runs.
            final c_2 attempt = session == null ? null : session.a(uri);

            if (attempt != null) {
                attempt.f(new PlayingTrackCallback(owner))
                .e(new ErrorHandler(owner));
            }
        }
    }
}
