/*
 * Any error object that is not a SpotifyError, or whose error code is not "200", shows the
 * unknown-error dialog. A "200" instead reads the saved IDs from the result extras and passes each
 * to TrackIdConsumer while the adapter exists. It then shows a snackbar that offers undo when at
 * least one track was saved.
 */
package app.spotify.search;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import app.json.SpotifyAuth;
import app.json.TaskStartClickListener;
import util.ArrayUtils;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.Stream;

/**
 * Handles the completion of the async task to save tracks to Spotify.
 */
public final class SaveTracksCallback implements Consumer {
    public final SpotifySearchFragment fragment;
    public final SpotifyAuth.Result result;
    public final Context context;
    public final View view;

    public SaveTracksCallback(SpotifySearchFragment fragment, SpotifyAuth.Result result, Context context, View view) {
        super();
        this.fragment = fragment;
        this.result = result;
        this.context = context;
        this.view = view;
    }

    @Override
    public void accept(Object error) {
        final SpotifySearchFragment owner = fragment;
        final SpotifyAuth.Result result = this.result;
        final Context context = this.context;
        final View view = this.view;

        // A null argument also fails instanceof and takes this branch.
        if (!(error instanceof SpotifyAuth.SpotifyError)) {
            owner.showErrorDialog(owner.getText(R.string.error_unknown));
        } else
        if (!"200".equals(((SpotifyAuth.SpotifyError) error).error)) {
            owner.showErrorDialog(owner.getText(R.string.error_unknown));
        } else {
            final Bundle extras = (Bundle) result.extras;
            final String[] savedTrackIds = extras.getStringArray("SPOTIFY_TRACK_IDS");

            // With no adapter the per-track updates are skipped, but the snackbar is still shown.
            if (owner.adapter != null) {
                Stream.of(savedTrackIds)
                .forEach(new TrackIdConsumer(owner));
            }

            // Only alert the user if there wasn't an error.
            final CancellationSignal cancelSignal = owner.cancellationSignal;
            final Snackbar snackbar = ArrayUtils.makeSnackbar(view, R.string.snackbar_spotify_save_tracks, view, 0);

            if (savedTrackIds.length > 0) {
                // The undo action gets the fragment's cancellation signal, the context and the
                // same array of saved IDs.
                snackbar.setAction(R.string.action_undo,
                    new TaskStartClickListener(cancelSignal, context, null, 0, null, savedTrackIds));
            }

            snackbar.show();
        }
    }
}
