/*
 * Consumes the response to an add-to-playlist request. A JSON reply with a snapshot id produces a
 * confirmation snackbar, optionally with undo, while a Spotify-sourced error becomes an error
 * dialog on the host fragment. The playlist id and track URIs are read back from the extras bundle
 * carried in the SpotifyAuth result. Together with the new snapshot id, they give the undo
 * listener what it needs to reverse the addition.
 */
package app.spotify.search;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.view.View;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import app.json.BatchTaskClickListener;
import app.json.SpotifyAuth;
import app.util.AppHelpers;

import util.ArrayUtils;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.function.Consumer;

public final class PlaylistAddedCallback implements Consumer {

    public final SpotifySearchFragment host;
    public final SpotifyAuth.Result payload;
    public final Context context;
    public final View view;

    public PlaylistAddedCallback(SpotifySearchFragment host, SpotifyAuth.Result payload, Context context, View view) {
        this.host = host;
        this.payload = payload;
        this.context = context;
        this.view = view;
    }

    @Override
    public final void accept(Object arg) {
        SpotifySearchFragment fragment = this.host;
        SpotifyAuth.Result result = this.payload;
        Context context_ = this.context;
        View view_ = this.view;

        Object response = arg;
        if(response instanceof JSONObject) {
            String snapshotId = ((JSONObject) response).optString("snapshot_id");
            // optString yields an empty string when snapshot_id is absent, so such a reply shows
            // nothing at all.
            if(!TextUtils.isEmpty(snapshotId)) {
                Bundle extras = (Bundle) result.extras;
                String playlistId = extras.getString("SPOTIFY_PLAYLIST_ID");
                String[] uris = extras.getStringArray("SPOTIFY_TRACK_URIS");
                CancellationSignal cancellationSignal = fragment.cancellationSignal;
                Snackbar snackbar = ArrayUtils.makeSnackbar(view_, R.string.snackbar_spotify_added_to_playlist, view_, 0);
                // Undo is offered only when at least one track URI was sent; an empty array still
                // shows the confirmation, without an action.
                if (uris.length > 0) {
                    snackbar.setAction(R.string.action_undo, new BatchTaskClickListener(
                            cancellationSignal, context_, null, 0, extras, playlistId, snapshotId, uris));
                }
                snackbar.show();
            }
            return;
        }

        if(response instanceof SpotifyAuth.SpotifyError) {
            // Errors from any other source are dropped without a message.
            if(((SpotifyAuth.SpotifyError) response).source != SpotifyAuth.SpotifyError.ErrorSource.SPOTIFY)
                return;
            JSONObject jsonObject;
            // The error text must parse as JSON; otherwise no dialog appears.
            try {
                jsonObject = new JSONObject(((SpotifyAuth.SpotifyError) response).error);
            } catch (JSONException jsonException) {
                return;
            }
            // A missing status shows as an empty string, because optString returns "" for absent
            // keys; error_unknown is supplied as the default for the message through
            // AppHelpers.valueOrDefault.
            fragment.showErrorDialog(
                    context_.getString(
                            R.string.message_error_code_with_message,
                            jsonObject.optString("status"),
                            AppHelpers.valueOrDefault(
                                    jsonObject.optString("message"),
                                    context_.getText(R.string.error_unknown)
                            )
                    )
            );
        }
    }
}
