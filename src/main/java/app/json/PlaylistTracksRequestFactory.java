/*
 * Builds an authenticated POST to the Spotify playlist tracks endpoint for one batch of track
 * URIs, listing those URIs in the JSON body. When a start position is given, each batch's insert
 * position is offset so the batches land in order. For example, with position 10, batch 0 inserts
 * at 10 and batch 2 at 210.
 */
package app.json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.MediaTypes;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;
import com.annimon.stream.function.IndexedFunction;

public final class PlaylistTracksRequestFactory implements IndexedFunction {
    public final Integer position;
    public final String playlistId;

    public PlaylistTracksRequestFactory(Integer position, String playlistId) {
        this.position = position;
        this.playlistId = playlistId;
    }

    @Override
    public Object apply(int index, Object arg) {
        Integer position = this.position;
        String playlistId = this.playlistId;
        @SuppressWarnings("unchecked")
        List<String> uris = (List<String>) arg;
        JSONObject jsonBody = new JSONObject();
        SpotifyAuth.RequestTask.ApiRequest result;
        try {
            jsonBody.put("uris", new JSONArray(uris));
            // The offset assumes every earlier batch held exactly 100 URIs; a smaller earlier
            // batch would leave a gap.
            if (position != null) {
                // Each batch starts 100 entries after the previous one
                jsonBody.put("position", index * 100 +
                        position);
            }
            RequestBody body = RequestBody.create(
                    MediaTypes.JSON_TYPE, jsonBody.toString());
            HttpUrl.Builder urlBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
            urlBuilder.addPathSegment("playlists");
            urlBuilder.addPathSegment(playlistId);
            urlBuilder.addPathSegment("tracks");
            HttpUrl url = urlBuilder.build();
            SpotifyAuth.RequestTask.ApiRequest request =
                    new SpotifyAuth.RequestTask.ApiRequest(url, "POST", body);
            // The authenticated flag is what lets a 401 reply trigger a token refresh and retry in
            // AuthRetryFunction.
            request.authenticated = true;
            result = request;
        } catch (JSONException e) {
            // A JSON failure yields null instead of a request, so callers must handle null
            // entries.
            result = null;
        }
        return result;
    }
}
