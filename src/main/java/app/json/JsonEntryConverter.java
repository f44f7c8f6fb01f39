/*
 * Wraps a PagingObject's parseItem as a stream function, turning parse failures into a null result
 * rather than an exception.
 */
package app.json;

import java.util.Objects;

import app.json.SpotifyAuth.JsonParsers;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Function;

/**
 * A {@link Function} that attempts to parse an item entry in a Spotify response object.
 *
 */
public final class JsonEntryConverter implements Function<JSONObject, JsonParsers.SpotifyObject> {
    public final JsonParsers.PagingObject converter;

    public JsonEntryConverter(JsonParsers.PagingObject converter) {
        this.converter = converter;
    }

    @Override
    public JsonParsers.SpotifyObject apply(JSONObject jsonObject) {
        // A null converter fails fast with NullPointerException, and that exception is not caught
        // below.
        Objects.requireNonNull(converter);
        JsonParsers.SpotifyObject spObj;
        try {
            // Only JSONException and IllegalArgumentException are swallowed; any other runtime
            // exception from parseItem propagates.
            spObj = converter.parseItem(jsonObject);
        } catch (JSONException | IllegalArgumentException e) {
            // Ignore failure
            spObj = null;
        }
        return spObj;
    }
}
