package app.spotify.search;

import com.einzelcode.woofmoo.R;
import com.spotify.protocol.types.Capabilities;

import java.util.Objects;

import yd.c_2;

public final class CapabilitiesCallback2 implements c_2.a {

    public final SpotifySessionListener owner;
    public final vd.i_2 session;
    public final String trackUri;

    public CapabilitiesCallback2(SpotifySessionListener owner, vd.i_2 session, String trackUri) {
        this.owner = owner;
        this.session = session;
        this.trackUri = trackUri;
    }

    @Override
    public final void a(Object arg) {
        SpotifySessionListener listener = this.owner;
        final vd.i_2 session = this.session;
        final String trackUri = this.trackUri;

        Capabilities capabilities = (Capabilities) arg;
        Objects.requireNonNull(listener);
        if(!capabilities.canPlayOnDemand) {
            if(listener.host.f4() != null) {
                listener.host.showDialog(
                        listener.host.x4(R.string.error_spotify_message_no_play_on_demand),
                        SpotifySearchFragment.UPSELL_DIALOG_TAG,
                        listener.host.x4(R.string.action_more_information)
                );
            }
            return;
        }
        // The call is skipped when the session has no player. Success and failure go to the queue
        // snackbar and the connect error handler.
        wd.g_2 player = session.b;
        c_2 connectionState = null;
        if(player != null) {
            connectionState = player.b(trackUri);
        }
        if (connectionState != null)
            connectionState
                    .f(new QueueAddedCallback(listener))
                    .e(new ConnectErrorHandler(listener));
    }
}
