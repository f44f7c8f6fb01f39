package app.json;

import android.text.TextUtils;
import java.util.List;
import qe.w_2;
import util.function.i_2;

/**
 * Builds an authorized GET on me/tracks/contains for one list. The ids are comma-joined into one
 * parameter, so ["a","b"] gives ids=a,b.
 */
public final class ContainsTracksRequestMapper implements i_2 {
	public static final ContainsTracksRequestMapper INSTANCE = new ContainsTracksRequestMapper();

	@Override
	public final Object apply(Object object) {
		List<String> trackList = (List<String>) object;
		w_2.a urlBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
		urlBuilder.b("me");
		urlBuilder.b("tracks");
		urlBuilder.b("contains");
		urlBuilder.c("ids", TextUtils.join(",", trackList));
		w_2 url = urlBuilder.d();
		SpotifyAuth.RequestTask.ApiRequest request = new SpotifyAuth.RequestTask.ApiRequest(url, "GET", null);
		request.authorized = true;
		return request;
	}
}
