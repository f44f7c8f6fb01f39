package app.json;

import app.util2.MediaTypes;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import qe.g0_2;
import qe.w_2;
import util.function.k_2;
import util.function.z_2;
import y1.b_2;
import z1.a0_2;
import z1.u_2;

/**
 * Maps one list of track URIs to an authorized DELETE on playlists/{playlistId}/tracks. The offset
 * argument plays no part in the request.
 */
public final class RemovePlaylistTracksMapper implements k_2 {
	public final String playlistId;
	public final String snapshotId;

	@Override
	public final Object a(int offset, Object object) {
		JSONObject body;
		JSONArray trackArray;
		w_2 url;
		w_2.a urlBuilder;
		g0_2 requestBody;
		String snapshotId = this.snapshotId;
		String playlistId = this.playlistId;
		List<String> trackList = (List<String>) object;
		body = new JSONObject();
		trackArray = new JSONArray();
		// A null list throws here, before any JSON is built.
		Objects.requireNonNull(trackList);
		// Each URI becomes one JSONObject element of the "tracks" array.
		Iterator iterator = new u_2<>(new a0_2<>(new b_2<>(trackList), UriJsonFunction.INSTANCE), new z_2());
		while (iterator.hasNext()) {
			trackArray.put((JSONObject) iterator.next());
		}
		try {
			body.put("tracks", trackArray);
			// snapshot_id is sent only when known; otherwise the body holds just the tracks.
			if (snapshotId != null) {
				body.put("snapshot_id", snapshotId);
			}
		} catch (JSONException e) {
			// A JSON failure yields null instead of a request, so callers must expect null.
			return null;
		}
		requestBody = g0_2.c(MediaTypes.JSON_TYPE, body.toString());
		urlBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
		urlBuilder.b("playlists");
		urlBuilder.b(playlistId);
		urlBuilder.b("tracks");
		url = urlBuilder.d();
		SpotifyAuth.RequestTask.ApiRequest request = new SpotifyAuth.RequestTask.ApiRequest(url, "DELETE", requestBody);
		request.authorized = true;
		return request;
	}

	public RemovePlaylistTracksMapper(final String snapshotId, final String playlistId) {
		super();
		this.snapshotId = snapshotId;
		this.playlistId = playlistId;
	}
}
