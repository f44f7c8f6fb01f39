package app.json;

import org.json.JSONObject;

public final class JsonNameFunction implements w1.i_2 {
    public static final JsonNameFunction INSTANCE = new JsonNameFunction();

    @Override
    public Object apply(Object arg) {
	JSONObject json = (JSONObject) arg;
	// A missing "name" yields an empty string, never null.
	return json.optString("name");
    }
}
