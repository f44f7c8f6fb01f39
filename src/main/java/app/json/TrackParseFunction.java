package app.json;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.function.Function;

/**
 * Maps a JSON object to a parsed Artist with a null second argument. It returns null instead of
 * throwing when parsing fails with JSONException or IllegalArgumentException.
 */
public final class TrackParseFunction implements Function {
    public static final TrackParseFunction INSTANCE = new TrackParseFunction();

    @Override
    public Object apply(Object arg) {
	SpotifyAuth.JsonParsers.Artist result;
	try {
	    result = new SpotifyAuth.JsonParsers.Artist(
		    (JSONObject) arg, null);
	} catch (JSONException | IllegalArgumentException ignored) {
	    result = null;
	}
	return result;
    }
}
