package app.json;

import org.json.JSONObject;

public final class JsonUrlParseFunction implements w1.i_2 {
    public final JSONObject json;

    public JsonUrlParseFunction(JSONObject json) {
        this.json = json;
    }

    @Override
    public Object apply(Object arg) {
        // A missing field is passed on as an empty string, not null.
        return qe.w_2.j(json.optString((String) arg));
    }
}
