/*
 * Looks up one fixed key in each JSONObject; optJSONObject yields null when the key is absent or
 * its value is not an object.
 */
package app.json;

import org.json.JSONObject;

import com.annimon.stream.function.Function;

public final class JsonObjectByKey implements Function<JSONObject, JSONObject> {
    public final String key;

    public JsonObjectByKey(String key) {
        this.key = key;
    }

    @Override
    public JSONObject apply(JSONObject jsonObject) {
        return jsonObject.optJSONObject(key);
    }
}
