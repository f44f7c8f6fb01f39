/*
 * Handles the capabilities reply that SpotifySessionListener requests after connecting, then
 * either shows an upsell dialog or queues the stored track URI on the connected remote. A queue
 * request passes its outcome to QueueAddedCallback on success and to ConnectErrorHandler on error.
 * Both are bound to the same listener, so every later message appears in that listener's host
 * fragment.
 */
package app.spotify.search;

import com.einzelcode.woofmoo.R;
import com.spotify.protocol.types.Capabilities;

import java.util.Objects;

import com.spotify.protocol.client.CallResult;
import com.spotify.android.appremote.api.PlayerApi;
import com.spotify.android.appremote.api.SpotifyAppRemote;

public final class CapabilitiesCallback2 implements CallResult.ResultCallback {

    public final SpotifySessionListener owner;
    public final SpotifyAppRemote session;
    public final String trackUri;

    public CapabilitiesCallback2(SpotifySessionListener owner, SpotifyAppRemote session, String trackUri) {
        this.owner = owner;
        this.session = session;
        this.trackUri = trackUri;
    }

    @Override
    public final void onResult(Object arg) {
        SpotifySessionListener listener = this.owner;
        final SpotifyAppRemote session = this.session;
        final String trackUri = this.trackUri;

        Capabilities capabilities = (Capabilities) arg;
        Objects.requireNonNull(listener);
        // Accounts that cannot play on demand get the dialog and no queue request.
        if(!capabilities.canPlayOnDemand) {
            // The host may already be detached when the reply arrives. Without a context the
            // dialog is skipped, and the queue is still not attempted.
            if(listener.host.getContext() != null) {
                listener.host.showDialog(
                        listener.host.getText(R.string.error_spotify_message_no_play_on_demand),
                        SpotifySearchFragment.UPSELL_DIALOG_TAG,
                        listener.host.getText(R.string.action_more_information)
                );
            }
            return;
        }
        PlayerApi player = session.getPlayerApi();
        CallResult connectionState = null;
        if(player != null) {
            connectionState = player.queue(trackUri);
        }
        if (connectionState != null)
            connectionState
                    .setResultCallback(new QueueAddedCallback(listener))
                    .setErrorCallback(new ConnectErrorHandler(listener));
    }
}
