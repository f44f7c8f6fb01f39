/*
 * Maps a JSONObject to its "text" member through optString, as one shared stateless function held
 * in INSTANCE.
 */
package app.feed2;

import org.json.JSONObject;

import com.annimon.stream.function.Function;

public final class JsonTextExtractor implements Function<JSONObject, String> {
    public static final JsonTextExtractor INSTANCE = new JsonTextExtractor();

    @Override
    public String apply(final JSONObject jsonObject) {
        return jsonObject.optString("text");
    }
}
