/*
 * Maps a JSON object to its "name" field via optString, so a missing key gives a default string
 * instead of an exception.
 */
package app.json;

import org.json.JSONObject;
import com.annimon.stream.function.Function;

public final class JsonNameFunction implements Function {
    public static final JsonNameFunction INSTANCE = new JsonNameFunction();

    @Override
    public Object apply(Object arg) {
	JSONObject json = (JSONObject) arg;
	return json.optString("name");
    }
}
