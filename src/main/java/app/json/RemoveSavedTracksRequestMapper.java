/*
 * Builds an authenticated DELETE request on Spotify's me/tracks endpoint that removes the
 * comma-joined track ids from the user's saved tracks.
 */
package app.json;

import android.text.TextUtils;
import java.util.List;
import okhttp3.RequestBody;
import okhttp3.HttpUrl;
import com.annimon.stream.function.Function;

public final class RemoveSavedTracksRequestMapper implements Function {
	public static final RemoveSavedTracksRequestMapper INSTANCE = new RemoveSavedTracksRequestMapper();

	@Override
	public final Object apply(Object object) {
		List<String> trackList = (List<String>) object;
		HttpUrl.Builder urlBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
		urlBuilder.addPathSegment("me");
		urlBuilder.addPathSegment("tracks");
		urlBuilder.addQueryParameter("ids", TextUtils.join(",", trackList));
		HttpUrl url = urlBuilder.build();
		// The ids travel in the query string, so an empty RequestBody with no media type is
		// supplied for the DELETE.
		RequestBody requestBody = RequestBody.create(null, new byte[0]);
		SpotifyAuth.RequestTask.ApiRequest request = new SpotifyAuth.RequestTask.ApiRequest(url, "DELETE", requestBody);
		request.authenticated = true;
		return request;
	}
}
