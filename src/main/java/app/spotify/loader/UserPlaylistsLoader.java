/*
 * Loads the current user's Spotify playlists, page by page, and parses each page as a
 * PlaylistPage.
 */
package app.spotify.loader;

import android.content.Context;
import android.content.SharedPreferences;

import app.json.SpotifyAuth.JsonParsers.PagingObject;
import app.json.SpotifyAuth.JsonParsers.PlaylistPage;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;

public final class UserPlaylistsLoader extends PagedLoader {
    public UserPlaylistsLoader(Context context, boolean beta, SharedPreferences spotifyPreferences) {
        // Null is passed up, so the base class uses the context's default shared preferences
        // rather than the given argument.
        super(context, beta, null);
    }

    @Override
    public HttpUrl.Builder createBuilder() {
        HttpUrl.Builder builder = super.createBuilder();
        builder.addPathSegment("me");
        builder.addPathSegment("playlists");
        return builder;
    }

    @Override
    public PagingObject parsePage(JSONObject json) throws JSONException {
        return new PlaylistPage(json);
    }
}
