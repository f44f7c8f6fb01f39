package app.json;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackParseFunction implements w1.i_2 {
    public static final TrackParseFunction INSTANCE = new TrackParseFunction();

    @Override
    public Object apply(Object arg) {
	SpotifyRequests.JsonParsers.Artist result;
	try {
	    result = new SpotifyRequests.JsonParsers.Artist(
		    (JSONObject) arg, null);
	} catch (JSONException | IllegalArgumentException ignored) {
	    result = null;
	}
	return result;
    }
}
