/*
 * Lists the versions of one master release as a paged list, building on the shared paging and
 * signing from PagedListLoader.
 */
package loaders;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import discogs.DiscogsRequests;
import discogs.DiscogsRequests.ModelParsers.ReleaseSummary;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;

/**
 * The versions of a master release: masters/{id}/versions.
 */
public final class ReleasesLoader extends PagedListLoader<ReleaseSummary> {
    public ReleasesLoader(Context context, boolean autoRefresh, @Nullable SharedPreferences preferences,
            long masterId) {
        super(context, autoRefresh, preferences, createUrlBuilder(masterId));
    }

    /**
     * For master id 123 this gives the path masters/123/versions, and PagedListLoader adds page
     * and per_page on each load.
     */
    public static HttpUrl.Builder createUrlBuilder(long masterId) {
        final HttpUrl.Builder builder = DiscogsRequests.createDiscogsApiUrlBuilder();
        builder.addPathSegment("masters");
        builder.addPathSegment(Long.toString(masterId));
        builder.addPathSegment("versions");
        return builder;
    }

    @Override
    public String getItemsKey() {
        // The item array key in the versions response, read in place of "results".
        return "versions";
    }

    @Override
    public ReleaseSummary parseItem(JSONObject json) throws JSONException {
        return new ReleaseSummary(json);
    }
}
