/*
 * Loads the tracks of one Spotify playlist, page by page, through the base paged loader.
 */
package app.spotify.loader;

import android.content.Context;
import android.content.SharedPreferences;

import app.json.SpotifyAuth.JsonParsers.PagingObject;
import app.json.SpotifyAuth.JsonParsers.TrackPage;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;

public final class PlaylistTracksLoader extends PagedLoader {
    public final String playlistId;

    public PlaylistTracksLoader(Context context, boolean beta,
                                SharedPreferences spotifyPreferences, String playlistId) {
        super(context, beta, spotifyPreferences);
        this.playlistId = playlistId;
    }

    @Override
    public HttpUrl.Builder createBuilder() {
        HttpUrl.Builder builder = super.createBuilder();
        builder.addPathSegment("playlists");
        // playlistId is set before this runs only because the base constructor never builds the
        // URL. Calling getRequestBuilder from a superclass constructor would add a null segment
        // here.
        builder.addPathSegment(playlistId);
        builder.addPathSegment("tracks");
        return builder;
    }

    @Override
    public PagingObject parsePage(JSONObject json) throws JSONException {
        // Each page is parsed as a TrackPage, with the "track" argument passed to its constructor.
        return new TrackPage(json, "track");
    }
}
