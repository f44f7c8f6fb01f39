/*
 * Parses a JSON string into a LastFmUtil.Scrobble. Malformed JSON yields null instead of throwing,
 * so a null in the output marks an unreadable entry.
 */
package app.json;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.function.Function;

public final class ParseScrobbleMapper implements Function {
	public static final ParseScrobbleMapper INSTANCE = new ParseScrobbleMapper();

	@Override
	public final Object apply(Object input) {
		LastFmUtil.Scrobble scrobble;
		try {
			scrobble = new LastFmUtil.Scrobble(new JSONObject((String) input));
		} catch (JSONException e) {
			scrobble = null;
		}
		return scrobble;
	}
}
