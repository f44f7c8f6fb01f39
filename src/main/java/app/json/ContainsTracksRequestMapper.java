/*
 * Builds an authenticated GET request to Spotify's me/tracks/contains endpoint for one list of
 * track ids, for use as a stream mapping step.
 */
package app.json;

import android.text.TextUtils;
import java.util.List;
import okhttp3.HttpUrl;
import com.annimon.stream.function.Function;

public final class ContainsTracksRequestMapper implements Function {
	public static final ContainsTracksRequestMapper INSTANCE = new ContainsTracksRequestMapper();

	@Override
	public final Object apply(Object object) {
		List<String> trackList = (List<String>) object;
		HttpUrl.Builder urlBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
		urlBuilder.addPathSegment("me");
		urlBuilder.addPathSegment("tracks");
		urlBuilder.addPathSegment("contains");
		// The ids are joined with commas into a single query value, so [a, b] gives ids=a,b. The
		// caller decides the batch size.
		urlBuilder.addQueryParameter("ids", TextUtils.join(",", trackList));
		HttpUrl url = urlBuilder.build();
		SpotifyAuth.RequestTask.ApiRequest request = new SpotifyAuth.RequestTask.ApiRequest(url, "GET", null);
		request.authenticated = true;
		return request;
	}
}
