package app.json;

import android.text.TextUtils;
import java.util.List;
import qe.g0_2;
import qe.w_2;
import re.e_2;
import util.function.i_2;

/**
 * Builds an authorized DELETE on me/tracks for one list. Like SaveTracksRequestMapper, the ids
 * travel only in the comma-joined query.
 */
public final class RemoveSavedTracksRequestMapper implements i_2 {
	public static final RemoveSavedTracksRequestMapper INSTANCE = new RemoveSavedTracksRequestMapper();

	@Override
	public final Object apply(Object object) {
		List<String> trackList = (List<String>) object;
		w_2.a urlBuilder = SpotifyAuth.createSpotifyApiUrlBuilder();
		urlBuilder.b("me");
		urlBuilder.b("tracks");
		urlBuilder.c("ids", TextUtils.join(",", trackList));
		w_2 url = urlBuilder.d();
		g0_2 requestBody = e_2.e;
		SpotifyAuth.RequestTask.ApiRequest request = new SpotifyAuth.RequestTask.ApiRequest(url, "DELETE", requestBody);
		request.authorized = true;
		return request;
	}
}
