/*
 * Wraps a URI string in a new JSON object holding it under the "uri" key, and returns null if the
 * put fails. The URI read beforehand is discarded.
 */
package app.json;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;
import com.annimon.stream.function.Function;

public final class UriJsonFunction implements Function {
    public static final UriJsonFunction INSTANCE = new UriJsonFunction();

    @Override
    public Object apply(Object arg) {
	String uri = (String) arg;
	JSONObject result;
	// Reading the field initialises SpotifyAuth
	Uri upsellUri = SpotifyAuth.UPSELL_URI;
	JSONObject json = new JSONObject();
	try {
	    json.put("uri", uri);
	    result = json;
	} catch (JSONException e) {
	    result = null;
	}
	return result;
    }
}
