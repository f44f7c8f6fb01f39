/*
 * Loads a user's collection folders as one unpaged list. The URL is fixed at construction, the
 * HTTP client gains an OAuth interceptor when a token is stored, and every response replaces the
 * whole list.
 */
package loaders;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.feed.JsonLoader;
import discogs.DiscogsRequests;
import discogs.DiscogsRequests.ModelParsers.Folder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

/**
 * The collection folders of a user: users/{username}/collection/folders. Signed with the user's
 * access token when one is stored; without it the API lists only the public folder 0.
 */
public final class CollectionFoldersLoader extends JsonLoader<List<Folder>> {
    /**
     * Source of the stored access token, which is read again on each client build so a later
     * sign-in takes effect.
     */
    public final SharedPreferences preferences;

    public CollectionFoldersLoader(Context context, boolean autoRefresh, @Nullable SharedPreferences preferences,
            String username) {
        super(context, autoRefresh);
        // Callers may pass null, in which case the app's default preferences are used.
        this.preferences = preferences != null ? preferences : PreferenceManager.getDefaultSharedPreferences(context);
        final HttpUrl.Builder builder = DiscogsRequests.createDiscogsApiUrlBuilder();
        builder.addPathSegment("users");
        // A username is added as one segment and is encoded by the builder, so a name with a slash
        // stays in one segment.
        builder.addPathSegment(username);
        builder.addPathSegment("collection");
        builder.addPathSegment("folders");
        // Built once, so every load requests the same URL.
        request = builder.build();
    }

    @Override
    public OkHttpClient buildHttpClient() {
        final OkHttpClient client = super.buildHttpClient();
        final DiscogsRequests.AccessToken accessToken = DiscogsRequests.loadAccessToken(getContext(), preferences);
        // A null client from the base class is passed back unchanged, and without a token the
        // client stays unsigned.
        if (client == null || accessToken == null) {
            return client;
        }
        // newBuilder keeps the base client's settings and only adds the signing interceptor.
        return client.newBuilder().addInterceptor(DiscogsRequests.createOAuthConsumer(accessToken)).build();
    }

    @Override
    public List<Folder> parseBody(List<Folder> previous, ResponseBody body) throws IOException, JSONException {
        // A missing "folders" key throws JSONException, and an empty array gives an empty list.
        final JSONArray array = new JSONObject(body.string()).getJSONArray("folders");
        final List<Folder> folders = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            folders.add(new Folder(array.getJSONObject(i)));
        }
        // The previous result is ignored, and the new list is read-only so consumers cannot change
        // shared results.
        return Collections.unmodifiableList(folders);
    }
}
