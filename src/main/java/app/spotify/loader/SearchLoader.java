/*
 * Base for Spotify search loaders: it points the URL at the search path and fixes the result type
 * when constructed.
 */
package app.spotify.loader;

import android.content.Context;
import android.content.SharedPreferences;

import app.json.SpotifyAuth.JsonParsers.PagingObject;

import okhttp3.HttpUrl;

public abstract class SearchLoader<Page extends PagingObject> extends PagedLoader<Page> {
    public SearchLoader(Context context, boolean beta, SharedPreferences spotifyPreferences, String type) {
        super(context, beta, spotifyPreferences);

        // Builds the URL here, during construction, so a subclass's createBuilder override runs
        // before that subclass's own fields are assigned.
        getRequestBuilder().addQueryParameter("type", type);
    }

    @Override
    public HttpUrl.Builder createBuilder() {
        HttpUrl.Builder builder = super.createBuilder();
        builder.addPathSegment("search");
        return builder;
    }
}
