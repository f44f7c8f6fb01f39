/*
 * Reacts to the Spotify remote's capabilities for a track URI. Without on-demand playback it shows
 * the upsell dialog with a more-information action. Otherwise it asks the player API to play the
 * URI and attaches PlayingTrackCallback for success and ErrorHandler for failure.
 */
package app.spotify.search;

import com.einzelcode.woofmoo.R;
import com.spotify.protocol.types.Capabilities;

import com.spotify.protocol.client.CallResult;
import com.spotify.android.appremote.api.PlayerApi;
import com.spotify.android.appremote.api.SpotifyAppRemote;

public final class CapabilitiesCallback implements CallResult.ResultCallback {
    public final SpotifyConnectListener owner;
    public final SpotifyAppRemote connection;
    public final String uri;

    public CapabilitiesCallback(SpotifyConnectListener owner, SpotifyAppRemote connection, String uri) {
        super();
        this.owner = owner;
        this.connection = connection;
        this.uri = uri;
    }

    @Override
    public void onResult(Object item) {
        final SpotifyConnectListener owner = this.owner;
        final SpotifyAppRemote connection = this.connection;
        final String uri = this.uri;

        Capabilities capabilities = (Capabilities) item;

        if (!capabilities.canPlayOnDemand) {
            // The dialog is skipped when getContext() is null.
            if (owner.host.getContext() != null) {
                // Fragment.getText reads resources through requireContext, which throws on a
                // detached fragment, so the context check has to come first.
                owner.host.showDialog(
                    owner.host.getText(R.string.error_spotify_message_no_play_on_demand),
                    SpotifySearchFragment.UPSELL_DIALOG_TAG,
                    owner.host.getText(R.string.action_more_information)
                );
            }
        } else {
            final PlayerApi session = connection.getPlayerApi();
            // If the player API is missing or the call result is null, playback is skipped with no
            // error shown.
            final CallResult attempt = session == null ? null : session.play(uri);

            if (attempt != null) {
                attempt.setResultCallback(new PlayingTrackCallback(owner))
                .setErrorCallback(new ErrorHandler(owner));
            }
        }
    }
}
