package app.json;

import app.spotify.Spotify;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Function;

/**
 * A {@link Function} that attempts to parse a {@link JSONObject} into a {@link Spotify.Image}.
 *
 */
public final class JsonToEntryMapper implements Function<JSONObject, Spotify.Image> {
    public static final JsonToEntryMapper INSTANCE = new JsonToEntryMapper();

    /**
     * Returns null when the object fails to parse as an image, so callers must handle null. Other
     * exception types still propagate.
     */
    @Override
    public Spotify.Image apply(JSONObject jsonObject) {
        Spotify.Image img;
        try {
            img = new Spotify.Image(jsonObject);
        } catch (JSONException | IllegalArgumentException e) {
            // Ignore this failure
            img = null;
        }
        return img;
    }
}
