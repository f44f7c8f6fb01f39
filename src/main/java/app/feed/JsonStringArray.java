/*
 * Lets an index-based stream read string entries from a JSON array, giving null instead of
 * throwing when an entry can't be read.
 */
package app.feed;

import org.json.JSONArray;
import org.json.JSONException;

import com.annimon.stream.function.IntFunction;

public final class JsonStringArray implements IntFunction<String> {
    public final JSONArray array;

    public JsonStringArray(JSONArray array) {
        this.array = array;
    }

    @Override
    public final String apply(int value) {
        try {
            return array.getString(value);
        }
        catch (JSONException e) {
            return null;
        }
    }
}
