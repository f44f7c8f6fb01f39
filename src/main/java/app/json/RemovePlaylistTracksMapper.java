/*
 * Indexed stream mapper that turns one chunk of track strings into an authenticated DELETE request
 * against a Spotify playlist's tracks. UriJsonFunction converts each string to a JSON object, and
 * entries it maps to null are left out. The remaining objects form the body's tracks array, with
 * snapshot_id added when known.
 */
package app.json;

import app.util2.MediaTypes;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.RequestBody;
import okhttp3.HttpUrl;
import com.annimon.stream.function.IndexedFunction;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjFilter;

public final class RemovePlaylistTracksMapper implements IndexedFunction {
	public final String playlistId;
	public final String snapshotId;

	@Override
	public final Object apply(int offset, Object object) {
		JSONObject body;
		JSONArray trackArray;
		HttpUrl url;
		HttpUrl.Builder urlBuilder;
		RequestBody requestBody;
		String snapshotId = this.snapshotId;
		String playlistId = this.playlistId;
		List<String> trackList = (List<String>) object;
		body = new JSONObject();
		trackArray = new JSONArray();
		// A null chunk fails here with NullPointerException before any JSON is built.
		Objects.requireNonNull(trackList);
		Iterator iterator = new ObjFilter<>(new ObjMap<>(new LazyIterator<>(trackList), UriJsonFunction.INSTANCE), Predicate.Util.notNull());
		while (iterator.hasNext()) {
			trackArray.put((JSONObject) iterator.next());
		}
		try {
			body.put("tracks", trackArray);
			// Without a snapshot id, the field is left out entirely rather than sent as null.
			if (snapshotId != null) {
				body.put("snapshot_id", snapshotId);
			}
		} catch (JSONException e) {
			// A JSON failure makes this chunk's result null instead of a request.
			return null;
		}
		// The body is serialized once and sent with the JSON media type. The playlist id becomes a
		// path segment of playlists/{id}/tracks.
		requestBody = RequestBody.create(MediaTypes.JSON_TYPE, body.toString());
		urlBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
		urlBuilder.addPathSegment("playlists");
		urlBuilder.addPathSegment(playlistId);
		urlBuilder.addPathSegment("tracks");
		url = urlBuilder.build();
		SpotifyAuth.RequestTask.ApiRequest request = new SpotifyAuth.RequestTask.ApiRequest(url, "DELETE", requestBody);
		request.authenticated = true;
		return request;
	}

	public RemovePlaylistTracksMapper(final String snapshotId, final String playlistId) {
		super();
		this.snapshotId = snapshotId;
		this.playlistId = playlistId;
	}
}
