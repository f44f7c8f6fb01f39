/*
 * Paged Discogs database search for one release type. The builder starts with the search path and
 * type, callers add query terms, and each load rewrites the album term if needed before the base
 * class pages it. Results are read from the "results" array as Release objects.
 */
package loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;

import discogs.DiscogsRequests;
import discogs.DiscogsRequests.ModelParsers.Release;
import discogs.DiscogsRequests.ModelParsers.Release.ReleaseType;
import loaders.PagedListLoader;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;

/**
 * A database/search of one result type. Callers add the query parameters (q, or artist, track
 * and year) to {@link #urlBuilder}.
 */
public final class DiscogsSearchLoader extends PagedListLoader<Release> {
    /**
     * What the "track" parameter holds. ALBUM sends it as the release title instead.
     */
    public enum SearchField {
        ALBUM
    }

    /**
     * When null, loadInBackground leaves the query parameters as the caller set them.
     */
    @Nullable public final SearchField searchField;
    @Nullable public Bundle extras;

    public DiscogsSearchLoader(Context context, boolean autoRefresh, @Nullable SharedPreferences preferences,
            ReleaseType type, @Nullable SearchField searchField) {
        super(context, autoRefresh, preferences, createUrlBuilder(type));
        this.searchField = searchField;
    }

    /**
     * Only the path and type are set here. The base class adds page and per_page on each load, for
     * example type=release and later page=1.
     */
    public static HttpUrl.Builder createUrlBuilder(ReleaseType type) {
        final HttpUrl.Builder builder = DiscogsRequests.createDiscogsApiUrlBuilder();
        builder.addPathSegment("database");
        builder.addPathSegment("search");
        builder.addQueryParameter("type", type.typeName);
        return builder;
    }

    @Override
    public PagedListLoader.Pages<Release> loadInBackground() {
        // The rewrite runs before the super call, because that call builds the request from
        // urlBuilder.
        if (searchField == SearchField.ALBUM) {
            // The value is read from the built URL, because the builder cannot be queried
            // directly.
            final String album = urlBuilder.build().queryParameter("track");
            if (album != null) {
                // The old release_title is removed before the add so repeated loads do not stack
                // values. Track is removed as well, so a later page load finds it null and keeps
                // the earlier release_title; for example, track=Abbey Road becomes
                // release_title=Abbey Road once.
                urlBuilder.removeAllQueryParameters("track");
                urlBuilder.removeAllQueryParameters("release_title");
                urlBuilder.addQueryParameter("release_title", album);
            }
        }
        return super.loadInBackground();
    }

    @Override
    public String getItemsKey() {
        return "results";
    }

    @Override
    public Release parseItem(JSONObject json) throws JSONException {
        return new Release(json);
    }
}
