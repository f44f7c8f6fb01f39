package app.json;

import app.json.SpotifyAuth.JsonParsers;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Function;

/**
 * A {@link Function} that attempts to parse a {@link JSONObject} into a {@link JsonParsers.Image}.
 *
 */
public final class JsonToEntryMapper implements Function<JSONObject, JsonParsers.Image> {
    public static final JsonToEntryMapper INSTANCE = new JsonToEntryMapper();

    /**
     * Returns null when the object fails to parse as an image, so callers must handle null. Other
     * exception types still propagate.
     */
    @Override
    public JsonParsers.Image apply(JSONObject jsonObject) {
        JsonParsers.Image img;
        try {
            img = new JsonParsers.Image(jsonObject);
        } catch (JSONException | IllegalArgumentException e) {
            // Ignore this failure
            img = null;
        }
        return img;
    }
}
