/*
 * Handles the result of removing saved Spotify tracks. On success it passes each removed id to the
 * search list and shows a snackbar with an undo action; otherwise it shows an error dialog. The
 * ids come from the request's extras under SPOTIFY_TRACK_IDS. The view and context captured at
 * construction anchor the snackbar and the undo task.
 */
package app.spotify.search;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;

import app.json.SpotifyAuth;
import app.json.TaskRetryClickListener;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

import util.ArrayUtils;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.Stream;

public final class RemoveSavedTracksCallback implements Consumer {
    public final SpotifySearchFragment host;
    public final SpotifyAuth.Result request;
    public final Context context;
    public final View view;

    public RemoveSavedTracksCallback(
            final SpotifySearchFragment host,
            final SpotifyAuth.Result request,
            final Context context,
            final View view) {
        this.host = host;
        this.request = request;
        this.context = context;
        this.view = view;
    }

    @Override
    public final void accept(final Object result) {
        final SpotifySearchFragment host = this.host;
        final SpotifyAuth.Result request = this.request;
        final Context context = this.context;
        final View view = this.view;

        Objects.requireNonNull(host);
        // Success means only a SpotifyError whose error is the string "200"; any other result,
        // null included, shows error_unknown and stops.
        if (!(result instanceof SpotifyAuth.SpotifyError)
                || !"200".equals(((SpotifyAuth.SpotifyError) result).error)) {
            host.showErrorDialog(host.getText(R.string.error_unknown));
            return;
        }

        final Bundle extras = (Bundle) request.extras;
        final String[] trackIds = extras.getStringArray("SPOTIFY_TRACK_IDS");

        // The per-id list updates run only while the host has an adapter, but the snackbar is
        // shown either way.
        if (host.adapter != null) {
            Stream.of(trackIds).forEach(new SearchQueryListener(host));
        }

        final CancellationSignal cancellationSignal = host.cancellationSignal;
        final Snackbar snackbar = ArrayUtils.makeSnackbar(
                view, R.string.snackbar_spotify_remove_saved_tracks, view, 0);
        // undo re-saves the removed tracks
        if (trackIds.length > 0) {
            // Undo is offered only when there is at least one id; TaskRetryClickListener receives
            // the host's cancellationSignal as read at this point, together with the ids.
            snackbar.setAction(R.string.action_undo,
                    new TaskRetryClickListener(cancellationSignal, context, null, 0, null, trackIds));
        }
        snackbar.show();
    }
}
